package unnamed;

public interface Callback {
    boolean handleEvent(ByteBuffer buffer);
    void onUpdate();
    void setProgress(int progress);
    void onMessage(byte type, Object data);
}
