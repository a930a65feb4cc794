/*
 * Drives the now-playing screen: a row list that mirrors the PlayManager's items, a lyrics strip,
 * a time bar, a toolbar, a spectrum, a volume slider, a scroll bar and a status marquee in the
 * soft key bar. update creates the widgets lazily and sets initialized, so layoutContent,
 * paintScreen and onResume do nothing until it has run. onResume pulls position, lyrics state,
 * track changes and buffering from the player and pushes them into the widgets, and layoutContent
 * computes every rectangle and then calls onResume. Key presses reach onKeyPressed, menu choices
 * reach onAction and the share form's buttons reach commandAction, and all of them act on the list
 * selection and the shared player.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * The screen is also the command listener of the share form built in onAction, so the form's OK
 * and back commands come back to commandAction on this same instance.
 */
public final class PlayingScreen extends SectionScreen implements CommandListener {
    private static TextBuilder logger = TextBuilder.of("ViewPlaying");
    /**
     * Two marquee lines that onResume rewrites in place. The array is static, so every instance of
     * this screen shares it. onResume compares currentLines to it by identity to decide whether
     * the bar needs the array handed over again.
     */
    private static String[] statusLines = { "", "" };
    // --- Colors & theme ---
    private int itemTextColor = 16777215;
    /**
     * Background for every row. onResume sets it on all rows when the track changes, which clears
     * the old highlight before the new playing row is painted.
     */
    private int itemBackgroundColor = 12961221;
    /**
     * Background that marks the row of the playing track. update, layoutContent and onResume set
     * it on the row at playingIndex once that index is in range.
     */
    private int selectionColor = 16572417;
    private int defaultColor = 0;
    /**
     * Three colour arrays handed unchanged to the soft key bar's setFrameColors in layoutContent,
     * together with the numbers 55 and 45.
     */
    private int[] softkeyColors = new int[] {
        7303023,
        16777215,
        6447714
    };
    private int[] borderColors = new int[] {
        6052956,
        12369084,
        5789784
    };
    private int[] titleColors = new int[] {
        6447714,
        0
    };
    // --- UI components ---
    private ProgressBar timeBar;
    private HintOverlay toolbar;
    private TreeList playlist;
    private ScrollableTextList lyricsView;
    private SpectrumView spectrum;
    private VolumeBar volumeControl;
    private ScrollBar scrollBar;
    // --- State ---
    private boolean fullRedraw;
    /**
     * True when the lyrics view takes over the screen. paintScreen then skips every panel except
     * the lyrics and the soft key bar, and layoutContent only sizes those two. toggleLyrics keeps
     * it equal to the lyrics view's wrap flag.
     */
    private boolean panelsHidden;
    /**
     * True only while parsed, timed lyrics are shown. It enables the index tracking in onResume,
     * which reads lyricTimes.
     */
    private boolean lyricsActive = false;
    /**
     * Guard set at the end of update. Without it layoutContent and onResume would dereference
     * widgets and the player before they exist.
     */
    private boolean initialized = false;
    /**
     * Last lyrics state seen from the player. onResume reacts to the states 1 to 4 only when this
     * value differs, so a state is applied once and not on every call.
     */
    private byte lastLyricsState = 0;
    /**
     * Index into lyricTimes of the line currently highlighted. onResume moves it forward or back
     * to follow the playback position.
     */
    private int lyricIndex;
    /**
     * List index of the playing track, or -1 for none. Every use checks it against the row count
     * before indexing, because removals and stops can leave it out of range.
     */
    private int playingIndex = -1;
    /**
     * Cached position and length from the player. onResume compares them with fresh values so the
     * time texts are formatted only when a value changes.
     */
    private int currentPosition;
    private int duration;
    /**
     * Height of the lyrics strip when the panels are shown. It starts at one text row and
     * layoutContent resets it to a tenth of the screen height, never less than one row.
     */
    private int lyricsHeight;
    // --- Strings ---
    private String searchPrompt = "\u041f\u043e\u0438\u0441\u043a \u0442\u0435\u043a\u0441\u0442\u0430...";
    private String notFoundText = "\u0422\u0435\u043a\u0441\u0442 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d";
    private String helpTextWindow = "9 - \u041f\u043e\u0438\u0441\u043a \u0442\u0435\u043a\u0441\u0442\u043e\u0432, \u0432 \u043e\u043a\u043d\u0435.";
    private String helpTextPlayer = "9 - \u041f\u043e\u0438\u0441\u043a \u0442\u0435\u043a\u0441\u0442\u043e\u0432, \u0432 \u043f\u043b\u0435\u0435\u0440.";
    private String credits = "GGMusic. \u041f\u0435\u0440\u0435\u0432\u043e\u0434: translator_one & translator_two";
    // --- Bounds arrays (4 elements each: x, y, w, h) ---
    private int[] timeBarBounds = new int[4];
    private int[] toolbarBounds = new int[4];
    private int[] playlistBounds = new int[4];
    private int[] lyricsBounds = new int[4];
    private int[] spectrumBounds = new int[4];
    private int[] sliderBounds = new int[4];
    private int[] scrollBarBounds = new int[4];
    private int[] softkeyBounds = new int[4];
    // --- Forms ---
    private Form infoForm;
    private TextField textField;
    private TextField numberField;
    private static final String[] helpLines = new String[] {
        "OK - \u0412\u043e\u0441\u043f\u0440. 0 - \u0421\u0442\u043e\u043f 5 - \u041c\u0435\u043d\u044e 1/7 - \u0417\u0432\u0443\u043a 4/6 - \u041f\u0440\u043e\u043a\u0440\u0443\u0442\u043a\u0430 \u0432\u0432\u0435\u0440\u0445/\u0432\u043d\u0438\u0437 # - \u0418\u043d\u0435\u0442 2 - \u041e\u0442\u043c\u0435\u0442\u0438\u0442\u044c \u201c\u041d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u044f\u201d - \u0421\u043c\u0435\u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0430 \u201c\u0412\u044b\u0431\u043e\u0440\u201d - \u0412\u044b\u0431\u043e\u0440 \u0432 \u043c\u0435\u043d\u044e\u2026",
    };
    private static final String[] errorMessages = new String[] {
        "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0444\u0430\u0439\u043b" // "bad file"
    };
    /**
     * Class-wide flag, so the first-run actions in update (the help prompt and the auto-play
     * choice) happen once for the class, not once per instance.
     */
    private static boolean firstTime = true;
    /**
     * Set by onResume when the player reports a track change. It stays set until the status line
     * can name the new title, which needs the playing row to be within the list.
     */
    private static boolean songChanged = false;
    private static String[] currentLines; // lines currently shown in the soft key bar
    private PlayManager player;
    /**
     * Set to 1 when the delete-list confirmation opens in onAction. onPanelKey reads it to decide
     * whether the accepting key should empty the list.
     */
    private byte confirmState; // confirm state
    /**
     * Milliseconds between the last two paints, measured in paintScreen. The lyrics view uses it
     * to pace line changes. Before the first paint lastFrameTime is 0, so the first value is the
     * whole clock reading.
     */
    private long frameTime;
    private long lastFrameTime;
    /**
     * Start times of the parsed lyric lines, in the same units as the player's track position, in
     * the same order as the lines given to the lyrics view.
     */
    private int[] lyricTimes;
    // --- Layout item cache (reusable for playlist icons, etc.) ---
    private LayoutItem localIcon;
    private LayoutItem networkIcon;
    private LayoutItem selectedMark;

    /**
     * Safe to call repeatedly. Each widget is created only when it is null. The list is rebuilt
     * when its row count no longer matches the player's item count, and the playing row is
     * highlighted again.
     */
    public final void update() {
        // The player is fetched on every call, not cached at construction, so later calls pick up
        // whatever instance the controller holds at that moment.
        player = Controller.getInstance().getPlayManager();
        fullRedraw = true;
        if (timeBar == null) {
            timeBar = new ProgressBar();
        }
        if (toolbar == null) {
            toolbar = new HintOverlay();
        }
        if (playlist == null) {
            // buildPlaylistItems returns null when the player has no items, so an empty player
            // gives the list a null array here.
            playlist = new TreeList(buildPlaylistItems(), UiUtil.smallFont);
            playlist.setSelectedIndex(0);
        }
        if (lyricsView == null) {
            lyricsView = new ScrollableTextList(UiUtil.defaultFont);
            lyricsHeight = lyricsView.rowHeight;
        }
        if (super.softKeyBar == null) {
            super.softKeyBar = new MarqueeLabel(UiUtil.smallFont);
        }
        if (volumeControl == null) {
            volumeControl = new VolumeBar();
        }
        if (scrollBar == null) {
            scrollBar = new ScrollBar();
        }
        if (spectrum == null) {
            spectrum = new SpectrumView();
        }
        // A count mismatch is the only check, so a change that keeps the count the same, such as a
        // reorder done inside the player, does not rebuild the rows here.
        if (playlist.getItemCount() != player.getItemCount()) {
            playlist.setItems(buildPlaylistItems());
            playlist.updateLayout();
        }
        if (playingIndex >= 0 && playingIndex < playlist.getItemCount()) {
            playlist.getItem(playingIndex).setBackColor(selectionColor);
        }
        // In player state 2 the list selection jumps to the player's current index, so the cursor
        // starts on the active track.
        if (player.getPlayerState() == 2) {
            playlist.setSelectedIndex(player.getCurrentIndex());
        }
        initialized = true;
        // Runs once per class lifetime. When the controller reports a generated IMEI the new-user
        // help is shown, and with auto-play setting 0 the player selects its current index.
        if (PlayingScreen.firstTime) {
            PlayingScreen.firstTime = false;
            if (Controller.getInstance().isImeiGenerated()) {
                SectionScreen.showNewHelp();
            }
            if (Controller.getInstance().getSettings().getAutoPlay() == 0) {
                player.selectIndex(player.getCurrentIndex());
            }
        }
    }

    /**
     * Draws only when update has run. A pending full redraw first clears the screen and marks
     * every widget dirty, then the soft key bar and the lyrics are drawn, and the other panels
     * only while panelsHidden is false.
     */
    public final void paintScreen(final Graphics graphics) {
        if (!initialized) {
            return;
        }
        if (fullRedraw) {
            graphics.setColor(3881787);
            graphics.setClip(0, 0, width, height);
            graphics.fillRect(0, 0, width, height);
            // resetDrawing sets fullRedraw back to true, so the flag must be cleared after this
            // call, or every frame would clear the screen again.
            resetDrawing();
            fullRedraw = false;
        }
        super.softKeyBar.paint(graphics);
        lyricsView.draw(graphics);
        if (!panelsHidden) {
            toolbar.draw(graphics);
            playlist.paint(graphics);
            timeBar.draw(graphics);
            volumeControl.draw(graphics);
            scrollBar.draw(graphics);
            spectrum.draw(graphics);
        }
        // The gap between successive paints is recorded for the lyrics animation. Two clock reads
        // are taken, so the time spent between them is left out of the next measurement.
        frameTime = System.currentTimeMillis() - lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Routes a key code to an action. Codes 3, 4, 14 and 16 move the list cursor, and the others
     * open menus, change the volume, control playback, toggle marks, switch to lyrics or toggle
     * mute. Codes not listed are ignored.
     */
    public final void onKeyPressed(final int keyCode) {
        MenuPanel menuPanel;
        MenuItem[] array;
        switch (keyCode) {
        case 1: {
            final short[] menuSetR = MenuLabels.playerControlMenu;
            array = SectionScreen.buildItems(menuSetR, MenuLabels.toLabels(menuSetR));
            MenuLabels.markSubMenuItems(array);
            // The menu is built 50% of the screen wide and up to 70% high, then placed above the
            // soft key bar.
            menuPanel = createMenu(width / 2, 70 * height / 100, array);
            menuPanel.setBounds(0, 0 + width, 0 + height - softKeyBarHeight - menuPanel.getHeight(), 0 + height - softKeyBarHeight);
            return;
        }
        case 2: {
            // Code 2 leaves through an exception carrying code 10, so whatever catches
            // CodedRuntimeException decides what happens next.
            throw new CodedRuntimeException((byte)10);
        }
        case 3:
        case 4:
        case 14:
        case 16:
            // Cursor keys do nothing while the lyrics fill the screen, because the list is not
            // drawn then.
            if (panelsHidden) {
                return;
            }
            try {
                if (playlist.getItemCount() > 0) {
                    playlist.handleKeyCode(keyCode);
                    // After each move the scroll bar gets the total, visible and first-visible
                    // counts so its thumb follows the list.
                    scrollBar.setProgress(playlist.getItemCount(), playlist.getVisibleCount(), playlist.getFirstVisibleIndex());
                }
                return;
            }
            catch (ErrorCodeException ex) {
                return;
            }
        case 5:
        case 17: {
            volumeDown();
            return;
        }
        case 6:
        case 11: {
            volumeUp();
            return;
        }
        case 7: {
            togglePlayPause();
            return;
        }
        case 10: {
            stopPlayback();
            // resetKeys follows the one-shot actions (stop, previous, next, mark, lyrics, mute),
            // presumably so a held key does not repeat them.
            MainCanvas.getInstance().resetKeys();
            return;
        }
        case 12: {
            playPrevious();
            MainCanvas.getInstance().resetKeys();
            return;
        }
        case 13: {
            final int selectedIndex;
            // The assignment inside the condition only runs when the panels are visible. The index
            // is checked against the row count before the row is read.
            if (!panelsHidden && (selectedIndex = playlist.getSelectedIndex()) >= 0 && selectedIndex < playlist.getItemCount()) {
                // The focused flag of a row doubles as its mark, so this toggles the mark.
                if (playlist.getItem(selectedIndex).isFocused()) {
                    unmarkSong(selectedIndex);
                }
                else {
                    markSong(selectedIndex);
                }
            }
            MainCanvas.getInstance().resetKeys();
            return;
        }
        case 15: {
            if (panelsHidden) {
                return;
            }
            // The context menu depends on the selected track. Source type 1 with extra data gets
            // the sequence variant of the move menu, source type 1 without it gets the plain one,
            // and any other type gets the info variant.
            if (playlist.getSelectedIndex() >= 0 && playlist.getSelectedIndex() <= playlist.getItemCount() - 1) {
                final TrackInfo song = (TrackInfo)playlist.getItem(playlist.getSelectedIndex()).getUserData();
                if (song.getSourceType() == 1) {
                    if (song.hasExtra()) {
                        array = SectionScreen.buildItems(MenuLabels.moveMenuSequence, MenuLabels.toLabels(MenuLabels.moveMenuSequence));
                    }
                    else {
                        array = SectionScreen.buildItems(MenuLabels.moveMenu, MenuLabels.toLabels(MenuLabels.moveMenu));
                    }
                }
                else {
                    array = SectionScreen.buildItems(MenuLabels.moveInfoMenu, MenuLabels.toLabels(MenuLabels.moveInfoMenu));
                }
                MenuLabels.markSubMenuItems(array);
                menuPanel = createMenu(width / 2, 70 * height / 100, array);
                // The menu opens at the selected row's y and is pulled up when it would cross the
                // soft key bar. For example, with height 320, a bar of 20, a menu of 100 and a row
                // at 250, 250 + 100 > 300, so y becomes 320 - 20 - 100 = 200.
                int selectedY = playlist.getSelectedY();
                if (selectedY + menuPanel.getHeight() > 0 + height - softKeyBarHeight) {
                    selectedY = 0 + height - softKeyBarHeight - menuPanel.getHeight();
                }
                menuPanel.setBounds((width - menuPanel.getWidth()) / 2, 0 + width, selectedY, 0 + height - softKeyBarHeight);
                return;
            }
            else {
                return;
            }
        }
        case 18: {
            playNext();
            MainCanvas.getInstance().resetKeys();
            return;
        }
        case 19: {
            // The first press only asks the player for lyrics. Once they have been requested,
            // further presses switch between the full-screen lyrics and the normal layout and lay
            // the screen out again.
            if (player.isLyricsRequested()) {
                toggleLyrics();
                layoutContent();
            }
            else {
                try {
                    player.requestCurrentLyrics();
                }
                catch (ErrorCodeException ex2) {}
            }
            MainCanvas.getInstance().resetKeys();
            return;
        }
        case 20: {
            // Mute is read from the static PlayManager state and written to both the volume bar
            // and the player, so the two always flip together.
            if (PlayManager.isMuted()) {
                volumeControl.setMuted(false);
                player.setMuted(false);
            }
            else {
                volumeControl.setMuted(true);
                player.setMuted(true);
            }
            MainCanvas.getInstance().resetKeys();
            return;
        }
        default:
            return;
        }
    }

    /**
     * Handles a menu choice. closeMenu starts true, and every branch that opens a submenu clears
     * it so the panel stays open. The branches that end in return (confirm, add to list, download,
     * and the mark-menu case without a valid selection) also skip the closing step at the end.
     */
    public final void onAction(MenuPanel menuPanel, final short actionId) {
        boolean closeMenu = true;
        switch (actionId) {
        case 3: {
            setMenu(menuPanel, MenuLabels.moreMenu);
            closeMenu = false;
            break;
        }
        case 8: {
            // Lists the player's playlists as items with action 1001, each tagged with its
            // Playlist, so the 1001 branch knows which list was picked. With no playlists nothing
            // opens, but the menu still stays open.
            final Playlist[] playlists = player.getPlaylists();
            if (playlists.length > 0) {
                final MenuItem[] items = new MenuItem[playlists.length];
                for (int i = 0; i < items.length; ++i) {
                    items[i] = new MenuItem((short)1001, playlists[i].getName());
                    items[i].setTag(playlists[i]);
                }
                menuPanel.openSubMenu(items);
            }
            closeMenu = false;
            break;
        }
        case 9: {
            final String s = "\u0412\u044b \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u044d\u0442\u043e\u0442 \u0441\u043f\u0438\u0441\u043e\u043a?";
            // Swaps the menu for a confirm panel in mode 1 with OK and cancel labels. confirmState
            // = 1 tells onPanelKey that accepting means deleting the whole list.
            closeMenu();
            open((byte)1, s);
            softKeyBar.setTexts("OK", "\u041e\u0442\u043c\u0435\u043d\u0430");
            markDirty();
            confirmState = 1;
            return;
        }
        case 22: {
            if (player.getPlayerState() == 2) {
                menuPanel.openSubMenu(SectionScreen.buildItems(MenuLabels.pauseControlMenu, MenuLabels.toLabels(MenuLabels.pauseControlMenu)));
            }
            else {
                menuPanel.openSubMenu(SectionScreen.buildItems(MenuLabels.playControlMenu, MenuLabels.toLabels(MenuLabels.playControlMenu)));
            }
            closeMenu = false;
            break;
        }
        case 14: {
            // The number cells (column 1) of the two rows are swapped before the rows move, so
            // after the move the numbers still count 1, 2, 3 down the list. For example, rows 3
            // and 4 show "4" and "5", and after moving row 4 up it shows "4" in slot 3.
            if (playlist.canMoveUp()) {
                final int selectedIndex = playlist.getSelectedIndex();
                final LayoutItem cell = playlist.getItem(selectedIndex).getItem(1);
                final LayoutItem previousCell = playlist.getItem(selectedIndex - 1).getItem(1);
                playlist.getItem(selectedIndex).setItemAt(1, previousCell);
                playlist.getItem(selectedIndex - 1).setItemAt(1, cell);
                // The player's item is moved with the same index and then the list row, keeping
                // both orders the same. playingIndex is read back because the playing track may
                // have changed position.
                player.moveItem((byte)2, selectedIndex);
                playlist.moveItemUp();
                playingIndex = player.getCurrentIndex();
                break;
            }
            break;
        }
        case 15: {
            if (playlist.canMoveDown()) {
                final int selectedIndex = playlist.getSelectedIndex();
                final LayoutItem cell = playlist.getItem(selectedIndex).getItem(1);
                final LayoutItem nextCell = playlist.getItem(selectedIndex + 1).getItem(1);
                playlist.getItem(selectedIndex).setItemAt(1, nextCell);
                playlist.getItem(selectedIndex + 1).setItemAt(1, cell);
                player.moveItem((byte)8, selectedIndex);
                playlist.moveItemDown();
                playingIndex = player.getCurrentIndex();
                break;
            }
            break;
        }
        case 17: {
            final MenuItem[] items = SectionScreen.buildItems(MenuLabels.playModeMenu, MenuLabels.toLabels(MenuLabels.playModeMenu));
            menuPanel.openSubMenu(items);
            closeMenu = false;
            break;
        }
        case 18: {
            // Each play-mode choice sets a mode byte on the player and re-enables the toolbar, so
            // the toolbar redraws with the new mode.
            player.setPlayMode((byte)1);
            toolbar.enable();
            break;
        }
        case 19: {
            player.setPlayMode((byte)2);
            toolbar.enable();
            break;
        }
        case 20: {
            player.setPlayMode((byte)4);
            toolbar.enable();
            break;
        }
        case 21: {
            player.setPlayMode((byte)3);
            toolbar.enable();
            break;
        }
        case 23: {
            stopPlayback();
            break;
        }
        case 24: {
            playPrevious();
            break;
        }
        case 25: {
            playNext();
            break;
        }
        case 46: {
            if (playlist.getSelectedIndex() >= 0 && playlist.getSelectedIndex() < playlist.getItemCount()) {
                final TrackInfo selectedSong = getSelectedSong();
                setSongMenu(menuPanel, selectedSong);
                closeMenu = false;
                break;
            }
            break;
        }
        case 1001: {
            // The target playlist comes from the tag set in case 8. The first pass counts the
            // marked rows so the array can be sized exactly, and the second pass fills it in row
            // order.
            final MenuItem item = menuPanel.getItem(menuPanel.getSelectedIndex());
            final Playlist targetList = (Playlist)item.getTag();
            int count = 0;
            boolean anyMarked = false;
            for (int j = 0; j < playlist.getItemCount(); ++j) {
                if (playlist.getItem(j).isFocused()) {
                    anyMarked = true;
                    ++count;
                }
            }
            if (anyMarked) {
                final TrackInfo[] array = new TrackInfo[count];
                int next = 0;
                for (int k = 0; k < playlist.getItemCount(); ++k) {
                    if (playlist.getItem(k).isFocused()) {
                        array[next] = (TrackInfo)playlist.getItem(k).getUserData();
                        ++next;
                    }
                }
                player.addItemsTo(array, targetList);
            }
            else {
                final TrackInfo song = (TrackInfo)playlist.getItem(playlist.getSelectedIndex()).getUserData();
                player.addItemTo(song, targetList);
            }
            showMessage(TextResources.messages[3]);
            return;
        }
        case 26: {
            final TrackInfo song = (TrackInfo)playlist.getItem(playlist.getSelectedIndex()).getUserData();
            // The share text is built from the fixed prefix, the title in corner brackets, the
            // performer and the fixed suffix.
            final String text = new StringBuffer().append(TextResources.shareTexts[0]).append("\u300A").append(song.getTitle()).append("\u300B").append("-- ").append(song.getPerformer()).append(TextResources.shareTexts[1]).toString();
            final String formTitle = TextResources.shareFormLabels[0];
            final String numberLabel = TextResources.shareFormLabels[1];
            final String textLabel = TextResources.shareFormLabels[2];
            // The text field's capacity is 50 characters, or 50 more than the text when the text
            // is longer. For example, a 70-character text gives a capacity of 120, so the user can
            // always add at least 50 characters.
            int length = 50;
            if (text.length() > length) {
                length = 50 + text.length();
            }
            infoForm = new Form(formTitle);
            // The number field holds up to 13 characters and accepts phone-number input only.
            numberField = new TextField(numberLabel, "", 13, TextField.PHONENUMBER);
            textField = new TextField(textLabel, text, length, TextField.ANY);
            infoForm.append(numberField);
            infoForm.append(textField);
            infoForm.addCommand(new Command("OK", Command.OK, 1));
            infoForm.addCommand(new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 1));
            infoForm.setCommandListener(this);
            // The form replaces the canvas on screen until commandAction calls closeInfoDialog.
            MainCanvas.setCurrent(infoForm);
            break;
        }
        case 27: {
            addToDownloadList();
            return;
        }
        case 34: {
            if (playlist.getSelectedIndex() >= 0 && playlist.getSelectedIndex() <= playlist.getItemCount() - 1) {
                final int selectedIndex = playlist.getSelectedIndex();
                final TrackInfo song = (TrackInfo)playlist.getItem(selectedIndex).getUserData();
                if (song.getSourceType() == 1) {
                    if (song.hasExtra()) {
                        menuPanel.openSubMenu(SectionScreen.buildItems(MenuLabels.markListMenuSequence, MenuLabels.toLabels(MenuLabels.markListMenuSequence)));
                    }
                    else {
                        menuPanel.openSubMenu(SectionScreen.buildItems(MenuLabels.markListMenu, MenuLabels.toLabels(MenuLabels.markListMenu)));
                    }
                }
                else {
                    menuPanel.openSubMenu(SectionScreen.buildItems(MenuLabels.markListInfoMenu, MenuLabels.toLabels(MenuLabels.markListInfoMenu)));
                }
                closeMenu = false;
                break;
            }
            return;
        }
        case 37: {
            try {
                final TrackInfo song = (TrackInfo)playlist.getItem(playlist.getSelectedIndex()).getUserData();
                // Any exception while reading the selected track or dispatching its extra data is
                // ignored, and the menu closes as usual.
                ActionDispatcher.dispatch(song.getExtra());
            }
            catch (Exception ex) {
            }
            break;
        }
        case 38: {
            // The submenu was built by setSongMenu with one item per source and action 38 on each,
            // so the menu position is the index of the source to use.
            final int sourceIndex = menuPanel.getSelectedIndex();
            getSelectedSong().setSourceIndex((byte)sourceIndex);
            break;
        }
        case 48: {
            if (!panelsHidden) {
                menuPanel.openSubMenu(SectionScreen.buildItems(MenuLabels.textModeMenu, MenuLabels.toLabels(MenuLabels.textModeMenu)));
            }
            else {
                menuPanel.openSubMenu(SectionScreen.buildItems(MenuLabels.backToPlayerTextMenu, MenuLabels.toLabels(MenuLabels.backToPlayerTextMenu)));
            }
            closeMenu = false;
            break;
        }
        case 49:
        case 85: {
            toggleLyrics();
            layoutContent();
            break;
        }
        case 50: {
            if (!lyricsActive) {
                try {
                    player.requestCurrentLyrics();
                }
                catch (ErrorCodeException ex2) {}
            }
            break;
        }
        case 68: {
            final int selectedIndex = playlist.getSelectedIndex();
            if (selectedIndex >= 0 && selectedIndex < playlist.getItemCount()) {
                markSong(selectedIndex);
                break;
            }
            break;
        }
        case 69: {
            final int selectedIndex = playlist.getSelectedIndex();
            if (selectedIndex >= 0 && selectedIndex < playlist.getItemCount()) {
                unmarkSong(selectedIndex);
            }
            break;
        }
        case 70: {
            for (int itemCount = playlist.getItemCount(), l = 0; l < itemCount; ++l) {
                markSong(l);
            }
            break;
        }
        case 71: {
            for (int itemCount = playlist.getItemCount(), index = 0; index < itemCount; ++index) {
                unmarkSong(index);
            }
            break;
        }
        case 75: {
            short[] menuIds = null;
            final int selectedIndex = playlist.getSelectedIndex();
            // The mark menu offered depends on the marks. With any marked row, the offer depends
            // on whether the cursor row is marked itself, and with no marks only the plain mark
            // menu appears.
            if (playlist.hasMarkedInRange(0, playlist.getItemCount() - 1)) {
                if (playlist.getItem(selectedIndex).isFocused()) {
                    menuIds = MenuLabels.deleteMarkMenu;
                }
                else {
                    menuIds = MenuLabels.markUnmarkMenu;
                }
            }
            else {
                menuIds = MenuLabels.markMenu;
            }
            setMenu(menuPanel, menuIds);
            closeMenu = false;
            break;
        }
        case 51: {
            volumeUp();
            break;
        }
        case 52: {
            volumeDown();
            break;
        }
        case 53: {
            int removedMarked = 0;
            // Marked rows are removed from the last to the first, so removing one never shifts the
            // indices of the rows still to be checked.
            for (int m = playlist.getItemCount() - 1; m >= 0; --m) {
                if (playlist.getItem(m).isFocused()) {
                    removeSongAt(m);
                    removedMarked = 1;
                }
            }
            // Without marks, only the selected row is removed.
            if (removedMarked == 0) {
                removeSongAt(playlist.getSelectedIndex());
            }
            // Removal leaves gaps in the number column, so every row gets a fresh 1-based number
            // cell.
            for (int n2 = 0; n2 < playlist.getItemCount(); ++n2) {
                final LayoutItem layoutItem = new LayoutItem(new StringBuffer().append("").append(n2 + 1).toString(), false);
                playlist.getItem(n2).setItemAt(1, layoutItem);
            }
            break;
        }
        case 72: {
            togglePlayPause();
            break;
        }
        case 73: {
            // Pause applies only in player state 2, and an error from the player is ignored.
            if (player.getPlayerState() == 2) {
                try {
                    player.pause();
                }
                catch (ErrorCodeException ex3) {}
                break;
            }
            break;
        }
        case 86: {
            final TrackInfo song = (TrackInfo)playlist.getItem(playlist.getSelectedIndex()).getUserData();
            final TrackScreen infoScreen = new TrackScreen();
            infoScreen.setText(song.describe());
            ScreenManager.getInstance().enqueueScreen(infoScreen);
            break;
        }
        // Actions not handled here fall through to handleCommand.
        default: {
            handleCommand(actionId);
            break;
        }
        }
        if (closeMenu) {
            closeMenu();
        }
    }

    /**
     * The index must be valid in both the player and the list, because the item is removed from
     * both in turn to keep them aligned. Removing the playing row clears playingIndex and stops
     * playback first. Afterwards playingIndex is read back, since removing an earlier row shifts
     * the current index.
     */
    private void removeSongAt(final int n) {
        if (n == playingIndex) {
            playingIndex = -1;
            stopPlayback();
        }
        player.removeItem(n);
        playlist.removeAt(n);
        playingIndex = player.getCurrentIndex();
    }

    /**
     * Syncs the widgets with the player. It is also called at the end of every layout. Each
     * section compares a cached value with the player's and touches a widget only on a change,
     * except the state-4 text and the status line time, which are set on every call.
     */
    public final void onResume() {
        if (!initialized) {
            return;
        }
        // The toolbar is enabled again whenever its badge no longer matches "player is in state
        // 2".
        if (player.getPlayerState() == 2 != toolbar.isBadgeShown()) {
            toolbar.enable();
        }
        if (duration != player.getTrackLength()) {
            duration = player.getTrackLength();
            timeBar.setTotalText(StringUtils.formatTime(duration));
        }
        if (currentPosition != player.getTrackPosition()) {
            currentPosition = player.getTrackPosition();
            timeBar.setElapsedText(StringUtils.formatTime(currentPosition));
            // The percentage uses integer division, so position 45 of 180 gives 4500 / 180 = 25. A
            // zero length shows 0 rather than dividing by zero.
            if (duration > 0) {
                timeBar.setPercent(currentPosition * 100 / duration);
            }
            else {
                timeBar.setPercent(0);
            }
        }
        final byte lyricsState;
        if ((lyricsState = player.getLyricsState()) != lastLyricsState) {
            lastLyricsState = lyricsState;
            switch (lyricsState) {
                case 2: {
                    try {
                        final String lyrics;
                        if (LyricParser.parse(lyrics = player.getLyrics())) {
                            lyricsView.setItems(LyricParser.getLines());
                            lyricTimes = LyricParser.getTimes();
                            lyricIndex = 0;
                            lyricsView.selectItem(lyricIndex, lyricTimes.length > 1 ? lyricTimes[1] - lyricTimes[0] : 60, frameTime);
                            lyricsActive = true;
                        }
                    }
                    catch (RuntimeException ex) {
                    }
                    break;
                }
                case 1: {
                    lyricsView.reset();
                    lyricsView.setText(searchPrompt);
                    lyricsActive = false;
                    break;
                }
                case 3: {
                    lyricsView.reset();
                    lyricsView.setText(notFoundText);
                    lyricsActive = false;
                    break;
                }
                case 4: {
                    lyricsView.reset();
                    lyricsActive = false;
                    break;
                }
            }
        }
        // In state 4 the text is chosen on every call: the credits line in player state 6,
        // otherwise one of two help lines depending on whether the panels are hidden.
        if (lyricsState == 4) {
            if (player.getPlayerState() == 6) {
                lyricsView.setText(credits);
            }
            else if (panelsHidden) {
                lyricsView.setText(helpTextPlayer);
            }
            else {
                lyricsView.setText(helpTextWindow);
            }
        }
        if (lyricsActive) {
            boolean selectionChanged = false;
            // The first loop steps forward while the next line has already started, and the second
            // steps back while the current line starts after the position, as after a seek
            // backward. For example, times {0, 5000, 12000} at position 6000 move index 0 to 1.
            while (lyricIndex < lyricTimes.length - 1 && lyricTimes[lyricIndex + 1] <= currentPosition) {
                ++lyricIndex;
                selectionChanged = true;
            }
            while (lyricIndex > 0 && lyricTimes[lyricIndex] > currentPosition) {
                --lyricIndex;
                selectionChanged = true;
            }
            // The new line is pushed to the view with its duration, or 60 for the last line, only
            // when the last frame took under a second. After a longer frame the index still moves,
            // but the view keeps its old line until the next change.
            if (selectionChanged && frameTime < 1000L) {
                if (lyricIndex < lyricTimes.length - 1) {
                    lyricsView.selectItem(lyricIndex, lyricTimes[lyricIndex + 1] - lyricTimes[lyricIndex], frameTime);
                }
                else {
                    lyricsView.selectItem(lyricIndex, 60, frameTime);
                }
            }
        }
        // On a track change every row loses the highlight, the new playing row is selected and
        // highlighted, and songChanged makes the status line name the new title.
        if (player.takeTrackChanged()) {
            songChanged = true;
            for (int itemCount = playlist.getItemCount(), i = 0; i < itemCount; ++i) {
                playlist.getItem(i).setBackColor(itemBackgroundColor);
            }
            playingIndex = player.getCurrentIndex();
            if (playingIndex >= 0 && playingIndex < playlist.getItemCount()) {
                playlist.setSelectedIndex(playingIndex);
                playlist.getItem(playingIndex).setBackColor(selectionColor);
            }
        }
        if (player.takeTrackFailed()) {
            // A failed track replaces the marquee with the error message array.
            PlayingScreen.currentLines = PlayingScreen.errorMessages;
            softKeyBar.setMarqueeTexts(PlayingScreen.currentLines);
        }
        // While buffering, the spectrum shows the load percentage. In state 2 its animation runs,
        // and in any other state it stops and drops the percentage text. When it is stopped in
        // state 3 its dirty flag is also cleared.
        if (player.isBuffering()) {
            spectrum.setPercent(player.getLoadPercent());
            if (!spectrum.getShowPercent()) {
                spectrum.showPercentText();
            }
        }
        else if (player.getPlayerState() == 2) {
            if (!spectrum.getRunning()) {
                spectrum.start();
            }
        }
        else {
            if (spectrum.getRunning()) {
                spectrum.stop();
                if (player.getPlayerState() == 3) {
                    spectrum.clearDirty();
                }
            }
            if (spectrum.getShowPercent()) {
                spectrum.hidePercent();
            }
        }
        // the playing song's row, when the list shows it
        boolean rowShown = playingIndex >= 0 && playingIndex < playlist.getItemCount();
        // With status mode 0 the marquee shows either the help lines (in player state 6) or the
        // now-playing title plus a key guide. The lines are rebuilt only when the song has changed
        // or the bar shows something else, and only when the playing row is in the list.
        if (Controller.getInstance().getSettings().getStatusLineMode() == 0) {
            if (player.getPlayerState() == 6) {
                if (PlayingScreen.currentLines != PlayingScreen.helpLines) {
                    softKeyBar.setMarqueeTexts(PlayingScreen.currentLines = PlayingScreen.helpLines);
                }
            }
            else if ((PlayingScreen.songChanged || PlayingScreen.currentLines != PlayingScreen.statusLines) && rowShown) {
                PlayingScreen.songChanged = false;
                PlayingScreen.statusLines[0] = new StringBuffer().append("\u0418\u0433\u0440\u0430\u0435\u0442: ").append(((TrackInfo)playlist.getItem(playingIndex).getUserData()).getTitle()).toString();
                PlayingScreen.statusLines[1] = "OK - \u041f\u0430\u0443\u0437\u0430 0 - \u0421\u0442\u043e\u043f 2/8 - \u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0430\u044f \u043f\u0435\u0441\u043d\u044f/\u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f \u043f\u0435\u0441\u043d\u044f 5 - \u041c\u0435\u043d\u044e 1/7 - \u0417\u0432\u0443\u043a 4/6 - \n\u041f\u0440\u043e\u043a\u0440\u0443\u0442\u043a\u0430 \u0432\u0432\u0435\u0440\u0445/\u0432\u043d\u0438\u0437 * - \u0422\u0438\u0445\u0438\u0439 \u0440\u0435\u0436\u0438\u043c \u201c\u041d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u044f\u201d - \u0421\u043c\u0435\u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0430 \u201c\u0412\u044b\u0431\u043e\u0440\u201d - \u0412\u044b\u0431\u043e\u0440 \u0432 \u043c\u0435\u043d\u044e\u2026";
                softKeyBar.setMarqueeTexts(PlayingScreen.currentLines = PlayingScreen.statusLines);
            }
        }
        else {
            if (!softKeyBar.isSelected()) {
                softKeyBar.markSelected(true);
            }
            if (PlayingScreen.currentLines != PlayingScreen.statusLines) {
                PlayingScreen.statusLines[0] = TimeStamper.timeText;
                PlayingScreen.statusLines[1] = "";
                softKeyBar.setMarqueeTexts(PlayingScreen.currentLines = PlayingScreen.statusLines);
            }
            if (PlayingScreen.songChanged && rowShown) {
                PlayingScreen.songChanged = false;
                PlayingScreen.statusLines[0] = new StringBuffer().append("\u0418\u0433\u0440\u0430\u0435\u0442: ").append(((TrackInfo)playlist.getItem(playingIndex).getUserData()).getTitle()).toString();
            }
            PlayingScreen.statusLines[1] = TimeStamper.timeText;
        }
    }

    /**
     * Lays the screen out from the bottom up. The soft key bar sits at the bottom, and with the
     * panels shown there is a toolbar-and-spectrum row above it, then a 7-pixel time bar, the
     * lyrics strip at the top, and the slider, list and scroll bar in the space between. With the
     * panels hidden, the lyrics take everything above the bar, and the other bounds keep their
     * earlier values because those widgets are not drawn.
     */
    public final void layoutContent() {
        if (!initialized) {
            return;
        }
        final int w = width;
        final int h = height;
        final int sw = w;
        final int sh = h;
        final int top = 0;
        final int left = 0;
        softkeyBounds[0] = left;
        softkeyBounds[1] = top + sh - softKeyBarHeight;
        softkeyBounds[2] = sw;
        softkeyBounds[3] = softKeyBarHeight;
        if (panelsHidden) {
            lyricsBounds[0] = left;
            lyricsBounds[1] = top;
            lyricsBounds[2] = sw;
            lyricsBounds[3] = sh - softkeyBounds[3];
        }
        else {
            // These locals take their size from the player icon image, and they hide the width and
            // height fields inside this branch.
            final int width = UiResources.getImage(UiResources.iconPlayer).getWidth();
            final int height = UiResources.getImage(UiResources.iconPlayer).getHeight();
            // For example, a 320-high screen with a 20-pixel bar and a 40 by 30 icon puts the
            // toolbar at y = 320 - 20 - 30 - 1 = 269. The spectrum shares that row and is sw - 41
            // wide, and the time bar sits at y = 269 - 7 - 1 = 261.
            toolbarBounds[0] = sw - width;
            toolbarBounds[1] = top + sh - softkeyBounds[3] - height - 1;
            toolbarBounds[2] = width;
            toolbarBounds[3] = height;
            spectrumBounds[3] = toolbarBounds[3];
            spectrumBounds[0] = left;
            spectrumBounds[1] = toolbarBounds[1];
            spectrumBounds[2] = sw - toolbarBounds[2] - 1;
            timeBarBounds[3] = 7;
            timeBarBounds[0] = left;
            timeBarBounds[1] = toolbarBounds[1] - timeBarBounds[3] - 1;
            timeBarBounds[2] = sw;
            // Continuing the example, the lyrics strip is 320 / 10 = 32 high, unless one text row
            // is taller. The slider starts at y 33 and is 261 - 33 - 1 = 227 high.
            lyricsHeight = sh / 10;
            if (lyricsView != null && lyricsHeight < lyricsView.rowHeight) {
                lyricsHeight = lyricsView.rowHeight;
            }
            lyricsBounds[0] = left;
            lyricsBounds[1] = top;
            lyricsBounds[2] = sw;
            lyricsBounds[3] = lyricsHeight;
            sliderBounds[0] = left;
            sliderBounds[1] = lyricsBounds[1] + lyricsBounds[3] + 1;
            sliderBounds[2] = 7;
            sliderBounds[3] = timeBarBounds[1] - sliderBounds[1] - 1;
            scrollBarBounds[1] = sliderBounds[1];
            scrollBarBounds[2] = 7;
            scrollBarBounds[0] = sw - scrollBarBounds[2];
            scrollBarBounds[3] = sliderBounds[3];
            // The list fills the gap between the 7-pixel slider on the left and the 7-pixel scroll
            // bar on the right, with one pixel of spacing on each side, so it is sw - 16 wide.
            playlistBounds[0] = sliderBounds[2] + 1;
            playlistBounds[1] = sliderBounds[1];
            playlistBounds[2] = sw - sliderBounds[2] - scrollBarBounds[2] - 2;
            playlistBounds[3] = sliderBounds[3];
        }
        timeBar.setBounds(timeBarBounds[0], timeBarBounds[1], timeBarBounds[2], timeBarBounds[3]);
        toolbar.setBounds(toolbarBounds[0], toolbarBounds[1], toolbarBounds[2], toolbarBounds[3]);
        playlist.setBounds(playlistBounds[0], playlistBounds[1], playlistBounds[2], playlistBounds[3]);
        lyricsView.setBounds(lyricsBounds[0], lyricsBounds[1], lyricsBounds[2], lyricsBounds[3]);
        softKeyBar.setBounds(softkeyBounds[0], softkeyBounds[1], softkeyBounds[2], softkeyBounds[3], UiUtil.smallFont);
        volumeControl.setBounds(sliderBounds[0], sliderBounds[1], sliderBounds[2], sliderBounds[3]);
        scrollBar.setBounds(scrollBarBounds[0], scrollBarBounds[1], scrollBarBounds[2], scrollBarBounds[3]);
        spectrum.setBounds(spectrumBounds[0], spectrumBounds[1], spectrumBounds[2], spectrumBounds[3]);
        // onResume runs after the bounds are set and before the widgets lay themselves out, so the
        // time texts, lyrics and status lines are current at the new size.
        onResume();
        timeBar.layout();
        toolbar.layout();
        softKeyBar.setFrameColors(softkeyColors, 55, borderColors, 45, titleColors);
        softKeyBar.setTexts(TextResources.navLabels[0], TextResources.navLabels[1]);
        spectrum.layout();
        lyricsView.layoutText();
        playlist.updateLayout();
        // Layout puts the cursor back on the player's current index, so any manual cursor move is
        // lost after a relayout.
        playlist.setSelectedIndex(player.getCurrentIndex());
        volumeControl.setVolume(PlayManager.getVolume());
        volumeControl.layout();
        scrollBar.layout();
        scrollBar.setProgress(playlist.getItemCount(), playlist.getVisibleCount(), playlist.getFirstVisibleIndex());
        // The playing row's highlight is applied again after the list relayout.
        if (playingIndex >= 0 && playingIndex < playlist.getItemCount()) {
            playlist.getItem(playingIndex).setBackColor(selectionColor);
        }
        resetDrawing();
    }

    protected final void releaseResources() {
    }

    // --- Helper methods ---
    private ItemNode[] buildPlaylistItems() {
        if (localIcon == null) {
            localIcon = SectionScreen.createLayout(4);
            localIcon.setPaddingX(0);
        }
        if (networkIcon == null) {
            networkIcon = SectionScreen.createLayout(3);
            networkIcon.setPaddingX(0);
        }
        if (selectedMark == null) {
            selectedMark = SectionScreen.createLayout(6);
            selectedMark.setPaddingX(0);
        }
        final BaseElement[] entries;
        if ((entries = player.getItems()) == null || entries.length == 0) {
            return null;
        }
        final int length;
        final ItemNode[] rows = new ItemNode[length = entries.length];
        for (int i = 0; i < length; ++i) {
            final TrackInfo song = (TrackInfo)entries[i];
            final LayoutItem[] cells = new LayoutItem[3];
            // Source type 2 gets one icon and every other type the other. unmarkSong uses the same
            // rule when it restores a row's icon.
            if (song.getSourceType() == 2) {
                cells[0] = localIcon;
            }
            else {
                cells[0] = networkIcon;
            }
            cells[1] = new LayoutItem(String.valueOf(i + 1), false);
            final String performer = song.getPerformer();
            if (performer != null && performer.length() >= 1) {
                cells[2] = new LayoutItem(new StringBuffer().append(performer).append("-").append(song.getTitle()).append("(").append(StringUtils.formatTime(song.getDuration())).append(")").toString(), true);
            }
            else {
                cells[2] = new LayoutItem(new StringBuffer().append(song.getTitle()).append("(").append(StringUtils.formatTime(song.getDuration())).append(")").toString(), true);
            }
            (rows[i] = new ItemNode(cells, false)).setBackColor(itemBackgroundColor);
            rows[i].setForeColor(itemTextColor);
            rows[i].setUserData(song);
            if (!song.isEnabled()) {
                rows[i].setBorderColor(0);
            }
        }
        return rows;
    }

    /**
     * Marks every widget for redraw and re-enables the toolbar. Setting fullRedraw makes the next
     * paint clear the whole screen first.
     */
    private void resetDrawing() {
        toolbar.enable();
        timeBar.markDirty();
        spectrum.requestRedraw();
        volumeControl.invalidate();
        scrollBar.invalidate();
        playlist.repaint();
        fullRedraw = true;
    }

    /**
     * Acts on the selected row. On a different row than the playing one, that track is selected.
     * On the playing row: in state 2 it pauses; in any state other than 1 it selects the track
     * again; in state 1 it starts early once at least 40% is loaded, and otherwise does nothing.
     */
    private void togglePlayPause() {
        if (playlist.getSelectedIndex() < 0 || playlist.getSelectedIndex() >= playlist.getItemCount()) {
            return;
        }
        if (playingIndex == playlist.getSelectedIndex()) {
            if (player.getPlayerState() == 2) {
                try {
                    player.pause();
                    return;
                }
                catch (ErrorCodeException ex) {
                    return;
                }
            }
            if (player.getPlayerState() != 1) {
                player.selectIndex(playingIndex);
                return;
            }
            if (player.getLoadPercent() >= 40) {
                player.startEarly();
                return;
            }
        }
        else {
            player.selectIndex(playlist.getSelectedIndex());
        }
    }

    /**
     * The stop button flashes even when stopping fails, but playingIndex is cleared and the
     * spectrum redrawn only when player.stop returns normally.
     */
    private void stopPlayback() {
        toolbar.flashStopButton(true);
        try {
            player.stop();
            playingIndex = -1;
            spectrum.requestRedraw();
        }
        catch (ErrorCodeException ex) {}
    }

    /**
     * The button flashes first. A runtime error from the player is ignored, so the key press only
     * shows the flash.
     */
    private void playPrevious() {
        toolbar.flashPreviousButton(true);
        try {
            player.playPreviousTrack();
        }
        catch (RuntimeException ex) {}
    }

    private void playNext() {
        toolbar.flashNextButton(true);
        try {
            player.skip();
        }
        catch (RuntimeException ex) {}
    }

    public final void invalidate() {
        markDirty();
        resetDrawing();
    }

    /**
     * Replaces any open menu with a mode-0 message panel that has only an OK label.
     */
    private void showMessage(final String s) {
        closeMenu();
        open((byte)0, s);
        super.softKeyBar.setTexts("OK", "");
        markDirty();
    }

    public final void onHide() {
    }

    /**
     * Opens a submenu with one item per source of the track, each carrying action 38. This lets
     * the 38 branch of onAction use the menu position as the source index.
     */
    private void setSongMenu(final MenuPanel menuPanel, final TrackInfo song) {
        final String[] sources;
        final short[] array = new short[(sources = song.getSources()).length];
        for (int i = 0; i < array.length; ++i) {
            array[i] = 38;
        }
        final MenuItem[] buildItems = SectionScreen.buildItems(array, sources);
        MenuLabels.markSubMenuItems(buildItems);
        menuPanel.openSubMenu(buildItems);
    }

    /**
     * Assumes the selection is a valid row. The callers in onAction check the range first only in
     * case 46.
     */
    private TrackInfo getSelectedSong() {
        return (TrackInfo)playlist.getItem(playlist.getSelectedIndex()).getUserData();
    }

    /**
     * Queues every marked row for download in list order, or only the selected row when nothing is
     * marked, then shows a confirmation message.
     */
    private void addToDownloadList() {
        final int selectedIndex = playlist.getSelectedIndex();
        if (playlist.hasMarkedInRange(0, playlist.getItemCount() - 1)) {
            final ItemNode[] markedItems = playlist.getMarkedItems(0, playlist.getItemCount() - 1);
            final TrackInfo[] array = new TrackInfo[markedItems.length];
            for (int i = 0; i < markedItems.length; ++i) {
                array[i] = (TrackInfo)markedItems[i].getUserData();
            }
            Controller.getInstance().getDownloadManager().downloadAll(array);
        }
        else {
            final TrackInfo song = (TrackInfo)playlist.getItem(selectedIndex).getUserData();
            Controller.getInstance().getDownloadManager().download(song);
        }
        showMessage("\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e \u0432 \u0441\u043f\u0438\u0441\u043e\u043a \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438.\u0412 \u0446\u0435\u043b\u044f\u0445 \u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0435\u043d\u0438\u044f \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u0430 \u043e\u043d\u043b\u0430\u0439\u043d-\u0438\u0433\u0440\u044b \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0438\u0434\u0435\u0442 \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438.\u041f\u0440\u043e\u0446\u0435\u0441\u0441 \u0431\u0443\u0434\u0435\u0442 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438.");
    }

    /**
     * Handles the share form, dispatching on the command labels set in onAction. OK sends the text
     * to the entered number, with a fallback text when the message field is empty, or shows a
     * message when no number was given. Both OK and back drop the form and return to the canvas.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        final String label = command.getLabel();
        if (label.equals("OK")) {
            final String number = numberField.getString();
            String text = textField.getString();
            if (!number.equals("")) {
                if ("".equals(text)) {
                    text = TextResources.shareTexts[2];
                }
                SmsSender.send(number, text);
            }
            else {
                showMessage(TextResources.messages[8]);
            }
            closeInfoDialog();
        }
        else if (label.equals("\u041d\u0430\u0437\u0430\u0434")) {
            closeInfoDialog();
        }
    }

    /**
     * Dropping the field references ends the form's life here. A later OK can only come from a new
     * form built in onAction.
     */
    private void closeInfoDialog() {
        infoForm = null;
        numberField = null;
        textField = null;
        MainCanvas.setCurrent(MainCanvas.getInstance());
    }

    private void setMenu(final MenuPanel menuPanel, final short[] array) {
        menuPanel.openSubMenu(SectionScreen.buildItems(array, MenuLabels.toLabels(array)));
    }

    protected final void closePanel() {
        super.closePanel();
        resetDrawing();
    }

    /**
     * Sets the row's focus flag, which the other methods read as its mark, and shows the shared
     * mark icon in column 0.
     */
    private void markSong(final int n) {
        playlist.getItem(n).setFocused(true);
        playlist.getItem(n).setItemAt(0, selectedMark);
    }

    /**
     * Clears the mark and restores the source icon by the same type-2 rule used when the rows were
     * built.
     */
    private void unmarkSong(final int n) {
        playlist.getItem(n).setFocused(false);
        final TrackInfo song = (TrackInfo)playlist.getItem(n).getUserData();
        if (song.getSourceType() == 2) {
            playlist.getItem(n).setItemAt(0, localIcon);
        }
        else {
            playlist.getItem(n).setItemAt(0, networkIcon);
        }
    }

    /**
     * The volume bar holds the level. It is stepped only below 100 (or above 0 in volumeDown), and
     * its new value is then pushed to the player, so the two stay in step.
     */
    private void volumeUp() {
        if (volumeControl.getVolume() != 100) {
            volumeControl.volumeUp();
            player.setVolume(volumeControl.getVolume());
        }
    }

    private void volumeDown() {
        if (volumeControl.getVolume() != 0) {
            volumeControl.volumeDown();
            player.setVolume(volumeControl.getVolume());
        }
    }

    /**
     * Flips the wrap flag and keeps panelsHidden equal to it. Callers must run layoutContent
     * afterwards so the lyrics get their new size.
     */
    private void toggleLyrics() {
        panelsHidden = !lyricsView.isWrapText();
        lyricsView.setWrapText(panelsHidden);
    }

    protected final boolean handleSystemKey(final int n) {
        return false;
    }

    /**
     * Always reports a change, so every size event is handled as a real resize.
     */
    protected final boolean hasSizeChanged(final int n, final int n2) {
        return true;
    }

    /**
     * When the panel in mode 1 is the delete confirmation and the key is 7 or 1, every row is
     * deleted from the last one down, then the player unloads its playlist. Either way the normal
     * soft key labels come back before the base handler closes the panel.
     */
    protected final void onPanelKey(final int n) {
        if (super.mode == 1 && confirmState == 1 && (n == 7 || n == 1)) {
            for (int n2 = playlist.getItemCount() - 1; n2 >= 0; --n2) {
                playlist.deleteItem(n2);
            }
            player.unloadPlaylist();
        }
        super.softKeyBar.setTexts(TextResources.navLabels[0], TextResources.navLabels[1]);
        super.onPanelKey(n);
    }
}
