/*
 * Draws a rectangular outline as four filled bars of one color, each 2 pixels thick. setBounds
 * precomputes the top, left, bottom and right bar rectangles from the frame, and paint fills them,
 * so setBounds must run before paint for the bars to have any size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderFrame {

    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;

    /**
     * Set only in the constructor, and read when setBounds runs, so the bar rectangles use the
     * thickness in force at that moment.
     */
    private int borderThickness;

    private int topX;
    private int topWidth;
    private int topY;
    private int topHeight;

    private int leftX;
    private int leftWidth;
    private int leftY;
    private int leftHeight;

    private int rightX;
    private int rightWidth;
    private int rightY;
    private int rightHeight;

    private int bottomX;
    private int bottomWidth;
    private int bottomY;
    private int bottomHeight;

    private int color;

    public BorderFrame() {
        borderThickness = 2;
        color = 0x000000;
    }

    public final void setBounds(int x, int y, int width, int height) {
        frameX = x;
        frameY = y;
        frameWidth = width;
        frameHeight = height;

        topX = frameX;
        topY = frameY;
        topWidth = frameWidth;
        topHeight = borderThickness;

        leftX = frameX;
        leftY = frameY;
        leftWidth = borderThickness;
        leftHeight = frameHeight;

        bottomX = frameX;
        // The bottom and right bars lie inside the frame. For example, y=10, height=50 and
        // thickness 2 put the bottom bar at y=58, covering rows 58 and 59.
        bottomY = frameY + frameHeight - borderThickness;
        bottomWidth = frameWidth;
        bottomHeight = borderThickness;

        rightX = frameX + frameWidth - borderThickness;
        rightY = frameY;
        rightWidth = borderThickness;
        rightHeight = frameHeight;
    }

    public final void paint(Graphics g) {
        // The clip stays set after paint returns, so later drawing on this Graphics is confined to
        // the frame until the caller changes the clip.
        g.setClip(frameX, frameY, frameWidth, frameHeight);

        g.setColor(color);
        g.fillRect(topX, topY, topWidth, topHeight);
        g.fillRect(leftX, leftY, leftWidth, leftHeight);
        g.fillRect(bottomX, bottomY, bottomWidth, bottomHeight);
        g.fillRect(rightX, rightY, rightWidth, rightHeight);
    }

    public final void setColor(int newColor) {
        color = newColor;
    }
}
