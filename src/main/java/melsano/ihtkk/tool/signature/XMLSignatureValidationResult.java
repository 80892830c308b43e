/*
 * The result of checking one Signature element: status, message, the certificates from its
 * KeyInfo and the timestamp / signer position fields shown beside it.
 */
package melsano.ihtkk.tool.signature;

import java.security.cert.X509Certificate;

/** Kết quả xác minh một chữ ký. */
public class XMLSignatureValidationResult {
	public static final int SIG_STATUS_GOOD = 0;
	public static final int SIG_STATUS_WARNING = 1;
	public static final int SIG_STATUS_ERROR = 2;

	private int validStatus;
	private String validMessage;
	private String timeStamp;
	private String timeStampKDT;
	private String chucVu;
	private X509Certificate[] certChain;

	public int getValidStatus() {
		return validStatus;
	}

	public void setValidStatus(int validStatus) {
		this.validStatus = validStatus;
	}

	public String getValidMessage() {
		return validMessage;
	}

	public void setValidMessage(String validMessage) {
		this.validMessage = validMessage;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setTimeStampKDT(String timeStampKDT) {
		this.timeStampKDT = timeStampKDT;
	}

	public void setChucVu(String chucVu) {
		this.chucVu = chucVu;
	}

	public X509Certificate[] getCertChain() {
		return certChain;
	}

	public void setCertChain(X509Certificate[] certChain) {
		this.certChain = certChain;
	}
}
