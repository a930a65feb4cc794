/*
 * Encodes an int as four big-endian bytes; for example, 0x01020304 gives 1, 2, 3, 4.
 */
package unnamed;

public final class IntBytes {
    public static byte[] toBytes(int value) {
        byte[] bytes = new byte[4];

        bytes[0] = (byte) (value >> 24);
        bytes[1] = (byte) ((value >> 16) & 0xFF);
        bytes[2] = (byte) ((value >> 8) & 0xFF);
        bytes[3] = (byte) value;
        return bytes;
    }
}
