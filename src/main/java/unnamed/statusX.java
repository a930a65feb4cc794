package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Section tab bar above the tab screens (player, portal, search, downloads, playlists), driven by ScreenManager:
 * finish() opens/closes it on the next draw; while open LEFT/RIGHT (slideIn/slideOut) pick the neighbour section,
 * which ScreenManager activates once the slide ends. isMoving() = closed (no key focus); isIdle() = sliding or disabled.
 */
public final class statusX {
    private static final String[] labels = {"Плеер", "Портал", "Поиск", "Загрузки", "Плейлисты"};
    private static final int barHeight = UiUtil.fontHeight + 6;

    private boolean enabled;
    private boolean animated;
    private boolean open;
    private boolean openRequested;
    private boolean sliding;
    private int slideOffset;
    private byte position;

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setTarget(byte screenId) {
        position = screenId;
    }

    public final void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public final int getHeight() {
        return enabled && open ? barHeight : 0;
    }

    public final boolean isShowing() {
        return enabled;
    }

    public final boolean isMoving() {
        return !open;
    }

    public final boolean isIdle() {
        return sliding || !enabled;
    }

    // Opens a closed bar or closes an open one; takes effect on the next draw.
    public final void finish() {
        openRequested = !open;
    }

    public final void slideIn() {
        position = (byte) ((position + labels.length - 1) % labels.length);
        startSlide(-1);
    }

    public final void slideOut() {
        position = (byte) ((position + 1) % labels.length);
        startSlide(1);
    }

    private void startSlide(int direction) {
        sliding = true;
        slideOffset = animated ? direction * MainCanvas.screenWidth / 3 : 0;
    }

    public final byte getPosition() {
        return position;
    }

    public final void stop() {
        slideOffset = 0;
    }

    public final void draw(Graphics g) {
        open = openRequested;
        if (sliding) {
            slideOffset = slideOffset * 2 / 3;
            if (slideOffset == 0) {
                sliding = false;
            }
        }
        if (!enabled || !open) {
            return;
        }
        int w = MainCanvas.screenWidth;
        int step = w / 3;
        int center = w / 2 + slideOffset;
        g.setClip(0, 0, w, barHeight);
        GradientFill.fillGradient(g, 0x505050, 0x101010, 0, 0, w, barHeight, 16);
        for (int i = -2; i <= 2; i++) {
            g.setFont(i == 0 ? UiUtil.defaultFont : UiUtil.smallFont);
            g.setColor(i == 0 ? 0xFCE001 : 0x909090);
            g.drawString(labels[(position + i + labels.length * 2) % labels.length], center + i * step, 3,
                    Graphics.TOP | Graphics.HCENTER);
        }
        UiUtil.drawTriangle(g, 1, barHeight / 2, 6, barHeight / 2 - 5, 6, barHeight / 2 + 5, 0xFFFFFF);
        UiUtil.drawTriangle(g, w - 2, barHeight / 2, w - 7, barHeight / 2 - 5, w - 7, barHeight / 2 + 5, 0xFFFFFF);
        g.setClip(0, 0, w, MainCanvas.screenHeight);
    }
}
