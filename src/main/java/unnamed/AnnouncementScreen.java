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
    public AnnouncementScreen(Resource content2) {
        super("Pengumuman");
        this.content = content2;
    }

    // ===================================================================
    //  Layout
    // ===================================================================
    protected final void layoutContent() {
        super.layoutContent();
        try {
            textField.setText(this.content.getPath());
            menu.setResource(this.content);
        } catch (Exception ex) {
            // ignore
        }
    }

    // ===================================================================
    //  Soft Keys
    // ===================================================================
    protected final void updateStatus() {
        if (marqueeLabel != null) {
            marqueeLabel.setTexts(TextResources.navLabels[0],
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
