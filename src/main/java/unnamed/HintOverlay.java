package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HintOverlay extends Widget{
    private boolean drawBackground = true;
    private boolean animating;
    private boolean firstActive;
    private boolean secondActive;
    private boolean thirdActive;
    
    private byte frameTicks;   // animation frame countdown
    private Image image;
    
    private boolean badgeShown = false;

    // Current mode sprite rect cache (changes on mode switch)
    private int[] frameRect;

    // Animating bracket positions
    private int x2, y2;
    private int x3, y3;
    
    private int iconX, iconY;
    private int badgeX, badgeY;

    protected final void paint(Graphics g) {

        if (drawBackground) {
            g.setClip(posX, posY, width, height);
            Image playerBg = UiResources.getImage(UiResources.iconPlayer);
            g.drawImage(playerBg, posX, posY, Graphics.LEFT | Graphics.TOP);

            if (Controller.getInstance().getPlayManager().getPlayerState() == 2) {
                g.drawImage(UiResources.getImage(UiResources.iconPause), badgeX, badgeY, Graphics.LEFT | Graphics.TOP);
                badgeShown = true;
            } else {
                badgeShown = false;
            }

            byte mode = PlayManager.getPlayMode();
            switch (mode) {
            case 1: frameRect = UiResources.getSpriteRect(UiResources.iconModeSequential); break;
            case 2: frameRect = UiResources.getSpriteRect(UiResources.iconModeRepeatAll); break;
            case 3: frameRect = UiResources.getSpriteRect(UiResources.iconModeRepeatOne); break;
            case 4: frameRect = UiResources.getSpriteRect(UiResources.iconModeShuffle); break;
            }
            UiUtil.drawImageClipped(g, UiResources.getImage(UiResources.iconArrowhead), iconX, iconY,
                                    frameRect[0], frameRect[1], frameRect[2], frameRect[3], Graphics.LEFT | Graphics.TOP);
        }

        if (!animating) return;

        // Transient press effect frames
        if (frameTicks > 0) {
            image = UiResources.getImage(UiResources.iconPlayButton);
            frameTicks--;
            // Effect finishes once the countdown reaches 0
            animating = (frameTicks > 0);

            // Copy 1: First Button bracket (top-left)
            if (firstActive) {
                if (frameTicks <= 0) firstActive = false;
                int[] copy1 = UiResources.getSpriteRect(UiResources.frameRectFirst);
                g.setClip(x1, y1, copy1[2], copy1[3]);
                UiUtil.drawImageClipped(g, image, x1, y1, copy1[0], copy1[1], copy1[2], copy1[3], Graphics.LEFT | Graphics.TOP);
            }

            // Copy 2: Second Button bracket (top-right)
            if (secondActive) {
                if (frameTicks <= 0) secondActive = false;
                int[] copy2 = UiResources.getSpriteRect(UiResources.frameRectSecond);
                g.setClip(x2, y2, copy2[2], copy2[3]);
                UiUtil.drawImageClipped(g, image, x2, y2, copy2[0], copy2[1], copy2[2], copy2[3], Graphics.LEFT | Graphics.TOP);
            }

            // Copy 3: Third Button bracket (bottom-right)
            if (thirdActive) {
                if (frameTicks <= 0) thirdActive = false;
                int[] copy3 = UiResources.getSpriteRect(UiResources.frameRectThird);
                g.setClip(x3, y3, copy3[2], copy3[3]);
                UiUtil.drawImageClipped(g, image, x3, y3, copy3[0], copy3[1], copy3[2], copy3[3], Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final void layout() {
        // Badge position
        badgeX = posX+12; badgeY = posY + 9;

        x1 = posX; y1 = posY;

        // Mode arrowhead position
        iconX = posX+1; iconY = posY + 33;

        // Second Button bracket offset
        x2 = posX + 38; y2 = posY + 1;

        // Third Button bracket offset
        x3 = posX + 38; y3 = posY + 33;

        animating = true;
    }
    
    private int x1, y1;

    public final void startFirstAnimation(boolean reset) {
        frameTicks = 4;
        firstActive = true;
        animating = true;
    }

    public final void startSecondAnimation(boolean reset) {
        frameTicks = 4;
        secondActive = true;
        animating = true;
    }

    public final void startThirdAnimation(boolean reset) {
        frameTicks = 4;
        thirdActive = true;
        animating = true;
    }
    public final void enable() {
        drawBackground = true;
    }

    public final boolean isBadgeShown() {
        return badgeShown;
    }
}
