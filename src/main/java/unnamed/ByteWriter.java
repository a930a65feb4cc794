/*
 * Collects primitive values into an in-memory byte array through a DataOutputStream over a
 * ByteArrayOutputStream, so values come out big-endian in the order they were written. Callers
 * write values, take the bytes with toByteArray, then call close. writeInt, writeLong and
 * toByteArray rethrow an IOException unchecked through sneakyThrow, while the other writers
 * declare it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ByteWriter {

	private ByteArrayOutputStream buffer = null;

	private DataOutputStream dataOut = null;
	
	public ByteWriter() {
		buffer = new ByteArrayOutputStream();
		dataOut = new DataOutputStream(buffer);
	}

	public final byte[] toByteArray() {
		byte[] bytes = null;
		try {
			// Flushing first moves everything written through dataOut into buffer before the bytes
			// are copied out.
			dataOut.flush();

			bytes = buffer.toByteArray();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}

		return bytes;
	}

	public final void writeInt(int value) {
		try {
			dataOut.writeInt(value);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public final void writeBoolean(boolean value) throws IOException {
		dataOut.writeBoolean(value);
	}

	public final void writeUTF(String value) throws IOException {
		dataOut.writeUTF(value);
	}

	public final void writeShort(short value) throws IOException {
		dataOut.writeShort(value);
	}

	public final void writeByte(byte value) throws IOException {
		dataOut.writeByte(value);
	}

	public final void writeLong(long value) {
		try {
			dataOut.writeLong(value);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public final void writeBytes(byte[] bytes) throws IOException {
		dataOut.write(bytes);
	}

	/**
	 * After this both fields are null, so any later write or toByteArray call throws
	 * NullPointerException.
	 */
	public final void close() {
		if (dataOut != null) {
			try {
				dataOut.close();
			} catch (IOException e) {
			}

			dataOut = null;
		}

		if (buffer != null) {
			try {
				buffer.close();
			} catch (IOException e) {
			}

			buffer = null;
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked, so the same exception object is thrown as it is. The method
		// never returns, and its RuntimeException return type exists only so that callers can
		// write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
