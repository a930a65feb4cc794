package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Metrics, colours and texts of the WML browser's page layout and painting.
 */
public final class PageStyle {
    /** The page font; ScreenManager.paint sets the same font on the Graphics. */
    public static final Font font = UiUtil.defaultFont;
    /**
     * Static fields initialise in textual order: font, then lineHeight, then everything derived
     * from it, and iconImage is created before the static block draws on it.
     */
    public static final int lineHeight = font.getHeight();
    /** Height of one text row and the gap between rows of wrapped text. */
    public static final int rowHeight = lineHeight;
    /**
     * With a gap of 0, wrapped rows touch.
     */
    public static final int rowGap = 0;
    /** Vertical gap after a line break. */
    public static final int lineGap = 2;
    /** Horizontal gap between the items of one row. */
    public static final int columnGap = font.charWidth(' ');
    /** Gap between a check box and its text. */
    public static final int TEXT_GAP = 4;
    /** Height of a select box (the side of its arrow square). */
    public static final int selectHeight = lineHeight + 4;
    /** Height of an input box. */
    public static final int inputHeight = lineHeight + 4;
    /** Width of one column of a select box's size attribute. */
    public static final int columnWidth = font.charWidth('W');
    /** Height of the status bar and of a focused text row. */
    public static final int barHeight = lineHeight;

    public static final int backgroundColor = 0x2A2A2A;
    public static final int textColor = 0xFFFFFF;
    public static final int defaultTextColor = 0xE0E0E0;
    public static final int borderColor = 0xFFCC00;
    /** Link colour, and the colour of a link already followed. */
    public static final int normalColor = 0x66CCFF;
    public static final int focusTextColor = 0xCC99FF;
    public static final int highlightColor = 0xC0E0F8;
    public static final int statusColor = 0xFFFFFF;

    public static final String loadingText = "Загрузка...";
    public static final String errorText = "Ошибка загрузки";

    /** Drawn in place of an image the page did not deliver. */
    public static final Image iconImage = Image.createImage(lineHeight, lineHeight);

    static {
        Graphics g = iconImage.getGraphics();
        g.setColor(0x808080);
        // Using -1 keeps the outline and the diagonal inside the image.
        g.drawRect(0, 0, lineHeight - 1, lineHeight - 1);
        g.drawLine(0, 0, lineHeight - 1, lineHeight - 1);
    }
}
