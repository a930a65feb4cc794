package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A rounded-rectangle menu panel presenting a scrollable list of {@link MenuItem} entries.
 *
 * <h3>Rendering</h3>
 * The panel background and its left and right border strips are filled with vertical
 * gradients via {@link UiUtil#fillGradient}. The selected row gets a two-part gradient
 * highlight (upper half and lower half).
 * Text is drawn in the colour reported by the entry's {@link MenuItem#getColor()} value
 * when unselected, or {@code selectedTextColor} when selected.
 *
 * <h3>Text scrolling (marquee)</h3>
 * If the selected item's label is wider than the available text area, it scrolls
 * horizontally back and forth, one step per repaint.
 *
 * <h3>Sub-menus</h3>
 * Calling {@link #openSubMenu} chains a child {@code MenuPanel}. While a child is open,
 * key events are routed to it; most exceptions it throws close the child instead of
 * being passed on.
 *
 * <h3>Scroll marks</h3>
 * When the item list is taller than the visible area, small triangular marks are drawn
 * at the top and bottom of the panel.
 */
public final class MenuPanel {

    /** Items in this menu. */
    private MenuItem[] items;

    /** Open child menu, or {@code null} if none. */
    private MenuPanel subMenu;

    /** Parent menu; {@code null} for the root menu. */
    private MenuPanel parentMenu;

    // -----------------------------------------------------------------------
    // Position and size
    // -----------------------------------------------------------------------

    /** Left edge X of the panel. */
    private int left;
    /** Top edge Y of the panel. */
    private int top;
    /** Total panel width in pixels. */
    private int width;
    /** Total panel height in pixels. */
    private int height;

    /** Rightmost allowed X for child-menu clamping. */
    private int rightBound;
    /** Bottom limit Y for child-menu clamping. */
    private int bottomBound;

    // -----------------------------------------------------------------------
    // Scrolling / selection state
    // -----------------------------------------------------------------------

    /** Index of the currently selected item in {@link #items}. */
    private int selectedIndex;

    /** Index of the first item visible in the scroll window. */
    private int firstVisible;

    /** Index one-past the last visible item (exclusive). */
    private int endVisible;

    /** Number of items rendered at once without scrolling. */
    private int visibleRows;

    /** Height of one row in pixels. */
    private int rowHeight;

    /** Callback notified when an item is activated. */
    private ItemCallback listener;

    /** Maximum height available on the screen — used to clamp panel height. */
    private int availableHeight;

    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------

    /** Gap in pixels between the parent panel and its child sub-menu. */
    private int gap = 1;

    /** Maximum number of rows shown before the list starts scrolling. */
    private int maxRows = 6;

    // -----------------------------------------------------------------------
    // Marquee (scrolling label) state
    // -----------------------------------------------------------------------

    /** Step count of the marquee within the text area. */
    private int marqueeOffset;

    /** {@code true} when the marquee is scrolling left (toward the end of the label). */
    private boolean marqueeForward;

    /** Pixels per marquee step. */
    private int marqueeStep = 1;

    /** Set to {@code true} when a full repaint is required (e.g. after a sub-menu closes). */
    private boolean repaintDirty = false;

    /** Scroll mark rows (widths in pixels). */
    private static int[] scrollMarkWidths;

    static {
        // Each scroll mark has three rows of growing width. That count of three also sets the
        // mark's vertical space in setBounds.
        int[] sw = {1, 3, 5};
        scrollMarkWidths = sw;
    }

    private Font font;
    private int maxWidth;

    public MenuPanel(MenuItem[] entries, int maxWidth, int availableHeight, Font font, ItemCallback listener) {
        items = entries;
        this.availableHeight = availableHeight;
        this.listener = listener;
        this.font = font;
        this.maxWidth = maxWidth;
        this.marqueeForward = true;
        this.marqueeStep = 1;

        initLayout();
    }

    private MenuPanel(MenuItem[] entries, int maxWidth, int availableHeight, Font font, ItemCallback listener,
                      MenuPanel parentMenu) {
        this(entries, maxWidth, availableHeight, font, listener);
        this.parentMenu = parentMenu;
    }

    // -----------------------------------------------------------------------
    // Layout
    // -----------------------------------------------------------------------

    private int paddingLeftRight = 12;
    private int paddingTopBottom = 8;

    private int textPadding = 8;
    private int menuArcW = 2;
    private int menuArcH = 2;

    private int textClipW;
    private int textX;

    private int upperStripHeight;
    private int lowerStripHeight;
    private int lowerStripY;
    private int borderColor = 0x666666;
    private int fillTopColor = 0x7D7E7D;
    private int fillBottomColor = 0x0E0E0E;
    private int stripTopColor = 0x7D7E7D;
    private int stripMiddleColor = 0xFFFFFF;
    private int stripBottomColor = 0x0E0E0E;
    private int selectionTopLight = 0xFBD97E;
    private int selectionTopDark = 0xFCCE51;
    private int selectedBottomLight = 0xF8B603;
    private int selectedBottomDark = 0xFAD05E;

    private int selX;
    private int selUpperH;
    private int selLowerH;
    private int fillX;
    private int fillY;
    private int fillWidth;
    private int fillHeight;

    private int arrowSize = 3;
    private int arrowX;

    private int backgroundColor = 0;
    private int arrowColor = 0xFFFFFF;
    private int selectedTextColor = 0;

    public final void openSubMenu(MenuItem[] newChildItems) {
        MenuLabels.markSubMenuItems(newChildItems);
        this.subMenu = new MenuPanel(newChildItems, this.maxWidth, this.availableHeight, this.font, this.listener, this);

        int childX;
        int childWidth = subMenu.width;
        int childHeight = subMenu.height;
        int childY;
        // The child goes right of this panel, after the gap. If that would pass rightBound, it is
        // shifted left so its right edge meets rightBound, overlapping this panel.
        if (this.left + this.width + this.gap + childWidth <= this.rightBound) {
            childX = this.left + this.width + this.gap;
        } else {
            childX = this.rightBound - childWidth;
        }

        // Places the child half a row above the selected row's offset within the visible window.
        // With top 20, selectedIndex 3, firstVisible 1 and rowHeight 14: 20 + 28 - 7 = 41.
        int alignedY = this.top + (this.selectedIndex - this.firstVisible) * this.rowHeight - this.rowHeight / 2;
        if (alignedY + childHeight <= this.bottomBound) {
            childY = alignedY;
        } else {
            // A child that would run past bottomBound is lifted so its bottom sits half a row
            // above the bound.
            childY = this.bottomBound - childHeight - this.rowHeight / 2;
        }

        // The child gets the same bounds, so its own sub-menus are clamped to the same area.
        this.subMenu.setBounds(childX, this.rightBound, childY, this.bottomBound);
    }

    private void initLayout() {
        int runningHeight = 0;

        // Until the visible-row step, runningHeight holds the widest label plus both side
        // paddings, capped at maxWidth. A 50 px label gives 50 + 24 = 74. After that, the same
        // variable holds the visible row count.
        for (int i = 0; i < items.length; i++) {
            int w = items[i].getTextWidth() + paddingLeftRight * 2;

            if (w >= this.maxWidth) {
                runningHeight = maxWidth;
                break;
            }
            if (w > runningHeight) {
                runningHeight = w;
            }
        }

        // Requires at least one item. Every row takes the first item's height, which must be
        // nonzero for the divisions below.
        rowHeight = items[0].getRowHeight();
        width = runningHeight;
        runningHeight = 0;
        // Computed with the base padding, before any +5 below, so it only decides whether every
        // item fits without scroll marks. For example, availableHeight 100, paddingTopBottom 8 and
        // rowHeight 14 give (100 - 16) / 14 = 6 rows.
        int maxVisibleItems = (availableHeight - (paddingTopBottom * 2)) / rowHeight;
        if (items.length > maxRows) {
            paddingTopBottom += 5; // room for the scroll marks at top and bottom
            hasScrollMarks = true;
            // With 100 px available, rowHeight 14 and padding now 13, the check is 14 * 6 + 26 =
            // 110 > 100, so (100 - 26) / 14 = 5 rows are shown.
            if ((rowHeight * maxRows + (paddingTopBottom * 2)) > availableHeight) {
                runningHeight = (availableHeight - (paddingTopBottom * 2)) / rowHeight;
            } else {
                runningHeight = maxRows;
            }
        } else if (maxVisibleItems >= items.length) {
            runningHeight = items.length;
            hasScrollMarks = false;
        } else {
            paddingTopBottom += 5; // room for the scroll marks at top and bottom
            hasScrollMarks = true;
            runningHeight = (availableHeight - (paddingTopBottom * 2)) / rowHeight;
        }

        // In every branch visibleRows is at most items.length, which keeps firstVisible from going
        // negative when the selection wraps to the bottom.
        visibleRows = runningHeight;
        height = visibleRows * rowHeight + (paddingTopBottom * 2);

        firstVisible = 0;
        endVisible = firstVisible + visibleRows;

        selectedIndex = 0;
        marqueeOffset = 0;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * Every drawing coordinate is derived here, so this must run before the first paint and again
     * after any move.
     */
    public final void setBounds(int left, int rightBound, int top, int bottomBound) {
        this.left = left;
        this.top = top;
        this.rightBound = rightBound;
        this.bottomBound = bottomBound;
        this.upperStripHeight = this.height / 2;
        // Together with fillY's 2 px offset, the lower strip stops just above the bottom border
        // line.
        this.lowerStripHeight = this.height - this.upperStripHeight - 3;

        this.selUpperH = this.rowHeight / 2;
        this.selLowerH = this.rowHeight - this.selUpperH;

        this.fillWidth = this.width - 2 * 2;
        this.fillHeight = this.height - 2 * 2;

        // Width between the two 1 px strips, also used as the highlight width. A 74 px panel gives
        // 74 - 20 = 54.
        this.textAreaWidth = this.width - 2 * (this.textPadding + 2);
        this.textAreaLeft = this.left + this.textPadding;
        this.textAreaRight = this.left + this.width - this.textPadding - 1;

        this.textX = this.left + this.paddingLeftRight;
        this.firstRowY = this.top + paddingTopBottom;
        this.fillX = this.left + 2;
        this.fillY = this.top + 2;
        this.lowerStripY = this.fillY + this.upperStripHeight;
        this.selX = this.left + textPadding + 2;

        // Centres the arrow in the right padding column. With textPadding 8 and arrowSize 3 it
        // sits 6 px left of the right edge.
        this.arrowX = this.left + this.width - textPadding;
        arrowX += (textPadding - arrowSize) / 2;

        this.textClipW = this.width - paddingLeftRight - paddingLeftRight;

        // pre-compute scroll mark Y positions
        if (hasScrollMarks) {
            // Centres the three-row mark in the vertical padding. With paddingTopBottom 13 it
            // starts 5 px below the top.
            this.topMarkY = this.top + (paddingTopBottom - scrollMarkWidths.length) / 2;
            this.bottomMarkY = this.top + this.height - (paddingTopBottom - scrollMarkWidths.length) / 2;
        }
    }

    private boolean hasScrollMarks;
    private int topMarkY;
    private int bottomMarkY;

    private short getSelectedResultCode() {
        if (subMenu == null) {
            return items[selectedIndex].getCode();
        } else {
            return subMenu.getSelectedResultCode();
        }
    }

    public final void handleKeyEvent(int key) {
        if (subMenu == null) {
            switch (key) {
                case 1:
                case 7:
                case 15:
                    fireAction();
                    return;
                case 2:
                    // In a child panel the parent catches this and closes the child. At the root
                    // it reaches the caller.
                    throw new CodedRuntimeException((byte) 1);
                case 3:
                case 12:
                    // Wrapping moves the window so the last item becomes its last row.
                    if (--selectedIndex < 0) {
                        // wrap to bottom
                        selectedIndex = items.length - 1;
                        endVisible = items.length;
                        firstVisible = endVisible - visibleRows;
                    } else if (selectedIndex < firstVisible) {
                        // scrolling up
                        firstVisible--;
                        endVisible--;
                    }
                    // The marquee offset is shared by all rows, so it restarts for the newly
                    // selected label. Nothing follows the switch, so return and break act the
                    // same.
                    if (marqueeOffset > 0) {
                        marqueeOffset = 0;
                    } else {
                        return;
                    }
                    break;
                case 4:
                case 18:
                    if (++selectedIndex >= items.length) {
                        // wrap to top
                        selectedIndex = 0;
                        firstVisible = 0;
                        endVisible = firstVisible + visibleRows;
                    } else if (selectedIndex >= endVisible) {
                        // scrolling down
                        firstVisible++;
                        endVisible++;
                    }
                    if (marqueeOffset > 0) {
                        marqueeOffset = 0;
                    } else {
                        return;
                    }
                    break;
                case 5:
                case 14:
                    // Only a child closes itself. At the root this key does nothing.
                    if (this.parentMenu != null) {
                        this.parentMenu.removeChild();
                        return;
                    }
                    break;
                case 6:
                case 16:
                    // These keys act only on entries that open a sub-menu, while keys 1, 7 and 15
                    // fire for any entry.
                    if (items[selectedIndex].opensSubMenu()) {
                        fireAction();
                    }
                    return;
                default:
                    return;
            }
        } else {
            try {
                subMenu.handleKeyEvent(key);
            } catch (CodedRuntimeException e) {
                switch (e.getCode()) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 14:
                        throw e;
                    default:
                        removeChild();
                }
            }
        }
    }


    /**
     * Only called when subMenu is null, so the code sent is this panel's selected entry and the
     * panel passed is the one that handled the key.
     */
    private void fireAction() {
        this.listener.onAction(this, getSelectedResultCode());
    }

    private int inset = 1;
    private int doubleInset = 2;
    private int firstRowY;
    private int spare = 0;

    public final void paint(Graphics g) {
        // With a child open and nothing marked dirty, this panel's pixels are taken to be still on
        // screen, so only the child repaints.
        if (this.subMenu == null || this.repaintDirty) {
            g.setClip(left, top, width, height);
            g.setFont(this.font);

            g.setColor(this.borderColor);
            // The MIDP outline covers width + 1 by height + 1 pixels, so subtracting one keeps the
            // border inside the clip.
            g.drawRoundRect(this.left, this.top, this.width - inset, this.height - inset, this.menuArcW, this.menuArcH);
            g.setColor(backgroundColor);
            g.fillRoundRect(this.left + inset, this.top + inset, this.width - doubleInset, this.height - doubleInset, this.menuArcW, this.menuArcH);

            // Outer frame gradient
            UiUtil.fillGradient(g, fillTopColor, fillBottomColor,
                    fillX, fillY, fillWidth, fillHeight, 16);

            // Left border (two halves)
            UiUtil.fillGradient(g, stripTopColor, stripMiddleColor,
                    this.textAreaLeft, fillY, 1, this.upperStripHeight, 16);
            UiUtil.fillGradient(g, stripMiddleColor, stripBottomColor,
                    this.textAreaLeft, this.lowerStripY, 1, this.lowerStripHeight, 16);

            // Right border (two halves)
            UiUtil.fillGradient(g, stripTopColor, stripMiddleColor,
                    this.textAreaRight, fillY, 1, this.upperStripHeight, 16);
            UiUtil.fillGradient(g, stripMiddleColor, stripBottomColor,
                    this.textAreaRight, this.lowerStripY, 1, this.lowerStripHeight, 16);

            // Draw each visible row
            int row = 0;

            for (int i = firstVisible; i < endVisible; i++, row++) {
                int rowY = firstRowY + row * rowHeight;
                if (i == selectedIndex) {
                    // Highlight selected row with gradient
                    UiUtil.fillGradient(g, selectionTopLight, selectionTopDark,
                            this.selX, rowY, this.textAreaWidth, selUpperH, 16);
                    UiUtil.fillGradient(g, selectedBottomLight, selectedBottomDark,
                            this.selX, rowY + this.selUpperH, this.textAreaWidth, selLowerH, 16);

                    // Set text color for selected item
                    g.setColor(selectedTextColor);
                } else {
                    // Set color for unselected item
                    g.setColor(items[i].getColor());
                }

                // Draw text with marquee for selected item
                drawTextWithMarquee(g, i == selectedIndex, items[i], textX, rowY + items[i].getPadding());

                // Draw indicator triangle if item has children
                if (items[i].opensSubMenu()) {
                    // Shift binds looser than plus and minus, so these mean (rowHeight -
                    // arrowSize) / 2 and so on. With rowHeight 14 the arrow spans 5 to 8 px into
                    // the row, with its tip at 7.
                    UiUtil.drawTriangle(g,
                            arrowX, rowY + (rowHeight - arrowSize >> 1),
                            arrowX, rowY + (rowHeight + arrowSize >> 1),
                            arrowX + arrowSize, rowY + (rowHeight >> 1),
                            arrowColor);
                }
            }

            // Draw scroll marks if scrolling
            if (hasScrollMarks) {
                g.setColor(0xFCE001);
                for (int j = 0; j < scrollMarkWidths.length; j++) {
                    // Top mark rows run downward from topMarkY at 1, 3 and 5 px wide, forming an
                    // upward-pointing triangle. Bottom rows run upward, so that mark points down.
                    g.fillRect(left + (width - scrollMarkWidths[j]) / 2, topMarkY + j, scrollMarkWidths[j], 1);
                    g.fillRect(left + (width - scrollMarkWidths[j]) / 2, bottomMarkY - j, scrollMarkWidths[j], 1);
                }
            }

            // The child is painted after this panel so that it overlaps it. The flag clears only
            // once both have been redrawn.
            if (this.subMenu != null && this.repaintDirty) {
                this.subMenu.paint(g);
                this.repaintDirty = false;
            }

        } else {
            // Only painting sub-menu
            subMenu.paint(g);
        }
    }

    private int textAreaLeft;
    private int textAreaRight;
    private int textAreaWidth;

    private void drawTextWithMarquee(Graphics g, boolean isSelected, MenuItem item, int x, int y) {
        // Only a label wider than the text clip is clipped and scrolled. Such labels are drawn
        // whatever getKind() returns.
        int overflow = font.stringWidth(item.getText()) - this.textClipW;
        if (overflow > 0) {
            // Text is too wide - use marquee scrolling
            g.setClip(x, y, this.textClipW, rowHeight);
            if (isSelected) {
                // Update marquee while selected
                if (marqueeForward) {
                    // The marquee moves one step on each paint of the selected row, so its speed
                    // follows the repaint rate.
                    marqueeOffset++;
                } else {
                    marqueeOffset--;
                }
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawString(item.getText(), x - marqueeOffset * marqueeStep, y, 20);

                // Check if we should reverse marquee direction
                if (marqueeOffset * marqueeStep >= overflow) {
                    marqueeForward = false;
                } else if (marqueeOffset < 0) {
                    marqueeForward = true;
                }
            } else {
                // Non-selected items - static display
                g.drawString(item.getText(), x, y, 20);
            }
            // Restores the panel clip set in paint, so the arrow and later rows are not cut to
            // this text area.
            g.setClip(this.left, this.top, this.width, this.height); // restore clip
        } else {
            // Text fits - only items of kind 20 are drawn
            switch (item.getKind()) {
                case 20:
                    g.drawString(item.getText(), x, y, 20);
                    break;
                default:
                    break;
            }
        }
    }

    private void removeChild() {
        if (subMenu != null) {
            subMenu = null;
        }
        // This panel needs no flag, because with subMenu null its paint already redraws in full.
        // Ancestors are flagged so their next paint redraws them and then this panel on top.
        markAncestorsDirty(parentMenu);
    }

    private void markAncestorsDirty(MenuPanel menu) {
        if (menu != null) {
            menu.repaintDirty = true;
            markAncestorsDirty(menu.parentMenu);
        }
    }

    /**
     * Forces a repaint of this menu and all open descendants.
     */
    public final void forceRepaint() {
        // Each panel clears its flag only after repainting itself and its child, so a panel
        // without an open child keeps the flag set.
        this.repaintDirty = true;
        if (this.subMenu != null) {
            this.subMenu.forceRepaint();
        }
    }

    /**
     * Closes this menu: drops any open sub-menu, then asks the parent (if any) to
     * remove this panel.
     */
    public final void closeMenu() {
        if (this.subMenu != null) {
            this.subMenu = null;
        }
        if (this.parentMenu != null) {
            this.parentMenu.removeChild();
        }
    }

    /**
     * Returns the zero-based index of the currently selected item within this menu.
     *
     * @return the selected item index
     */
    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Returns the {@link MenuItem} at the given index of the deepest open menu.
     *
     * @param index the zero-based item index
     * @return the requested menu item
     */
    public final MenuItem getItem(int index) {
        // The index applies to the deepest open menu, not necessarily this one.
        return this.subMenu == null ? this.items[index] : this.subMenu.getItem(index);
    }
}
