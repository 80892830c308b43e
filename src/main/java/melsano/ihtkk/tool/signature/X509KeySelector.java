/*
 * Key selector for XML signature validation: gives the public key of the first certificate of
 * the first X509Data in KeyInfo that holds one, the certificate the verifier takes as signer.
 */
package melsano.ihtkk.tool.signature;

import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/** Lấy khóa công khai từ chứng thư số trong KeyInfo. */
public class X509KeySelector extends KeySelector {

	@Override
	public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
			XMLCryptoContext context) throws KeySelectorException {
		if (keyInfo != null) {
			for (Object o : keyInfo.getContent()) {
				if (!(o instanceof X509Data)) {
					continue;
				}
				for (Object c : ((X509Data) o).getContent()) {
					if (c instanceof X509Certificate) {
						final X509Certificate cert = (X509Certificate) c;
						return new KeySelectorResult() {
							public java.security.Key getKey() {
								return cert.getPublicKey();
							}
						};
					}
				}
			}
		}
		throw new KeySelectorException("Không tìm thấy chứng thư số trong KeyInfo");
	}
}
