/*
 * Represents one menu row: a short code and its label, plus row sizes that the constructor
 * computes once from the shared default font. Kind, padding, color and style keep their initial
 * values here, and callers can attach any object as a tag.
 */
package unnamed;

public final class MenuItem {

    private short code;
    private String text;
    private int textWidth;
    private int rowHeight;

    private byte kind = 20;
    private int padding = 2;
    private int color = 0xFFFFFF;
    private int style = 0;
    private boolean opensSubMenu;

    private Object tag;

    public MenuItem(short code, String text) {
        this.code = code;
        this.text = text;
        // The width is measured once and cached, and no setter in this class changes the text.
        this.textWidth = UiUtil.defaultFont.stringWidth(text);
        // Field initializers run before the constructor body, so padding is already 2 here. With a
        // font height of 12, the row height is 12 + (2 << 1) = 16.
        this.rowHeight = UiUtil.fontHeight + (padding << 1);
    }

    public final byte getKind() {
        return this.kind;
    }

    public final int getPadding() {
        return this.padding;
    }

    public final int getColor() {
        return this.color;
    }

    public final boolean opensSubMenu() {
        return this.opensSubMenu;
    }

    // The argument is ignored; the item always opens a sub-menu.
    public final void setOpensSubMenu(boolean value) {
        this.opensSubMenu = true;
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

    public final int getRowHeight() {
        return this.rowHeight;
    }

    public final Object getTag() {
        return this.tag;
    }

    public final void setTag(Object tag) {
        this.tag = tag;
    }
}
