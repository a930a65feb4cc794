/*
 * Paints the player control panel: its background, a pause badge, the current play-mode icon and
 * short highlight flashes over the stop, previous and next buttons. layout() derives every drawing
 * position from posX/posY, so it must run before paint. Each flash method sets a shared four-tick
 * countdown and a per-button flag. Every paint while animating decrements the countdown and draws
 * the highlighted sprite for each flagged button, clearing the flags and the animating state when
 * the count reaches zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HintOverlay extends Widget{
    private boolean drawBackground = true;
    private boolean animating;
    private boolean stopFlashing;
    private boolean previousFlashing;
    private boolean nextFlashing;
    
    /**
     * Shared by all three buttons, so starting a new flash restarts the countdown for any flash
     * already running.
     */
    private byte frameTicks;   // animation frame countdown
    private Image image;
    
    /**
     * Records whether the last paint drew the pause badge.
     */
    private boolean badgeShown = false;

    // Current mode sprite rect cache (changes on mode switch)
    private int[] frameRect;

    // Animating bracket positions
    private int previousX, previousY;
    private int nextX, nextY;
    
    private int modeIconX, modeIconY;
    private int badgeX, badgeY;

    protected final void paint(Graphics g) {

        if (drawBackground) {
            g.setClip(posX, posY, width, height);
            Image playerBg = UiResources.getImage(UiResources.iconPlayer);
            g.drawImage(playerBg, posX, posY, Graphics.LEFT | Graphics.TOP);

            // Player state 2 draws the pause badge over the background.
            if (Controller.getInstance().getPlayManager().getPlayerState() == 2) {
                g.drawImage(UiResources.getImage(UiResources.iconPause), badgeX, badgeY, Graphics.LEFT | Graphics.TOP);
                badgeShown = true;
            } else {
                badgeShown = false;
            }

            byte mode = PlayManager.getPlayMode();
            // Modes 1 to 4 select a sprite rect; any other mode keeps the rect from the previous
            // paint.
            switch (mode) {
            case 1: frameRect = UiResources.getSpriteRect(UiResources.iconModeSequential); break;
            case 2: frameRect = UiResources.getSpriteRect(UiResources.iconModeRepeatAll); break;
            case 3: frameRect = UiResources.getSpriteRect(UiResources.iconModeRepeatOne); break;
            case 4: frameRect = UiResources.getSpriteRect(UiResources.iconModeShuffle); break;
            }
            // The four rect entries select the source region of the shared play-mode image.
            UiUtil.drawImageClipped(g, UiResources.getImage(UiResources.iconPlayMode), modeIconX, modeIconY,
                                    frameRect[0], frameRect[1], frameRect[2], frameRect[3], Graphics.LEFT | Graphics.TOP);
        }

        // The flash code below runs only when animating is true.
        if (!animating) return;

        // Transient press effect frames
        if (frameTicks > 0) {
            image = UiResources.getImage(UiResources.iconPlayButton);
            // After a flash call sets 4, paints draw at counts 3, 2, 1 and 0; the paint that
            // reaches 0 draws its frame one last time and clears animating and the flags.
            frameTicks--;
            // Effect finishes once the countdown reaches 0
            animating = (frameTicks > 0);

            // Copy 1: Stop button bracket (top-left)
            if (stopFlashing) {
                if (frameTicks <= 0) stopFlashing = false;
                int[] stopRect = UiResources.getSpriteRect(UiResources.frameRectFirst);
                g.setClip(stopX, stopY, stopRect[2], stopRect[3]);
                UiUtil.drawImageClipped(g, image, stopX, stopY, stopRect[0], stopRect[1], stopRect[2], stopRect[3], Graphics.LEFT | Graphics.TOP);
            }

            // Copy 2: Previous button bracket (top-right)
            if (previousFlashing) {
                if (frameTicks <= 0) previousFlashing = false;
                int[] previousRect = UiResources.getSpriteRect(UiResources.frameRectSecond);
                g.setClip(previousX, previousY, previousRect[2], previousRect[3]);
                UiUtil.drawImageClipped(g, image, previousX, previousY, previousRect[0], previousRect[1], previousRect[2], previousRect[3], Graphics.LEFT | Graphics.TOP);
            }

            // Copy 3: Next button bracket (bottom-right)
            if (nextFlashing) {
                if (frameTicks <= 0) nextFlashing = false;
                int[] nextRect = UiResources.getSpriteRect(UiResources.frameRectThird);
                g.setClip(nextX, nextY, nextRect[2], nextRect[3]);
                UiUtil.drawImageClipped(g, image, nextX, nextY, nextRect[0], nextRect[1], nextRect[2], nextRect[3], Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Offsets are fixed pixel distances from the widget origin. Setting animating here lets the
     * next paint enter the flash path, though nothing is drawn there while frameTicks is 0.
     */
    public final void layout() {
        // Badge position
        badgeX = posX+12; badgeY = posY + 9;

        stopX = posX; stopY = posY;

        // Mode arrowhead position
        modeIconX = posX+1; modeIconY = posY + 33;

        // Previous button bracket offset
        previousX = posX + 38; previousY = posY + 1;

        // Next button bracket offset
        nextX = posX + 38; nextY = posY + 33;

        animating = true;
    }
    
    private int stopX, stopY;

    /**
     * The reset argument is not read; each call simply restarts the four-tick flash for this
     * button.
     */
    public final void flashStopButton(boolean reset) {
        frameTicks = 4;
        stopFlashing = true;
        animating = true;
    }

    public final void flashPreviousButton(boolean reset) {
        frameTicks = 4;
        previousFlashing = true;
        animating = true;
    }

    public final void flashNextButton(boolean reset) {
        frameTicks = 4;
        nextFlashing = true;
        animating = true;
    }
    /**
     * Turns background drawing back on, so paint redraws the panel, badge and mode icon.
     */
    public final void enable() {
        drawBackground = true;
    }

    /**
     * Reflects the last paint, not the current player state.
     */
    public final boolean isBadgeShown() {
        return badgeShown;
    }
}
