/*
 * Shows the stored playlists as a two-level list in which a playlist row can expand into one row
 * per song, and lets the user play, queue, mark, move, rename, share, download and remove entries.
 * Keys reach onKeyPressed, menu choices return through onAction, confirmation panels through
 * onPanelKey, and the phone's text forms through commandAction. Each handler first changes the
 * playlist store and then patches only the affected rows: the count label, the icon cell and the
 * alternating border colours. The list is not rebuilt. While file browsing or a song search is
 * active, those modes take over key handling and painting. Search results arrive through onEvent
 * and are applied in onResume, and onHide records the expanded playlist so that update can append
 * songs added while the screen was away.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import midlet.Midlet;

public final class PlaylistScreen extends SectionScreen implements ValueListener, CommandListener {

    /**
     * Fixed alert texts set up by the static initializer at the end of the class. The numeric
     * index at each call site picks the text, for example 8 after a partial failure to remove
     * marked songs.
     */
    private static final String[] messages;
    private final TextBuilder localizer = TextBuilder.of("ViewMusicBox");
    /**
     * Exists only while a browse session is open. Action 77 creates or refreshes it and
     * closeFileBrowser drops it, so code that runs outside browse mode must not assume it is
     * present.
     */
    private FileBrowser fileBrowser;
    /**
     * A flat list that stands for a tree. A playlist row at index p is followed by its song rows
     * at p+1 through p+childCount while it is expanded. Most index arithmetic in this class
     * depends on that layout.
     */
    private TreeList trackList;
    private Form infoForm;
    private ScrollBar scrollBar;
    /**
     * Set by startSearch and cleared by clearSearch. While it is set, onKeyPressed ignores every
     * key except 2, and paintScreen mostly redraws only the spinner.
     */
    private boolean searching;
    /**
     * A one-shot flag. The next paint draws the whole screen with the spinner on top and then
     * clears it, so later frames repaint only the spinner.
     */
    private boolean searchRedraw;
    private ScrollingTextLabel spinner;
    /**
     * Set by invalidate. The next paintScreen fills the whole screen with black before drawing and
     * then clears the flag.
     */
    private boolean repaintClear;
    /**
     * Results written by onEvent while a search runs. onResume consumes them and then resets them.
     */
    private boolean addingSongs;
    private boolean addFailed;
    private TrackInfo[] pendingSongs;
    /**
     * Width of the scroll bar in pixels. startSearch reads it before any layout has run, so it is
     * given a value here as well as in layoutContent.
     */
    private int scrollWidth = 8;
    private int scrollHeight;
    private int spinnerHeight;
    private int spinnerWidth;
    private int spinnerY;
    private int spinnerX;
    /**
     * Height of the banner strip at the top. The constructor sets it to the font height plus 6.
     * The list, the scroll bar and the file browser all start one pixel below it.
     */
    private int headerHeight;
    private DocumentIndexManager playlistStore;
    private int browserX;
    private int browserY;
    private int browserWidth;
    private int browserHeight;
    private int scrollX;
    private int scrollY;
    /**
     * Only one of these forms is on screen at a time. nameField is shared by the rename, new-list
     * and edit forms, and each close method nulls the fields it used.
     */
    private Form editForm;
    private Form renameForm;
    private Form newListForm;
    private Command okCommand;
    private Command backCommand;
    private TextField nameField;
    private TextField artistField;
    private TextField textField;
    private TextField numberField;
    /**
     * The expanded playlist index captured by onHide. update treats negative values as "nothing
     * expanded" and resets the field to -1 after it reloads.
     */
    private int savedSelection;
    /**
     * Set by onHide so that the next update refreshes the count labels and appends any new song
     * rows.
     */
    private boolean pendingReload;
    private boolean browsingFiles;

    /**
     * Colour triples passed to softKeyBar.setFrameColors in layoutContent, together with the
     * values 55 and 45.
     */
    private int[] highlightColors;
    private int[] shadowColors;
    private int[] borderColors;

    public PlaylistScreen() {
        // One font line plus 6 pixels of padding for the banner.
        headerHeight = UiUtil.fontHeight + 6;
        highlightColors = new int[]{0x6F6F6F, 0xFFFFFF, 0x626262};
        shadowColors = new int[]{0x5C5C5C, 0xBCBCBC, 0x585858};
        borderColors = new int[]{0x626262, 0x000000};
    }

    /**
     * Called to bring the screen up to date. It fetches the playlist index from the controller
     * every time and builds the list and the widgets lazily on the first call. After onHide it
     * refreshes every playlist's count cell and appends rows for songs that were added to the
     * playlist that was expanded.
     */
    public final void update() {
        playlistStore = Controller.getInstance().getPlaylistIndex();
        if (trackList == null) {
            Playlist[] pages = playlistStore.getPages();
            trackList = new TreeList(buildRows(pages),
                    UiUtil.defaultFont);
        }
        if (softKeyBar == null) {
            softKeyBar = new MarqueeLabel(UiUtil.defaultFont);
            softKeyBar.setMarqueeTexts(new String[]{"Может работать весь список,"
                    + "поддержка частной списка,"
                    + "стрелка вправо ,"
                    + "  чтобы расширить список"
                    + " 3 - Отметить “Навигация” - "
                    + "Смена экрана “Параметры” - "
                    + "Опции меню…"});
        }
        if (scrollBar == null) {
            scrollBar = new ScrollBar();
        }
        if (adBanner == null) {
            adBanner = new AdBanner(UiUtil.defaultFont);
        }
        // Rows for playlists above or at the saved expanded playlist keep their index. Rows below
        // it are shifted by its child rows. Example: the playlist expanded at index 2 showing 3
        // songs puts page 3 at row 6.
        if (pendingReload) {
            Playlist[] pages = playlistStore.getPages();
            int previousCount = 0;
            if (savedSelection >= 0) {
                // The old count comes from the list row, so it is the number of song rows still
                // shown, not the store's current count.
                previousCount = trackList.getItem(savedSelection).getChildCount();
            }
            for (int index = 0; index < pages.length; index++) {
                LayoutItem cell = songCountLabel(pages[index]);
                if (savedSelection >= index) {
                    trackList.getItem(index).setItemAt(2, cell);
                } else {
                    ItemNode item =
                            trackList.getItem(index + previousCount);
                    item.setItemAt(2, cell);
                }
            }
            // Only growth is handled here. With an old count of 3 and a new count of 5, rows are
            // built for elements 3 and 4. Their stripe colours follow the overall position: 3 is
            // odd and gets 0x222222, 4 is even and gets black.
            if (savedSelection >= 0) {
                int newCount = pages[savedSelection].getChildCount();
                if (newCount > previousCount) {
                    BaseElement[] elements =
                            pages[savedSelection].getChildren();
                    ItemNode[] songRows =
                            new ItemNode[newCount - previousCount];
                    for (int index = 0; index < songRows.length; index++) {
                        TrackInfo track =
                                (TrackInfo) elements[previousCount
                                + index];
                        songRows[index] = buildSongRow(track);
                        if ((previousCount + index) % 2 == 0) {
                            songRows[index].setBorderColor(0x000000);
                        } else {
                            songRows[index].setBorderColor(0x222222);
                        }
                    }
                    ItemNode item = trackList.getItem(savedSelection);
                    // The insert position uses the child count before addChildren runs, so the new
                    // rows land right after the last existing child row. Reversing the two calls
                    // would put them further down.
                    trackList.insertItems(savedSelection + item.getChildCount() + 1,
                            songRows);
                    item.addChildren(songRows);
                }
            }
            // Clearing both fields makes the reload run once per onHide.
            savedSelection = -1;
            pendingReload = false;
        }
        invalidate();
    }

    /**
     * Gives the browser the area between the header and the soft-key bar. It uses the full width
     * minus 2 because no scroll bar is drawn in browse mode.
     */
    private void layoutFileBrowser() {
        browserX = 0;
        browserY = 0 + headerHeight + 1;
        browserWidth = width - 2;
        browserHeight = height - softKeyBarHeight - headerHeight - 2;
        fileBrowser.setBounds(browserX, browserY, browserWidth, browserHeight);
        fileBrowser.layout();
    }

    /**
     * The flag is cleared first so that invalidate and paint go back to the list even when no
     * browser exists.
     */
    private void closeFileBrowser() {
        browsingFiles = false;
        if (fileBrowser != null) {
            fileBrowser.clearList();
            fileBrowser = null;
        }
    }

    /**
     * Passes the total row count, the visible row count and the first visible index. Call it after
     * any change to the number of rows or the scroll position.
     */
    private void updateScrollBar() {
        scrollBar.setProgress(trackList.getItemCount(),
                trackList.getVisibleCount(),
                trackList.getFirstVisibleIndex());
    }

    /**
     * Sets the soft-key labels to navLabels entries 0 and 1, whether files are being browsed, a
     * collapsed playlist is selected, or another row is selected.
     */
    private void updateMenu() {
        if (browsingFiles) {
            softKeyBar.setTexts(TextResources.navLabels[0],
                    TextResources.navLabels[1]);
            return;
        }
        int selected = trackList.getSelectedIndex();
        if (trackList.isFolderAt(selected)
                && !trackList.isItemExpanded(selected)) {
            softKeyBar.setTexts(TextResources.navLabels[0],
                    TextResources.navLabels[1]);
            return;
        }
        softKeyBar.setTexts(TextResources.navLabels[0],
                TextResources.navLabels[1]);
    }

    /**
     * Builds one top-level row per playlist in store order. While nothing is expanded, a row's
     * index equals its page index.
     */
    private ItemNode[] buildRows(Playlist[] pages) {
        ItemNode[] rows = new ItemNode[pages.length];
        for (int i = 0; i < pages.length; i++) {
            rows[i] = buildRow(pages[i]);
        }
        return rows;
    }

    /**
     * Builds a playlist row with three cells: the collapsed icon from createLayout(1), the name,
     * and the count label. The Playlist is stored as user data, and the handlers cast it back.
     */
    private ItemNode buildRow(Playlist node) {
        LayoutItem[] cells = new LayoutItem[3];
        // This is the same cell collapsePlaylist restores. expandPlaylist swaps in
        // createLayout(0).
        cells[0] = createLayout(1);
        cells[1] = new LayoutItem(node.getName(), true);
        cells[2] = songCountLabel(node);
        ItemNode item = new ItemNode(cells, true);
        item.setUserData(node);
        return item;
    }

    /**
     * Builds a snapshot label such as "(12)" for twelve children. It does not follow the store, so
     * callers rebuild it after every add or remove.
     */
    private static LayoutItem songCountLabel(Playlist node) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("(");
        buffer.append(node.getChildCount());
        buffer.append(")");
        return new LayoutItem(buffer.toString(), false);
    }

    /**
     * Builds a song row. The right-hand cell depends on the source type (1 or 2). The next lines
     * use that cell without a check, so callers rely on tracks having one of those types.
     */
    private ItemNode buildSongRow(TrackInfo track) {
        LayoutItem[] cells;
        cells = new LayoutItem[3];
        byte sourceType = track.getSourceType();
        if (sourceType == 1) {
            cells[2] = createLayout(3);
        } else if (sourceType == 2) {
            cells[2] = createLayout(4);
        }
        cells[2].setPaddingX(5);
        cells[2].alignRight((byte) 1);
        cells[1] = makeSongLabel(track.getTitle(), track.getPerformer());
        // createLayout(2) is the unmarked cell that toggleMark also restores, so a new row starts
        // unmarked.
        cells[0] = createLayout(2);
        ItemNode row = new ItemNode(cells, false);
        // The Track is stored as user data. Every song handler recovers it from the row.
        row.setForeColor(0xFFFFFF);
        row.setUserData(track);
        return row;
    }

    /**
     * Builds "performer-title", or just the title when the performer is null or empty. Example:
     * ("Song", "Band") gives "Band-Song".
     */
    private static LayoutItem makeSongLabel(String title, String performer) {
        StringBuffer buffer = new StringBuffer();
        if (performer != null && !"".equals(performer)) {
            buffer.append(performer);
            buffer.append("-");
        }
        buffer.append(title);
        String label = buffer.toString();
        return new LayoutItem(label, true);
    }

    /**
     * Refreshes the soft-key labels while browsing. onKeyPressed calls it after every key it
     * passes to the browser.
     */
    private void showBrowserKeys() {
        fileBrowser.isFolderSelected();
        softKeyBar.setTexts(TextResources.navLabels[0],
                TextResources.navLabels[1]);
    }

    /**
     * Handles a key on the confirmation panel currently open. The mode values match the alert
     * types this class opens: 3 and 6 from onAction, 101 and 102 for song removal, and 7 from
     * showInfo. Reaching super.onPanelKey followed by updateMenu and invalidate is the path that
     * closes the panel.
     */
    protected final void onPanelKey(int keyCode) {
        switch (mode) {
            case 0:
            case 4:
            case 5:
                switch (keyCode) {
                    case 1:
                    case 2:
                    case 7:
                    case 15:
                        super.onPanelKey(keyCode);
                        updateMenu();
                        invalidate();
                        break;
                }
                break;
            case 1:
                // Keys 1 and 2 both leave browse mode before the panel closes.
                if (keyCode == 1 || keyCode == 2) {
                    closeFileBrowser();
                    updateMenu();
                    super.onPanelKey(keyCode);
                }
                break;
            case 3:
                switch (keyCode) {
                    case 7:
                    case 1:
                    // Confirms deleting the selected playlist. Either result returns at once and
                    // shows a new alert instead of taking the close path.
                    case 15: {
                        int index = trackList.getSelectedIndex();
                        boolean success = deletePlaylist(index, false);
                        if (success) {
                            invalidate();
                            showAlert((byte) 0,
                                    TextResources.messages[5]);
                            return;
                        }
                        showAlert((byte) 4,
                                messages[1]);
                        return;
                    }
                    case 2:
                        super.onPanelKey(keyCode);
                        updateMenu();
                        invalidate();
                        break;
                }
                break;
            case 6: {
                switch (keyCode) {
                    case 7:
                    case 1:
                    // Confirms emptying the selected playlist. If it is expanded, its song rows
                    // are removed and its icon reset before the count label is rebuilt. With no
                    // break, the code then falls into the case 2 close path.
                    case 15: {
                        int selected = trackList.getSelectedIndex();
                        ItemNode item = trackList.getItem(selected);
                        Playlist node =
                                (Playlist) item.getUserData();
                        playlistStore.clearPage(node);
                        if (item.isExpanded()) {
                            trackList.deleteRange(selected + 1,
                                    item.getChildCount());
                            item.setItemAt(0, createLayout(1));
                            item.setExpanded(false);
                        }
                        item.setItemAt(2, songCountLabel(node));
                        updateScrollBar();
                    }
                    case 2:
                        super.onPanelKey(keyCode);
                        updateMenu();
                        invalidate();
                }
                break;
            }
            case 7:
                switch (keyCode) {
                    case 2:
                        super.onPanelKey(keyCode);
                        updateMenu();
                        invalidate();
                        break;
                    // Closes the panel as key 2 does, then switches the screen manager to screen
                    // 0.
                    case 1:
                        super.onPanelKey(keyCode);
                        updateMenu();
                        invalidate();
                        ScreenManager.getInstance().setScreen((byte) 0);
                        break;
                }
                break;
            case 101:
                switch (keyCode) {
                    case 7:
                    case 1:
                    // Removes the marked songs and also deletes their files. On success it falls
                    // through into the close path. On failure it shows messages[8] instead.
                    case 15:
                        boolean success = removeSongs(true);
                        if (!success) {
                            showAlert((byte) 4,
                                    messages[8]);
                            return;
                        }
                    case 2:
                        super.onPanelKey(keyCode);
                        updateMenu();
                        invalidate();
                        break;
                }
                break;
            case 102:
                switch (keyCode) {
                    case 1:
                    case 7:
                    // Removes and deletes only the selected song, using the same fall-through as
                    // the marked case above.
                    case 15:
                        boolean success = removeSong(
                                trackList.getSelectedIndex(), true);
                        if (!success) {
                            showAlert((byte) 4,
                                    messages[9]);
                            return;
                        }
                    case 2:
                        super.onPanelKey(keyCode);
                        updateMenu();
                        invalidate();
                        break;
                }
        }
    }

    /**
     * Handles keys in three layers. While searching, only key 2 does anything, and it cancels the
     * search. While browsing, keys go to the browser. Otherwise they go to the playlist list. In
     * both browse and list mode, key 2 throws CodedRuntimeException code 10 to the caller.
     */
    public final void onKeyPressed(int keyCode) {
        if (searching) {
            switch (keyCode) {
                case 2:
                    clearSearch();
                    return;
                default:
                    return;
            }
        }
        if (browsingFiles) {
            switch (keyCode) {
                case 1:
                    showMenu(MenuLabels.selectSaveMenu);
                    return;
                case 7:
                case 15:
                    fileBrowser.openSelected();
                    return;
                case 2:
                    throw new CodedRuntimeException((byte) 10);
            }
            // The browser reports code 1001 or 1002 through ErrorCodeException, the same way the
            // list does, so handleListCode serves both.
            try {
                fileBrowser.handleKey(keyCode);
            } catch (ErrorCodeException e) {
                handleListCode(e);
            }
            showBrowserKeys();
            return;
        }
        switch (keyCode) {
            case 3:
            case 4:
            case 14:
            case 7:
            case 15:
            case 16:
            case 18: {
                // Navigation keys go to the list. A menu request or an ad request comes back as
                // ErrorCodeException rather than a return value.
                try {
                    trackList.handleKeyCode(keyCode);
                    // updateMenu reads the selected row, so it is skipped when the list is empty.
                    if (trackList.getItemCount() > 0) {
                        updateMenu();
                    }
                } catch (ErrorCodeException e) {
                    handleListCode(e);
                }
                updateScrollBar();
                return;
            }
            // The menu depends on the context: an empty list offers adding songs, a playlist row
            // adds play options, and a song row shows the song options.
            case 1: {
                if (trackList.isEmpty()) {
                    showMenu(MenuLabels.addSongMenu);
                    return;
                }
                int index = trackList.getSelectedIndex();
                ItemNode item = trackList.getItem(index);
                if (item.isFolder()) {
                    showMenu(MenuLabels.addSongPlayMenu);
                    return;
                }
                showMenu(MenuLabels.addSongOptionsMenu);
                return;
            }
            // Expands only a collapsed playlist row. Song rows and rows that are already open are
            // ignored.
            case 6: {
                int sel = trackList.getSelectedIndex();
                if (trackList.isFolderAt(sel)
                        && !trackList.isItemExpanded(sel)) {
                    expandPlaylist(sel, true);
                }
                return;
            }
            case 5: {
                int sel = trackList.getSelectedIndex();
                if (trackList.isFolderAt(sel)
                        && trackList.isItemExpanded(sel)) {
                    collapsePlaylist(sel);
                }
                return;
            }
            // Marks only song rows. Playlist rows cannot be marked.
            case 13: {
                if (!trackList.isFolderAt(trackList.getSelectedIndex())) {
                    toggleMark(trackList.getSelectedIndex());
                }
                MainCanvas.getInstance().resetKeys();
                break;
            }
            case 2: {
                throw new CodedRuntimeException((byte) 10);
            }
        }
    }

    /**
     * Dropping the spinner makes the next startSearch build and lay out a new one. The soft-key
     * labels are left for the caller to reset.
     */
    private void clearSearch() {
        searching = false;
        spinner = null;
    }

    /**
     * Outside browse mode, the soft-key labels and the list are refreshed, because the menu
     * covered them.
     */
    public final void closeMenu() {
        super.closeMenu();
        if (!browsingFiles) {
            updateMenu();
            trackList.repaint();
        }
    }

    /**
     * Builds a menu at most half the width and 70% of the height. The vertical values sit 2 pixels
     * above the soft-key bar. Example: height 320, bar 30, menu 100 gives 188 and 288.
     */
    private void showMenu(short[] ids) {
        String[] labels = MenuLabels.toLabels(ids);
        MenuItem[] items = buildItems(ids, labels);
        MenuLabels.markSubMenuItems(items);
        MenuPanel menu = createMenu(width / 2,
                70 * height / 100,
                items);
        menu.setBounds(0, width,
                (height - softKeyBarHeight - menu.getHeight()) - 2,
                (height - softKeyBarHeight) - 2);
    }

    /**
     * Code 1001 opens a context menu at the selected row. The menu is chosen by the kind of row
     * (collapsed playlist, expanded playlist or song) and by whether the row can move up, down,
     * both or neither. Songs of source type 1 with extra data use the Sequence variants. Code 1002
     * shows the ad, and other codes are ignored.
     */
    private void handleListCode(ErrorCodeException e) {
        switch (e.getErrorCode()) {
            case 1001:
                short[] menuIds;
                boolean canMoveUp = trackList.canMoveUp();
                boolean canMoveDown = trackList.canMoveDown();
                ItemNode item = trackList.getItem(trackList.getSelectedIndex());
                if (item.isFolder() && !item.isExpanded()) {
                    if (!canMoveUp && canMoveDown) {
                        menuIds = MenuLabels.viewMenuDown;
                    } else if (!canMoveDown && canMoveUp) {
                        menuIds = MenuLabels.viewMenuUp;
                    } else if (canMoveDown && canMoveUp) {
                        menuIds = MenuLabels.viewMenuUpDown;
                    } else {
                        menuIds = MenuLabels.viewMenu;
                    }
                } else if (item.isFolder() && item.isExpanded()) {
                    if (!canMoveUp && canMoveDown) {
                        menuIds = MenuLabels.collapseMenuDown;
                    } else if (!canMoveDown && canMoveUp) {
                        menuIds = MenuLabels.collapseMenuUp;
                    } else if (canMoveDown && canMoveUp) {
                        menuIds = MenuLabels.collapseMenuUpDown;
                    } else {
                        menuIds = MenuLabels.collapseMenu;
                    }
                } else {
                    TrackInfo track = (TrackInfo) item.getUserData();
                    if (!canMoveUp && canMoveDown) {
                        if (track.getSourceType() == 1 && track.hasExtra()) {
                            menuIds = MenuLabels.songMenuDownSequence;
                        } else {
                            menuIds = MenuLabels.songMenuDown;
                        }
                    } else if (!canMoveDown && canMoveUp) {
                        if (track.getSourceType() == 1 && track.hasExtra()) {
                            menuIds = MenuLabels.songMenuUpSequence;
                        } else {
                            menuIds = MenuLabels.songMenuUp;
                        }
                    } else if (canMoveDown && canMoveUp) {
                        if (track.getSourceType() == 1 && track.hasExtra()) {
                            menuIds = MenuLabels.songMenuUpDownSequence;
                        } else {
                            menuIds = MenuLabels.songMenuUpDown;
                        }
                    } else if (track.getSourceType() == 1 && track.hasExtra()) {
                        menuIds = MenuLabels.songMenuSequence;
                    } else {
                        menuIds = MenuLabels.songMenu;
                    }
                }
                MenuItem[] menuItems =
                        buildItems(menuIds, MenuLabels.toLabels(menuIds));
                MenuLabels.markSubMenuItems(menuItems);
                MenuPanel menu = createMenu(width / 2,
                        70 * height / 100,
                        menuItems);
                // The menu opens at the selected row but is pulled up so it does not overlap the
                // soft-key bar. Example: row y 250, menu 80, usable height 290 gives a menu y of
                // 210.
                int menuY = trackList.getSelectedY();
                if (menuY + menu.getHeight() > (height - softKeyBarHeight)) {
                    menuY = (height - softKeyBarHeight) - menu.getHeight();
                }
                menu.setBounds((width - menu.getWidth()) / 2, width, menuY,
                        (height - softKeyBarHeight));
                return;
            case 1002:
                showAd();
                return;
            default:
        }
    }

    /**
     * The icon cell is reset before the list collapses, so the row shows its closed state at once.
     */
    private void collapsePlaylist(int index) {
        LayoutItem cell = createLayout(1);
        ItemNode item = trackList.getItem(index);
        item.setItemAt(0, cell);
        trackList.collapseItem(index);
        updateScrollBar();
    }

    /**
     * Builds song rows from the store on every call, so the rows always reflect the current
     * contents. An empty playlist is not expanded. Only one playlist stays open: the one already
     * expanded is collapsed first, and the target index is adjusted to where the target row will
     * sit after that collapse.
     */
    private void expandPlaylist(int index, boolean recalc) {
        ItemNode item = trackList.getItem(index);
        Playlist node = (Playlist) item.getUserData();
        ItemNode[] children = null;
        int count = node.getChildCount();
        if (count != 0) {
            children = new ItemNode[count];
            BaseElement[] elements = node.getChildren();
            for (int i = 0; i < count; i++) {
                TrackInfo track =
                        (TrackInfo) elements[i];
                children[i] = buildSongRow(track);
            }
        }
        if (children != null) {
            // createLayout(0) is the open icon. collapsePlaylist swaps it back to createLayout(1).
            item.setItemAt(0, createLayout(0));
            for (int j = 0; j < children.length; j++) {
                // Stripes start with black at the first child and alternate with 0x222222.
                // removeSong and the move actions keep the same pattern.
                if (j % 2 == 0) {
                    children[j].setBorderColor(0x000000);
                } else {
                    children[j].setBorderColor(0x222222);
                }
            }
            int i = index;

            // The children are attached at the original index before anything collapses.
            // Collapsing an earlier playlist would shift this row.
            trackList.getItem(i).setChildren(children);
            // collapse the previously expanded playlist and shift the index past its removed rows
            int focus = trackList.getExpandedIndex();
            // Example: playlist 1 is open with 4 songs and the target row is 7. Collapsing
            // playlist 1 removes 4 rows, so the target is expanded at row 3. A target above the
            // open playlist keeps its index.
            if (focus >= 0) {
                if (index > focus) {
                    i -= trackList.getItem(focus).getChildCount();
                }
                collapsePlaylist(focus);
            }
            trackList.expandItem(i, true);
        }
        updateScrollBar();
    }

    /**
     * Puts the screen into search mode with a 60-pixel spinner 8 pixels above the soft-key bar.
     * The spinner is inset on each side by a tenth of the width left after the scroll bar.
     * Example: width 240 gives x 23 and width 186. Only the right soft key keeps a label.
     */
    private void startSearch() {
        searchRedraw = true;
        spinnerX = (width - scrollWidth) / 10;
        spinnerHeight = 60;
        spinnerY = (height - softKeyBarHeight) - spinnerHeight - 8;
        spinnerWidth = (width - scrollWidth) - 2 * spinnerX;
        if (spinner == null) {
            spinner =
                    new ScrollingTextLabel("Поиск... ", UiUtil.defaultFont);
            spinner.setBounds(spinnerX, spinnerY, spinnerWidth,
                    spinnerHeight);
            spinner.layout();
        }
        searching = true;
        softKeyBar
                .setTexts(null, TextResources.navLabels[3]);
    }

    /**
     * Runs a menu choice. Cases that open a submenu set cancelled to false so the menu stays open.
     * The other cases break so the menu closes below. Cases that return early close it themselves.
     * They do so before showing an alert, because closeMenu resets the soft-key labels through
     * updateMenu and would overwrite the alert's labels.
     */
    public final void onAction(MenuPanel menu, short actionId) {
        boolean cancelled = true;
        int index;
        int end;
        switch (actionId) {
            // Items from fillPlaylistMenu carry id 1001 and have the target Playlist as their tag.
            case 1001:
                addToChosenList(menu);
                return;
            case 40: {
                TrackInfo track = (TrackInfo) trackList.getItem(trackList.getSelectedIndex()).getUserData();
                playlistStore.playEntry(track);
                markDirty();
                closeMenu();
                showInfo((byte) 7,
                        new StringBuffer().append(TextResources.messages[0]).append(TextResources.messages[1]).append(TextResources.messages[11]).toString());
                return;
            }
            case 27:
                addToDownloads();
                markDirty();
                closeMenu();
                showAlert((byte) 0, TextResources.messages[6]);
                return;
            case 39:
                queueSong((TrackInfo) trackList.getItem(trackList.getSelectedIndex()).getUserData());
                markDirty();
                closeMenu();
                showInfo((byte) 7,
                        new StringBuffer().append(TextResources.messages[0]).append(TextResources.messages[11]).toString());
                return;
            case 16:
                collapsePlaylist(trackList.getSelectedIndex());
                break;
            case 71:
                unmarkAllSongs();
                break;
            case 70:
                markAllSongs();
                break;
            case 13:
                expandPlaylist(trackList.getSelectedIndex(), true);
                break;
            // Opens the new-playlist form with a 20-character name field. commandAction creates
            // the playlist when OK is pressed.
            case 6:
                newListForm = new Form("Новый список имен");
                nameField = new TextField("Список имен   ", "", 20,
                        0);
                newListForm.append(nameField);
                createCommands();
                newListForm.addCommand(okCommand);
                newListForm.addCommand(backCommand);
                newListForm.setCommandListener(this);
                MainCanvas.setCurrent(newListForm);
                break;
            // An empty playlist only shows a notice. Otherwise a type 6 confirmation opens, which
            // onPanelKey case 6 completes by emptying the playlist.
            case 9: {
                ItemNode row = trackList.getItem(trackList.getSelectedIndex());
                Playlist node = (Playlist) row.getUserData();
                if (node.getChildCount() == 0) {
                    markDirty();
                    closeMenu();
                    showAlert((byte) 0, messages[6]);
                    return;
                }
                markDirty();
                closeMenu();
                showAlert((byte) 6, messages[5]);
                return;
            }
            // A playlist row opens the rename form unless the playlist is local, which gets
            // messages[4] instead. A song row opens the title and artist edit form. Each field's
            // maximum size is at least 20 or the current text length, so existing text always
            // fits.
            case 10: {
                boolean shouldShowForm = true;
                if (trackList.isFolderAt(trackList.getSelectedIndex())) {
                    ItemNode row =
                            trackList.getItem(trackList.getSelectedIndex());
                    Playlist node = (Playlist) row.getUserData();
                    if (!node.isLocal()) {
                        String name = node.getName();
                        renameForm = new Form("Изменение имени списка ");
                        nameField = new TextField("Список имен   ",
                                name, 20, 0);
                        renameForm.append(nameField);
                        createCommands();
                        renameForm.addCommand(okCommand);
                        renameForm.addCommand(backCommand);
                        renameForm.setCommandListener(this);
                        MainCanvas.setCurrent(renameForm);
                    } else {
                        shouldShowForm = false;
                    }
                } else {
                    ItemNode selectedItem = trackList.getItem(trackList.getSelectedIndex());
                    TrackInfo track = (TrackInfo) selectedItem.getUserData();
                    String title = track.getTitle();
                    String performer = track.getPerformer();
                    editForm = new Form("Редактировать файл  ");
                    nameField = new TextField("Название", title, Math.max(20, title.length()), 0);
                    artistField = new TextField("Артист", performer, Math.max(20, performer.length()),
                            0);
                    createCommands();
                    editForm.append(nameField);
                    editForm.append(artistField);
                    editForm.addCommand(okCommand);
                    editForm.addCommand(backCommand);
                    editForm.setCommandListener(this);
                    MainCanvas.setCurrent(editForm);
                }
                if (!shouldShowForm) {
                    markDirty();
                    closeMenu();
                    showAlert((byte) 0, messages[4]);
                    return;
                }
                break;
            }
            // For a local playlist, a type 101 confirmation opens, and onPanelKey then removes the
            // songs and their files. Otherwise the songs are removed from the list only, without
            // deleting files.
            case 35: {
                int selected = trackList.getSelectedIndex();
                ItemNode row = trackList.getItem(trackList.findPreviousFolder(selected));
                Playlist node = (Playlist) row.getUserData();
                if (node.isLocal()) {
                    markDirty();
                    closeMenu();
                    showAlert((byte) 101, messages[7]);
                    return;
                }
                if (!removeSongs(false)) {
                    markDirty();
                    closeMenu();
                    showAlert((byte) 4, messages[8]);
                    return;
                }
                break;
            }
            // On a playlist row, all of its entries are queued. arraycopy into a Track[] throws
            // ArrayStoreException if any child is not a Track. On a song row, the marked songs of
            // that playlist are queued, or the selected song if none are marked.
            case 1: {
                int selected = trackList.getSelectedIndex();
                ItemNode row = trackList.getItem(selected);
                if (row.isFolder()) {
                    BaseElement[] children = ((Playlist) row.getUserData()).getChildren();
                    if (children != null) {
                        TrackInfo[] tracks = new TrackInfo[children.length];
                        System.arraycopy(children, 0, tracks, 0, children.length);
                        queueSongs(tracks);
                    }
                } else {
                    int parentIndex = trackList.findPreviousFolder(selected);
                    int endIndex = parentIndex + trackList.getItem(parentIndex).getChildCount();
                    if (trackList.hasMarkedInRange(parentIndex + 1, endIndex)) {
                        ItemNode[] marked = trackList.getMarkedItems(parentIndex + 1, endIndex);
                        TrackInfo[] tracks = new TrackInfo[marked.length];
                        for (int i = 0; i < marked.length; i++) {
                            tracks[i] = (TrackInfo) marked[i].getUserData();
                        }
                        queueSongs(tracks);
                    } else {
                        queueSong((TrackInfo) row.getUserData());
                    }
                }
                markDirty();
                closeMenu();
                showInfo((byte) 7,
                        new StringBuffer().append(TextResources.messages[0]).append(TextResources.messages[11]).toString());
                return;
            }
            case 0:
                playSelected();
                markDirty();
                closeMenu();
                showInfo((byte) 7,
                        new StringBuffer().append(TextResources.messages[0]).append(TextResources.messages[1]).append(TextResources.messages[11]).toString());
                return;
            case 81: {
                short[] menuIds;
                if (fileBrowser.hasMarked()) {
                    if (fileBrowser.isSelectedMarked()) {
                        menuIds = MenuLabels.unmarkMenu;
                    } else {
                        menuIds = MenuLabels.markUnmarkAllMenu;
                    }
                } else {
                    menuIds = MenuLabels.markAllMenu;
                }
                setMenu(menu, menuIds);
                cancelled = false;
                break;
            }
            // Opens a type 3 confirmation, and onPanelKey case 3 then deletes the selected
            // playlist.
            case 7:
                markDirty();
                closeMenu();
                showAlert((byte) 3, messages[0]);
                return;
            case 33: {
                setMenu(menu, MenuLabels.fileMenu);
                cancelled = false;
                break;
            }
            // A playlist row moves in the store. A song row first swaps border colours with the
            // row above so the stripes stay tied to position, then moves in its parent playlist.
            // The store changes before the list row moves, and nothing happens at the top.
            case 14: {
                index = trackList.getSelectedIndex();
                if (trackList.canMoveUp()) {
                    if (trackList.isFolderAt(index)) {
                        ItemNode row = trackList.getItem(trackList.getSelectedIndex());
                        Playlist node = (Playlist) row.getUserData();
                        playlistStore.movePage((byte) 2, node);
                    } else {
                        ItemNode row = trackList.getItem(index);
                        ItemNode neighbourRow = trackList.getItem(index - 1);
                        int swap = row.getBorderColor();
                        row.setBorderColor(neighbourRow.getBorderColor());
                        neighbourRow.setBorderColor(swap);
                        TrackInfo track = (TrackInfo) row.getUserData();
                        int parentIndex = trackList.findPreviousFolder(index);
                        ItemNode folderRow = trackList.getItem(parentIndex);
                        Playlist node = (Playlist) folderRow.getUserData();
                        playlistStore.moveEntry((byte) 2, node, track);
                    }
                    trackList.moveItemUp();
                }
                updateScrollBar();
                break;
            }
            // The same as move up, but toward the following row, passing 8 instead of 2 to the
            // store.
            case 15: {
                end = trackList.getSelectedIndex();
                if (trackList.canMoveDown()) {
                    if (trackList.isFolderAt(end)) {
                        ItemNode row = trackList.getItem(trackList.getSelectedIndex());
                        Playlist node = (Playlist) row.getUserData();
                        playlistStore.movePage((byte) 8, node);
                    } else {
                        ItemNode row = trackList.getItem(end);
                        ItemNode neighbourRow = trackList.getItem(end + 1);
                        int swap = row.getBorderColor();
                        row.setBorderColor(neighbourRow.getBorderColor());
                        neighbourRow.setBorderColor(swap);
                        TrackInfo track = (TrackInfo) row.getUserData();
                        int parentIndex = trackList.findPreviousFolder(end);
                        ItemNode folderRow = trackList.getItem(parentIndex);
                        Playlist node = (Playlist) folderRow.getUserData();
                        playlistStore.moveEntry((byte) 8, node, track);
                    }
                    trackList.moveItemDown();
                }
                updateScrollBar();
                break;
            }
            // Hands the song's extra data to the dispatcher. Any exception is discarded and the
            // menu simply closes.
            case 37:
                try {
                    TrackInfo track = (TrackInfo) trackList.getItem(trackList.getSelectedIndex()).getUserData();
                    ActionDispatcher.dispatch(track.getExtra());
                } catch (Exception e) {
                }
                break;
            // The marking submenu depends on whether the current playlist has marked songs and, if
            // so, whether the selected row is one of them.
            case 75: {
                short[] menuIds;
                end = trackList.getSelectedIndex();
                index = trackList.findPreviousFolder(end);
                int endIndex = index + trackList.getItem(index).getChildCount();
                if (trackList.hasMarkedInRange(index + 1, endIndex)) {
                    if (trackList.getItem(end).isFocused()) {
                        menuIds = MenuLabels.deleteMarkMenu;
                    } else {
                        menuIds = MenuLabels.markUnmarkMenu;
                    }
                } else {
                    menuIds = MenuLabels.markMenu;
                }
                setMenu(menu, menuIds);
                cancelled = false;
                break;
            }
            case 3: {
                setMenu(menu, MenuLabels.moreMenu);
                cancelled = false;
                break;
            }
            case 8: {
                fillPlaylistMenu(menu);
                cancelled = false;
                break;
            }
            case 2: {
                String[] labels = MenuLabels.toLabels(MenuLabels.listManageMenu);
                menu.openSubMenu(buildItems(MenuLabels.listManageMenu, labels));
                cancelled = false;
                break;
            }
            case 83:
            case 82:
                fileBrowser.toggleSelected();
                break;
            case 68:
            case 69:
                toggleMark(trackList.getSelectedIndex());
                break;
            // Both choices enter search mode and ask for songs for the current playlist. Choice 65
            // lets the user pick files in the browser, and choice 76 scans through
            // MediaFileScanner. Results come back through onEvent and are applied in onResume.
            case 65:
                super.closeMenu();
                startSearch();
                addPhoneSongs(false);
                markDirty();
                return;
            case 76:
                addPhoneSongs(true);
                super.closeMenu();
                startSearch();
                markDirty();
                return;
            // Builds a share text around the title and performer. The text field allows 50
            // characters, or 50 plus the text length when the text is longer. Example: 70
            // characters gives a limit of 120. These commands are new objects, so commandAction
            // tells them apart by label.
            case 26: {
                TrackInfo track =
                        (TrackInfo) trackList.getItem(trackList.getSelectedIndex()).getUserData();
                String text = new StringBuffer().append(TextResources.shareTexts[0]).append("\u300a")
                        .append(track.getTitle()).append("\u300b-- ").append(track.getPerformer())
                        .append(TextResources.shareTexts[1]).toString();
                int maxSize = 50;
                if (text.length() > 50) {
                    maxSize = 50 + text.length();
                }
                infoForm = new Form(TextResources.shareFormLabels[0]);
                numberField = new TextField(TextResources.shareFormLabels[1], "", 13, TextField.PHONENUMBER);
                textField = new TextField(TextResources.shareFormLabels[2], text, maxSize, TextField.ANY);
                infoForm.append(numberField);
                infoForm.append(textField);
                infoForm.addCommand(new Command("Ок", Command.OK, 1));
                infoForm.addCommand(new Command("Назад", Command.BACK, 1));
                infoForm.setCommandListener(this);
                MainCanvas.setCurrent(infoForm);
                break;
            }
            case 84:
                fileBrowser.unmarkAll();
                break;
            case 66:
                fileBrowser.markAll();
                break;
            case 64:
                closeFileBrowser();
                break;
            // Opens or refreshes the file browser and enters browse mode only on success. Code 12
            // shows the memory-card notice. Other codes leave the screen unchanged with no
            // message.
            case 77: {
                super.closeMenu();
                boolean error = false;
                try {
                    if (fileBrowser == null) {
                        fileBrowser = new FileBrowser();
                    } else {
                        fileBrowser.refresh();
                    }
                } catch (CodedRuntimeException e) {
                    error = true;
                    switch (e.getCode()) {
                        case 12:
                            showAlert((byte) 0,
                                    "Карта памяти не найдена");
                            break;
                        default:
                    }
                }
                if (!error) {
                    browsingFiles = true;
                    layoutFileBrowser();
                    showBrowserKeys();
                }
                return;
            }
            // Source type 1 songs get the download submenu, and others get the rename submenu.
            case 34: {
                TrackInfo track =
                        (TrackInfo) trackList.getItem(trackList.getSelectedIndex()).getUserData();
                short[] menuIds;
                if (track.getSourceType() == 1) {
                    menuIds = MenuLabels.markDownloadMenu;
                } else {
                    menuIds = MenuLabels.markRenameMenu;
                }
                menu.openSubMenu(buildItems(menuIds, MenuLabels.toLabels(menuIds)));
                cancelled = false;
                break;
            }
            // For a local parent playlist, a type 102 confirmation opens so the file is deleted as
            // well. Otherwise the song is removed from the list only, and the result of that
            // removal is ignored.
            case 74: {
                index = trackList.getSelectedIndex();
                end = trackList.findPreviousFolder(index);
                ItemNode row = trackList.getItem(end);
                Playlist node = (Playlist) row.getUserData();
                if (node.isLocal()) {
                    markDirty();
                    closeMenu();
                    showAlert((byte) 102, messages[7]);
                    return;
                }
                removeSong(
                        trackList.getSelectedIndex(),
                        false);
                break;
            }
            // Opens a separate screen that shows the song's description text.
            case 86: {
                TrackInfo track =
                        (TrackInfo) trackList.getItem(trackList.getSelectedIndex()).getUserData();
                TrackScreen screen = new TrackScreen();
                screen.setText(track.describe());
                ScreenManager.getInstance().enqueueScreen(screen);
                break;
            }
            // Ids not handled here go to handleCommand once the menu is closed.
            default:
                closeMenu();
                handleCommand(actionId);
                return;
        }
        if (cancelled) {
            closeMenu();
        }
    }

    /**
     * The target playlist is the selected playlist row, or the playlist that owns the selected
     * song. Its data field and this screen are handed to the scanner or the file picker, which
     * report back through onEvent.
     */
    private void addPhoneSongs(boolean scanAll) {
        Playlist folder;
        int selected = trackList.getSelectedIndex();
        if (trackList.isFolderAt(selected)) {
            ItemNode item = trackList.getItem(selected);
            folder = (Playlist) item.getUserData();
        } else {
            ItemNode item = trackList.getItem(trackList.findPreviousFolder(selected));
            folder = (Playlist) item.getUserData();
        }
        if (scanAll) {
            MediaFileScanner scanner = MediaFileScanner.getInstance();
            scanner.startLoad(this, folder.data);
            return;
        }
        fileBrowser.pickFiles(this, folder.data);
    }

    /**
     * Opens a panel of the given type and sets soft-key labels 4 and 6.
     */
    private void showAlert(byte alertType, String message) {
        open(alertType, message);
        softKeyBar.setTexts(TextResources.navLabels[4],
                TextResources.navLabels[6]);
    }

    /**
     * Always opens type 7, whatever type is passed, and sets labels 4 and 3. onPanelKey case 7
     * then handles the reply.
     */
    private void showInfo(byte alertType, String message) {
        open((byte) 7, message);
        softKeyBar.setTexts(TextResources.navLabels[4],
                TextResources.navLabels[3]);
    }

    /**
     * The focused flag is the mark. Marking shows cell 6 and unmarking restores cell 2, and the
     * flag is flipped last.
     */
    private void toggleMark(int index) {
        ItemNode item = trackList.getItem(index);
        LayoutItem cell;
        if (item.isFocused()) {
            cell = createLayout(2);
        } else {
            cell = createLayout(6);
        }
        item.setItemAt(0, cell);
        item.setFocused(!item.isFocused());
    }

    /**
     * Covers rows parentIndex+1 through parentIndex+childCount, both included. Example: a playlist
     * at row 4 with 3 songs covers rows 5, 6 and 7. It relies on the playlist being expanded, and
     * it toggles only unmarked rows so icons and flags stay in step.
     */
    private void markAllSongs() {
        int selected = trackList.getSelectedIndex();
        int parentIndex;
        if (trackList.isFolderAt(selected)) {
            parentIndex = selected;
        } else {
            parentIndex = trackList.findPreviousFolder(selected);
        }
        int endIndex = parentIndex + trackList.getItem(parentIndex).getChildCount();
        for (int i = parentIndex + 1; i <= endIndex; i++) {
            if (!trackList.getItem(i).isFocused()) {
                toggleMark(i);
            }
        }
    }

    /**
     * The same range as markAllSongs, toggling only marked rows.
     */
    private void unmarkAllSongs() {
        int selected = trackList.getSelectedIndex();
        int parentIndex;
        if (trackList.isFolderAt(selected)) {
            parentIndex = selected;
        } else {
            parentIndex = trackList.findPreviousFolder(selected);
        }
        int endIndex = parentIndex + trackList.getItem(parentIndex).getChildCount();
        for (int i = parentIndex + 1; i <= endIndex; i++) {
            if (trackList.getItem(i).isFocused()) {
                toggleMark(i);
            }
        }
    }

    private void setMenu(MenuPanel menu, short[] ids) {
        MenuItem[] items = buildItems(ids, MenuLabels.toLabels(ids));
        menu.openSubMenu(items);
    }

    /**
     * Offers each visible playlist as a submenu item with action id 1001. The Playlist object is
     * the item's tag so that addToChosenList can recover it.
     */
    private void fillPlaylistMenu(MenuPanel menu) {
        Playlist[] visiblePages = playlistStore.getVisiblePages();
        MenuItem[] items = new MenuItem[visiblePages.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new MenuItem((short) 1001, visiblePages[i].getName());
            items[i].setTag(visiblePages[i]);
        }
        menu.openSubMenu(items);
    }

    /**
     * Copies the marked songs of the current playlist, or the selected song if none are marked,
     * into the playlist chosen in the submenu. It then refreshes that playlist's count label if
     * the target has a list row.
     */
    private void addToChosenList(MenuPanel menu) {
        MenuItem selected = menu.getItem(menu.getSelectedIndex());
        Playlist targetFolder =
                (Playlist) selected.getTag();
        int selectedIndex = trackList.getSelectedIndex();
        int parentIndex = trackList.findPreviousFolder(selectedIndex);
        int endIndex = parentIndex + trackList.getItem(parentIndex).getChildCount();
        if (trackList.hasMarkedInRange(parentIndex + 1, endIndex)) {
            ItemNode[] marked = trackList.getMarkedItems(parentIndex + 1, endIndex);
            TrackInfo[] tracks = new TrackInfo[marked.length];
            for (int i = 0; i < marked.length; i++) {
                tracks[i] = (TrackInfo) marked[i].getUserData();
            }
            playlistStore.attachEntries(tracks, targetFolder);
        } else {
            ItemNode item = trackList.getItem(selectedIndex);
            TrackInfo entry = (TrackInfo) item.getUserData();
            playlistStore.attachEntry(entry, targetFolder);
        }
        // The store index matches the list row only above the expanded playlist. Rows below it are
        // shifted by its songs. Example: playlist 2 is open with 5 songs, so page 4 sits at row 9.
        int targetIndex = playlistStore.indexOfPage(targetFolder);
        if (targetIndex >= 0) {
            LayoutItem cell = songCountLabel(targetFolder);
            int currentParent = trackList.findPreviousFolder(selectedIndex);
            if (targetIndex < currentParent) {
                ItemNode folderItem = trackList.getItem(targetIndex);
                folderItem.setItemAt(2, cell);
            } else if (targetIndex > currentParent) {
                // rows below the expanded playlist are shifted by its child rows
                int offset = trackList.getItem(currentParent)
                        .getChildCount();
                ItemNode folderItem =
                        trackList.getItem(targetIndex + offset);
                folderItem.setItemAt(2, cell);
            }
        }
        markDirty();
        closeMenu();
        showAlert((byte) 0, TextResources.messages[3]);
    }

    /**
     * Draws in layers: a full black clear when requested, then the list and scroll bar or the
     * browser, then the banner, then the soft-key bar, and finally the spinner on top. Between
     * full redraws in search mode, only the spinner is painted.
     */
    public final void paintScreen(Graphics g) {
        if (searching && !searchRedraw) {
            spinner.paint(g);
            return;
        }
        if (repaintClear) {
            g.setClip(0, 0, width, height);
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
            repaintClear = false;
        }
        if (browsingFiles) {
            fileBrowser.paint(g);
        } else {
            if (trackList != null) {
                trackList.paint(g);
            }
            if (scrollBar != null) {
                scrollBar.paint(g);
            }
        }
        if (adBanner != null) {
            adBanner.paint(g);
        }
        if (softKeyBar != null) {
            softKeyBar.paint(g);
        }
        if (searching && searchRedraw) {
            spinner.paint(g);
            searchRedraw = false;
        }
    }

    public final void releaseResources() {
    }

    /**
     * Applies search results that onEvent stored. The songs are attached to the selected playlist,
     * or to the parent of the selected song, and the affected rows are rebuilt. A message reports
     * the number added, or that none were found. Search mode then ends, and both flags are reset
     * so the results are applied only once.
     */
    public final void onResume() {
        if (addingSongs) {
            TrackInfo[] songs = pendingSongs;
            String message;
            if (songs != null && songs.length > 0) {
                int selectedIndex = trackList.getSelectedIndex();
                ItemNode parentNode;
                if (trackList.isFolderAt(selectedIndex)) {
                    parentNode = trackList.getItem(selectedIndex);
                    Playlist folder =
                            (Playlist) parentNode.getUserData();
                    Controller.getInstance().getPlaylistIndex().attachEntries(songs, folder);
                    // A collapsed playlist needs only its count label. An open one is closed and
                    // reopened so expandPlaylist rebuilds its rows from the store.
                    if (parentNode.isExpanded()) {
                        collapsePlaylist(selectedIndex);
                        expandPlaylist(selectedIndex, true);
                    }
                } else {
                    int folderIndex = trackList.findPreviousFolder(selectedIndex);
                    parentNode = trackList.getItem(folderIndex);
                    Playlist parentEntry =
                            (Playlist) parentNode.getUserData();
                    Controller.getInstance().getPlaylistIndex().attachEntries(songs, parentEntry);
                    // With a song selected, the selection moves up to the parent first.
                    // expandPlaylist then sees that this same playlist is expanded, collapses it
                    // and reopens it with the new songs.
                    LayoutItem cell = createLayout(1);
                    trackList.getItem(trackList.findPreviousFolder(trackList.getSelectedIndex())).setItemAt(0, cell);
                    trackList.selectParent();
                    expandPlaylist(folderIndex, true);
                }
                parentNode.setItemAt(2, songCountLabel((Playlist) parentNode.getUserData()));
                trackList.updateLayout();
                // Restores the original selected index once the rows have been rebuilt.
                trackList.setSelectedIndex(selectedIndex);
                message = new StringBuffer().append(TextResources.messages[4]).append(songs.length).append(TextResources.messages[7]).toString();
            } else {
                message = messages[2];
            }
            clearSearch();
            open((byte) 1, message);
            markDirty();
            softKeyBar.setTexts(TextResources.navLabels[4], TextResources.navLabels[6]);
            pendingSongs = null;
            addingSongs = false;
            return;
        }
        if (addFailed) {
            clearSearch();
            showAlert((byte) 5, "Не удалось добавить песни, попробуйте еще раз.");
            markDirty();
            addFailed = false;
        }
    }

    /**
     * Creates new commands for each form. commandAction compares them by identity, so they must be
     * the ones added to the form currently shown.
     */
    private void createCommands() {
        okCommand = new Command("Ок", Command.OK, 1);
        backCommand = new Command("Назад", Command.BACK, 2);
    }

    /**
     * Recomputes all geometry for the current size. The list is as wide as the screen minus the
     * scroll bar and 3 pixels. Example: width 240 gives a list 229 wide starting at x 1 and a
     * scroll bar at x 231. In browse mode only the browser is laid out.
     */
    public final void layoutContent() {
        if (isPanelShown()) {
            closePanel();
        }
        scrollWidth = 8;
        scrollHeight = height - headerHeight - softKeyBarHeight - 2;
        scrollX = width - scrollWidth - 1;
        scrollY = headerHeight + 1;
        softKeyBar.setBounds(0, height - softKeyBarHeight, width,
                softKeyBarHeight, UiUtil.defaultFont);
        softKeyBar.setFrameColors(highlightColors, 55, shadowColors, 45,
                borderColors);
        updateMenu();
        adBanner.setBounds(0, 0, width, headerHeight);
        adBanner.layoutText();
        if (!browsingFiles) {
            trackList.setBounds(1, headerHeight + 1, width
                    - scrollWidth - 3, height - softKeyBarHeight - headerHeight - 2);
            trackList.updateLayout();
            scrollBar.setBounds(scrollX, scrollY, scrollWidth, scrollHeight);
            scrollBar.layout();
            updateScrollBar();
        } else {
            layoutFileBrowser();
        }
        invalidate();
    }

    /**
     * Clears the rename form state and returns the display to the main canvas.
     */
    private void closeRenameForm() {
        nameField = null;
        renameForm = null;
        clearCommands();
        Display.getDisplay(Midlet
                .getInstance()).setCurrent(MainCanvas.getInstance());
    }

    /**
     * Clears the edit form state and returns the display to the main canvas.
     */
    private void closeEditForm() {
        nameField = null;
        editForm = null;
        artistField = null;
        clearCommands();
        Display.getDisplay(Midlet
                .getInstance()).setCurrent(MainCanvas.getInstance());
    }

    /**
     * Clears the new-list form state and returns the display to the main canvas.
     */
    private void closeNewListForm() {
        newListForm = null;
        clearCommands();
        nameField = null;
        Display.getDisplay(Midlet
                .getInstance()).setCurrent(MainCanvas.getInstance());
    }

    private void clearCommands() {
        backCommand = null;
        okCommand = null;
    }

    /**
     * The share form is left through MainCanvas.setCurrent instead of the Display call the other
     * forms use.
     */
    private void closeInfoForm() {
        infoForm = null;
        numberField = null;
        textField = null;
        MainCanvas.setCurrent(MainCanvas.getInstance());
    }

    /**
     * Requests a full black clear and repaint. While searching, it also queues one full redraw so
     * the spinner ends up above the new content.
     */
    public final void invalidate() {
        repaintClear = true;
        markDirty();
        if (!browsingFiles) {
            if (searching) {
                searchRedraw = true;
            }
            trackList.repaint();
            scrollBar.invalidate();
        } else {
            fileBrowser.repaintList();
        }
    }

    /**
     * Records which playlist is open so that update can append songs added while the screen was
     * hidden.
     */
    public final void onHide() {
        pendingReload = true;
        savedSelection = trackList.getExpandedIndex();
        System.gc();
    }

    protected final void onDestroy() {
    }

    /**
     * Records results only while a search is running. Event 1 carries the found songs as a Track
     * array, and any other event is treated as a failure. onResume applies either outcome.
     */
    public final void onEvent(byte eventId, Object data) {
        if (searching) {
            if (eventId == 1) {
                addingSongs = true;
                pendingSongs = (TrackInfo[]) data;
            } else {
                addFailed = true;
            }
        }
    }

    /**
     * Sends the marked songs of the current playlist to the download manager, or the selected song
     * if none are marked.
     */
    private void addToDownloads() {
        ItemNode item;
        int selected = trackList.getSelectedIndex();
        int parentIndex = trackList.findPreviousFolder(selected);
        int endIndex = parentIndex + trackList.getItem(parentIndex).getChildCount();
        if (trackList.hasMarkedInRange(parentIndex + 1, endIndex)) {
            ItemNode[] marked = trackList.getMarkedItems(parentIndex + 1, endIndex);
            TrackInfo[] tracks = new TrackInfo[marked.length];
            for (int i = 0; i < tracks.length; i++) {
                tracks[i] = (TrackInfo) marked[i].getUserData();
            }
            Controller.getInstance().getDownloadManager().downloadAll(tracks);
        } else {
            item = trackList.getItem(selected);
            TrackInfo entry = (TrackInfo) item.getUserData();
            Controller.getInstance().getDownloadManager().download(entry);
        }
    }

    /**
     * A playlist row plays the whole playlist. For a song row, the marked songs are queued as a
     * group, or the selected song plays if none are marked.
     */
    private void playSelected() {
        int selected = trackList.getSelectedIndex();
        ItemNode item = trackList.getItem(selected);
        if (item.isFolder()) {
            Playlist folder = (Playlist) item.getUserData();
            playlistStore.playPage(folder);
            return;
        }
        int parentIndex = trackList.findPreviousFolder(selected);
        int endIndex = parentIndex + trackList.getItem(parentIndex).getChildCount();
        if (trackList.hasMarkedInRange(parentIndex + 1, endIndex)) {
            ItemNode[] marked = trackList.getMarkedItems(parentIndex + 1, endIndex);
            TrackInfo[] tracks = new TrackInfo[marked.length];
            for (int i = 0; i < marked.length; i++) {
                tracks[i] = (TrackInfo) marked[i].getUserData();
            }
            playlistStore.queueEntries(tracks);
        } else {
            TrackInfo entry = (TrackInfo) item.getUserData();
            playlistStore.playEntry(entry);
        }
    }

    private void queueSong(TrackInfo entry) {
        Controller.getInstance().getPlayManager().queueItem(entry);
    }

    private void queueSongs(TrackInfo[] entries) {
        Controller.getInstance().getPlayManager().queueItems(entries);
    }

    /**
     * Removes one song from its playlist, and from its file as well if asked. It then refreshes
     * the parent's count label and either resets its icon when the playlist is empty or restripes
     * the remaining song rows. Returns false, with the list unchanged, when the store refuses.
     */
    private boolean removeSong(int index, boolean deleteFile) {
        if (!detachSong(index, deleteFile)) {
            return false;
        }
        ItemNode item =
                trackList.getItem(trackList.findPreviousFolder(index));
        Playlist node = (Playlist) item.getUserData();
        item.setItemAt(2, songCountLabel(node));
        if (node.getChildCount() == 0) {
            item.setItemAt(0, createLayout(1));
        } else {
            int parentIndex = trackList.findPreviousFolder(index);
            for (int i = parentIndex + 1; i <= parentIndex
                    + item.getChildCount(); i++) {
                // Parity is counted from the first child. Example: a parent at row 3 gives row 4
                // black and row 5 0x222222.
                if ((i - parentIndex - 1) % 2 == 0) {
                    trackList.getItem(i).setBorderColor(0x000000);
                } else {
                    trackList.getItem(i).setBorderColor(0x222222);
                }
            }
        }
        return true;
    }

    /**
     * The store is changed first. If it throws IOException, the row stays in place and false is
     * returned, so the list and the store stay in step.
     */
    private boolean detachSong(int index, boolean deleteFile) {
        ItemNode item = trackList.getItem(index);
        TrackInfo track =
                (TrackInfo) item.getUserData();
        int parentIndex = trackList.findPreviousFolder(index);
        ItemNode parent = trackList.getItem(parentIndex);
        Playlist node = (Playlist) parent.getUserData();
        try {
            playlistStore.detachEntry(track, node, deleteFile);
        } catch (IOException e) {
            return false;
        }
        trackList.removeSubItem(index);
        return true;
    }

    /**
     * Removes the marked songs in the current playlist, or just the selected one if none are
     * marked. The count label, icon and stripes are then refreshed, followed by the scroll bar.
     */
    private boolean removeSongs(boolean deleteFile) {
        int selected = trackList.getSelectedIndex();
        int parentIndex = trackList.findPreviousFolder(selected);
        int endIndex = parentIndex + trackList.getItem(parentIndex).getChildCount();
        boolean success = true;
        if (trackList.hasMarkedInRange(parentIndex + 1, endIndex)) {
            ItemNode[] marked =
                    trackList.getMarkedItems(parentIndex + 1, endIndex);
            TrackInfo[] tracks = new TrackInfo[marked.length];
            for (int i = 0; i < tracks.length; i++) {
                tracks[i] = (TrackInfo) marked[i].getUserData();
            }
            Playlist node =
                    (Playlist) trackList.getItem(parentIndex).getUserData();
            try {
                playlistStore.detachEntries(
                        tracks, node, deleteFile);
                trackList.removeMarkedInRange(parentIndex + 1, endIndex);
            } catch (IOException e) {
                success = false;
                collapsePlaylist(parentIndex);
                expandPlaylist(parentIndex, true);
            }
        } else if (!detachSong(selected, deleteFile)) {
            return false;
        }
        ItemNode item = trackList.getItem(parentIndex);
        Playlist node = (Playlist) item.getUserData();
        item.setItemAt(2, songCountLabel(node));
        if (node.getChildCount() == 0) {
            item.setItemAt(0, createLayout(1));
        } else {
            for (int i = parentIndex + 1; i <= parentIndex
                    + item.getChildCount(); i++) {
                if ((i - parentIndex - 1) % 2 == 0) {
                    trackList.getItem(i).setBorderColor(0x000000);
                } else {
                    trackList.getItem(i).setBorderColor(0x222222);
                }
            }
        }
        updateScrollBar();
        return success;
    }

    /**
     * Only visible playlists can be deleted. A failure from the store, or a playlist that is not
     * visible, returns false and leaves the row in place.
     */
    private boolean deletePlaylist(int index, boolean deleteFile) {
        ItemNode item = trackList.getItem(index);
        Playlist node = (Playlist) item.getUserData();
        if (node.isVisible()) {
            try {
                playlistStore.deletePage(false, node);
            } catch (IllegalAccessException e) {
                return false;
            } catch (IOException e) {
                return false;
            }
            trackList.deleteItem(index);
            updateScrollBar();
            return true;
        }
        return false;
    }

    /**
     * Handles OK and Back for whichever form is shown. Every path through the three list forms
     * closes its form. The share form is recognised by its command labels, because its commands
     * are not stored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == renameForm) {
            if (command == okCommand) {
                String name = nameField.getString();
                // An empty name is ignored without a message. A name already used by another
                // playlist is rejected, while keeping the same name is allowed.
                if (!"".equals(name)) {
                    String oldName = ((Playlist) trackList.getItem(trackList.getSelectedIndex()).getUserData()).getName();
                    if (playlistStore.hasPage(name)
                            && !oldName.equals(name)) {
                        showAlert((byte) 0, messages[3]);
                    } else {
                        ItemNode item =
                                trackList.getItem(trackList.getSelectedIndex());
                        Playlist node = (Playlist) item.getUserData();
                        playlistStore.renamePage(name, node);
                        // The label is rebuilt from the node after renaming, so it shows whatever
                        // name the store kept.
                        item.setItemAt(1, new LayoutItem(node.getName(), true));
                    }
                }
                closeRenameForm();
                return;
            }
            if (command == backCommand) {
                closeRenameForm();
                return;
            }
        } else if (displayable == editForm) {
            if (command == okCommand) {
                String title = nameField.getString();
                String artist = artistField.getString();
                // Both title and artist must be non-empty. Otherwise the song is left unchanged.
                if (!nameField.getString().equals("")
                        && !artistField.getString().equals("")) {
                    ItemNode item =
                            trackList.getItem(trackList.getSelectedIndex());
                    TrackInfo song =
                            (TrackInfo) item.getUserData();
                    playlistStore.renameEntry(
                            song, title, artist);
                    item.setItemAt(1, makeSongLabel(title, artist));
                }
                closeEditForm();
                return;
            }
            if (command == backCommand) {
                closeEditForm();
                return;
            }
        } else if (displayable == newListForm) {
            if (command == okCommand) {
                String name = nameField.getString();
                if (!nameField.getString().equals("")) {
                    if (playlistStore.hasPage(name)) {
                        showAlert((byte) 0, messages[3]);
                    } else {
                        Playlist node = playlistStore.createPage(name);
                        // A new playlist is added as the last row, which matches its position in
                        // the store when it is appended there.
                        trackList.append(buildRow(node));
                        updateScrollBar();
                    }
                }
                closeNewListForm();
                return;
            }
            if (command == backCommand) {
                closeNewListForm();
                return;
            }
        } else if (displayable == infoForm) {
            String label = command.getLabel();
            if (label.equals("Ок")) {
                String number = numberField.getString();
                String text = textField.getString();
                // An empty number cancels sending and shows a notice. An empty text is replaced
                // with the default share text.
                if (!number.equals("")) {
                    if ("".equals(text)) {
                        text = TextResources.shareTexts[2];
                    }
                    SmsSender.send(number, text);
                } else {
                    showAlert((byte) 0, TextResources.messages[8]);
                }
                closeInfoForm();
                return;
            }
            if (label.equals("Назад")) {
                closeInfoForm();
            }
        }
    }

    static {
        // Fills the alert table read through messages. Each index is tied to the call sites that
        // show it, so entries must not be reordered.
        String[] strs = new String[10];
        strs[0] =
                "Вы уверены,что хотите удалить папку";
        strs[1] = "Эта папка не может быть удалена.";
        strs[2] = "Не найдены новые mp3 песни";
        strs[3] =
                "Такое имя уже есть,пожалуйста измените имя ";
        strs[4] = "Имя не может быть заменено";
        strs[5] = "Удалить список?";
        strs[6] = "Список пуст";
        strs[7] =
                "Удаление трэка,не может быть восстановлен.";
        strs[8] = "Некоторые песни не могут быть удалены,попробуйте еще раз "
        ;
        strs[9] = "Песни не могут быть удалены.";

        messages = strs;
    }
}
