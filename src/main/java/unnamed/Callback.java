package unnamed;

public interface Callback {
    boolean onData(ByteBuffer buffer);
    void onFinished();
    void onFailed(int errorCode);
    void onMessage(byte type, Object data);
}
