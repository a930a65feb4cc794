/*
 * Shows a progress message and a soft-key bar over the screen it was opened from. It draws that
 * screen underneath only when invalidate has asked for it. Key actions are ignored, and on resume
 * the screen goes back once the controller reports that the session has ended.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SyncScreen extends View {
    private TextPanel progressLabel;
    private MarqueeLabel softKeyBar;
    private View underlyingScreen;
    private boolean repaintPending = false;

    public SyncScreen(View underlying) {
        this.progressLabel = new TextPanel(UiUtil.defaultFont);
        this.softKeyBar = new MarqueeLabel(UiUtil.defaultFont);
        this.underlyingScreen = underlying;
    }

    public final void invalidate() {
        this.repaintPending = true;
    }

    public final void onResume() {
        if (Controller.getInstance().isSessionEnded()) {
            ScreenManager.getInstance().goBack();
        }
    }

    protected final void releaseResources() {
    }

    public final void handleKeyAction(int action) {
    }

    protected final void paintContent(Graphics g) {
        // The underlying screen is repainted once per invalidate, then the flag is cleared so
        // later frames redraw only the label and bar on top.
        if (repaintPending) {
            if (this.underlyingScreen != null) {
                this.underlyingScreen.invalidate();
                this.underlyingScreen.paint(g);
            }
            repaintPending = false;
        }
        this.progressLabel.draw(g);
        this.softKeyBar.paint(g);
    }

    protected final void layoutContent() {
        // Example: a height of 320 and a 16 px font give a 20 px bar at y 300 and an 80 px label
        // at y 210, 10 px above the bar and inset 10 px on each side.
        int barHeight = UiUtil.defaultFont.getHeight() + 4;

        this.softKeyBar.setBounds(0, this.height - barHeight, this.width, barHeight, UiUtil.defaultFont);
        this.progressLabel.setText("Синхронизация... ");
        this.progressLabel.setBounds(10, this.height - barHeight - 80 - 10, this.width - 20, 80);
        this.progressLabel.layout();

    }
}
