/*
 * Checks each XMLDSig Signature element in a document and returns one result per element, in
 * document order. Each signature is checked for: placement under the root, unmarshalling in secure
 * mode, the single whole-document Reference policy, a certificate in KeyInfo, the cryptographic
 * check, the leaf's validity dates, the chain to trusted roots and revocation. An
 * ITaxStatusValidException means the content is intact but the certificate has a problem, and is
 * reported as a warning. Any other exception is reported as an error. The root and trusted arrays
 * given at construction are shared by every signature checked.
 */
package melsano.ihtkk.tool.signature;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Trình xác minh chữ ký số XMLDSig enveloped (1 phần tử xmldsig:Signature là con
 * trực tiếp của gốc tài liệu; 1 Reference, URI="", transform enveloped-signature).
 * Trả về danh sách {@link XMLSignatureValidationResult}.
 */
public class EnvelopedSignatureVerifier {

	public static final String MSG_UNTRUSTED_CERT = "Nội dung toàn vẹn. Chứng thư số không thuộc tổ chức cung cấp dịch vụ chứng thực được công nhận (có thể là bản thử nghiệm)";

	private final X509Certificate[] rootCerts;
	private final X509Certificate[] trustedCerts;

	public EnvelopedSignatureVerifier(X509Certificate[] rootCerts, X509Certificate[] trustedCerts) {
		// Null arrays become empty ones, so the checks below never receive null.
		this.rootCerts = (rootCerts != null) ? rootCerts : new X509Certificate[0];
		this.trustedCerts = (trustedCerts != null) ? trustedCerts : new X509Certificate[0];
	}

	@SuppressWarnings("unchecked")
	public List verify(Document doc) {
		List out = new ArrayList();
		// A document with no signatures gives an empty list, not an error.
		NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		for (int i = 0; i < sigs.getLength(); i++) {
			XMLSignatureValidationResult r = new XMLSignatureValidationResult();
			// Starts as an error with blank timestamp and position fields, so any early exit still
			// leaves a complete error result.
			r.setValidStatus(XMLSignatureValidationResult.SIG_STATUS_ERROR);
			r.setTimeStamp("");
			r.setTimeStampKDT("");
			r.setChucVu("");
			try {
				Element sigEl = (Element) sigs.item(i);
				// Only a direct child of the root is accepted; a deeper signature is reported as
				// an error without cryptographic checking.
				if (sigEl.getParentNode() != doc.getDocumentElement()) {
					throw new ITaxSigValidException("Chữ ký không nằm ở cấp gốc của tài liệu");
				}
				DOMValidateContext ctx = new DOMValidateContext(new X509KeySelector(), sigEl);
				// Turns on the JDK XML signature provider's secure validation mode, which
				// restricts the algorithms and structures it will process.
				ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
				XMLSignature sig = fac.unmarshalXMLSignature(ctx);
				// The policy is checked before validate, so a signature covering only part of the
				// report is rejected without any cryptographic work.
				checkReferencePolicy(sig);
				X509Certificate[] chain = getCertificateChain(sig.getKeyInfo());
				if (chain == null) {
					throw new ITaxSigValidException("Chữ ký không kèm chứng thư số");
				}
				// The chain is stored before validation, so it is shown even when the signature
				// fails.
				r.setCertChain(chain);
				if (!sig.validate(ctx)) {
					throw new ITaxSigValidException("Chữ ký điện tử không hợp lệ hoặc báo cáo đã bị sửa sau khi ký");
				}
				try {
					// Only the leaf is date-checked, against the current time; failure is a
					// warning because the content has already verified.
					chain[0].checkValidity();
				} catch (CertificateExpiredException ex) {
					throw new ITaxStatusValidException("Nội dung toàn vẹn. Chứng thư số đã hết hiệu lực");
				} catch (CertificateNotYetValidException ex) {
					throw new ITaxStatusValidException("Nội dung toàn vẹn. Chứng thư số chưa có hiệu lực");
				}
				CertVerifier cv = new CertVerifier(rootCerts, trustedCerts);
				try {
					// Any chain failure reported by CertVerifier becomes the untrusted-certificate
					// warning.
					cv.verifyCertificationChain(null, chain[0], chain);
				} catch (ITaxCertValidException ex) {
					throw new ITaxStatusValidException(MSG_UNTRUSTED_CERT);
				}
				// Exceptions from the revocation check fall through the same catch clauses: status
				// exceptions become warnings and all others become errors.
				cv.checkRevocationStatus(chain[0], trustedCerts);
				r.setValidStatus(XMLSignatureValidationResult.SIG_STATUS_GOOD);
			} catch (ITaxStatusValidException ex) {
				r.setValidStatus(XMLSignatureValidationResult.SIG_STATUS_WARNING);
				r.setValidMessage(ex.getMessage());
			} catch (Exception ex) {
				r.setValidStatus(XMLSignatureValidationResult.SIG_STATUS_ERROR);
				String msg = ex.getMessage();
				// A null message is replaced by text naming the exception's simple class name.
				r.setValidMessage(msg != null ? msg : "Không xác minh được chữ ký (" + ex.getClass().getSimpleName() + ")");
			}
			out.add(r);
		}
		return out;
	}

	private static void checkReferencePolicy(XMLSignature sig) throws ITaxSigValidException {
		List refs = sig.getSignedInfo().getReferences();
		// Exactly one Reference is required, so a signature cannot add references to content
		// outside the report.
		if (refs.size() != 1) {
			throw new ITaxSigValidException("Chữ ký phải có đúng một Reference phủ toàn bộ báo cáo");
		}
		Reference ref = (Reference) refs.get(0);
		// An empty URI refers to the whole document containing the signature.
		if (!"".equals(ref.getURI())) {
			throw new ITaxSigValidException("Chữ ký không bao phủ toàn bộ báo cáo");
		}
		boolean enveloped = false;
		// Besides enveloped-signature only canonicalization transforms are allowed; any other
		// (XPath, XSLT, ...) could leave part of the report unsigned.
		for (Object t : ref.getTransforms()) {
			String alg = ((Transform) t).getAlgorithm();
			if (Transform.ENVELOPED.equals(alg)) {
				enveloped = true;
			} else if (!alg.startsWith(CanonicalizationMethod.INCLUSIVE) && !alg.startsWith(CanonicalizationMethod.EXCLUSIVE)
					&& !alg.startsWith("http://www.w3.org/2006/12/xml-c14n11")) {
				throw new ITaxSigValidException("Chữ ký không bao phủ toàn bộ báo cáo");
			}
		}
		if (!enveloped) {
			throw new ITaxSigValidException("Chữ ký thiếu transform enveloped-signature");
		}
	}

	@SuppressWarnings("unchecked")
	private static X509Certificate[] getCertificateChain(KeyInfo keyInfo) {
		if (keyInfo == null) {
			return null;
		}
		List certs = new ArrayList();
		// The first X509Data holding at least one certificate wins, and later ones are ignored.
		// Certificates keep their listed order, so the first listed is used as the signer's
		// certificate.
		for (Object o : keyInfo.getContent()) {
			if (!(o instanceof X509Data)) {
				continue;
			}
			for (Object c : ((X509Data) o).getContent()) {
				if (c instanceof X509Certificate) {
					certs.add(c);
				}
			}
			if (!certs.isEmpty()) {
				break;
			}
		}
		if (certs.isEmpty()) {
			return null;
		}
		return (X509Certificate[]) certs.toArray(new X509Certificate[0]);
	}
}
