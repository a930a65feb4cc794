/*
 * Receives streamed byte blocks, completion, a failure error code, and typed size data.
 */
package unnamed;

public interface Callback {
    boolean onBlock(ByteBuffer buffer);
    void onFinished();
    void onFailed(int errorCode);
    void onTotalSize(byte type, Object data);
}
