package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Section tab bar above the tab screens (player, portal, search, downloads, playlists), driven by ScreenManager:
 * toggle() opens/closes it on the next draw; while open LEFT/RIGHT (selectPrevious/selectNext) pick the neighbour section,
 * which ScreenManager activates once the slide ends. isClosed() = closed (no key focus); isBusy() = sliding or disabled.
 */
public final class SectionBar {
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

    public final void setPosition(byte screenId) {
        position = screenId;
    }

    public final void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public final int getHeight() {
        return enabled && open ? barHeight : 0;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final boolean isClosed() {
        return !open;
    }

    public final boolean isBusy() {
        return sliding || !enabled;
    }

    // Opens a closed bar or closes an open one; takes effect on the next draw.
    public final void toggle() {
        openRequested = !open;
    }

    public final void selectPrevious() {
        // Adding labels.length before subtracting keeps the operand non-negative, so 0 wraps to 4.
        position = (byte) ((position + labels.length - 1) % labels.length);
        startSlide(-1);
    }

    public final void selectNext() {
        position = (byte) ((position + 1) % labels.length);
        startSlide(1);
    }

    private void startSlide(int direction) {
        sliding = true;
        // Without animation the offset is already 0, so sliding ends on the next draw.
        slideOffset = animated ? direction * MainCanvas.screenWidth / 3 : 0;
    }

    public final byte getPosition() {
        return position;
    }

    public final void stopSlide() {
        slideOffset = 0;
    }

    public final void draw(Graphics g) {
        // Copied before the early return, so a toggle is applied even while the bar is disabled.
        open = openRequested;
        if (sliding) {
            // Each draw shrinks the offset by a third, truncating toward zero, so it always
            // reaches 0 from either side, e.g. 80, 53, 35, 23, 15, 10, 6, 4, 2, 1, 0.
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
            // Adding twice the label count keeps the index non-negative for i = -2, e.g. position
            // 0: (0 - 2 + 10) % 5 = 3.
            g.drawString(labels[(position + i + labels.length * 2) % labels.length], center + i * step, 3,
                    Graphics.TOP | Graphics.HCENTER);
        }
        UiUtil.drawTriangle(g, 1, barHeight / 2, 6, barHeight / 2 - 5, 6, barHeight / 2 + 5, 0xFFFFFF);
        UiUtil.drawTriangle(g, w - 2, barHeight / 2, w - 7, barHeight / 2 - 5, w - 7, barHeight / 2 + 5, 0xFFFFFF);
        // Restores the full-screen clip for whatever is drawn after the bar.
        g.setClip(0, 0, w, MainCanvas.screenHeight);
    }
}
