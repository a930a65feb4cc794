package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SyncScreen extends Widget2 {
    private TextPanel progressLabel;
    private MarqueeLabel progressBar;
    private Widget2 nextScreen;
    private boolean repaintPending = false;

    public SyncScreen(Widget2 next) {
        this.progressLabel = new TextPanel(UiUtil.defaultFont);
        this.progressBar = new MarqueeLabel(UiUtil.defaultFont);
        this.nextScreen = next;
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
        if (repaintPending) {
            if (this.nextScreen != null) {
                this.nextScreen.invalidate();
                this.nextScreen.paint(g);
            }
            repaintPending = false;
        }
        this.progressLabel.draw(g);
        this.progressBar.paint(g);
    }

    protected final void layoutContent() {
        int labelHeight = UiUtil.defaultFont.getHeight() + 4;

        this.progressBar.setBounds(0, this.height - labelHeight, this.width, labelHeight, UiUtil.defaultFont);
        this.progressLabel.setText("Синхронизация... ");
        this.progressLabel.setBounds(10, this.height - labelHeight - 80 - 10, this.width - 20, 80);
        this.progressLabel.layout();

    }
}
