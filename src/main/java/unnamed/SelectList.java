/*
 * Models a selectable list element of type 5 that holds OptionItems, a title, a multiple-choice
 * flag and one selected index. Its height is a fixed style value. Its width is either the column
 * count times the column width or the widest item name, plus the select height and 2, capped at
 * maxWidth - 2.
 */
package unnamed;

public final class SelectList extends AbstractElement {

    private int selectedIndex;
    private String title;
    private boolean multiple;
    private ObjectList items;
    private int columns;
    private int maxWidth;

    public SelectList() {
        type = 5;
        multiple = false;
        active = true;
        selectable = true;
        items = new ObjectList(5);
    }

    public final void addItem(OptionItem option) {
        items.add(option);
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final boolean isMultiple() {
        return multiple;
    }

    public final void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public final void updateSelectedIndex() {
        // Sets the index to the current item count, the position the next added item would take.
        // After three items, the index is 3.
        selectedIndex = items.size();
    }

    public final int getHeight() {
        return PageStyle.selectHeight;
    }

    public final int getWidth() {
        int width = 0;
        if (columns > 0) {
            width = PageStyle.columnWidth * columns;
        } else if (items != null) {
            for (int i = 0; i < items.size(); ++i) {
                int textWidth = PageStyle.font.stringWidth(((OptionItem) items.get(i)).getName());
                width = width < textWidth ? textWidth : width;
            }
        }

        // With no columns, a widest name of 40, selectHeight 14 and maxWidth 50, the total 56 is
        // capped to 48.
        int total = width + (PageStyle.selectHeight + 2);
        if (total > this.maxWidth - 2) {
            total = this.maxWidth - 2;
        }
        return total;
    }

    public final String getSelectedName() {
        // Expects selectedIndex to point at an existing item.
        return ((OptionItem) items.get(selectedIndex)).getName();
    }

    public final String getSelectedValue() {
        return ((OptionItem) items.get(selectedIndex)).getValue();
    }

    public final ObjectList getItems() {
        return items;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final void select(int index, boolean selected) {
        // The index is stored even when it is out of range. Only an in-range item gets its flag
        // changed, and other items keep theirs.
        selectedIndex = index;
        if (items != null && items.size() > selectedIndex) {
            ((OptionItem) items.get(selectedIndex)).setSelected(selected);
        }

    }

    public final void setColumns(int columns) {
        this.columns = columns;
    }

    public final void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }
}
