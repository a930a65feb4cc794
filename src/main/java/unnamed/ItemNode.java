/*
 * Node of a tree of rows: each node holds a row of LayoutItems, an optional list of child nodes,
 * and display state such as the expanded, focused and enabled flags, three colors and an arbitrary
 * user object. The children list is null until setChildren creates it, and collapse discards it
 * again, so the child accessors only work between those calls.
 */
package unnamed;

public final class ItemNode {
    private ObjectList items;
    private boolean folder;
    /**
     * Null until setChildren; getChildCount, addChildren and getChildAt all need it to be set.
     */
    private ObjectList children;
    private boolean expanded;
    private Object userData;
    private boolean enabled = true;
    private int backColor = 10526880;
    private int foreColor = 16572417;
    private int borderColor = 2763306;
    private boolean focused;

    /**
     * Copies the entries of layoutItems, which must be non-null, into a new list.
     */
    public ItemNode(LayoutItem[] layoutItems, boolean isFolder) {
        this.items = new ObjectList(4);

        for (int i = 0; i < layoutItems.length; ++i) {
            this.items.add(layoutItems[i]);
        }

        this.folder = isFolder;
    }

    public final boolean isFolder() {
        return this.folder;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public final LayoutItem getItem(int index) {
        return (LayoutItem) this.items.get(index);
    }

    public final int getChildCount() {
        return this.children.size();
    }

    /**
     * Tallest item height in the row, or 0 when the row has no items.
     */
    public final int getMaxItemHeight() {
        int maxHeight = 0;

        for (int i = 0; i < this.items.size(); ++i) {
            if (this.getItem(i).getHeight() > maxHeight) {
                maxHeight = this.getItem(i).getHeight();
            }
        }

        return maxHeight;
    }

    /**
     * Replaces any previous children with a new list sized to the array.
     */
    public final void setChildren(ItemNode[] childNodes) {
        this.children = null;
        this.children = new ObjectList(childNodes.length);

        for (int i = 0; i < childNodes.length; ++i) {
            this.children.add(childNodes[i]);
        }

    }

    /**
     * A null array is ignored; setChildren must have run first.
     */
    public final void addChildren(ItemNode[] childNodes) {
        if (childNodes != null) {
            for (int i = 0; i < childNodes.length; ++i) {
                this.children.add(childNodes[i]);
            }

        }
    }

    public final void removeChildAt(int index) {
        this.children.removeAt(index);
    }

    public final boolean isExpanded() {
        return this.expanded;
    }

    public final void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Dropping the children means setChildren must run again before the children are used.
     */
    public final void collapse() {
        this.expanded = false;
        this.children = null;
    }

    public final Object getUserData() {
        return this.userData;
    }

    public final void setUserData(Object data) {
        this.userData = data;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    // Always disables the node; the argument is ignored.
    public final void setEnabled(boolean enabled) {
        this.enabled = false;
    }

    public final int getBackColor() {
        return this.backColor;
    }

    public final void setBackColor(int color) {
        this.backColor = color;
    }

    public final int getForeColor() {
        return this.foreColor;
    }

    public final void setForeColor(int color) {
        this.foreColor = color;
    }

    public final int getBorderColor() {
        return this.borderColor;
    }

    public final void setBorderColor(int color) {
        this.borderColor = color;
    }

    public final ItemNode getChildAt(int index) {
        return (ItemNode) this.children.get(index);
    }

    public final boolean isFocused() {
        return this.focused;
    }

    public final void setFocused(boolean focused) {
        this.focused = focused;
    }

    public final void setItemAt(int index, LayoutItem newItem) {
        this.items.set(index, newItem);
    }

    // Inserts at position 2 regardless of the index argument.
    public final void addItemAt(int index, LayoutItem newItem) {
        this.items.insert(2, newItem);
    }

    // Removes the item at position 2 regardless of the index argument.
    public final void removeItemAt(int index) {
        this.items.removeAt(2);
    }
}
