/*
 * Shows one resource as an announcement. Layout puts the resource's path in the title bar and
 * passes the resource to the browser. The soft-key labels come from the shared navigation label
 * table, and releasing drops the resource reference before the base class releases its own.
 */
package unnamed;

/**
 * Announcement screen that displays the content of a resource.
 */
public final class AnnouncementScreen extends BaseScreen {

    /** Resource for the announcement content */
    private Resource content;

    // ===================================================================
    //  Construction
    // ===================================================================
    public AnnouncementScreen(Resource content) {
        super("Pengumuman");
        this.content = content;
    }

    // ===================================================================
    //  Layout
    // ===================================================================
    protected final void layoutContent() {
        super.layoutContent();
        // Any exception here is swallowed, including one from a null content, so a failing
        // resource never stops the layout pass.
        try {
            titleBar.setText(this.content.getPath());
            browser.setResource(this.content);
        } catch (Exception ex) {
            // ignore
        }
    }

    // ===================================================================
    //  Soft Keys
    // ===================================================================
    protected final void updateStatus() {
        // The soft-key bar can still be null, so the labels are set only once it exists.
        if (softKeyBar != null) {
            softKeyBar.setTexts(TextResources.navLabels[0],
                    TextResources.navLabels[8]);
        }
    }

    // ===================================================================
    //  Resource Management
    // ===================================================================
    protected final void releaseResources() {
        content = null;
        super.releaseResources();
    }
}
