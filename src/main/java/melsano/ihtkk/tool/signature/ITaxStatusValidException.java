/*
 * Thrown when the content is intact but the certificate has a problem; reported as a warning.
 */
package melsano.ihtkk.tool.signature;

public class ITaxStatusValidException extends Exception {
	private static final long serialVersionUID = 1L;

	public ITaxStatusValidException(String message) {
		super(message);
	}
}
