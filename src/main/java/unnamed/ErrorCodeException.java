/*
 * Checked exception carrying an int error code; its message comes from a cause's toString, from
 * given text, or from the code alone.
 */
package unnamed;

public final class ErrorCodeException extends Exception {

	private static TextBuilder logger = TextBuilder.of("MyException");
	private int errorCode;

	public ErrorCodeException(int errorCode, Exception e) {
		super(e.toString());
		this.errorCode = errorCode;

	}

	public ErrorCodeException(int errorCode, String msg) {
		super(msg);
		this.errorCode = errorCode;

	}

	public ErrorCodeException(int errorCode) {
		// With only a code, the message is that code in decimal, e.g. 205 gives "205".
		super(new StringBuffer().append("").append(errorCode).toString());
		this.errorCode = errorCode;
	}

	public final int getErrorCode() {
		return this.errorCode;
	}

}
