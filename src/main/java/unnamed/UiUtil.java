package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holder of the UI fonts and of small drawing helpers shared by the widgets.
 */
public final class UiUtil {
    public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int fontHeight = defaultFont.getHeight();

    private UiUtil() {
    }

    // Draws the (srcX, srcY, w, h) part of a sprite sheet at (x, y): sets the clip to the target box itself
    // (callers may still hold a narrower clip), then restores the previous clip.
    public static final void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.drawImage(image, x - srcX, y - srcY, anchor);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static final void fillGradient(Graphics g, int startColor, int endColor, int x, int y, int width, int height, int direction) {
        GradientFill.fillGradient(g, startColor, endColor, x, y, width, height, direction);
    }

    public static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
