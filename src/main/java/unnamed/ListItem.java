package unnamed;

public final class ListItem extends AbstractElement {
    private int state = 1;

    /**
     * Node attached to this item (null if none).
     */
    private TreeNode subItem;

    // ===================================================================
    //  Initialization
    // ===================================================================
    public ListItem() {
        this.type = 7;
        this.active = false;
        this.selectable = false;
    }

    // ===================================================================
    //  Accessors
    // ===================================================================

    /**
     * Returns the item state.
     *
     * @return the item state
     */
    public int getState() {
        return this.state;
    }

    /**
     * Sets the item state.
     *
     */
    public void setState(final int state) {
        this.state = state;
    }

    /**
     * Returns the attached TreeNode, or null.
     *
     * @return the sub-node or null
     */
    public TreeNode getSubItem() {
        return this.subItem;
    }

    /**
     * Attaches a TreeNode to this item.
     *
     * @param sub the sub-node to attach
     */
    public void setSubItem(TreeNode sub) {
        this.subItem = sub;
    }

    // ===================================================================
    //  Layout
    // ===================================================================
    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getWidth() {
        return 0;
    }
}
