/*
 * Draws a horizontal playback bar: elapsed time on the left, then a one-pixel track whose played
 * part is drawn in a second color under a thumb sprite, then total time on the right. layout
 * derives all geometry from the widget's position and size, setPercent places the thumb, and paint
 * redraws only while the dirty flag is set, clearing it afterwards. layout must run after the
 * widget is positioned and sized, and text changes appear only after markDirty or setPercent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar extends Widget {

    private static final int UNLOADED_COLOR = 0xFBB701;
    private static final int PROGRESS_COLOR = 0x00BFDF;

    private int percent = 0;
    private int trackX;
    private int trackY;
    private int trackWidth;

    private int thumbX;
    private int thumbY;
    /**
     * Thumb sprite rectangle from UiResources; elements 2 and 3 are used as its width and height,
     * and both layout and setPercent need it set by the constructor.
     */
    private int[] thumbRect;

    private String elapsedText = "0:00";
    private String totalText = "0:00";

    /**
     * Set by markDirty and setPercent and cleared at the end of paint; while it is false, paint
     * draws nothing.
     */
    private boolean dirty;

    private int digitWidth = 5;
    private int leftPad;
    private int rightPad;

    private int elapsedX;
    private int elapsedY;
    private int totalX;
    private int totalY;
    private Image digitImage;

    static {
        // unused color tables
        int[] orangeColors = {16739584, 16760577, 16768769};
        int[] blueColors = {3501567, 49118, 57247};
        int[] darkGrayColors = {2960685, 5329233, 8289918};
        int[] lightGrayColors = {10855845, 9671571};
        int[] grayGradient = {2960685, 5329233, 8289918, 7171437, 6645093, 7434608, 7829367, 9211020, 10066329, 9277069};
        int[] darkGradient = {1973790, 2697513, 3421236, 4144959, 4868682, 5592405, 6316128, 7039851, 7763574, 8487297};
        int[] silverColors = {8158332, 13750737, 9276813};
        int[] paleColors = {10658466, 15198183, 9474192};
    }

    public ProgressBar() {
        thumbRect = UiResources.getSpriteRect(UiResources.rectSmallIcon);
    }

    public void markDirty() {
        dirty = true;
    }

    protected void paint(Graphics g) {
        if (dirty) {
            // clear background
            g.setClip(posX, posY, width, height);
            g.setColor(0);
            g.fillRect(posX, posY, width, height);

            // full track
            g.setClip(posX, posY, width, height);
            drawLine(g, UNLOADED_COLOR, trackWidth);

            // played part of the track
            drawLine(g, PROGRESS_COLOR, thumbX - trackX + (thumbRect[2] >> 1));

            // thumb
            g.setClip(thumbX, thumbY, thumbRect[2], thumbRect[3]);
            UiUtil.drawImageClipped(g,
                    UiResources.getImage(UiResources.iconPlayButton), thumbX,
                    thumbY, thumbRect[0], thumbRect[1], thumbRect[2], thumbRect[3],
                    Graphics.TOP | Graphics.LEFT);

            // Recomputed on each paint from the current text, so the elapsed time ends rightPad
            // pixels before the track whatever its length: with digitWidth 5 and rightPad 5,
            // "0:00" starts 25 pixels left of trackX and "10:00" starts 30 pixels left.
            elapsedX = posX + leftPad -
                    (elapsedText.length() * digitWidth) - rightPad;
            drawTime(g, elapsedText, elapsedX, elapsedY);
            drawTime(g, totalText, totalX, totalY);

            dirty = false;
        }
    }

    private void drawTime(Graphics g, String time, int x, int y) {
        char[] chars = time.toCharArray();
        int[] rect;
        if (digitImage == null) {
            digitImage = UiResources.getImage(UiResources.iconSmall);
        }

        // A character other than a digit or colon keeps the previous character's rectangle, or
        // this empty one if it comes first, so it is drawn as that sprite or as nothing.
        rect = new int[]{0, 0, 0, 0};

        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
                case '0':
                    rect = UiResources.getSpriteRect(UiResources.rectPlayer);
                    break;
                case '1':
                    rect = UiResources.getSpriteRect(UiResources.rectPause);
                    break;
                case '2':
                    rect = UiResources.getSpriteRect(UiResources.rectPlayButton);
                    break;
                case '3':
                    rect = UiResources.getSpriteRect(UiResources.rectDefault);
                    break;
                case '4':
                    rect = UiResources.getSpriteRect(UiResources.rectCarton);
                    break;
                case '5':
                    rect = UiResources.getSpriteRect(UiResources.rectDigit5);
                    break;
                case '6':
                    rect = UiResources.getSpriteRect(UiResources.rectDigit6);
                    break;
                case '7':
                    rect = UiResources.getSpriteRect(UiResources.rectDigit7);
                    break;
                case '8':
                    rect = UiResources.getSpriteRect(UiResources.rectDigit8);
                    break;
                case '9':
                    rect = UiResources.getSpriteRect(UiResources.rectDigit9);
                    break;
                case ':':
                    rect = UiResources.getSpriteRect(UiResources.rectColon);
                    break;
            }

            // The colon is drawn one pixel to the right and x is restored afterwards, so every
            // character still advances by exactly digitWidth.
            if (chars[i] == ':') {
                x += 1;
            }
            UiUtil.drawImageClipped(g, digitImage, x, y, rect[0], rect[1], rect[2],
                    rect[3], Graphics.TOP | Graphics.LEFT);
            if (chars[i] == ':') {
                x -= 1;
            }
            x += digitWidth;
        }
    }

    private void drawLine(Graphics g, int color, int length) {
        // Fills a one-pixel-high line from the track start; length is in pixels, so a length of 0
        // draws nothing.
        g.setClip(trackX, trackY, length, 1);
        g.setColor(color);
        g.fillRect(trackX, trackY, length, 1);
    }

    public void setPercent(int percent) {
        // Out-of-range values are clamped, so -5 stores 0 and 150 stores 100.
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 100) {
            percent = 100;
        }

        this.percent = percent;
        // Centers the thumb on the progress point: with posX 0, leftPad 30, trackWidth 116 and a
        // 10-pixel thumb, 50 percent gives 0 + 30 + 58 - 5 = 83.
        thumbX = posX + leftPad + (trackWidth * this.percent / 100) -
                (thumbRect[2] >> 1);

        dirty = true;
    }

    public void layout() {
        // Example: a 176-pixel-wide bar with a 10-pixel thumb gets rightPad 5, leftPad 30 and
        // trackWidth 176 - 60 = 116, which leaves room for five time characters plus half a thumb
        // on each side.
        rightPad = thumbRect[2] >> 1;
        leftPad = (digitWidth * 5) + rightPad;

        trackX = leftPad + posX;
        trackWidth = width - (leftPad << 1);
        thumbY = posY + ((height - thumbRect[3]) >> 1);
        trackY = posY + height / 2;

        // Re-run so the thumb follows the new geometry while keeping the current percent.
        setPercent(percent);

        // Starting value sized for four characters such as "0:00"; paint recomputes it from the
        // actual text length.
        elapsedX = posX + leftPad - (digitWidth << 2) - rightPad;
        elapsedY =
                posY + (height - UiResources.getSpriteRect(UiResources.rectPlayer)[3]) /
                2;
        totalX = posX + width - (digitWidth * 5);
        totalY = elapsedY;
    }

    /**
     * Only stores the text; it is drawn on the next paint after markDirty or setPercent.
     */
    public void setElapsedText(String elapsedText) {
        this.elapsedText = elapsedText;
    }

    public void setTotalText(String totalText) {
        this.totalText = totalText;
    }
}
