/*
 * A selectable element of type 10 that word-wraps its text for a given width and font, caching the
 * lines, their widths, the total height and drawing offsets. setText must precede layoutText, and
 * the getters reflect only the last layout; getWidth always returns 0.
 */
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

    /**
     * Returns the total text height in pixels and refreshes every cached layout value.
     */
    final int layoutText(int width, Font font) {
        ObjectList lineList = new ObjectList(1);
        this.textX = this.padding + PageStyle.TEXT_GAP;
        this.fontHeight = font.getHeight();
        // With font height 20 and padding 10 the baseline is (20 - 10) / 2 = 5.
        this.baseline = (this.fontHeight - this.padding) / 2;
        // The first line and the following lines share the same width, the given width minus
        // textX.
        StringUtils.wrapLineInto(this.text, font, width - this.textX, width - this.textX, lineList);
        this.lines = new String[lineList.size()];
        this.lineWidths = new int[lineList.size()];
        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = (String) lineList.get(i);
            this.lineWidths[i] = font.stringWidth(this.lines[i]);
        }
        // Three wrapped lines in a font 20 pixels high give 60.
        this.totalHeight = font.getHeight() * lineList.size();
        return this.totalHeight;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void setText(String text) {
        this.text = text;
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

    public final void setTitle(String title) {
        this.title = title;
    }

    public final int getBaseline() {
        return this.baseline;
    }
}
