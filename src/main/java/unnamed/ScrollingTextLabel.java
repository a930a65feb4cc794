/*
 * Draws a framed panel with gradient bevel lines, a centred white text, and under it a bar tiled
 * from a slice of the small icon image. layout derives every position and size from the widget's
 * bounds, so it must run after they are set and before paint. Each paint flips frameToggle, so the
 * bar's tiles are drawn alternately unshifted and shifted by half a tile. This animates the bar
 * across successive repaints.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingTextLabel extends Widget {
    private static int[] barColors = new int[]{12237498, 8224381, 12171961};
    private static int[] frameColors = new int[]{3881787, 1973790, 5132110};
    private int trackY;
    private int trackWidth;
    private int trackHeight;
    private int halfWidth;
    private int quarterWidth;
    private int threeQuarterHeight;
    private int halfHeight;
    private String text;
    private int textX;
    private int textY;
    private int frameToggle;
    private int knobY;
    private int knobX;
    private int knobWidth;
    private int knobHeight;
    private int knobShift;
    private int offset;
    private int padding;
    /**
     * Slice data as used by drawBar and layout: [0] and [1] are the slice's x and y in the image,
     * [2] is the tile width and [3] is the bar height.
     */
    private static final int[] imageOffsets = new int[]{20, 43, 7, 10};

    public ScrollingTextLabel(String text, Font font) {
        this.text = text;
    }

    protected final void paint(Graphics g) {
        g.setClip(super.posX, super.posY, this.width, this.height);
        g.setColor(barColors[1]);
        g.fillRect(super.posX, super.posY, this.width, 3);
        // Direction 16 is neither 1 nor a horizontal code, so fillGradient runs this one top-down.
        GradientFill.fillGradient(g, barColors[1], frameColors[1], super.posX, this.trackY, this.width, this.trackHeight, 16);
        GradientFill.fillGradient(g, barColors[0], barColors[1], super.posX, super.posY, this.halfWidth, 1, 256);
        // The mirrored half runs with 4096, right to left, so both halves fade from the outer
        // colour toward the middle.
        GradientFill.fillGradient(g, barColors[0], barColors[1], super.posX + this.width - this.halfWidth, super.posY, this.halfWidth, 1, 4096);
        GradientFill.fillGradient(g, barColors[2], barColors[1], super.posX + 2, super.posY + 2, this.quarterWidth, 1, 256);
        GradientFill.fillGradient(g, barColors[2], barColors[1], super.posX + 2 + this.trackWidth + 3 - this.quarterWidth, super.posY + 2, this.quarterWidth, 1, 4096);
        GradientFill.fillGradient(g, barColors[0], frameColors[0], super.posX, super.posY, 1, this.threeQuarterHeight, 16);
        GradientFill.fillGradient(g, barColors[0], frameColors[0], super.posX + this.trackWidth + 6, super.posY, 1, this.threeQuarterHeight, 16);
        GradientFill.fillGradient(g, barColors[2], frameColors[2], super.posX + 2, super.posY + 2, 1, this.halfHeight, 16);
        GradientFill.fillGradient(g, barColors[2], frameColors[2], super.posX + this.trackWidth + 4, super.posY + 2, 1, this.halfHeight, 16);
        g.setClip(super.posX, super.posY, this.width, this.height);
        g.setColor(16777215);
        // Anchor 17 is HCENTER | TOP, so textX, which layout sets to the widget's middle, centres
        // the string.
        g.drawString(this.text, this.textX, this.textY, 17);
        // Alternates the bar offset between 0 and knobShift on every repaint.
        if (this.frameToggle % 2 == 0) {
            drawBar(g, this.knobX, this.knobY, this.knobWidth, this.knobHeight, 0);
            this.frameToggle = 1;
        } else {
            drawBar(g, this.knobX, this.knobY, this.knobWidth, this.knobHeight, this.knobShift);
            this.frameToggle = 0;
        }

    }

    // tiles a slice of the sprite sheet across the bar, shifted by shift pixels
    private static void drawBar(Graphics g, int x, int y, int barWidth, int barHeight, int shift) {
        // Example: barWidth 60, shift 3 and tile width 7 give tileCount 10. The first clip is 4
        // wide, and eight full tiles reach x + 60, leaving a final clip of width 0.
        int tileCount = (barWidth + shift) / imageOffsets[2] + 1;
        int firstWidth = imageOffsets[2] - shift;
        g.setClip(x, y, firstWidth, barHeight);
        // Moving the image left by shift shows only the tail of the first tile inside its narrower
        // clip.
        g.drawImage(UiResources.getImage(UiResources.iconSmall), x - imageOffsets[0] - shift, y - imageOffsets[1], 20);

        for (int i = 0; i < tileCount - 2; ++i) {
            int tileX = x + firstWidth + imageOffsets[2] * i;
            g.setClip(tileX, y, imageOffsets[2], barHeight);
            g.drawImage(UiResources.getImage(UiResources.iconSmall), tileX - imageOffsets[0], y - imageOffsets[1], 20);
        }

        // firstWidth now marks the end of the full tiles, and the last clip takes whatever width
        // remains.
        firstWidth += imageOffsets[2] * (tileCount - 2);
        g.setClip(x + firstWidth, y, barWidth - firstWidth, barHeight);
        g.drawImage(UiResources.getImage(UiResources.iconSmall), x + firstWidth - imageOffsets[0], y - imageOffsets[1], 20);
    }

    /**
     * Example with width 100, height 60 and font height 16: trackWidth is 93, and the bar is 50
     * wide at posX + 25. offset is (60 - 10 - 16 - 8) / 2 = 13, so the text top is at posY + 13
     * and the bar top at posY + 37.
     */
    public final void layout() {
        this.trackY = super.posY + 3;
        // Seven pixels are left because the outer one-pixel borders are drawn at posX and posX +
        // trackWidth + 6.
        this.trackWidth = this.width - 7;
        this.trackHeight = this.height - 3;
        this.halfWidth = this.trackWidth / 2;
        this.quarterWidth = this.trackWidth / 4;
        this.threeQuarterHeight = this.trackHeight * 3 / 4;
        this.halfHeight = this.trackHeight / 2;
        this.padding = 8;
        this.knobWidth = this.width / 2;
        this.knobX = super.posX + (this.width - this.width / 2) / 2;
        this.knobHeight = imageOffsets[3];
        // offset splits the leftover height equally above the text and below the bar, with padding
        // between the text and the bar.
        this.offset = (this.height - this.knobHeight - UiUtil.fontHeight - this.padding) / 2;
        this.knobY = super.posY + UiUtil.fontHeight + this.offset + this.padding;
        this.knobShift = imageOffsets[2] / 2;
        this.textX = super.posX + this.width / 2;
        this.textY = super.posY + this.offset;
    }
}
