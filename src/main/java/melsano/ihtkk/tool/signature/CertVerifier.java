/*
 * Certificate checks for a signer: a PKIX path from the certificate to one of the configured
 * roots, and revocation through the CRLs named in its CRL distribution points.
 */
package melsano.ihtkk.tool.signature;

import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/** Kiểm tra chuỗi chứng thư số và trạng thái thu hồi. */
public class CertVerifier {
	/**
	 * Certificates in rootCerts become the trust anchors. Those in trustedCerts are only offered
	 * to the path builder as possible intermediates.
	 */
	private final X509Certificate[] rootCerts;
	private final X509Certificate[] trustedCerts;

	public CertVerifier(X509Certificate[] rootCerts, X509Certificate[] trustedCerts) {
		this.rootCerts = rootCerts;
		this.trustedCerts = trustedCerts;
	}

	/** Xây dựng chuỗi từ chứng thư tới một CA gốc tại thời điểm date (null: hiện tại). */
	public void verifyCertificationChain(Date date, X509Certificate cert, X509Certificate[] chain)
			throws ITaxCertValidException {
		try {
			// Each root becomes an anchor with no name constraints (null). With no roots the set
			// is empty and the parameters constructor below throws.
			Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
			for (X509Certificate root : rootCerts) {
				anchors.add(new TrustAnchor(root, null));
			}
			// The selector matches exactly this certificate, so any path that is built must end at
			// it.
			X509CertSelector target = new X509CertSelector();
			target.setCertificate(cert);
			// Throws when no root is configured.
			PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
			// PKIX revocation checking is turned off here; revocation is checked separately
			// through CRLs by checkRevocationStatus.
			params.setRevocationEnabled(false);
			// A null date makes PKIX validate at the current time.
			params.setDate(date);
			// Arrays.asList is fixed-size, so it is copied into an ArrayList before addAll. The
			// certificates from the document and the recognised CAs together form the pool of
			// intermediates.
			List<X509Certificate> certs = new ArrayList<X509Certificate>(Arrays.asList(chain));
			certs.addAll(Arrays.asList(trustedCerts));
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
			// The built path is discarded: returning normally means a path exists, and a failure
			// throws a GeneralSecurityException.
			CertPathBuilder.getInstance("PKIX").build(params);
		} catch (GeneralSecurityException ex) {
			// Every security failure, including an empty anchor set, becomes an
			// ITaxCertValidException with the provider's message added.
			throw new ITaxCertValidException("Không xây dựng được chuỗi chứng thư số: " + ex.getMessage());
		}
	}

	/** Kiểm tra chứng thư theo các CRL trong CRL Distribution Points; issuers chứa CA ký CRL. */
	public void checkRevocationStatus(X509Certificate cert, X509Certificate[] issuers) throws Exception {
		// getExtensionValue returns the extension wrapped in a DER OCTET STRING, which is
		// unwrapped below before CRLDistPoint is parsed.
		byte[] ext = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
		// A certificate with no CRL distribution points gets no revocation check and returns as
		// not revoked.
		if (ext == null) {
			return;
		}
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		CRLDistPoint cdp = CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets());
		for (DistributionPoint dp : cdp.getDistributionPoints()) {
			DistributionPointName dpn = dp.getDistributionPoint();
			// Only fullName points are followed; points given relative to the CRL issuer, or with
			// no name, are skipped.
			if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME) {
				continue;
			}
			for (GeneralName gn : GeneralNames.getInstance(dpn.getName()).getNames()) {
				// Only URI names are fetched, in order. The first CRL that fails to load, does not
				// verify, or lists the certificate throws and stops the loop.
				if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
					checkCrl(cf, ((ASN1String) gn.getName()).getString(), cert, issuers);
				}
			}
		}
	}

	private static void checkCrl(CertificateFactory cf, String uri, X509Certificate cert,
			X509Certificate[] issuers) throws Exception {
		X509CRL crl;
		try {
			// java.net.URL handles file: URIs as well as network ones; the tests point the CRL
			// distribution point at a local file.
			InputStream in = new URL(uri).openStream();
			try {
				crl = (X509CRL) cf.generateCRL(in);
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			throw new Exception("Không đọc được danh sách thu hồi (CRL) từ " + uri, ex);
		}
		X509Certificate issuer = null;
		// Issuers are matched by subject name against the CRL issuer, and a later match overwrites
		// an earlier one.
		for (X509Certificate c : issuers) {
			if (c.getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
				issuer = c;
			}
		}
		if (issuer == null) {
			throw new Exception("Không tìm thấy chứng thư của tổ chức phát hành CRL: " + crl.getIssuerX500Principal());
		}
		try {
			// The CRL is trusted only when its signature verifies with the matched issuer's public
			// key.
			crl.verify(issuer.getPublicKey());
		} catch (GeneralSecurityException ex) {
			throw new Exception("Chữ ký của CRL không hợp lệ: " + uri, ex);
		}
		// A revoked certificate yields ITaxStatusValidException, which is reported as a warning,
		// not an error.
		if (crl.isRevoked(cert)) {
			throw new ITaxStatusValidException("Nội dung toàn vẹn. Chứng thư số đã bị thu hồi");
		}
	}
}
