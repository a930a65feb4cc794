package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Represents a buffer of data stored as an array of bytes along with a
 * free flag.
 */
public final class ByteBuffer {
	
	static {
		TextBuilder.of("BufferBlock");
	}

	
	public byte[] data;
	

	private boolean free;
	private int writePos;

	protected ByteBuffer() { }
	
	public final boolean isFree() {
		return free;
	}
	

	/**
	 * Rewinds the buffer without clearing the bytes already in data.
	 */
	public final void release() {

		free = true;
		
		writePos = 0;
	}
	

	protected final void claim() {
		free = false;
	}


	/**
	 * The stream covers only the bytes written, not the whole array.
	 */
	public final InputStream toInputStream() {
		return new ByteArrayInputStream(data, 0, writePos);
	}
	
	/**
	 * Bytes past capacity are dropped silently, so size never exceeds capacity.
	 */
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
