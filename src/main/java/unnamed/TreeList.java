/*
 * Keeps a flat, scrollable list of ItemNode rows in which a folder row can be expanded, splicing
 * its children into the list right after it, and draws the rows on screen with a gradient
 * highlight behind a selected non-folder row. Three indices drive everything: selectedIndex, and
 * the window from firstIndex (inclusive) to endIndex (exclusive) of rows on screen. Key handling,
 * expand and collapse, insert, remove, move and paging all shift or recompute that window together
 * with the selection. setBounds has to run before updateLayout, which derives rowHeight and
 * visibleCount from the bounds and the first item, and paint then draws only the window. Key
 * handling reports edge cases and fire presses by throwing ErrorCodeException to the caller.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TreeList {
    private TextBuilder logTag = TextBuilder.of("List");
    private Font font;

    /**
     * These defaults equal the first entries of layoutParams, and setBounds overwrites them from
     * that array on every call.
     */
    private int padding = 2;
    private int leftInset = 4;
    private int topInset = 0;
    /**
     * Outer rectangle of the list in screen coordinates, stored by setBounds and used as the clip
     * that paint restores after each clipped part.
     */
    private int boundsX, boundsY, boundsWidth, boundsHeight;
    /**
     * Number of whole rows that fit, computed only by updateLayout and zero until it runs, so the
     * window math in other methods relies on updateLayout having run.
     */
    private int visibleCount;
    /**
     * Rows firstIndex up to endIndex - 1 form the window that paint draws, so endIndex -
     * firstIndex should not exceed visibleCount.
     */
    private int firstIndex;
    private int endIndex;
    /**
     * Index into the flat list, which counts the children of expanded folders as rows of their
     * own.
     */
    private int selectedIndex;
    /**
     * A value of 1 marks an unknown row height: createHighlight builds nothing then, and as a
     * divisor it keeps updateLayout from dividing by zero.
     */
    private int rowHeight = 1;
    /**
     * Content area sits inside both padding and leftInset and is where row parts are laid out,
     * while innerX, innerY and innerWidth cover only the padding and are used for the background
     * and the highlight.
     */
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentHeight;
    /**
     * Marquee state for overflowing text: textScrollOffset counts steps, each step moves the text
     * textScrollStep pixels, and textScrollForward gives the direction.
     */
    private int textScrollStep = 1;
    private int textScrollOffset;
    private boolean textScrollForward = true;
    /**
     * Top-level nodes, with the children of each expanded folder inserted directly after it.
     */
    private ObjectList items;
    /**
     * Index of the folder most recently expanded, reset to -1 by collapses and deletions; only one
     * index is held.
     */
    private int expandedIndex = -1;
    /**
     * Set by updateLayout and repaint so that the next paint draws the frame through renderer once
     * and then clears the flag.
     */
    private boolean repaintPending;
    private int innerWidth;
    private int innerX, innerY;
    private int backgroundColor;
    /**
     * Each edge width is in pixels, taken from a percentage of innerWidth in setBounds; it marks
     * where each band of the highlight switches from its first gradient to its second.
     */
    private int topLeftColor, topMidColor, topEdgeWidth, topRightColor;
    private int middleLeftColor, middleMidColor, middleEdgeWidth, middleRightColor;
    private int bottomLeftColor, bottomMidColor, bottomEdgeWidth, bottomRightColor;
    /**
     * One frame counter shared by every animated part, advanced each time such a part is drawn.
     */
    private int animationFrame;
    private BorderFrame renderer;
    private boolean highlightEnabled = true;
    /**
     * Cached items.size(); the window arithmetic reads this field, so each method that changes
     * items refreshes it afterwards.
     */
    private int itemCount;
    /**
     * Built once by createHighlight with size innerWidth by rowHeight, and kept as is later
     * because createHighlight only builds when this is null.
     */
    private OffscreenCanvas highlightBuffer;
    // padding, left inset, top inset, scroll step, background color,
    // three rows of (start color, middle color, edge width percent / end color) for the
    // highlight gradient, and the indent of child rows
    private int[] layoutParams = {
        2, 4, 0, 1,
        2763306,
        1376513, 13369344, 50,
        1376513, 1638406, 9568803, 50,
        1638406, 2556161, 13369344, 50,
        2556161, 5
    };

    /**
     * Leaves items null, so getItemCount returns 0 but setItems has to supply a list before any
     * method that reads or changes rows.
     */
    public TreeList(Font font) {
        this.font = font;
        initRenderer();
    }

    /**
     * The first node decides rowHeight for every row; with no nodes the list starts empty with the
     * unknown height 1.
     */
    public TreeList(ItemNode[] items, Font font) {
        this.font = font;
        if (items != null && items.length > 0) {
            this.items = new ObjectList(items.length);
            appendItems(items);
            this.rowHeight = items[0].getMaxItemHeight();
        } else {
            this.items = new ObjectList(0);
            this.rowHeight = 1;
        }
        initRenderer();
    }

    /**
     * Creates the frame renderer only when none exists, so repeated calls keep the same instance.
     */
    private void initRenderer() {
        if (renderer == null) {
            renderer = new BorderFrame();
        }
    }

    /**
     * Derives every area from the bounds and the current layoutParams. For example, width 176 with
     * padding 2 and leftInset 4 gives contentWidth 176 - 12 = 164 and innerWidth 172. It does not
     * recompute visibleCount or the window, so updateLayout should follow.
     */
    public final void setBounds(int x, int y, int width, int height) {
        boundsX = x;
        boundsY = y;
        boundsWidth = width;
        boundsHeight = height;
        padding = layoutParams[0];
        leftInset = layoutParams[1];
        topInset = layoutParams[2];
        textScrollStep = layoutParams[3];
        contentX = boundsX + padding + leftInset;
        contentY = boundsY + padding + topInset;
        contentWidth = boundsWidth - 2 * (padding + leftInset);
        contentHeight = boundsHeight - 2 * padding;
        innerWidth = boundsWidth - 2 * padding;
        innerX = boundsX + padding;
        innerY = boundsY + padding;
        // Percentages are of innerWidth; with innerWidth 172 and 50 the left gradient of the band
        // covers 86 pixels and the right gradient the remaining 86.
        topEdgeWidth = innerWidth * layoutParams[7] / 100;
        middleEdgeWidth = innerWidth * layoutParams[11] / 100;
        bottomEdgeWidth = innerWidth * layoutParams[15] / 100;
        backgroundColor = layoutParams[4];
        topLeftColor = layoutParams[5];
        topMidColor = layoutParams[6];
        topRightColor = layoutParams[8];
        middleLeftColor = layoutParams[9];
        middleMidColor = layoutParams[10];
        middleRightColor = layoutParams[12];
        bottomLeftColor = layoutParams[13];
        bottomMidColor = layoutParams[14];
        bottomRightColor = layoutParams[16];
        renderer.setBounds(x, y, width, height);
    }

    /**
     * Replaces all rows and moves selection and window back to the top; rowHeight and visibleCount
     * keep their old values until updateLayout runs again.
     */
    public final void setItems(ItemNode[] items) {
        this.items = null;
        if (items != null && items.length > 0) {
            this.items = new ObjectList(items.length);
            appendItems(items);
        } else {
            this.items = new ObjectList(0);
        }
        resetState();
    }

    /**
     * Window becomes empty (0 to 0), so paint draws no rows until updateLayout or another method
     * widens it.
     */
    private void resetState() {
        selectedIndex = 0;
        firstIndex = 0;
        endIndex = 0;
        itemCount = getItemCount();
    }

    private void appendItems(ItemNode[] items) {
        for (int i = 0; i < items.length; i++) {
            this.items.add(items[i]);
        }
    }

    /**
     * Paints the highlight once into an offscreen image of three bands: a one-pixel top line, a
     * middle block of rowHeight - 2 lines and a one-pixel bottom line. Each band is two horizontal
     * gradients, left color to middle color across the edge width, then middle color to right
     * color over the rest. Skipped while rowHeight is still the unknown value 1.
     */
    private void createHighlight() {
        if (highlightBuffer == null && highlightEnabled && rowHeight != 1) {
            highlightBuffer = new OffscreenCanvas(innerWidth, rowHeight);
            Graphics g = highlightBuffer.getGraphics();
            int width = highlightBuffer.getImage().getWidth();
            int height = highlightBuffer.getImage().getHeight();
            if (highlightEnabled) {
                GradientFill.fillGradient(g, topLeftColor, topMidColor, 0, 0, topEdgeWidth, 1, 256);
                GradientFill.fillGradient(g, topMidColor, topRightColor, 0 + topEdgeWidth, 0, width - topEdgeWidth, 1, 256);
                GradientFill.fillGradient(g, middleLeftColor, middleMidColor, 0, 1, middleEdgeWidth, height - 2, 256);
                GradientFill.fillGradient(g, middleMidColor, middleRightColor, 0 + middleEdgeWidth, 1, width - middleEdgeWidth, height - 2, 256);
                GradientFill.fillGradient(g, bottomLeftColor, bottomMidColor, 0, height + 0 - 1, bottomEdgeWidth, 1, 256);
                GradientFill.fillGradient(g, bottomMidColor, bottomRightColor, 0 + bottomEdgeWidth, height + 0 - 1, width - bottomEdgeWidth, 1, 256);
            }
        }
    }

    /**
     * Recomputes sizes and the window. With boundsHeight 100, padding 2, topInset 0 and rowHeight
     * 20, visibleCount is 96 / 20 = 4 after integer division. All rows are taken to be as tall as
     * item 0.
     */
    public final void updateLayout() {
        repaintPending = true;
        itemCount = getItemCount();
        if (itemCount > 0) {
            rowHeight = getItem(0).getMaxItemHeight();
        } else {
            rowHeight = 1;
        }
        createHighlight();
        visibleCount = (boundsHeight - 2 * padding - topInset) / rowHeight;
        // Selection below the window: end the window just past it. With selectedIndex 6,
        // firstIndex 0 and visibleCount 4 this gives endIndex 7 and firstIndex 3.
        if (selectedIndex - firstIndex >= visibleCount) {
            endIndex = selectedIndex + 1;
            firstIndex = endIndex - visibleCount;
        } else if (itemCount - firstIndex > visibleCount) {
            endIndex = firstIndex + visibleCount;
        } else if (itemCount > visibleCount) {
            endIndex = itemCount;
            firstIndex = itemCount - visibleCount;
        } else {
            firstIndex = 0;
            endIndex = itemCount;
        }
    }

    /**
     * Codes 3 and 12 move up, 4 and 18 move down, 7 and 15 fire, 14 and 16 page; other codes do
     * nothing. Hitting an end of the list or firing on a non-empty list throws ErrorCodeException
     * with 1002, 1003 or 1001.
     */
    public final void handleKeyCode(int keyCode) throws ErrorCodeException {
        try {
            int previous = selectedIndex;
            switch (keyCode) {
            case 3:
            case 12:
                int delta = 0;
                int i;
                // Walks upward to the nearest enabled row, counting skipped rows in delta. For
                // example, with selection 5 and rows 4 and 3 disabled, row 2 is found after delta
                // reaches 2 and selection becomes 5 - 3 = 2.
                for (i = selectedIndex - 1; i >= 0; i--) {
                    ItemNode item = (ItemNode) items.get(i);
                    if (item.isEnabled()) {
                        selectedIndex -= delta + 1;
                        break;
                    }
                    delta++;
                }
                // No enabled row above: when the window is already at the top this throws 1002;
                // otherwise the window jumps to the top and the selection stays where it was.
                if (i == -1) {
                    if (firstIndex == 0) {
                        throw new ErrorCodeException(1002, "Out of Bound on Up direction");
                    }
                    firstIndex = 0;
                    if (itemCount > visibleCount) {
                        endIndex = firstIndex + visibleCount;
                    } else {
                        endIndex = itemCount;
                    }
                }
                // If the selection now lies above the window, both window ends move up by the gap
                // so the window keeps its size and starts at the selection.
                delta = selectedIndex - firstIndex;
                if (delta < 0) {
                    firstIndex += delta;
                    endIndex += delta;
                }
                // A different selected row restarts its marquee from the left.
                if (previous != selectedIndex) {
                    textScrollOffset = 0;
                }
                break;

            case 4:
            case 18:
                int downDelta = 0;
                int j;
                // Mirror of the upward search: moves the selection to the nearest enabled row
                // below, skipping disabled ones.
                for (j = selectedIndex + 1; j < itemCount; j++) {
                    ItemNode node = (ItemNode) items.get(j);
                    if (node.isEnabled()) {
                        selectedIndex += downDelta + 1;
                        break;
                    }
                    downDelta++;
                }
                // No enabled row below: the window is moved so the selection is at its top or the
                // window reaches the list end, and 1003 is thrown in every case. The window change
                // stays in effect because it happens before the throw.
                if (j == itemCount) {
                    if (selectedIndex != itemCount - 1 && itemCount > visibleCount) {
                        if (itemCount - selectedIndex > visibleCount) {
                            firstIndex = selectedIndex;
                            endIndex = firstIndex + visibleCount;
                        } else {
                            endIndex = itemCount;
                            firstIndex = endIndex - visibleCount;
                        }
                    }
                    throw new ErrorCodeException(1003, "Out of Bound on Down direction");
                }
                // Distance the selection sits past the last visible row; with endIndex 4 and
                // selection 5 it is 2, so the window moves from 0 to 4 to 2 to 6. An endIndex of 0
                // means no window was laid out, and then nothing is shifted.
                downDelta = selectedIndex - endIndex + 1;
                if (downDelta > 0 && endIndex != 0) {
                    firstIndex += downDelta;
                    endIndex += downDelta;
                }
                if (previous != selectedIndex) {
                    textScrollOffset = 0;
                }
                break;

            // A fire press on an empty list is swallowed; on a non-empty list it is passed to the
            // caller as error 1001 to act on the selected row.
            case 7:
            case 15:
                if (isEmpty()) {
                    break;
                }
                throw new ErrorCodeException(1001, "press key fire on list");

            case 14:
                pageUp();
                break;

            case 16:
                pageDown();
                break;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * No range check here; the index goes straight to ObjectList.get.
     */
    public final ItemNode getItem(int index) {
        return (ItemNode) items.get(index);
    }

    public final boolean isFolderAt(int index) {
        ItemNode node = getItem(index);
        return node.isFolder();
    }

    /**
     * Returns the nearest folder strictly above index, or -1 when there is none. For a child row
     * of an expanded folder this is its parent, as long as no child between them is itself a
     * folder.
     */
    public final int findPreviousFolder(int index) {
        for (int i = index - 1; i >= 0; i--) {
            if (isFolderAt(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Y of the bottom edge of the selected row, hence the + 1. With boundsY 20, padding 2,
     * topInset 0, rowHeight 20, selection 3 and firstIndex 1 it is 20 + 2 + 0 + 20 * 3 = 82.
     */
    public final int getSelectedY() {
        return boundsY + padding + topInset + rowHeight * (selectedIndex - firstIndex + 1);
    }

    /**
     * Plans the window for the list as it will be after the folder's childCount rows are removed,
     * then fixes the selection, then removes the rows, so itemCount still holds the old size
     * during the window math.
     */
    public final void collapseItem(int index) {
        ItemNode node = getItem(index);
        int childCount = node.getChildCount();
        // Folder at or after the window top: the window changes only when the rows left from
        // firstIndex would no longer fill it, and then it is pinned to the new end or reset to the
        // top.
        if (index >= firstIndex) {
            if (itemCount - firstIndex - childCount <= visibleCount) {
                if (itemCount - childCount > visibleCount) {
                    endIndex = itemCount - childCount;
                    firstIndex = endIndex - visibleCount;
                } else {
                    firstIndex = 0;
                    endIndex = itemCount - childCount;
                }
            }
        } else if (index + childCount < firstIndex) {
            firstIndex -= childCount;
            endIndex -= childCount;
        } else {
            if (itemCount - index - childCount > visibleCount) {
                firstIndex = index;
                endIndex = firstIndex + visibleCount;
            } else if (itemCount - childCount > visibleCount) {
                endIndex = itemCount - childCount;
                firstIndex = endIndex - visibleCount;
            } else {
                firstIndex = 0;
                endIndex = itemCount - childCount;
            }
        }
        // Selection after the folder: a row past the removed children shifts up by childCount,
        // while a selected child moves to the folder. For example, a folder at 2 with children 3
        // to 5: selection 4 becomes 2 and selection 7 becomes 4.
        if (selectedIndex > index) {
            boolean isFolder = isFolderAt(selectedIndex);
            if (isFolder || selectedIndex > index + childCount) {
                selectedIndex -= childCount;
            } else {
                selectedIndex = index;
            }
        }
        // Removing at index + 1 childCount times takes out the children one by one, since each
        // removal shifts the next child into that slot.
        for (int i = childCount; i-- > 0;) {
            items.remove(index + 1);
        }
        expandedIndex = -1;
        getItem(index).collapse();
        itemCount = items.size();
    }

    /**
     * Window math runs before the children are inserted, so itemCount + childCount is the size
     * after expansion. A folder above the window shifts window and selection down by childCount. A
     * folder inside the window uses showChildren to decide whether to bring its children into
     * view.
     */
    public final void expandItem(int index, boolean showChildren) {
        ItemNode node = getItem(index);
        int childCount = node.getChildCount();
        if (index < firstIndex) {
            firstIndex += childCount;
            endIndex += childCount;
            selectedIndex += childCount;
        } else if (index < endIndex) {
            if (showChildren) {
                // Folder plus children taller than the window: the folder goes to the top.
                // Otherwise, when they would end beyond the first visibleCount rows, the window
                // ends at the last child. For example, with visibleCount 4 and a folder at 5 with
                // 2 children, endIndex 8 and firstIndex 4 show rows 4 to 7.
                if (childCount + 1 > visibleCount) {
                    firstIndex = index;
                    endIndex = firstIndex + visibleCount;
                } else {
                    if (index + 1 + childCount > visibleCount) {
                        endIndex = index + childCount + 1;
                        firstIndex = endIndex - visibleCount;
                    } else {
                        firstIndex = 0;
                        if (itemCount + childCount > visibleCount) {
                            endIndex = firstIndex + visibleCount;
                        } else {
                            endIndex = firstIndex + itemCount + childCount;
                        }
                    }
                }
            } else if (itemCount + childCount - firstIndex > visibleCount) {
                endIndex = firstIndex + visibleCount;
            } else if (itemCount + childCount > visibleCount) {
                endIndex = itemCount + childCount;
                firstIndex = endIndex - visibleCount;
            } else {
                firstIndex = 0;
                endIndex = itemCount + childCount;
            }
        }
        // Inserting from the last child to the first, each at index + 1, leaves the children in
        // their original order: C, then B before it, then A gives A, B, C.
        for (int i = childCount; i-- > 0;) {
            ItemNode child = getItem(index).getChildAt(i);
            items.insert(index + 1, child);
        }
        expandedIndex = index;
        getItem(index).setExpanded(true);
        itemCount = items.size();
    }

    /**
     * Collapses the folder above the selection and selects that folder. The selection needs a
     * folder above it, as findPreviousFolder returns -1 otherwise. The window math mirrors
     * collapseItem and runs before the children are removed.
     */
    public final void selectParent() {
        int indexOfParent = findPreviousFolder(selectedIndex);
        ItemNode parent = getItem(indexOfParent);
        int childCount = parent.getChildCount();
        // Parent above the window: it becomes the top row when enough rows follow the collapsed
        // block, else the window is pinned to the new end or starts at 0.
        if (indexOfParent < firstIndex) {
            if (itemCount - indexOfParent - childCount > visibleCount) {
                firstIndex = indexOfParent;
                endIndex = firstIndex + visibleCount;
                selectedIndex = indexOfParent;
            } else {
                selectedIndex = indexOfParent;
                if (itemCount - childCount > visibleCount) {
                    endIndex = itemCount - childCount;
                    firstIndex = endIndex - visibleCount;
                } else {
                    firstIndex = 0;
                    endIndex = firstIndex + itemCount - childCount;
                }
            }
        } else {
            if (itemCount - firstIndex - childCount > visibleCount) {
                endIndex = firstIndex + visibleCount;
                selectedIndex = indexOfParent;
            } else {
                selectedIndex = indexOfParent;
                if (itemCount - childCount > visibleCount) {
                    endIndex = itemCount - childCount;
                    firstIndex = endIndex - visibleCount;
                } else {
                    firstIndex = 0;
                    endIndex = firstIndex + itemCount - childCount;
                }
            }
        }
        for (int i = childCount; i-- > 0;) {
            items.remove(indexOfParent + 1);
        }
        expandedIndex = -1;
        getItem(indexOfParent).collapse();
        itemCount = items.size();
    }

    public final boolean isItemExpanded(int index) {
        ItemNode node = getItem(index);
        return node.isExpanded();
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Clamps to zero so callers never receive a negative first row.
     */
    public final int getFirstVisibleIndex() {
        if (firstIndex < 0) {
            return 0;
        }
        return firstIndex;
    }

    /**
     * Ignores indices outside the list. An index in the window only moves the selection; an index
     * above the window becomes its top row. Below the window it also becomes the top row, unless
     * too few rows follow: with 10 rows, visibleCount 4 and index 8, the window becomes 6 to 10.
     */
    public final void setSelectedIndex(int index) {
        if (index < 0 || index >= itemCount) {
            return;
        }
        if (index >= firstIndex && index < endIndex) {
            selectedIndex = index;
            return;
        }
        if (index < firstIndex) {
            selectedIndex = index;
            firstIndex = index;
            endIndex = firstIndex + visibleCount;
        } else {
            if (itemCount - index > visibleCount) {
                selectedIndex = index;
                firstIndex = index;
                endIndex = firstIndex + visibleCount;
            } else {
                selectedIndex = index;
                endIndex = itemCount;
                firstIndex = itemCount - visibleCount;
            }
        }
    }

    /**
     * Removes first, then repairs the window with the new count. A row above the window moves the
     * window up by one. A row inside it pulls the window up when the rows from firstIndex no
     * longer fill it, and if the removed row was the last one and selected, the selection steps
     * back.
     */
    public final void removeAt(int index) {
        items.remove(index);
        itemCount = items.size();
        if (index < firstIndex) {
            firstIndex--;
            endIndex--;
        } else {
            if (index >= firstIndex && index < endIndex) {
                if (itemCount - firstIndex < visibleCount) {
                    // After the removal, index == itemCount means the removed row was the last
                    // one. For example, 6 rows, window 2 to 6, selection 5, remove 5: the
                    // selection becomes 4 and the window becomes 1 to 5.
                    if (index == itemCount && index == selectedIndex) {
                        selectedIndex--;
                    }
                    if (itemCount > visibleCount) {
                        endIndex = itemCount;
                        firstIndex = endIndex - visibleCount;
                    } else {
                        firstIndex = 0;
                        endIndex = itemCount;
                    }
                }
            }
        }
        // Any removal before the selection shifts it up one row so it keeps pointing at the same
        // node.
        if (index < selectedIndex) {
            selectedIndex--;
        }
    }

    /**
     * A folder can move up unless it is the first row. A non-folder can move only when the row
     * directly above is a non-folder, so a child never crosses its folder row.
     */
    public final boolean canMoveUp() {
        ItemNode selected = getItem(selectedIndex);
        if (selected.isFolder()) {
            if (selectedIndex != 0) {
                return true;
            }
            return false;
        } else if (selectedIndex - 1 >= 0) {
            ItemNode previous = getItem(selectedIndex - 1);
            if (!previous.isFolder()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * A folder needs another folder somewhere below to swap with. A non-folder needs a non-folder
     * directly below.
     */
    public final boolean canMoveDown() {
        ItemNode selected = getItem(selectedIndex);
        if (selected.isFolder()) {
            for (int i = selectedIndex + 1; i < itemCount; i++) {
                ItemNode next = getItem(i);
                if (next.isFolder()) {
                    return true;
                }
            }
            return false;
        } else if (selectedIndex + 1 < itemCount) {
            ItemNode next = getItem(selectedIndex + 1);
            if (!next.isFolder()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Moves the selected row, or the selected folder's block, one place up and keeps the selection
     * on it, scrolling the window up if the selection leaves it.
     */
    public final void moveItemUp() {
        if (selectedIndex <= 0) {
            return;
        }
        ItemNode above = getItem(selectedIndex - 1);
        ItemNode selected = getItem(selectedIndex);
        if (selected.isFolder()) {
            // For a folder, i is the nearest folder above it.
            for (int i = selectedIndex - 1; i >= 0; i--) {
                ItemNode node = getItem(i);
                if (node.isFolder()) {
                    // Selected folder expanded: rather than moving the folder and its children,
                    // the folder above is lifted out and reinserted after the selected block. With
                    // F at 2 and G at 3 having children 4 and 5, removing F and inserting at 2 + 2
                    // + 1 = 5 gives G, child, child, F, and selection 2.
                    if (getItem(selectedIndex).isExpanded()) {
                        ItemNode n = getItem(i);
                        items.remove(i);
                        items.insert(i + getItem(i).getChildCount() + 1, n);
                    } else {
                        // Collapsed selected folder: taken out and put in front of folder i, which
                        // then follows it with any children it has.
                        items.remove(selectedIndex);
                        items.insert(i, selected);
                    }
                    selectedIndex = i;
                    break;
                }
            }
        } else {
            // A non-folder swaps only with a non-folder directly above, matching canMoveUp.
            if (!above.isFolder()) {
                items.remove(selectedIndex);
                items.insert(selectedIndex - 1, selected);
                selectedIndex--;
                selectedIndex = selectedIndex < 0 ? 0 : selectedIndex;
            }
        }
        // Selection above the window pulls both ends up by the gap.
        int delta = selectedIndex - firstIndex;
        if (delta < 0) {
            firstIndex += delta;
            endIndex += delta;
        }
    }

    /**
     * Moves the selected row, or the selected folder past the next folder, one place down, and
     * scrolls the window down if the selection passes its end.
     */
    public final void moveItemDown() {
        if (selectedIndex >= itemCount - 1) {
            return;
        }
        ItemNode below = getItem(selectedIndex + 1);
        ItemNode selected = getItem(selectedIndex);
        if (selected.isFolder()) {
            for (int i = selectedIndex + 1; i < itemCount; i++) {
                ItemNode node = getItem(i);
                if (node.isFolder()) {
                    // Next folder expanded: the selected folder is removed, after which that
                    // folder sits at selectedIndex, and the selected folder is reinserted after
                    // its children. With S at 2 and G at 3 having children 4 and 5, it goes in at
                    // 2 + 2 + 1 = 5.
                    if (getItem(i).isExpanded()) {
                        items.remove(selectedIndex);
                        int newIndex = selectedIndex + getItem(selectedIndex).getChildCount() + 1;
                        items.insert(newIndex, selected);
                        selectedIndex = newIndex;
                    } else {
                        // Next folder collapsed: it is moved in front of the selected folder, so
                        // the selected folder and its block move down one row.
                        ItemNode n = getItem(i);
                        items.remove(i);
                        items.insert(selectedIndex, n);
                        selectedIndex++;
                    }
                    break;
                }
            }
        } else {
            if (!below.isFolder()) {
                // Two set calls swap the two non-folder rows in place without changing the list
                // length.
                items.set(selectedIndex + 1, selected);
                items.set(selectedIndex, below);
                selectedIndex++;
            }
        }
        // Distance the selection sits past the last visible row; a positive value moves the window
        // down by that much.
        int delta = selectedIndex - endIndex + 1;
        if (delta > 0) {
            firstIndex += delta;
            endIndex += delta;
        }
    }

    /**
     * Returns 0 while items is null, after the font-only constructor or dispose.
     */
    public final int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public final int getVisibleCount() {
        return visibleCount;
    }

    /**
     * Both bounds are inclusive; a row counts as marked when isFocused returns true.
     */
    public final boolean hasMarkedInRange(int startIndex, int endIndex) {
        for (int i = startIndex; i <= endIndex; i++) {
            ItemNode node = getItem(i);
            if (node.isFocused()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the marked rows of the inclusive range in list order. Returns an empty array when
     * none is marked.
     */
    public final ItemNode[] getMarkedItems(int startIndex, int endIndex) {
        ItemNode[] result = null;
        ObjectList list = new ObjectList(endIndex - startIndex + 1);
        for (int i = startIndex; i <= endIndex; i++) {
            ItemNode node = getItem(i);
            if (node.isFocused()) {
                list.add(getItem(i));
            }
        }
        result = new ItemNode[list.size()];
        list.copyInto(result);
        return result;
    }

    public final int getExpandedIndex() {
        return expandedIndex;
    }

    public final void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    /**
     * Clips to the list bounds, draws the frame only when a repaint is pending, fills the inner
     * area with the background, then draws the window row by row. Each row is first filled with
     * its border color across the inner width.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        g.setClip(boundsX, boundsY, boundsWidth, boundsHeight);
        if (repaintPending) {
            renderer.paint(g);
            repaintPending = false;
        }
        g.setColor(backgroundColor);
        g.fillRect(innerX, innerY, innerWidth, contentHeight);
        for (int i = firstIndex; i < endIndex; i++) {
            g.setColor(getItem(i).getBorderColor());
            g.fillRect(innerX, contentY + (i - firstIndex) * rowHeight, innerWidth, rowHeight);
            // Folder rows go straight to paintItemContent in the fore color when selected and in
            // the back color otherwise.
            if (isFolderAt(i)) {
                // folder rows are drawn without the highlight image
                ItemNode node = getItem(i);
                boolean isSelected = i == selectedIndex;
                if (isSelected) {
                    g.setColor(node.getForeColor());
                } else {
                    g.setColor(node.getBackColor());
                }
                g.setClip(boundsX, boundsY, boundsWidth, boundsHeight);
                paintItemContent(g, node, contentX, contentY + (i - firstIndex) * rowHeight, contentWidth, isSelected);
            } else {
                // Any non-folder row with a folder anywhere above it is indented by
                // layoutParams[17] pixels, 5 by default, and its width shrinks by the same amount.
                int prev = findPreviousFolder(i);
                if (prev < 0) {
                    paintItem(g, contentX, contentY + (i - firstIndex) * rowHeight, contentWidth, getItem(i), i == selectedIndex);
                } else {
                    paintItem(g, contentX + layoutParams[17], contentY + (i - firstIndex) * rowHeight, contentWidth - layoutParams[17], getItem(i), i == selectedIndex);
                }
            }
        }
    }

    /**
     * Lays out a row's parts. Parts with align 0 go left to right, advancing leftOffset. Parts
     * with another align are placed from the right edge, using rightOffset, which starts at the
     * width of the trailing run of such parts and shrinks as each is drawn. Type 1 parts are
     * strings, types 0, 2 and 3 are images drawn through a clip window.
     */
    private void paintItemContent(Graphics g, ItemNode node, int x, int y, int width, boolean isSelected) {
        LayoutItem currentItem = null;
        int leftOffset = 0;
        int totalWidth = 0;
        for (int itemIndex = 0; itemIndex < node.getItemCount(); itemIndex++) {
            totalWidth += node.getItem(itemIndex).getWidth();
        }
        // How far all parts together exceed the row width. Parts of 100 and 30 in a width of 110
        // give 20, so a focused left text part of 100 gets an 80-pixel window.
        int overflow = totalWidth - width;
        int paddingX = 0;
        int drawY = 0;
        int rightOffset = 0;
        // width taken by the trailing right-aligned parts
        for (int itemIndex = node.getItemCount() - 1; itemIndex >= 0 && node.getItem(itemIndex).getAlign() != 0; itemIndex--) {
            rightOffset += node.getItem(itemIndex).getWidth();
        }
        for (int i = 0; i < node.getItemCount(); i++) {
            currentItem = node.getItem(i);
            paddingX = currentItem.getPaddingX();
            // Images are centred vertically in the row: rowHeight 20, part height 12 and paddingY
            // 0 put them 4 pixels down. Text uses y + paddingY instead and sits at the top.
            drawY = y + (rowHeight - currentItem.getHeight()) / 2 + currentItem.getPaddingY();
            int drawX = x + leftOffset + paddingX;
            int drawXRight = x + width - rightOffset + paddingX;
            switch (currentItem.getType()) {
            case 1:
                switch (currentItem.getAlign()) {
                case 0:
                    // The row fits, so the text is drawn in full.
                    if (overflow <= 0) {
                        g.drawString((String)currentItem.getValue(), drawX, y + currentItem.getPaddingY(), 20);
                        leftOffset += currentItem.getWidth();
                    } else {
                        // Only a focused part shrinks on overflow. On the selected row it scrolls,
                        // on other rows it is just clipped.
                        if (currentItem.isFocused()) {
                            if (isSelected) {
                                // scroll text that does not fit back and forth
                                if (textScrollForward) {
                                    textScrollOffset++;
                                } else {
                                    textScrollOffset--;
                                }
                                // Clip width is the part width less the overflow and padding, and
                                // the text is shifted left by the scrolled pixels.
                                g.setClip(drawX, y, currentItem.getWidth() - overflow - paddingX, rowHeight);
                                g.drawString((String)currentItem.getValue(), drawX - textScrollOffset * textScrollStep, y + currentItem.getPaddingY(), 20);
                                g.setClip(boundsX, boundsY, boundsWidth, boundsHeight);
                                leftOffset += currentItem.getWidth() - overflow;
                                // Direction flips once the scrolled pixels reach overflow +
                                // paddingX and flips back below zero. With overflow 20, padding 0
                                // and step 1 the offset runs 1 to 20, then down to -1, then up
                                // again, one step per paint.
                                if (textScrollOffset * textScrollStep >= overflow + paddingX) {
                                    textScrollForward = false;
                                } else if (textScrollOffset < 0) {
                                    textScrollForward = true;
                                }
                            } else {
                                g.setClip(x + leftOffset, y, currentItem.getWidth() - overflow, rowHeight);
                                g.drawString((String)currentItem.getValue(), drawX, y + currentItem.getPaddingY(), 20);
                                g.setClip(boundsX, boundsY, boundsWidth, boundsHeight);
                                leftOffset += currentItem.getWidth() - overflow;
                            }
                        } else {
                            // Unfocused text is drawn in full and takes its whole width even when
                            // the row overflows.
                            g.drawString((String)currentItem.getValue(), drawX, y + currentItem.getPaddingY(), 20);
                            leftOffset += currentItem.getWidth();
                        }
                    }
                    break;
                case 1:
                    // Drawn at the current right edge, after which rightOffset drops so the next
                    // right part lands further right. With width 160 and right parts of 20 and 30,
                    // rightOffset starts at 50: the first part is drawn at x + 110 and the second
                    // at x + 130.
                    g.drawString((String)currentItem.getValue(), drawXRight, y + currentItem.getPaddingY(), 20);
                    rightOffset -= currentItem.getWidth();
                    break;
                }
                break;
            case 0:
                switch (currentItem.getAlign()) {
                case 0:
                    // The clip shows one content-sized region of the image. Shifting the image by
                    // getX and getY, or by the highlight coordinates on a selected row, picks
                    // which region appears.
                    g.setClip(drawX, drawY, currentItem.getContentWidth(), currentItem.getContentHeight());
                    if (isSelected) {
                        g.drawImage((Image)currentItem.getValue(), drawX - currentItem.getHighlightX(), drawY - currentItem.getHighlightY(), 20);
                    } else {
                        g.drawImage((Image)currentItem.getValue(), drawX - currentItem.getX(), drawY - currentItem.getY(), 20);
                    }
                    g.setClip(boundsX, boundsY, boundsWidth, boundsHeight);
                    leftOffset += currentItem.getWidth();
                    break;
                case 1:
                    g.setClip(drawXRight, drawY, currentItem.getContentWidth(), currentItem.getContentHeight());
                    if (isSelected) {
                        g.drawImage((Image)currentItem.getValue(), drawXRight - currentItem.getHighlightX(), drawY - currentItem.getHighlightY(), 20);
                    } else {
                        g.drawImage((Image)currentItem.getValue(), drawXRight - currentItem.getX(), drawY - currentItem.getY(), 20);
                    }
                    g.setClip(boundsX, boundsY, boundsWidth, boundsHeight);
                    rightOffset -= currentItem.getWidth();
                    break;
                }
                break;
            case 2:
                // Draws getSegmentCount cells side by side from the right start, then overdraws
                // the first getFilledSegments cells with the highlight region. With 5 segments and
                // 3 filled, 3 cells show the highlight and 2 the normal region.
                for (int cell = 0; cell < currentItem.getSegmentCount(); cell++) {
                    g.setClip(drawXRight + cell * currentItem.getContentWidth(), drawY, currentItem.getContentWidth(), currentItem.getContentHeight());
                    g.drawImage((Image)currentItem.getValue(), drawXRight + cell * currentItem.getContentWidth() - currentItem.getX(), drawY - currentItem.getY(), 20);
                }
                for (int cell = 0; cell < currentItem.getFilledSegments(); cell++) {
                    g.setClip(drawXRight + cell * currentItem.getContentWidth(), drawY, currentItem.getContentWidth(), currentItem.getContentHeight());
                    g.drawImage((Image)currentItem.getValue(), drawXRight + cell * currentItem.getContentWidth() - currentItem.getHighlightX(), drawY - currentItem.getHighlightY(), 20);
                }
                g.setClip(boundsX, boundsY, boundsWidth, boundsHeight);
                rightOffset -= currentItem.getWidth();
                break;
            case 3:
                // The shared frame counter advances each time any animated part is drawn and wraps
                // to 0 when it reaches the frame count; getFrame gives the x and y offsets of that
                // frame in the image.
                animationFrame++;
                if (animationFrame == currentItem.getFrameCount()) {
                    animationFrame = 0;
                }
                g.setClip(drawX, drawY, currentItem.getContentWidth(), currentItem.getContentHeight());
                g.drawImage((Image)currentItem.getValue(), drawX - currentItem.getFrame(animationFrame)[0], drawY - currentItem.getFrame(animationFrame)[1], 20);
                g.setClip(boundsX, boundsY, boundsWidth, boundsHeight);
                leftOffset += currentItem.getWidth();
                break;
            }
        }
    }

    /**
     * A selected non-folder row gets the highlight image across the inner width at its y before
     * its parts are drawn. createHighlight here builds the buffer on first use and does nothing
     * once it exists.
     */
    private void paintItem(Graphics g, int x, int y, int width, ItemNode node, boolean isSelected) {
        if (isSelected) {
            g.setClip(boundsX, boundsY, boundsWidth, boundsHeight);
            if (highlightEnabled) {
                createHighlight();
                g.drawImage(highlightBuffer.getImage(), innerX, y, 20);
            }
            g.setColor(node.getForeColor());
        } else {
            g.setColor(node.getBackColor());
        }
        paintItemContent(g, node, x, y, width, isSelected);
    }

    /**
     * Only flags the frame to be drawn on the next paint; it does not paint anything itself.
     */
    public final void repaint() {
        repaintPending = true;
    }

    /**
     * The window grows by one row unless it already holds visibleCount rows: with visibleCount 4,
     * a window of 0 to 3 becomes 0 to 4, while 0 to 4 stays.
     */
    public final void append(ItemNode item) {
        items.add(item);
        itemCount = items.size();
        if (endIndex != firstIndex + visibleCount) {
            endIndex++;
        }
    }

    /**
     * Removes rows offset up to offset + length - 1, then pins the window to the new end or resets
     * it when the rows from firstIndex no longer fill it. The selection is not adjusted here.
     */
    public final void deleteRange(int offset, int length) {
        if (length <= 0) {
            return;
        }
        items.removeRange(offset, offset + length);
        itemCount = items.size();
        if (itemCount - firstIndex < visibleCount) {
            if (itemCount > visibleCount) {
                endIndex = itemCount;
                firstIndex = endIndex - visibleCount;
            } else {
                firstIndex = 0;
                endIndex = itemCount;
            }
        }
        expandedIndex = -1;
    }

    /**
     * An expanded folder is deleted together with its children in one range, and a selection left
     * one past the new end steps back. A collapsed folder or a plain row goes through removeAt.
     */
    public final void deleteItem(int index) {
        ItemNode node = getItem(index);
        if (node.isExpanded()) {
            int childCount = node.getChildCount();
            deleteRange(index, childCount + 1);
            if (selectedIndex == itemCount) {
                selectedIndex--;
            }
        } else {
            removeAt(index);
            return;
        }
    }

    /**
     * Removes the row from the flat list and from its parent folder's children. The child position
     * is the distance below the parent, so a parent at 3 and a row at 5 give child 1. A parent
     * with no children left is marked collapsed.
     */
    public final void removeSubItem(int index) {
        int parentIndex = findPreviousFolder(index);
        removeAt(index);
        if (parentIndex == -1) {
            return;
        }
        ItemNode parent = getItem(parentIndex);
        parent.removeChildAt(index - parentIndex - 1);
        if (parent.getChildCount() == 0) {
            parent.setExpanded(false);
            expandedIndex = -1;
        }
    }

    /**
     * After each removal the next row slides into slot i, so i is stepped back to revisit it and
     * the inclusive end moves up by one.
     */
    public final void removeMarkedInRange(int startIndex, int endIndex) {
        for (int i = startIndex; i <= endIndex; i++) {
            ItemNode node = getItem(i);
            if (node.isFocused()) {
                removeSubItem(i);
                i--;
                endIndex--;
            }
        }
    }

    /**
     * Moves the window up one page, or to the top when less than a page remains, and selects the
     * first enabled row in it; with none enabled the selection stays. From firstIndex 6 and
     * visibleCount 4 the window becomes 2 to 6.
     */
    public final void pageUp() {
        if (firstIndex == 0) {
            return;
        }
        if (firstIndex - visibleCount >= 0) {
            firstIndex -= visibleCount;
        } else {
            firstIndex = 0;
        }
        endIndex = firstIndex + visibleCount;
        for (int i = firstIndex; i < endIndex; i++) {
            ItemNode node = getItem(i);
            if (node.isEnabled()) {
                selectedIndex = i;
                break;
            }
        }
    }

    /**
     * Moves the window down one page, or to the end of the list, and selects its first enabled
     * row. With 10 rows, endIndex 8 and visibleCount 4, the end becomes 10 and the start 6.
     */
    public final void pageDown() {
        if (endIndex == itemCount) {
            return;
        }
        if (endIndex + visibleCount <= itemCount) {
            endIndex += visibleCount;
        } else {
            endIndex = itemCount;
        }
        firstIndex = endIndex - visibleCount;
        for (int i = firstIndex; i < endIndex; i++) {
            ItemNode node = getItem(i);
            if (node.isEnabled()) {
                selectedIndex = i;
                break;
            }
        }
    }

    /**
     * Empties the rows and resets selection and window, keeping the bounds, sizes and highlight
     * buffer.
     */
    public final void clearItems() {
        items.clear();
        resetState();
    }

    /**
     * After this call, methods that read items, layoutParams or renderer meet null references.
     */
    public final void dispose() {
        font = null;
        layoutParams = null;
        renderer = null;
        items = null;
        if (highlightBuffer != null) {
            highlightBuffer.dispose();
            highlightBuffer = null;
        }
    }

    /**
     * Appending to an empty list fixes rowHeight from the new item and builds the highlight. An
     * insert above the window shifts window and selection down one. One inside the window shifts
     * the selection when it is at or after the insert point. The window then grows by one unless
     * it is already full.
     */
    public final void insertItem(int index, ItemNode item) {
        if (index == itemCount) {
            items.add(item);
            if (itemCount == 0) {
                rowHeight = getItem(0).getMaxItemHeight();
                createHighlight();
            }
        } else {
            items.insert(index, item);
        }
        if (index < firstIndex) {
            firstIndex++;
            endIndex++;
            selectedIndex++;
        } else {
            if (index < endIndex) {
                if (index <= selectedIndex) {
                    selectedIndex++;
                }
            }
        }
        if (endIndex != firstIndex + visibleCount) {
            endIndex++;
        }
        itemCount = items.size();
        if (rowHeight <= 1) {
            rowHeight = item.getMaxItemHeight();
        }
    }

    /**
     * Adjusts window and selection before inserting, with itemCount still the old size. When the
     * window reaches the list end it grows by up to the new count, never past visibleCount: with 3
     * rows, window 0 to 3, visibleCount 4 and 2 new rows, endIndex becomes 4.
     */
    public final void insertItems(int index, ItemNode[] nodes) {
        if (nodes == null) {
            return;
        }
        int newItemNum = nodes.length;
        if (index < firstIndex) {
            firstIndex += newItemNum;
            endIndex += newItemNum;
            selectedIndex += newItemNum;
        } else {
            if (index <= selectedIndex) {
                selectedIndex += newItemNum;
            }
            if (endIndex == itemCount) {
                if (itemCount + newItemNum - firstIndex >= visibleCount) {
                    endIndex = firstIndex + visibleCount;
                } else {
                    endIndex += newItemNum;
                }
            }
        }
        for (int i = 0; i < newItemNum; i++) {
            items.insert(index + i, nodes[i]);
        }
        itemCount = items.size();
    }

    public final boolean isEmpty() {
        if (getItemCount() == 0) {
            return true;
        }
        return false;
    }

    // lets the key handler's errors pass through without a throws clause
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
