/*
 * A selectable element of type 4 holding a title, subtitle, kind, position and a maximum value
 * starting at 255. Its height is the style's input height, and its width follows the title,
 * clamped between four line heights and the limit set by setMaxWidth.
 */
package unnamed;

public final class TrackItem extends AbstractElement {
    private int position;
    private String subtitle;
    private int maxValue;
    private byte kind;
    private String title;
    private int maxWidth;

    public TrackItem() {
        this.type = 4;
        this.kind = 0;
        this.maxValue = 255;
        this.active = true;
        super.selectable = true;
    }

    public final byte getKind() {
        return this.kind;
    }

    public final void setKind(byte kind) {
        this.kind = kind;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        // A null title is stored as an empty string.
        this.title = title != null ? title : "";
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final int getMaxValue() {
        return this.maxValue;
    }

    public final void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final int getHeight() {
        return 0 + PageStyle.inputHeight;
    }

    /**
     * Takes the title width plus 2, or four line heights plus 2 without a title, then clamps it to
     * at least that minimum and at most maxWidth - 2. The minimum is checked first, so it wins
     * when maxWidth is smaller. Example: line height 12 gives 50, and a title 200 wide with
     * maxWidth 120 gives 118. maxWidth starts at 0, so setMaxWidth must run before a wide title is
     * measured.
     */
    public final int getWidth() {
        int height = 0;
        if (this.title != null && !this.title.equals("")) {
            height += PageStyle.font.stringWidth(this.title) + 2;
        } else {
            height += (PageStyle.lineHeight << 2) + 2;
        }
        if (height < (PageStyle.lineHeight << 2) + 2) {
            height = (PageStyle.lineHeight << 2) + 2;
        } else if (height > this.maxWidth - 2) {
            height = this.maxWidth - 2;
        }
        return height;
    }

    public final void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }
}
