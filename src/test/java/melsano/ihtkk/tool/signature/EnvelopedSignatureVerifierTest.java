/*
 * Tests for verifying enveloped signatures: certificates, CRL and signatures are made here at
 * run time.
 */
package melsano.ihtkk.tool.signature;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import melsano.ihtkk.tool.oecd.CbcReportTest;
import melsano.ihtkk.tool.utils.SafeXml;

public class EnvelopedSignatureVerifierTest {
	/**
	 * The CA name is the issuer of every test certificate and of the CRL, so checkCrl matches the
	 * CRL issuer to ca.
	 */
	private static final String CA = "CN=Test CA";
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
	 */
	private static final long DAY = 86400000L;

	@ClassRule
	public static TemporaryFolder crlDir = new TemporaryFolder();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * caKey signs every certificate and the CRL. key is the single signing key behind signer,
	 * revoked and expired, so the tests differ only in the certificate placed in KeyInfo.
	 */
	private static KeyPair caKey, key;
	private static X509Certificate ca, signer, revoked;

	@BeforeClass
	public static void makeCertificates() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		caKey = g.generateKeyPair();
		key = g.generateKeyPair();
		long now = System.currentTimeMillis();
		// The CA, signer and revoked certificates are valid from one day ago to one day ahead.
		ca = cert(CA, caKey.getPublic(), now - DAY, now + DAY);
		signer = cert("CN=Signer", key.getPublic(), now - DAY, now + DAY);
		revoked = cert("CN=Revoked", key.getPublic(), now - DAY, now + DAY);
		// The CRL names CA as issuer and lists only revoked's serial, with reason code 0.
		X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name(CA), new Date(now));
		b.addCRLEntry(revoked.getSerialNumber(), new Date(now), 0);
		// The CRL is written to the file that every certificate's distribution point names.
		FileUtils.writeByteArrayToFile(new File(crlDir.getRoot(), "ca.crl"),
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())).getEncoded());
	}

	/** Chứng thư do CA ký, có CRL DP trỏ tới tệp CRL của CA. */
	private static X509Certificate cert(String subject, PublicKey pub, long from, long to) throws Exception {
		// The serial comes from System.nanoTime(). isRevoked looks entries up by serial, so only
		// the revoked certificate is caught as long as the serials differ.
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(CA),
				BigInteger.valueOf(System.nanoTime()), new Date(from), new Date(to), new X500Name(subject), pub);
		// A file: URI, which checkCrl opens through java.net.URL.
		GeneralNames uri = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,
				new File(crlDir.getRoot(), "ca.crl").toURI().toString()));
		// A non-critical extension holding a single fullName distribution point, the only form
		// checkRevocationStatus follows.
		b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(
				new DistributionPoint[] { new DistributionPoint(new DistributionPointName(uri), null, null) }));
		return new JcaX509CertificateConverter().getCertificate(
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
	}

	/** Ký báo cáo CbC; nested: Signature đặt trong phần tử con đầu tiên thay vì gốc; xpath: transform lọc thêm. */
	private static Document signed(X509Certificate c, boolean nested, String... xpath) throws Exception {
		Document doc = SafeXml.newBuilder().parse(new InputSource(new StringReader(CbcReportTest.report("CBC", "R1"))));
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		// The enveloped transform comes first so the Signature element is left out of the digest;
		// any XPath filters follow it and can shrink what is covered.
		List ts = new ArrayList(Collections.singletonList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)));
		for (String x : xpath) {
			ts.add(f.newTransform(Transform.XPATH, new XPathFilterParameterSpec(x)));
		}
		// The empty URI references the whole document.
		Reference ref = f.newReference("", f.newDigestMethod(DigestMethod.SHA256, null), ts, null, null);
		SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				Collections.singletonList(ref));
		KeyInfoFactory kf = f.getKeyInfoFactory();
		Element root = doc.getDocumentElement();
		// The private key is always key, whatever c is. The Signature is added under the root, or
		// under its first child (MessageSpec) when nested.
		f.newXMLSignature(si, kf.newKeyInfo(Collections.singletonList(kf.newX509Data(Collections.singletonList(c)))))
				.sign(new DOMSignContext(key.getPrivate(), nested ? root.getFirstChild() : root));
		return doc;
	}

	private static XMLSignatureValidationResult check(Document doc, X509Certificate... roots) {
		// ca is always passed as a recognised CA, while roots varies; each test document holds one
		// Signature, so exactly one result is expected.
		List out = new EnvelopedSignatureVerifier(roots, new X509Certificate[] { ca }).verify(doc);
		assertEquals(1, out.size());
		return (XMLSignatureValidationResult) out.get(0);
	}

	@Test
	public void signedReportOpensWithGoodSignature() throws Exception {
		File data = CbcReportTest.dataDir(tmp);
		// ca is written in DER to both folders, so ConfigInfo loads it as a root and as a
		// recognised CA.
		FileUtils.writeByteArrayToFile(new File(data, "RootCA/ca.cer"), ca.getEncoded());
		FileUtils.writeByteArrayToFile(new File(data, "TrustedCA/ca.cer"), ca.getEncoded());
		File f = tmp.newFile("signed.xml");
		// The signed DOM is saved and reopened through CbcReportTest.open, which runs parsing,
		// settings and CbcReport together.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(signed(signer, false)), new StreamResult(f));
		List out = CbcReportTest.open(data, f).getSigValidationResult();
		assertEquals(1, out.size());
		XMLSignatureValidationResult r = (XMLSignatureValidationResult) out.get(0);
		assertEquals(XMLSignatureValidationResult.SIG_STATUS_GOOD, r.getValidStatus());
		assertEquals(signer, r.getCertChain()[0]);
	}

	@Test
	public void brokenSignaturesAreErrors() throws Exception {
		Document doc = signed(signer, false);
		// Editing MessageRefId after signing breaks the digest.
		doc.getElementsByTagNameNS(melsano.ihtkk.tool.oecd.CbcReport.NS_CBC, "MessageRefId").item(0).setTextContent("R2");
		assertEquals("Chữ ký điện tử không hợp lệ hoặc báo cáo đã bị sửa sau khi ký", check(doc, ca).getValidMessage());
		// With nested set, the Signature is under MessageSpec rather than the root.
		assertEquals("Chữ ký không nằm ở cấp gốc của tài liệu", check(signed(signer, true), ca).getValidMessage());
		doc = signed(signer, false);
		((Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Reference").item(0)).setAttribute("URI", "#R1");
		XMLSignatureValidationResult r = check(doc, ca);
		assertEquals(XMLSignatureValidationResult.SIG_STATUS_ERROR, r.getValidStatus());
		assertEquals("Chữ ký không bao phủ toàn bộ báo cáo", r.getValidMessage());
		// This XPath leaves MessageRefId out, so the edit below keeps the digest valid; the
		// verifier must still reject it as partial coverage.
		doc = signed(signer, false, "not(ancestor-or-self::*[local-name()='MessageRefId'])");
		doc.getElementsByTagNameNS(melsano.ihtkk.tool.oecd.CbcReport.NS_CBC, "MessageRefId").item(0).setTextContent("R2");
		assertEquals("Chữ ký không bao phủ toàn bộ báo cáo", check(doc, ca).getValidMessage());
	}

	@Test
	public void certificateProblemsAreWarnings() throws Exception {
		// With no roots passed, no path can be built, which gives the untrusted-certificate
		// warning.
		XMLSignatureValidationResult r = check(signed(signer, false));
		assertEquals(XMLSignatureValidationResult.SIG_STATUS_WARNING, r.getValidStatus());
		assertEquals(EnvelopedSignatureVerifier.MSG_UNTRUSTED_CERT, r.getValidMessage());
		long now = System.currentTimeMillis();
		// The validity window runs from two days ago to one day ago, so the certificate is already
		// expired.
		X509Certificate expired = cert("CN=Expired", key.getPublic(), now - 2 * DAY, now - DAY);
		assertEquals("Nội dung toàn vẹn. Chứng thư số đã hết hiệu lực", check(signed(expired, false), ca).getValidMessage());
		// The revoked certificate has a valid signature but is listed in the CRL, so the result is
		// a warning.
		r = check(signed(revoked, false), ca);
		assertEquals(XMLSignatureValidationResult.SIG_STATUS_WARNING, r.getValidStatus());
		assertEquals("Nội dung toàn vẹn. Chứng thư số đã bị thu hồi", r.getValidMessage());
	}
}
