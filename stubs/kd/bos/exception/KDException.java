/*
 * Stand-in for the host platform's KDException: an unchecked business exception. Its message is
 * the text passed, or the error code's pattern filled with the arguments; a Throwable passed as
 * the last argument becomes the cause.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(String message) {
		super(message);
	}

	public KDException(ErrorCode code, Object... args) {
		super(format(code, args));
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			initCause((Throwable) args[args.length - 1]);
		}
	}

	private static String format(ErrorCode code, Object[] args) {
		if (args == null || args.length == 0) {
			return code.getMessage();
		}
		return String.format(code.getMessage(), args);
	}
}
