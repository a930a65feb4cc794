/*
 * Paints a rectangle as a stepped gradient between two ARGB colours. It first picks a band
 * thickness by dividing the length along the gradient by the difference of the two colours taken
 * as whole integers. It then builds a palette with one colour per band by stepping each channel in
 * 8.8 fixed point. Finally it fills one band-thick rectangle per palette entry, starting from the
 * edge the direction names. Nothing is kept between calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GradientFill {
    // direction: 1 bottom-up, 256 left-to-right, 4096 right-to-left, otherwise top-down
    public static final void fillGradient(Graphics g, int startColor, int endColor, int x, int y, int width, int height, int direction) {
        // Equal colours would make the divisor below zero, so the area is filled flat instead.
        if (startColor == endColor) {
            g.setColor(startColor);
            g.fillRect(x, y, width, height);
            return;
        }

        int step;
        // Directions 256 and 4096 have bits in 0xff00 and run across the width; 1, 16 and other
        // values run down the height. Example: width 100 with colours differing by 25 gives step
        // 4, while a difference of 300 gives 0, which is forced up to 1.
        if ((direction & 0xff00) != 0) {
            if ((step = width / (endColor - startColor)) < 0) {
                step *= -1;
            } else if (step == 0) {
                step = 1;
            }
        } else if ((step = height / (endColor - startColor)) < 0) {
            step *= -1;
        } else if (step == 0) {
            step = 1;
        }

        int count;
        if ((direction & 0xff00) != 0) {
            // Only whole bands are counted: width 100 with step 3 gives 33 bands covering 99
            // pixels.
            count = width / step;
        } else {
            count = height / step;
        }

        int[] palette = new int[count];
        // A span shorter than one band gives no palette, and the paint loop below does not run.
        if (count == 0) {
            palette = null;
        } else if (count == 1) {
            palette[0] = startColor;
        } else {
            int startAlpha = startColor >>> 24;
            int startRed = startColor >>> 16 & 255;
            int startGreen = startColor >>> 8 & 255;
            int startBlue = startColor & 255;
            int endAlpha = endColor >>> 24;
            int endRed = endColor >>> 16 & 255;
            int endGreen = endColor >>> 8 & 255;
            int endBlue = endColor & 255;
            // channel steps in 8.8 fixed point
            int alphaStep = (endAlpha - startAlpha << 8) / (count - 1);
            int redStep = (endRed - startRed << 8) / (count - 1);
            int greenStep = (endGreen - startGreen << 8) / (count - 1);
            int blueStep = (endBlue - startBlue << 8) / (count - 1);
            int alpha = startAlpha << 8;
            int red = startRed << 8;
            int green = startGreen << 8;
            int blue = startBlue << 8;
            palette[0] = startColor;

            for (int i = 1; i < count; ++i) {
                // Only the top is clamped, at 255.0. A falling channel takes count - 1 steps
                // truncated toward zero, so it stays at or above its end value.
                if ((alpha += alphaStep) > 0xff00) {
                    alpha = 0xff00;
                }

                if ((red += redStep) > 0xff00) {
                    red = 0xff00;
                }

                if ((green += greenStep) > 0xff00) {
                    green = 0xff00;
                }

                if ((blue += blueStep) > 0xff00) {
                    blue = 0xff00;
                }

                // Shifting alpha left by 16 puts its whole part in bits 24-31, red's lands in
                // 16-23, green's already sits in 8-15, and blue's moves down to 0-7.
                palette[i] = alpha << 16 & ~0xffffff | red << 8 & 0xff0000 | green & 0xff00 | blue >>> 8;
            }

            // The last band gets the exact end colour, hiding truncation in the stepped channels.
            palette[palette.length - 1] = endColor;
        }

        for (int i = 0; i < count; ++i) {
            g.setColor(palette[i]);
            // 1 stacks bands upward from the bottom edge, 256 left to right, 4096 leftward from
            // the right edge, and any other value downward from the top.
            switch (direction) {
                case 1:
                    g.fillRect(x, y + height - step * (i + 1), width, step);
                    break;
                case 256:
                    g.fillRect(x + step * i, y, step, height);
                    break;
                case 4096:
                    g.fillRect(x + width - step * (i + 1), y, step, height);
                    break;
                default:
                    g.fillRect(x, y + step * i, width, step);
            }
        }

    }
}
