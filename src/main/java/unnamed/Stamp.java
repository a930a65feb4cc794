package unnamed;

/**
 * Stamp value object carrying a type, a time value and a try counter.
 */
public final class Stamp {

    private byte type;
    private long timestamp;
    /**
     * Starts at 0 and only bump changes it; no getter exposes it.
     */
    private int tryCount;

    // ===================================================================
    //  Construction
    // ===================================================================
    public Stamp(byte type, long timestamp) {
        this.type = type;

        this.timestamp = timestamp;
    }

    // ===================================================================
    //  Content
    // ===================================================================
    public final byte getType() {
        return type;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    // Increases the try counter; always returns 0
    public final int bump() {
        // Plain increment: wraps to Integer.MIN_VALUE after Integer.MAX_VALUE calls.
        tryCount++;
        return 0;
    }
}
