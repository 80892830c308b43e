/*
 * Lỗi nghiệp vụ khi mở hồ sơ thuế: thông điệp hiển thị cho người dùng.
 */
package melsano.ihtkk.tool;

/** Lỗi khi đọc / hiển thị hồ sơ. */
public class ITaxViewerException extends Exception {
	private static final long serialVersionUID = 1L;

	public ITaxViewerException(String message) {
		super(message);
	}
}
