package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Represents a buffer of data stored as an array of bytes along with an
 * active flag.
 */
public final class ByteBuffer {
	
	static {
		TextBuilder.of("BufferBlock");
	}

	
	public byte[] data;
	

	private boolean active;
	private int writePos;

	protected ByteBuffer() { }
	
	public final boolean isActive() {
		return active;
	}
	

	public final void start() {
		
		System.currentTimeMillis();

		active = true;
		
		writePos = 0;
	}
	

	protected final void stop() {
		active = false;
	}


	public final InputStream toInputStream() {
		return new ByteArrayInputStream(data, 0, writePos);
	}
	
	public final void write(byte b) {
		if(writePos >= data.length) return;
		data[writePos] = b;
		writePos++;
	}


	public final int size() {
		return writePos;
	}
	
	public final int capacity() {
		return data.length;
	}

}
