/*
 * Thrown when no certification path leads from a certificate to a configured root.
 */
package melsano.ihtkk.tool.signature;

public class ITaxCertValidException extends Exception {
	private static final long serialVersionUID = 1L;

	public ITaxCertValidException(String message) {
		super(message);
	}
}
