/*
 * Thrown when a signature is invalid or breaks the signing rules; reported as an error.
 */
package melsano.ihtkk.tool.signature;

public class ITaxSigValidException extends Exception {
	private static final long serialVersionUID = 1L;

	public ITaxSigValidException(String message) {
		super(message);
	}
}
