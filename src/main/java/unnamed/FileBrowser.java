/*
 * Shows a browsable list of folders and MP3 files from MediaFileScanner in a TreeList, with a
 * ScrollBar on its right edge. refresh loads the top-level listing. openFolder loads the selected
 * folder and sets atRoot to false, and buildItems then treats the scanner's first path as the
 * parent and shows it as a "...." row. Each row's focused flag doubles as its mark; the toggle
 * methods swap the row's icon and flip the flag together. pickFiles hands the marked paths, or the
 * current path if none are marked, to a scanner search for "*.mp3". layout must run before paint
 * so both children have bounds.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class FileBrowser extends Widget {
    private MediaFileScanner scanner = MediaFileScanner.getInstance();
    private TreeList listView;
    private ScrollBar scrollBar;
    private ObjectList items = new ObjectList();
    private boolean dirty;
    private boolean atRoot;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int scrollX;
    private int scrollY;
    private int scrollWidth;
    private int scrollHeight;
    private boolean folderSelected;
    /**
     * Source rectangles {x, y, width, height} inside UiResources.iconSmall: an unmarked folder
     * icon and, 14 pixels to its right, the marked one.
     */
    private int[] folderRect = new int[]{0, 108, 13, 11};
    private int[] markedFolderRect = new int[]{14, 108, 13, 11};

    public FileBrowser() {
        if (this.listView == null) {
            this.listView = new TreeList(UiUtil.defaultFont);
        }

        if (this.scrollBar == null) {
            this.scrollBar = new ScrollBar();
        }

        // refresh throws a CodedRuntimeException when the top-level listing is empty, and that
        // exception escapes the constructor.
        this.refresh();
    }

    public final void refresh() {
        // An IOException is swallowed, leaving the previous items and rows in place; atRoot is set
        // only after a non-empty result.
        try {
            this.items = this.scanner.collectFiles(null, false);
            if (this.items.size() <= 0) {
                throw new CodedRuntimeException((byte)12);
            }

            this.atRoot = true;
            this.listView.setItems(this.buildItems());
        } catch (IOException e) {
        }

    }

    /**
     * Passes x and y again as the last two LayoutItem arguments, where mp3Cell passes a second
     * sprite's position instead.
     */
    private static LayoutItem createCell(int x, int y, int width, int height) {
        LayoutItem cell = new LayoutItem(UiResources.iconSmall, x, y, width, height, x, y);
        return cell;
    }

    private LayoutItem folderCell() {
        return createCell(this.folderRect[0], this.folderRect[1], this.folderRect[2], this.folderRect[3]);
    }

    private static LayoutItem mp3Cell() {
        int[] rect = UiResources.getSpriteRect(UiResources.SPRITE_MP3);
        int[] altRect = UiResources.getSpriteRect(UiResources.SPRITE_MP3_ALT);
        LayoutItem cell = new LayoutItem(UiResources.iconSmall, rect[0], rect[1], rect[2], rect[3], altRect[0], altRect[1]);
        return cell;
    }

    /**
     * Returns null when the scanner gave no paths. Otherwise it returns one node per path, with
     * the path stored as user data so pathAt can read it back. When not at root, slot 0 is the
     * parent row, so the loop starts at 1 and the array indices still line up with items.
     */
    private ItemNode[] buildItems() {
        ItemNode[] nodes = null;
        int count = this.items.size();
        int start = 0;
        if (count > 0) {
            nodes = new ItemNode[count];
            if (!this.atRoot) {
                String parentPath = (String)this.items.get(0);
                LayoutItem[] cells;
                (cells = new LayoutItem[2])[0] = this.folderCell();
                cells[1] = new LayoutItem("....", true);
                nodes[0] = new ItemNode(cells, false);
                nodes[0].setUserData(parentPath);
                // White text (0xFFFFFF), drawn on the black background that paint fills.
                nodes[0].setForeColor(16777215);
                start++;
            }

            for(int i = start; i < count; ++i) {
                String path = (String)this.items.get(i);
                LayoutItem[] cells = new LayoutItem[2];
                if (MediaFileScanner.isMp3(path)) {
                    cells[0] = mp3Cell();
                } else {
                    cells[0] = this.folderCell();
                }

                // display name is the last path segment without a trailing slash
                String displayName;
                if (path != null && !path.equals("")) {
                    // Searching from length-2 skips a trailing slash. "/music/rock/" gives slash 6
                    // and end 11, so the name is "rock"; "/music/a.mp3" gives end 12, so the name
                    // is "a.mp3". With no slash, slash is -1 and the name starts at 0.
                    int slash = path.lastIndexOf('/', path.length() - 2);
                    int end = path.length() - 1;
                    if (path.charAt(path.length() - 1) != '/') {
                        end = path.length();
                    }

                    displayName = path.substring(slash + 1, end);
                } else {
                    // An empty path keeps an empty name; openFolder treats such a row as a way
                    // back to the top-level listing.
                    displayName = path;
                }

                cells[1] = new LayoutItem(displayName, true);
                nodes[i] = new ItemNode(cells, false);
                nodes[i].setUserData(path);
                nodes[i].setForeColor(16777215);
            }
        }

        return nodes;
    }

    /**
     * Re-lays the list, syncs the scroll bar to the item count, visible count and first visible
     * index, and re-derives folderSelected from the new selection.
     */
    private void refreshView() {
        if (this.listView != null) {
            this.listView.updateLayout();
            if (this.scrollBar != null) {
                this.scrollBar.setProgress(this.listView.getItemCount(), this.listView.getVisibleCount(), this.listView.getFirstVisibleIndex());
            }

            this.listView.repaint();
            this.updateFolderSelected();
        }

    }

    /**
     * Anything that is not an MP3 counts as a folder, including the "...." parent row.
     */
    private void updateFolderSelected() {
        this.folderSelected = !MediaFileScanner.isMp3(this.currentPath());
    }

    public final boolean isFolderSelected() {
        return this.folderSelected;
    }

    /**
     * The scroll bar is 8 pixels wide, with a 1-pixel gap on each side, so the list gets width -
     * 10. For example, with posX 0 and width 176, the list covers 0–165 and the bar covers
     * 167–174. Setting dirty makes the next paint clear the whole area.
     */
    public final void layout() {
        this.dirty = true;
        this.scrollWidth = 8;
        this.listX = this.posX;
        this.listY = this.posY;
        this.listWidth = this.width - this.scrollWidth - 2;
        this.listHeight = this.height;
        this.listView.setBounds(this.listX, this.listY, this.listWidth, this.listHeight);
        this.scrollX = this.posX + this.width - this.scrollWidth - 1;
        this.scrollY = this.listY;
        this.scrollHeight = this.listHeight;
        this.scrollBar.setBounds(this.scrollX, this.scrollY, this.scrollWidth, this.scrollHeight);
        this.scrollBar.layout();
        this.refreshView();
    }

    protected final void paint(Graphics graphics) {
        // The black fill runs once after each layout; later paints only redraw the list and the
        // bar on top.
        if (this.dirty) {
            graphics.setColor(0);
            graphics.setClip(super.posX, super.posY, this.width, this.height);
            graphics.fillRect(super.posX, super.posY, this.width, this.height);
            this.dirty = false;
        }

        this.listView.paint(graphics);
        this.scrollBar.draw(graphics);
    }

    public final void clearList() {
        this.listView.deleteRange(0, this.listView.getItemCount());
    }

    private String pathAt(int position) {
        return (String)this.listView.getItem(position).getUserData();
    }

    private String currentPath() {
        return this.pathAt(this.listView.getSelectedIndex());
    }

    /**
     * Toggles only rows that are not yet marked, so calling it twice does not unmark anything. The
     * parent row is never marked.
     */
    public final void markAll() {
        if (this.listView != null) {
            for(int i = 0; i < this.listView.getItemCount(); ++i) {
                if (!this.isParentRow(i) && !this.listView.getItem(i).isFocused()) {
                    if (MediaFileScanner.isMp3(this.pathAt(i))) {
                        this.toggleMp3Mark(i);
                    } else {
                        this.toggleFolderMark(i);
                    }
                }
            }
        }

    }

    /**
     * Toggling a marked row unmarks it, because each toggle method reads the current flag before
     * flipping it.
     */
    public final void unmarkAll() {
        for(int i = 0; i < this.listView.getItemCount(); ++i) {
            if (this.listView.getItem(i).isFocused()) {
                if (MediaFileScanner.isMp3(this.pathAt(i))) {
                    this.toggleMp3Mark(i);
                } else {
                    this.toggleFolderMark(i);
                }
            }
        }

    }

    /**
     * Picks the icon from the state before the flip: a marked row gets the plain folder cell back,
     * and an unmarked row gets the marked cell.
     */
    private void toggleFolderMark(int position) {
        ItemNode node = this.listView.getItem(position);
        LayoutItem cell;
        if (node.isFocused()) {
            cell = this.folderCell();
        } else {
            cell = createCell(this.markedFolderRect[0], this.markedFolderRect[1], this.markedFolderRect[2], this.markedFolderRect[3]);
        }

        node.setItemAt(0, cell);
        node.setFocused(!node.isFocused());
    }

    /**
     * The marked MP3 cell reuses its own position as the alternate position, unlike mp3Cell, which
     * takes it from SPRITE_MP3_ALT.
     */
    private void toggleMp3Mark(int position) {
        ItemNode node = this.listView.getItem(position);
        LayoutItem cell;
        if (node.isFocused()) {
            cell = mp3Cell();
        } else {
            int[] rect = UiResources.getSpriteRect(UiResources.SPRITE_MP3_MARKED);
            cell = new LayoutItem(UiResources.iconSmall, rect[0], rect[1], rect[2], rect[3], rect[0], rect[1]);
        }

        node.setItemAt(0, cell);
        node.setFocused(!node.isFocused());
    }

    /**
     * On the parent row this navigates up instead of marking; otherwise folderSelected, kept
     * current by handleKey and refreshView, picks which icon pair to swap.
     */
    public final void toggleSelected() {
        if (this.isParentRow(this.listView.getSelectedIndex())) {
            this.openFolder(false);
        } else {
            if (this.folderSelected) {
                this.toggleFolderMark(this.listView.getSelectedIndex());
            } else {
                this.toggleMp3Mark(this.listView.getSelectedIndex());
            }

        }
    }

    private boolean isParentRow(int position) {
        return !this.atRoot && position == 0;
    }

    /**
     * An empty current path reloads the top-level listing. Otherwise the folder's contents replace
     * the rows, but only when the scanner returns at least one path; an empty result or an
     * IOException leaves the current view untouched. directoriesOnly is passed through to the
     * scanner.
     */
    public final void openFolder(boolean directoriesOnly) {
        try {
            String path = this.currentPath();
            if (path.equals("")) {
                this.refresh();
                this.refreshView();
            } else {
                this.items = this.scanner.collectFiles(path, directoriesOnly);
                if (this.items.size() > 0) {
                    this.clearList();
                    this.atRoot = false;
                    this.listView.setItems(this.buildItems());
                    this.refreshView();
                }
            }
        } catch (IOException e) {
        }

    }

    /**
     * The parent row holds no real selection, so it is reported as error code 1000 instead of
     * returning its path.
     */
    public final String selectedPath() throws ErrorCodeException {
        if (this.isParentRow(this.listView.getSelectedIndex())) {
            throw new ErrorCodeException(1000, "LAST FILE！");
        } else {
            return this.currentPath();
        }
    }

    /**
     * With count rows, both calls cover positions 0 to count-1. Marked rows start a search across
     * several paths; with none marked, only the highlighted path is searched. callback and results
     * are passed to the scanner unchanged.
     */
    public final void pickFiles(ValueListener callback, ObjectList results) {
        int count;
        if (this.listView.hasMarkedInRange(0, (count = this.listView.getItemCount()) - 1)) {
            ItemNode[] marked;
            String[] paths = new String[(marked = this.listView.getMarkedItems(0, count - 1)).length];

            for(int i = 0; i < paths.length; ++i) {
                paths[i] = (String)marked[i].getUserData();
            }

            this.scanner.startMultiSearch(callback, results, paths, "*.mp3");
        } else {
            this.scanner.startSearch(callback, results, this.currentPath(), "*.mp3");
        }

    }

    /**
     * Enters a selected folder or the parent row, and marks or unmarks a selected MP3.
     */
    public final void openSelected() {
        if (this.folderSelected) {
            this.openFolder(false);
        } else {
            this.toggleMp3Mark(this.listView.getSelectedIndex());
        }
    }

    /**
     * After the list moves its selection, the scroll bar and folderSelected are resynced. Any
     * throwable, checked or not, is rethrown unchanged.
     */
    public final void handleKey(int keyCode) throws ErrorCodeException {
        try {
            this.listView.handleKeyCode(keyCode);
            if (this.scrollBar != null) {
                this.scrollBar.setProgress(this.listView.getItemCount(), this.listView.getVisibleCount(), this.listView.getFirstVisibleIndex());
            }

            this.updateFolderSelected();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void repaintList() {
        this.listView.repaint();
        this.scrollBar.invalidate();
    }

    public final boolean hasMarked() {
        return this.listView.hasMarkedInRange(0, this.listView.getItemCount() - 1);
    }

    /**
     * The focused flag is the mark, so this reports whether the highlighted row is marked.
     */
    public final boolean isSelectedMarked() {
        return this.listView.getItem(this.listView.getSelectedIndex()).isFocused();
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
