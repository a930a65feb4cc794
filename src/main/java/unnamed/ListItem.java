package unnamed;

public final class ListItem extends AbstractElement {
    /**
     * Starts at 1 and is never validated; any int is stored as given.
     */
    private int timeout = 1;

    /**
     * Node attached to this item (null if none).
     */
    private TreeNode action;

    // ===================================================================
    //  Initialization
    // ===================================================================
    public ListItem() {
        // Type 7, inactive and not selectable, so the item cannot take focus.
        this.type = 7;
        this.active = false;
        this.selectable = false;
    }

    // ===================================================================
    //  Accessors
    // ===================================================================

    /**
     * Returns the item timeout.
     *
     * @return the item timeout
     */
    public int getTimeout() {
        return this.timeout;
    }

    /**
     * Sets the item timeout.
     *
     */
    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns the attached TreeNode, or null.
     *
     * @return the action or null
     */
    public TreeNode getAction() {
        return this.action;
    }

    /**
     * Attaches a TreeNode to this item.
     *
     * @param action the action to attach
     */
    public void setAction(TreeNode action) {
        this.action = action;
    }

    // ===================================================================
    //  Layout
    // ===================================================================
    @Override
    public int getHeight() {
        // Both dimensions are fixed at zero whatever the content, so the item contributes no size.
        return 0;
    }

    @Override
    public int getWidth() {
        return 0;
    }
}
