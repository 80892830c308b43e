/*
 * Program settings read from a data folder: the OECD report catalogue (DMucOECD.xml), the root
 * CA certificates (RootCA/) and the recognised CA certificates (TrustedCA/).
 */
package melsano.ihtkk.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import melsano.ihtkk.tool.oecd.DMucOECD;

/** Cấu hình chương trình, đọc từ thư mục dữ liệu. */
public class ConfigInfo {
	private final DMucOECD dmOECD;
	private final X509Certificate[] rootCerts;
	private final X509Certificate[] trustedCerts;

	public ConfigInfo(String dataDir)
			throws ParserConfigurationException, SAXException, IOException, GeneralSecurityException {
		this.dmOECD = DMucOECD.loadIfExists(new File(dataDir, "DMucOECD.xml").getPath());
		this.rootCerts = loadCerts(new File(dataDir, "RootCA"));
		this.trustedCerts = loadCerts(new File(dataDir, "TrustedCA"));
	}

	/** Đọc mọi chứng thư (PEM hoặc DER) trong thư mục; thư mục không có thì trả về mảng rỗng. */
	private static X509Certificate[] loadCerts(File dir) throws IOException, GeneralSecurityException {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (File f : files) {
				if (!f.isFile()) {
					continue;
				}
				InputStream in = new FileInputStream(f);
				try {
					for (Object c : cf.generateCertificates(in)) {
						certs.add((X509Certificate) c);
					}
				} finally {
					in.close();
				}
			}
		}
		return certs.toArray(new X509Certificate[0]);
	}

	public DMucOECD getDmOECD() {
		return dmOECD;
	}

	public X509Certificate[] getRootCerts() {
		return rootCerts;
	}

	public X509Certificate[] getTrustedCerts() {
		return trustedCerts;
	}
}
