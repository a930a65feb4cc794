/*
 * Paints a framed label: a gradient background, a frame-and-shadow strip along the top, and then
 * text or an image centred in the widget. Text wider than the widget is drawn from the left edge
 * and moves left by scrollStep on each paint. When a pass ends it jumps back and throws
 * ErrorCodeException 100, which paint ignores. layoutText must run after the bounds are set and
 * before the first paint, because it sets the text row and the gradient half-widths used to build
 * the strip.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FramedLabel extends Widget {
    public Font font;
    private int[] backgroundColors = {6447714, 0};
    private int[] textColors = {10526880, 16572417};
    private int[] frameColors = {7303023, 16777215, 6447714};
    private int[] shadowColors = {6052956, 12369084, 5789784};
    private int frameGradientWidth;
    private int shadowGradientWidth;
    public int frameHeight = 1;
    public int shadowHeight = 1;
    /**
     * Static, so it is built once by whichever instance paints first, sized by that instance's
     * width and heights, and then reused by every instance.
     */
    private static Image cachedBackground;
    public Object text = "";
    public int textY;
    private int scrollStep = 4;
    private int scrollOffset;
    protected boolean textOverflows;

    public FramedLabel(Font font) {
        this.font = font;
    }

    /**
     * Clips to the widget and centres the text on its horizontal midpoint with scrolling on, so
     * repeated repaints animate overflowing text.
     */
    protected void paint(Graphics graphics) {
        paintFrame(graphics);
        graphics.setColor(this.textColors[1]);
        graphics.setClip(this.posX, this.posY, this.width, this.height);
        try {
            drawText(graphics, this.text, this.posX + this.width / 2, this.textY, 17, true);
        } catch (ErrorCodeException ex) {

        }
    }

    public final void paintFrame(Graphics graphics) {
        graphics.setClip(this.posX, this.posY, this.width, this.height);
        GradientFill.fillGradient(graphics, this.backgroundColors[0], this.backgroundColors[1], this.posX, this.posY, this.width, this.height, 16);

        if (cachedBackground == null) {
            cachedBackground = Image.createImage(this.width, this.frameHeight + this.shadowHeight);
            Graphics g = cachedBackground.getGraphics();
            // The left half fades frame colour 0 into 1 and the right half fades 1 into 2; with
            // width 120 each half is 60 pixels. If layoutText has not run, both half-widths are 0
            // and the strip stays empty.
            GradientFill.fillGradient(g, this.frameColors[0], this.frameColors[1], 0, 0, this.frameGradientWidth, this.frameHeight, 256);
            GradientFill.fillGradient(g, this.frameColors[1], this.frameColors[2], this.frameGradientWidth, 0, this.frameGradientWidth, this.frameHeight, 256);
            // The shadow row sits directly below the frame row and uses the same two-half split.
            GradientFill.fillGradient(g, this.shadowColors[0], this.shadowColors[1], 0, this.frameHeight, this.shadowGradientWidth, this.shadowHeight, 256);
            GradientFill.fillGradient(g, this.shadowColors[1], this.shadowColors[2], this.shadowGradientWidth, this.frameHeight, this.shadowGradientWidth, this.shadowHeight, 256);
        }

        // Anchor 20 is TOP|LEFT.
        graphics.drawImage(cachedBackground, this.posX, this.posY, 20);
    }

    public void layoutText() {
        this.frameGradientWidth = this.width / 2;
        this.shadowGradientWidth = this.width / 2;
        // Centres the font vertically: height 20 and font height 14 give posY + 3.
        this.textY = this.posY + (this.height - this.font.getHeight()) / 2;
    }

    public final void drawText(Graphics g, Object text, int x, int y, int anchor, boolean scroll) throws ErrorCodeException {
        if (text == null) {
            return;
        }

        if (text instanceof String) {
            g.setFont(this.font);
            String str = (String) text;
            int textWidth = this.font.stringWidth(str);
            if (textWidth > this.width) {
                this.textOverflows = true;
                // Overflowing text ignores the x and anchor arguments and is drawn TOP|LEFT from
                // posX, shifted left by the scroll offset.
                g.drawString(str, this.posX - this.scrollOffset, y, 20);
                if (scroll) {
                    this.scrollOffset += this.scrollStep;
                    // Example: width 100, text width 160, step 4. The offset grows by 4 per paint
                    // until it reaches 156, then resets to -96 so the text re-enters from the
                    // right. The exception is thrown after the frame is drawn.
                    if (this.scrollOffset >= textWidth - this.scrollStep) {
                        this.scrollOffset = -this.width + this.scrollStep;
                        throw new ErrorCodeException(100, "PAINT OVER!");
                    }
                }
            } else {
                this.textOverflows = false;
                // Anchor 17 is TOP|HCENTER.
                g.drawString(str, x, y, 17);
            }
        } else if (text instanceof Image) {
            int imgWidth = ((Image) text).getWidth();
            int imgHeight = ((Image) text).getHeight();
            // The box is 3 pixels larger on every side and uses the current colour. A 20x10 image
            // at x 60 gets a 26x16 box starting at x 47.
            g.fillRect(x - 3 - imgWidth / 2, y - 3, imgWidth + 6, imgHeight + 6);
            g.drawImage((Image) text, x, y, 17);
        }
    }

    public void setText(Object text) {
        this.text = text;
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter later painting.
     */
    public final int[] getTextColors() {
        return this.textColors;
    }
}
