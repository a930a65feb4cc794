/*
 * Screen showing a page parsed from a bundled resource at the given path, with soft-key labels
 * chosen by the tip type.
 */
package unnamed;

public final class TipsScreen extends BaseScreen {
    private String path;
    private byte tipType;

    public TipsScreen(String path, byte tipType) {
        super("Tips");
        this.path = path;
        this.tipType = tipType;
    }

    protected final void layoutContent() {
        super.layoutContent();
        if (this.path != null) {
            try {
                // Parsed at the current content width; any failure is ignored, leaving the title
                // and browser as the base layout left them.
                Resource document = RemoteDataLoader.parseStream(getClass().getResourceAsStream(this.path), this.contentWidth);
                this.titleBar.setText(document.getPath());
                this.browser.setResource(document);
            } catch (Exception ex) {
            }
        }
    }

    protected final void updateStatus() {
        // Types 1 to 3 pick label pairs, and any other type leaves the soft keys unchanged.
        switch (this.tipType) {
            case 1:
                this.softKeyBar.setTexts("", TextResources.navLabels[11]);
                return;
            case 2:
                this.softKeyBar.setTexts(TextResources.navLabels[7], TextResources.navLabels[6]);
                return;
            case 3:
                this.softKeyBar.setTexts("", TextResources.navLabels[6]);
                return;
            default:
        }
    }

    protected final void onLeftSoftKey() {
        super.handleKeyAction(7);
    }
}
