package unnamed;

public final class MenuItem {

    private short code;
    private String text;
    private int textWidth;
    private int totalWidth;

    private byte height = 20;
    private int padding = 2;
    private int color = 0xFFFFFF;
    private int style = 0;
    private boolean marked;

    private Object tag;

    public MenuItem(short code, String text) {
        this.code = code;
        this.text = text;
        this.textWidth = UiUtil.defaultFont.stringWidth(text);
        this.totalWidth = UiUtil.fontHeight + (padding << 1);
    }

    public final byte getKind() {
        return this.height;
    }

    public final int getPadding() {
        return this.padding;
    }

    public final int getColor() {
        return this.color;
    }

    public final boolean isMarked() {
        return this.marked;
    }

    // The argument is ignored; the item is always marked.
    public final void mark(boolean value) {
        this.marked = true;
    }

    public final short getCode() {
        return this.code;
    }

    public final String getText() {
        return this.text;
    }

    public final int getTextWidth() {
        return this.textWidth;
    }

    public final int getTotalWidth() {
        return this.totalWidth;
    }

    public final Object getTag() {
        return this.tag;
    }

    public final void setTag(Object tag) {
        this.tag = tag;
    }
}
