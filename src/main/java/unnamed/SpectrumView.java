/*
 * Draws a framed spectrum box that shares one off-screen gradient strip across three modes. These
 * are still bars, animated bars with falling white peak markers, and a progress readout of a
 * cycling icon with a percent figure. layout must run first, since it sizes the bar arrays and
 * builds the starting heights. start, stop, showPercentText and hidePercent switch modes and mark
 * the widget dirty. paint redraws the frame and resting bars only when dirty, then draws the
 * percent text or the animated bars on every call.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpectrumView
    extends Widget {
    private int frame;
    private int barX;
    private int barY;
    private int barWidth;
    private int barHeight;
    private static Random random = new Random();
    private int baseHeight;
    /**
     * Per bar, the y offset of its peak marker below the top of the bar area, not the bar's
     * height.
     */
    private int[] barHeights;
    /**
     * Per bar, the marker's step counter; each frame the marker moves down by the square of this
     * value.
     */
    private int[] barSpeeds;
    private static int[] highlightColors = {
        0xFF6E02, 0xF9B603, 0x474426};
    private static int[] bodyColors = {
        0xBABABA, 0x7D7E7D, 0xB9BAB9};
    private static int[] shadowColors = {
        0x3B3B3B, 0x1E1E1E, 0x4E4F4E};
    private boolean dirty;
    private boolean running;
    private int topBarWidth;
    private int cornerWidth;
    private int sideBarHeight;
    private int lowerBarHeight;
    private boolean showPercent = false;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    /**
     * Two-pixel-wide gradient strip blitted through a clip to draw each bar. It is created once,
     * at the bar height of its first use.
     */
    private Image buffer;
    private byte percent = 0;
    private short[] spriteIds = {
        UiResources.rectBar1,
        UiResources.rectBar2,
        UiResources.rectBar3,
        UiResources.rectBar4};
    private byte spriteIndex = 0;
    /**
     * When set, paint draws the still bars from targetHeights once and then clears this flag.
     */
    private boolean fillPending;
    /**
     * Set by reset and cleared by start or showPercentText; while set, requestRedraw re-arms
     * fillPending.
     */
    private boolean initPending;
    private static int[] bgColors = {
        0x7B7B7B, 0x505050};
    /**
     * True until the first layout has built targetHeights.
     */
    private boolean needsInit = true;
    private int[] targetHeights;

    public final void layout() {
        barX = super.posX + 4;
        barY = super.posY + 3;
        barWidth = super.width - 7;
        barHeight = super.height - 3;
        // baseHeight, the resting block at the bottom of each bar, is an eighth of the height but
        // at least 6 pixels.
        baseHeight = super.height / 8;
        if (baseHeight < 6) {
            baseHeight = 6;
        }

        // Bars sit every 3 pixels, 2 wide with a 1-pixel gap, so a widget 67 wide gives barWidth
        // 60 and 20 bars.
        int count = barWidth / 3;
        barHeights = new int[count];
        barSpeeds = new int[count];

        for (int idx = 0; idx < barSpeeds.length; ++idx) {
            barSpeeds[idx] = 10;
        }

        topBarWidth = barWidth / 2;
        cornerWidth = barWidth / 4;
        sideBarHeight = barHeight * 3 / 4;
        lowerBarHeight = barHeight / 2;
        dirty = true;

        // Only the first layout resets the mode and builds the starting heights; later layouts
        // keep them.
        if (needsInit) {
            reset();
            targetHeights = new int[barHeights.length];

            int bh = barHeight;
            // The first five bars are tall, the five just after mid are short, and the rest are
            // medium. With 20 bars mid is 7, so bars 8 to 12 form the dip.
            int mid = barHeights.length / 2 - 3;

            for (int bar = 0; bar < barHeights.length; ++bar) {
                if (bar < 5) {
                    targetHeights[bar] = randomRange(bh / 2, bh);
                } else if (bar > mid && bar < mid + 6) {
                    targetHeights[bar] = randomRange(0, bh * 3 / 8);
                } else {
                    targetHeights[bar] = randomRange(bh / 4, bh * 3 / 4);
                }
            }

            needsInit = false;
        }

        textWidth = 25;
        textHeight = 11;
        // Centres the percent readout box of 25 by 11 pixels in the widget.
        textX = posX + (width - textWidth) / 2;
        textY = posY + (height - textHeight) / 2;
    }

    private void renderBuffer(int x, int y, int h) {
        if (buffer == null) {
            buffer = Image.createImage(2, barHeight);
        }

        // Recolours the top h rows of the strip with a vertical gradient between the two given
        // colours.
        GradientFill.fillGradient(buffer.getGraphics(), x, y, 0, 0, buffer.getWidth(), h, 16);
    }

    public final void requestRedraw() {
        dirty = true;

        // Only between reset and start or showPercentText does a redraw also repaint the still
        // bars.
        if (initPending) {
            fillPending = true;
        }
    }

    public final void start() {
        initPending = false;
        fillPending = false;
        running = true;
        showPercent = false;
        dirty = true;
        // The strip gets the highlight gradient over barHeight minus baseHeight, the same height
        // drawBars uses.
        renderBuffer(highlightColors[0], highlightColors[1], barHeight - baseHeight);
    }

    /**
     * Re-arms still mode and recolours the strip with the background gradient over the full bar
     * height.
     */
    private void reset() {
        fillPending = true;
        initPending = true;
        renderBuffer(bgColors[0], bgColors[1], barHeight);
    }

    public final void stop() {
        running = false;
        dirty = true;
        reset();
    }

    @Override
    protected final void paint(Graphics graphics) {
        int bx;
        int by;
        int bw;
        int bh;
        int[] targets;

        if (dirty) {
            // The frame is a top band, a gradient body, highlight lines along the top and inner
            // corners, and shaded side edges.
            graphics.setClip(super.posX, super.posY, width, super.height);
            graphics.setColor(bodyColors[1]);
            graphics.fillRect(super.posX, super.posY, width, 3);
            GradientFill.fillGradient(graphics, bodyColors[1], shadowColors[1], super.posX, barY, width, barHeight, 16);
            GradientFill.fillGradient(graphics, bodyColors[0], bodyColors[1], super.posX, super.posY, topBarWidth, 1, 256);
            GradientFill.fillGradient(graphics, bodyColors[0], bodyColors[1], super.posX + width - topBarWidth, super.posY, topBarWidth, 1, 4096);
            GradientFill.fillGradient(graphics, bodyColors[2], bodyColors[1], super.posX + 2, super.posY + 2, cornerWidth, 1, 256);
            GradientFill.fillGradient(graphics, bodyColors[2], bodyColors[1], super.posX + 2 + barWidth + 3 - cornerWidth, super.posY + 2, cornerWidth, 1, 4096);
            GradientFill.fillGradient(graphics, bodyColors[0], shadowColors[0], super.posX, super.posY, 1, sideBarHeight, 16);
            GradientFill.fillGradient(graphics, bodyColors[0], shadowColors[0], super.posX + barWidth + 6, super.posY, 1, sideBarHeight, 16);
            GradientFill.fillGradient(graphics, bodyColors[2], shadowColors[2], super.posX + 2, super.posY + 2, 1, lowerBarHeight, 16);
            GradientFill.fillGradient(graphics, bodyColors[2], shadowColors[2], super.posX + barWidth + 4, super.posY + 2, 1, lowerBarHeight, 16);

            // In still mode each bar shows the strip through a clip of its target height anchored
            // at the bottom, so it grows upward. The result is drawn once, then the flag clears.
            if (fillPending) {
                bx = barX;
                by = barY;
                bw = barWidth;
                bh = barHeight;
                targets = targetHeights;
                for (int bar = 0; bar < barHeights.length; ++bar) {
                    graphics.setClip(bx + bar * 3, by + bh - targets[bar], 2,
                                     targets[bar]);
                    graphics.drawImage(buffer, bx + bar * 3, by,
                                       Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(bx, by, bw, bh);
                }

                fillPending = false;
            } else {
                // Otherwise each bar gets its resting block of baseHeight, with a white line two
                // pixels above it.
                int baseY = barHeight + barY - baseHeight;

                for (int bar = 0; bar < barHeights.length; ++bar) {
                    graphics.setColor(0xFFFFFF);
                    graphics.setClip(barX + bar * 3, baseY - 2, 2,
                                     baseHeight + 2);
                    graphics.fillRect(barX + bar * 3, baseY - 2, 2, 1);
                    GradientFill.fillGradient(graphics, highlightColors[1],
                                              highlightColors[2],
                                              barX + bar * 3,
                                              baseY, 2, baseHeight,
                                              Graphics.TOP);
                }
            }

            dirty = false;
        }

        if (showPercent) {
            // Blanks the bar area above the resting blocks, then draws the current icon sprite and
            // the digits. This part repeats on every paint while the mode is on.
            graphics.setClip(barX, barY, barWidth,
                             barHeight - baseHeight - 2);
            GradientFill.fillGradient(graphics, bodyColors[1], shadowColors[1],
                                      super.posX, barY, width,
                                      barHeight, Graphics.TOP);

            Image icon = UiResources.getImage(UiResources.iconSmall);
            int[] rect = UiResources.getSpriteRect(spriteIds[spriteIndex]);
            UiUtil.drawImageClipped(graphics, icon, textX, textY,
                                    rect[0], rect[1], rect[2], rect[3],
                                    Graphics.TOP | Graphics.LEFT);

            // Characters are laid out left to right with 2-pixel gaps, each centred on the icon's
            // height. A glyph 7 high beside an icon 11 high sits 2 pixels lower.
            int x = textX + rect[2] + 2;
            int[] digit = {
                0, 0, 0, 0};
            String text = String.valueOf(percent) + "%";
            char[] chars = text.toCharArray();

            for (int k = 0; k < chars.length; ++k) {
                // Each character picks its glyph rectangle from the sprite sheet.
                switch (chars[k]) {
                    case '0':
                        digit = UiResources.getSpriteRect(UiResources.rectDigit0);
                        break;
                    case '1':
                        digit = UiResources.getSpriteRect(UiResources.rectDigit1);
                        break;
                    case '2':
                        digit = UiResources.getSpriteRect(UiResources.rectDigit2);
                        break;
                    case '3':
                        digit = UiResources.getSpriteRect(UiResources.rectDigit3);
                        break;
                    case '4':
                        digit = UiResources.getSpriteRect(UiResources.rectDigit4);
                        break;
                    case '5':
                        digit = UiResources.getSpriteRect(UiResources.rectDigit5);
                        break;
                    case '6':
                        digit = UiResources.getSpriteRect(UiResources.rectDigit6);
                        break;
                    case '7':
                        digit = UiResources.getSpriteRect(UiResources.rectDigit7);
                        break;
                    case '8':
                        digit = UiResources.getSpriteRect(UiResources.rectDigit8);
                        break;
                    case '9':
                        digit = UiResources.getSpriteRect(UiResources.rectDigit9);
                        break;
                    case '%':
                        digit = UiResources.getSpriteRect(UiResources.rectPercentSign);
                        break;
                }

                UiUtil.drawImageClipped(graphics, icon, x,
                                        textY + (rect[3] - digit[3]) / 2,
                                        digit[0], digit[1], digit[2], digit[3],
                                        Graphics.TOP | Graphics.LEFT);
                x += digit[2] + 2;
            }
        }

        // While running, the animation is drawn on every paint above the resting blocks.
        if (running) {
            drawBars(graphics, barX, barY, barWidth, barHeight - baseHeight);
        }
    }

    /**
     * Returns a random integer in the range [min, max] (both inclusive).
     */
    private static int randomRange(int min, int max) {
        // Reduces the random value modulo the range size and shifts it: randomRange(3, 6) gives 3
        // + n % 4, so 3 to 6.
        return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
    }

    private void drawBars(Graphics graphics, int x, int y, int w, int h) {
        int localHeight = 0;
        ++frame;

        // frame cycles 0 to 3. The first five bars stay tall every frame, while the others reach
        // up to three quarters height only on frame 3.
        if (frame > 3) {
            frame = 0;
        }

        int bar;
        graphics.setClip(x, y, w, h);
        GradientFill.fillGradient(graphics, bodyColors[1], shadowColors[1], x, y, w, h, 16);

        for (bar = 0; bar < barHeights.length; ++bar) {
            if (bar < 5) {
                localHeight = randomRange(h / 2, h);
            } else {
                switch (frame) {
                    case 0:
                    case 1:
                    case 2:
                        localHeight = randomRange(0, h * 3 / 8);
                        break;
                    case 3:
                        localHeight = randomRange(0, h * 3 / 4);
                        break;
                }
            }

            // The marker falls faster each frame, adding speed squared, until it would pass the
            // bar top at h - localHeight. It then sits on that top and its speed restarts at 0, so
            // the next steps move 0, 1, 4, 9 pixels.
            if (barHeights[bar] + barSpeeds[bar] * barSpeeds[bar] > h - localHeight) {
                barSpeeds[bar] = 0;
                barHeights[bar] = h - localHeight;
            } else {
                barHeights[bar] += barSpeeds[bar] * barSpeeds[bar];
                ++barSpeeds[bar];
            }

            // The clip exposes only the bottom localHeight rows of the strip for this bar.
            graphics.setClip(x + bar * 3, y + h - localHeight, 2, localHeight);
            graphics.drawImage(buffer, x + bar * 3, y,
                               Graphics.TOP | Graphics.LEFT);
            graphics.setClip(x, y, w, h);
            graphics.setColor(0xFFFFFF);
            // The marker is a white line drawn 4 pixels above its y offset.
            graphics.fillRect(x + bar * 3, y + barHeights[bar] - 4, 2, 1);
        }
    }

    public final boolean getRunning() {
        return running;
    }

    public final void setPercent(byte percent) {
        this.percent = percent;
        // Each update also advances the icon sprite, cycling through the four spriteIds.
        ++spriteIndex;

        if (spriteIndex >= 4) {
            spriteIndex = 0;
        }
    }

    public final boolean getShowPercent() {
        return showPercent;
    }

    /**
     * Percent mode stops the animation and cancels any pending still-bar drawing.
     */
    public final void showPercentText() {
        initPending = false;
        fillPending = false;
        showPercent = true;
        running = false;
        dirty = true;
    }

    public final void hidePercent() {
        showPercent = false;
        dirty = true;
        // Returns to still mode by way of reset.
        reset();
    }

    public final void clearDirty() {
        // Skips the frame redraw on the next paint.
        dirty = false;
    }
}
