package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads data from a byte array using DataInputStream.
 * One class that owns the input chain, with convenience read + close methods.
 */
public final class ByteDataReader {

    /** The underlying byte array input stream */
    private ByteArrayInputStream source = null;

    /** The data input stream for reading typed values */
    private DataInputStream dataIn = null;

    // ===================================================================
    public ByteDataReader(final byte[] bytes) {
        // A null array throws NullPointerException here. Every read below is big-endian and throws
        // EOFException once the bytes run out.
        source = new ByteArrayInputStream(bytes);
        dataIn = new DataInputStream(source);
    }

    // ===================================================================
    /**
     * Closes the data input stream chain, releasing resources.
     */
    public final void close() {
        // Each field is nulled after closing, so a second call does nothing. Any read after close
        // throws NullPointerException because dataIn is null.
        if (source != null) {
            try {
                source.close();
            } catch (IOException e) { /* ignore */ }
            source = null;
        }
        if (dataIn != null) {
            try {
                dataIn.close();
            } catch (IOException e) { /* ignore */ }
            dataIn = null;
        }
    }

    // ===================================================================
    /**
     * Reads a signed short.
     *
     * @return the short value
     * @throws IOException on read error
     */
    public final short readShort() throws IOException {
        return dataIn.readShort();
    }

    /**
     * Reads a UTF string.
     *
     * @return the string
     * @throws IOException on read error
     */
    public final String readUtf() throws IOException {
        // Expects a two-byte length prefix followed by modified UTF-8 bytes.
        return dataIn.readUTF();
    }

    /**
     * Reads a signed int.
     *
     * @return the int value
     * @throws IOException on read error
     */
    public final int readInt() throws IOException {
        return dataIn.readInt();
    }

    /**
     * Reads a signed byte.
     *
     * @return the byte value
     * @throws IOException on read error
     */
    public final byte readByte() throws IOException {
        return dataIn.readByte();
    }

    /**
     * Reads a boolean.
     *
     * @return the boolean value
     * @throws IOException on read error
     */
    public final boolean readBoolean() throws IOException {
        return dataIn.readBoolean();
    }

    /**
     * Reads a long.
     *
     * @return the long value
     * @throws IOException on read error
     */
    public final long readLong() throws IOException {
        return dataIn.readLong();
    }

    /**
     * Reads fully filling the given byte array.
     *
     * @throws IOException on read error
     */
    public final void readFully(byte[] b) throws IOException {
        // Throws EOFException if fewer than b.length bytes remain; a zero-length array reads
        // nothing.
        dataIn.readFully(b);
    }
}
