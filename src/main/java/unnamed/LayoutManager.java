/*
 * Lays page elements out in rows from left to right and returns one rectangle per element, with
 * null for inactive ones. A new row starts when an element would pass the right edge or asks for a
 * line break. Each finished row is shifted by the alignment bits its members share. Null entries,
 * including wrappers around nothing, are removed from the caller's list in place, so the returned
 * list stays index-aligned with what remains. Wrapped labels become GridSections that carry their
 * line-break rows.
 */
package unnamed;

public final class LayoutManager {
    private static LayoutManager instance;

    public static LayoutManager getInstance() {
        if (instance == null) {
            instance = new LayoutManager();
        }
        return instance;
    }

    /**
     * Alignment 1 centres the row and 2 right-aligns it; any other value gives offset 0. Example:
     * max width 100, row width 60, alignment 1 gives a shift of 20. Multi-line GridSections are
     * not shifted, because their later lines start at the left margin.
     */
    private static void alignItems(ObjectList items, int maxWidth, int rowWidth, byte alignment) {
        if (rowWidth >= maxWidth || alignment == 0) {
            return;
        }
        int offset = 0;
        if (alignment == 1) {
            offset = (maxWidth - rowWidth) / 2;
        } else if (alignment == 2) {
            offset = maxWidth - rowWidth;
        }
        Rectangle rect = null;
        for (int i = 0; i < items.size(); i++) {
            rect = (Rectangle) items.get(i);
            if (!(rect instanceof GridSection && ((GridSection) rect).getRows().length != 1)) {
                rect.setLeft(rect.getLeft() + offset);
            }
        }
    }

    public final ObjectList layoutItems(ObjectList elements, ObjectList layouts, int defaultWidth, int defaultHeight, int startX, int maxWidth) {
        ObjectList positions = new ObjectList(50);
        if (elements == null || elements.size() <= 0) {
            return positions;
        }
        int currentX = startX + 0;
        int currentY = 2;
        int rowIndex = 0;
        int columnIndex = 0;
        int rowWidth = 0;
        int maxHeight = PageStyle.lineHeight;
        // Starts with both bits set and is ANDed with each member's subtype, so the row keeps only
        // the bits all members share. A single member with subtype 0 leaves the row unshifted.
        byte currentAlignment = 3;
        LineBreaker lineBreaker = LineBreaker.getInstance();
        ObjectList currentRowLayouts = new ObjectList(5);
        AbstractElement currentElement = null;
        boolean isNewRow = true;
        for (int i = 0; i < elements.size(); i++) {
            if ((currentElement = (AbstractElement) elements.get(i)) == null) {
                // Stepping the index back keeps the next element from being skipped. No position
                // is added, so positions still line up with the shortened list.
                elements.remove(i);
                i--;
            } else if (currentElement.isActive()) {
                if (isNewRow) {
                    // The first active element of a row gives the starting row height, measured
                    // before any wrapper is unwrapped.
                    maxHeight = currentElement.getHeight();
                    isNewRow = false;
                }
                currentAlignment = (byte) (currentAlignment & currentElement.getSubType());
                if (currentElement.getType() == 1 || currentElement.getType() == 6) {
                    // Types 1 and 6 wrap another element, which is laid out in their place.
                    currentElement = ((WrapperItem) currentElement).getWrapped();
                }
                if (currentElement == null) {
                    elements.remove(i);
                    i--;
                } else {
                    Rectangle rect;
                    if (currentElement.getType() == 2 || currentElement.getType() == 8) {
                        rect = new GridSection();
                    } else {
                        rect = new ScrollArea();
                    }
                    // Type 11 groups are measured at the full width, not taken from getHeight.
                    if (currentElement.getType() == 11) {
                        rect.setBounds(currentX, currentY, currentElement.getWidth(),
                                ((ItemGroup) currentElement).measureHeight(maxWidth, PageStyle.font),
                                rowIndex, columnIndex);
                    } else {
                        rect.setBounds(currentX, currentY, currentElement.getWidth(), currentElement.getHeight(), rowIndex, columnIndex);
                    }
                    if (currentElement.getType() == 2) {
                        // Wrapped text: the section spans several lines
                        LabelItem label = (LabelItem) currentElement;
                        // The first line gets only the space left in the current row, and later
                        // lines get the full width. The first two entries of each row are used as
                        // textSlice bounds.
                        int[][] rows = lineBreaker.wrapText(label.getText(), maxWidth, maxWidth - currentX, 0, PageStyle.font);
                        GridSection grid = (GridSection) rect;
                        grid.setRows(rows);
                        // Only multi-line labels are reshaped: the width becomes the last line's
                        // width, the height spans all lines, and the top drops when earlier items
                        // in the row were taller than one line.
                        if (rows.length > 1) {
                            grid.setWidth(PageStyle.font.stringWidth(label.textSlice(rows[rows.length - 1][0], rows[rows.length - 1][1])));
                            grid.setHeight(LabelItem.rowsHeight(rows.length));
                            grid.setOffset(startX + 0);
                            if (maxHeight > PageStyle.lineHeight) {
                                currentY += maxHeight - PageStyle.lineHeight;
                            }
                            grid.setTop(currentY);
                        }
                        maxHeight = LabelItem.rowsHeight(1);
                        // Labels skip the overflow check. Row height resets to one line and y
                        // moves down by the extra lines, so the next item continues on the label's
                        // last line; three rows add rowsHeight(2).
                        currentY = currentY + LabelItem.rowsHeight(rows.length - 1);
                    } else if (rect.getRight() > startX + maxWidth) {
                        // The finished row is aligned before this element joins it, and this
                        // element then opens the next row.
                        alignItems(currentRowLayouts, maxWidth, rowWidth, currentAlignment);
                        rowIndex++;
                        columnIndex = 0;
                        // An element already at the left margin stays on its row, since it is too
                        // wide to fit any row.
                        if (rect.getLeft() != startX + 0) {
                            currentY = rect.getTop() + maxHeight;
                            rect.setTop(currentY);
                            rect.setLeft(startX + 0);
                        }
                        if (rect.getWidth() > maxWidth) {
                            rect.setWidth(maxWidth);
                        }
                        maxHeight = 0;
                        rowWidth = 0;
                        currentRowLayouts.clear();
                        currentAlignment = 3;
                    }
                    currentRowLayouts.add(rect);
                    positions.add(rect);
                    // Row width sums element widths without column gaps, so the alignment shift
                    // ignores gaps.
                    rowWidth += currentElement.getWidth();
                    if (currentElement.getType() == 11) {
                        maxHeight = maxHeight < ((ItemGroup) currentElement).measureHeight(maxWidth, PageStyle.font) ?
                                ((ItemGroup) currentElement).measureHeight(maxWidth, PageStyle.font) : maxHeight;
                    } else {
                        maxHeight = (maxHeight < currentElement.getHeight() ? currentElement.getHeight() : maxHeight);
                    }
                    if (currentElement.getLineBreaks() > 0) {
                        rowIndex++;
                        columnIndex = 0;
                        alignItems(currentRowLayouts, maxWidth, rowWidth, currentAlignment);
                        currentX = startX + 0;
                        // Example: 3 breaks, row height 20, line height 12, gap 2 move y down by
                        // 22 plus 2 × 14, which is 50.
                        currentY += maxHeight + PageStyle.lineGap;
                        if (currentElement.getLineBreaks() > 1) {
                            for (int l = 1; l < currentElement.getLineBreaks(); l++) {
                                currentY += PageStyle.lineHeight + PageStyle.lineGap;
                            }
                        }
                        rowWidth = 0;
                        maxHeight = PageStyle.lineHeight;
                        currentRowLayouts.clear();
                        currentAlignment = 3;
                    } else {
                        columnIndex++;
                        // The next element starts one column gap to the right of this one.
                        currentX = rect.getRight() + PageStyle.columnGap;
                        currentY = rect.getBottom();
                    }
                }
            } else {
                // A null placeholder keeps inactive elements index-aligned with their positions.
                positions.add(null);
            }
        }
        // The last row gets no break or overflow, so it is aligned here.
        alignItems(currentRowLayouts, maxWidth, rowWidth, currentAlignment);
        currentRowLayouts.clear();
        return positions;
    }
}
