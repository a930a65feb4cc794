/*
 * Unchecked exception carrying a one-byte code and an optional payload object; the one-argument
 * constructor leaves the payload null.
 */
package unnamed;

public final class CodedRuntimeException extends RuntimeException {

	private byte code;
	private Object payload;

	public CodedRuntimeException(byte code, Object payload) {
		this(code);
		this.payload = payload;
	}

	public CodedRuntimeException(byte code) {
		this.code = code;
	}

	public final byte getCode() {
		return this.code;
	}

	public final Object getPayload() {
		return this.payload;
	}

}
