package unnamed;

import javax.microedition.lcdui.Font;

public final class TextLayout extends AbstractElement {
    private boolean selected;
    private String text;
    private int padding = 10;
    private String[] lines;
    private int textX;
    private int totalHeight;
    private int[] lineWidths;
    private int fontHeight;
    private String title;
    private int baseline;

    public TextLayout() {
        this.type = (byte) 10;
        this.active = true;
        this.selectable = true;
    }

    final int layoutText(int paramInt, Font font) {
        ObjectList objectList = new ObjectList(1);
        this.textX = this.padding + Layout2.TEXT_GAP;
        this.fontHeight = font.getHeight();
        this.baseline = (this.fontHeight - this.padding) / 2;
        StringUtils.wrapLineInto(this.text, font, paramInt - this.textX, paramInt - this.textX, objectList);
        this.lines = new String[objectList.size()];
        this.lineWidths = new int[objectList.size()];
        for (int i2 = 0; i2 < this.lines.length; i2++) {
            this.lines[i2] = (String) objectList.get(i2);
            this.lineWidths[i2] = font.stringWidth(this.lines[i2]);
        }
        this.totalHeight = font.getHeight() * objectList.size();
        return this.totalHeight;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final void setSelected(boolean paramBoolean) {
        this.selected = paramBoolean;
    }

    public final void setText(String str) {
        this.text = str;
    }

    public final int getHeight() {
        return this.totalHeight;
    }

    public final int getWidth() {
        return 0;
    }

    public final int getPadding() {
        return this.padding;
    }

    public final int getTextX() {
        return this.textX;
    }

    public final String[] getLines() {
        return this.lines;
    }

    public final int getFontHeight() {
        return this.fontHeight;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String paramString) {
        this.title = paramString;
    }

    public final int getBaseline() {
        return this.baseline;
    }
}
