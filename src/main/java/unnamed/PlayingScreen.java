package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class PlayingScreen extends BaseScreen2 implements CommandListener {
    private static TextBuilder logger = TextBuilder.of("ViewPlaying");
    private static String[] statusLines = { "", "" };
    // --- Colors & theme ---
    private int itemTextColor = 16777215;
    private int itemBackgroundColor = 12961221;
    private int selectionColor = 16572417;
    private int defaultColor = 0;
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
    private ProgressBar volumeBar;
    private HintOverlay toolbar;
    private TreeList playlist;
    private ScrollableTextList lyricsView;
    private SpectrumView statusIcon;
    private VolumeBar volumeControl;
    private ScrollBar progressIndicator;
    // --- State ---
    private boolean fullRedraw;
    private boolean panelsHidden;
    private boolean lyricsActive = false;
    private boolean initialized = false;
    private byte lastState = 0;
    private int lyricIndex;
    private int playingIndex = -1;
    private int currentPosition;
    private int duration;
    private int lyricsHeight;
    // --- Strings ---
    private String searchPrompt = "\u041f\u043e\u0438\u0441\u043a \u0442\u0435\u043a\u0441\u0442\u0430...";
    private String notFoundText = "\u0422\u0435\u043a\u0441\u0442 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d";
    private String helpTextWindow = "9 - \u041f\u043e\u0438\u0441\u043a \u0442\u0435\u043a\u0441\u0442\u043e\u0432, \u0432 \u043e\u043a\u043d\u0435.";
    private String helpTextPlayer = "9 - \u041f\u043e\u0438\u0441\u043a \u0442\u0435\u043a\u0441\u0442\u043e\u0432, \u0432 \u043f\u043b\u0435\u0435\u0440.";
    private String credits = "GGMusic. \u041f\u0435\u0440\u0435\u0432\u043e\u0434: translator_one & translator_two";
    // --- Bounds arrays (4 elements each: x, y, w, h) ---
    private int[] volumeBounds = new int[4];
    private int[] toolbarBounds = new int[4];
    private int[] playlistBounds = new int[4];
    private int[] lyricsBounds = new int[4];
    private int[] statusBounds = new int[4];
    private int[] sliderBounds = new int[4];
    private int[] progressBounds = new int[4];
    private int[] softkeyBounds = new int[4];
    // --- Forms ---
    private Form infoForm;
    private TextField bodyField;
    private TextField nameField;
    private static final String[] helpLines = new String[] {
        "OK - \u0412\u043e\u0441\u043f\u0440. 0 - \u0421\u0442\u043e\u043f 5 - \u041c\u0435\u043d\u044e 1/7 - \u0417\u0432\u0443\u043a 4/6 - \u041f\u0440\u043e\u043a\u0440\u0443\u0442\u043a\u0430 \u0432\u0432\u0435\u0440\u0445/\u0432\u043d\u0438\u0437 # - \u0418\u043d\u0435\u0442 2 - \u041e\u0442\u043c\u0435\u0442\u0438\u0442\u044c \u201c\u041d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u044f\u201d - \u0421\u043c\u0435\u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0430 \u201c\u0412\u044b\u0431\u043e\u0440\u201d - \u0412\u044b\u0431\u043e\u0440 \u0432 \u043c\u0435\u043d\u044e\u2026",
    };
    private static final String[] errorMessages = new String[] {
        "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0444\u0430\u0439\u043b" // "bad file"
    };
    private static boolean firstTime = true;
    private static boolean songChanged = false;
    private static String[] currentLines; // lines currently shown in the soft key bar
    private PlayManager player;
    private byte confirmState; // confirm state
    private long frameTime;
    private long lastFrameTime;
    private int[] lyricTimes;
    // --- Layout item cache (reusable for playlist icons, etc.) ---
    private LayoutItem unplayableIcon;
    private LayoutItem songIcon;
    private LayoutItem selectedMark;

    public final void update() {
        player = Controller.getInstance().getPlayManager();
        fullRedraw = true;
        if (volumeBar == null) {
            volumeBar = new ProgressBar();
        }
        if (toolbar == null) {
            toolbar = new HintOverlay();
        }
        if (playlist == null) {
            playlist = new TreeList(buildPlaylistItems(), UiUtil.smallFont);
            playlist.setSelectedIndex(0);
        }
        if (lyricsView == null) {
            lyricsView = new ScrollableTextList(UiUtil.defaultFont);
            lyricsHeight = lyricsView.rowHeight;
        }
        if (super.display == null) {
            super.display = new MarqueeLabel(UiUtil.smallFont);
        }
        if (volumeControl == null) {
            volumeControl = new VolumeBar();
        }
        if (progressIndicator == null) {
            progressIndicator = new ScrollBar();
        }
        if (statusIcon == null) {
            statusIcon = new SpectrumView();
        }
        if (playlist.getItemCount() != player.getItemCount()) {
            playlist.setItems(buildPlaylistItems());
            playlist.updateLayout();
        }
        if (playingIndex >= 0 && playingIndex < playlist.getItemCount()) {
            playlist.getItem(playingIndex).setBackColor(selectionColor);
        }
        final PlayingScreen screen = this;
        if (screen.player.getCurrentTaskState() == 2) {
            screen.playlist.setSelectedIndex(screen.player.getCurrentIndex());
        }
        initialized = true;
        if (PlayingScreen.firstTime) {
            PlayingScreen.firstTime = false;
            if (Controller.getInstance().isImeiGenerated()) {
                BaseScreen2.showNewHelp();
            }
            if (Controller.getInstance().getSettings().getKeyTone() == 0) {
                player.selectIndex(player.getCurrentIndex());
            }
        }
    }

    public final void paintContent2(final Graphics graphics) {
        if (!initialized) {
            return;
        }
        if (fullRedraw) {
            graphics.setColor(3881787);
            graphics.setClip(0, 0, width, height);
            graphics.fillRect(0, 0, width, height);
            resetDrawing();
            fullRedraw = false;
        }
        super.display.paint(graphics);
        lyricsView.draw(graphics);
        if (!panelsHidden) {
            toolbar.draw(graphics);
            playlist.paint(graphics);
            volumeBar.draw(graphics);
            volumeControl.draw(graphics);
            progressIndicator.draw(graphics);
            statusIcon.draw(graphics);
        }
        frameTime = System.currentTimeMillis() - lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
    }

    public final void onKeyPressed(final int keyCode) {
        final int n = keyCode;
        MenuPanel menuPanel;
        MenuItem[] array;
        switch (n) {
        case 1: {
            final short[] menuSetR = MenuLabels.playerControlMenu;
            array = BaseScreen2.buildItems(menuSetR, MenuLabels.toLabels(menuSetR));
            MenuLabels.applyIds(array);
            final PlayingScreen screen = this;
            menuPanel = screen.createMenu(screen.width / 2, 70 * screen.height / 100, array);
            menuPanel.setBounds(0, 0 + screen.width, 0 + screen.height - screen.topMargin - menuPanel.getHeight(), 0 + screen.height - screen.topMargin);
            return;
        }
        case 2: {
            throw new CodedRuntimeException((byte)10);
        }
        case 3:
        case 4:
        case 14:
        case 16:
            if (panelsHidden) {
                return;
            }
            final int scrollKey = n;
            try {
                if (false) {
                    throw (ErrorCodeException)null;
                }
                if (playlist.getItemCount() > 0) {
                    playlist.handleKeyCode(scrollKey);
                    progressIndicator.setProgress(playlist.getItemCount(), playlist.getVisibleCount(), playlist.getFirstVisibleIndex());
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
            if (!panelsHidden && (selectedIndex = playlist.getSelectedIndex()) >= 0 && selectedIndex < playlist.getItemCount()) {
                if (playlist.getItem(selectedIndex).isFocused()) {
                    deselectSong(selectedIndex);
                }
                else {
                    selectSong(selectedIndex);
                }
            }
            MainCanvas.getInstance().resetKeys();
            return;
        }
        case 15: {
            if (panelsHidden) {
                return;
            }
            final PlayingScreen playingScreen2 = this;
            if (playingScreen2.playlist.getSelectedIndex() >= 0 && playingScreen2.playlist.getSelectedIndex() <= playingScreen2.playlist.getItemCount() - 1) {
                final TrackInfo mmsInfo = (TrackInfo)playingScreen2.playlist.getItem(playingScreen2.playlist.getSelectedIndex()).getUserData();
                if (mmsInfo.getSourceType() == 1) {
                    if (mmsInfo.hasExtra()) {
                        array = BaseScreen2.buildItems(MenuLabels.moveMenuSequence, MenuLabels.toLabels(MenuLabels.moveMenuSequence));
                    }
                    else {
                        array = BaseScreen2.buildItems(MenuLabels.moveMenu, MenuLabels.toLabels(MenuLabels.moveMenu));
                    }
                }
                else {
                    array = BaseScreen2.buildItems(MenuLabels.moveInfoMenu, MenuLabels.toLabels(MenuLabels.moveInfoMenu));
                }
                MenuLabels.applyIds(array);
                menuPanel = playingScreen2.createMenu(playingScreen2.width / 2, 70 * playingScreen2.height / 100, array);
                int selectedY = playingScreen2.playlist.getSelectedY();
                if (selectedY + menuPanel.getHeight() > 0 + playingScreen2.height - playingScreen2.topMargin) {
                    selectedY = 0 + playingScreen2.height - playingScreen2.topMargin - menuPanel.getHeight();
                }
                menuPanel.setBounds((playingScreen2.width - menuPanel.getWidth()) / 2, 0 + playingScreen2.width, selectedY, 0 + playingScreen2.height - playingScreen2.topMargin);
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
            final PlayingScreen playingScreen3 = this;
            if (playingScreen3.player.isReady()) {
                playingScreen3.toggleLyrics();
                playingScreen3.layoutContent();
            }
            else {
                try {
                    playingScreen3.player.downloadCurrent();
                }
                catch (ErrorCodeException ex2) {}
            }
            MainCanvas.getInstance().resetKeys();
            return;
        }
        case 20: {
            final PlayingScreen playingScreen4 = this;
            if (PlayManager.isRepeat()) {
                playingScreen4.volumeControl.setMuted(false);
                playingScreen4.player.setRepeat(false);
            }
            else {
                playingScreen4.volumeControl.setMuted(true);
                playingScreen4.player.setRepeat(true);
            }
            MainCanvas.getInstance().resetKeys();
            return;
        }
        default:
            return;
        }
    }

    public final void onAction(MenuPanel menuPanel, final short actionId) {
        boolean b = true;
        switch (actionId) {
        case 3: {
            setMenu(menuPanel, MenuLabels.moreMenu);
            b = false;
            break;
        }
        case 8: {
            final MenuPanel menuPanel2 = menuPanel;
            final PlayingScreen playingScreen = this;
            final TreeNode2[] playlists = playingScreen.player.getPlaylists();
            if (playlists.length > 0) {
                final MenuItem[] items = new MenuItem[playlists.length];
                for (int i = 0; i < items.length; ++i) {
                    items[i] = new MenuItem((short)1001, playlists[i].getName());
                    items[i].setTag(playlists[i]);
                }
                menuPanel2.openSubMenu(items);
            }
            b = false;
            break;
        }
        case 9: {
            final String s = "\u0412\u044b \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u044d\u0442\u043e\u0442 \u0441\u043f\u0438\u0441\u043e\u043a?";
            final PlayingScreen playingScreen2 = this;
            playingScreen2.cancel();
            playingScreen2.open((byte)1, s);
            playingScreen2.display.setTexts("OK", "\u041e\u0442\u043c\u0435\u043d\u0430");
            playingScreen2.markDirty();
            confirmState = 1;
            return;
        }
        case 22: {
            final PlayingScreen playingScreen3 = this;
            if (playingScreen3.player.getCurrentTaskState() == 2) {
                menuPanel.openSubMenu(BaseScreen2.buildItems(MenuLabels.pauseControlMenu, MenuLabels.toLabels(MenuLabels.pauseControlMenu)));
            }
            else {
                menuPanel.openSubMenu(BaseScreen2.buildItems(MenuLabels.playControlMenu, MenuLabels.toLabels(MenuLabels.playControlMenu)));
            }
            b = false;
            break;
        }
        case 14: {
            if (playlist.canMoveUp()) {
                final int selectedIndex = playlist.getSelectedIndex();
                final LayoutItem item = playlist.getItem(selectedIndex).getItem(1);
                final LayoutItem item2 = playlist.getItem(selectedIndex - 1).getItem(1);
                playlist.getItem(selectedIndex).setItemAt(1, item2);
                playlist.getItem(selectedIndex - 1).setItemAt(1, item);
                player.moveItem((byte)2, selectedIndex);
                playlist.moveItemUp();
                playingIndex = player.getCurrentIndex();
                break;
            }
            break;
        }
        case 15: {
            if (playlist.canMoveDown()) {
                final int selectedIndex2 = playlist.getSelectedIndex();
                final LayoutItem item3 = playlist.getItem(selectedIndex2).getItem(1);
                final LayoutItem item4 = playlist.getItem(selectedIndex2 + 1).getItem(1);
                playlist.getItem(selectedIndex2).setItemAt(1, item4);
                playlist.getItem(selectedIndex2 + 1).setItemAt(1, item3);
                player.moveItem((byte)8, selectedIndex2);
                playlist.moveItemDown();
                playingIndex = player.getCurrentIndex();
                break;
            }
            break;
        }
        case 17: {
            final MenuItem[] items2 = BaseScreen2.buildItems(MenuLabels.playModeMenu, MenuLabels.toLabels(MenuLabels.playModeMenu));
            menuPanel.openSubMenu(items2);
            b = false;
            break;
        }
        case 18: {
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
                b = false;
                break;
            }
            break;
        }
        case 1001: {
            final MenuPanel menuPanel3 = menuPanel;
            final PlayingScreen playingScreen4 = this;
            final MenuItem item5 = menuPanel3.getItem(menuPanel3.getSelectedIndex());
            final TreeNode2 bookmark = (TreeNode2)item5.getTag();
            int n = 0;
            boolean b2 = false;
            for (int j = 0; j < playingScreen4.playlist.getItemCount(); ++j) {
                if (playingScreen4.playlist.getItem(j).isFocused()) {
                    b2 = true;
                    ++n;
                }
            }
            if (b2) {
                final TrackInfo[] array = new TrackInfo[n];
                int n2 = 0;
                for (int k = 0; k < playingScreen4.playlist.getItemCount(); ++k) {
                    if (playingScreen4.playlist.getItem(k).isFocused()) {
                        array[n2] = (TrackInfo)playingScreen4.playlist.getItem(k).getUserData();
                        ++n2;
                    }
                }
                playingScreen4.player.addItemsTo(array, bookmark);
            }
            else {
                final TrackInfo item6 = (TrackInfo)playingScreen4.playlist.getItem(playingScreen4.playlist.getSelectedIndex()).getUserData();
                playingScreen4.player.addItemTo(item6, bookmark);
            }
            playingScreen4.showMessage(TextResources.messages[3]);
            return;
        }
        case 26: {
            final TrackInfo mmsInfo = (TrackInfo)playlist.getItem(playlist.getSelectedIndex()).getUserData();
            final String string = new StringBuffer().append(TextResources.helpTexts[0]).append("\u300A").append(mmsInfo.getTitle()).append("\u300B").append("-- ").append(mmsInfo.getPerformer()).append(TextResources.helpTexts[1]).toString();
            final String s2 = TextResources.callTexts[0];
            final String s3 = TextResources.callTexts[1];
            final String s4 = TextResources.callTexts[2];
            final PlayingScreen playingScreen5 = this;
            final String string2 = string;
            final String s5 = s2;
            final String s6 = s3;
            final String s7 = s4;
            int length = 50;
            if (string2.length() > length) {
                length = 50 + string2.length();
            }
            playingScreen5.infoForm = new Form(s5);
            playingScreen5.nameField = new TextField(s6, "", 13, 3);
            playingScreen5.bodyField = new TextField(s7, string2, length, 0);
            playingScreen5.infoForm.append(playingScreen5.nameField);
            playingScreen5.infoForm.append(playingScreen5.bodyField);
            playingScreen5.infoForm.addCommand(new Command("OK", 4, 1));
            playingScreen5.infoForm.addCommand(new Command("\u041d\u0430\u0437\u0430\u0434", 2, 1));
            playingScreen5.infoForm.setCommandListener(playingScreen5);
            MainCanvas.setCurrent2(playingScreen5.infoForm);
            break;
        }
        case 27: {
            addToDownloadList();
            return;
        }
        case 34: {
            if (playlist.getSelectedIndex() >= 0 && playlist.getSelectedIndex() <= playlist.getItemCount() - 1) {
                final int selectedIndex3 = playlist.getSelectedIndex();
                final TrackInfo mmsInfo2 = (TrackInfo)playlist.getItem(selectedIndex3).getUserData();
                if (mmsInfo2.getSourceType() == 1) {
                    if (mmsInfo2.hasExtra()) {
                        menuPanel.openSubMenu(BaseScreen2.buildItems(MenuLabels.markListMenuSequence, MenuLabels.toLabels(MenuLabels.markListMenuSequence)));
                    }
                    else {
                        menuPanel.openSubMenu(BaseScreen2.buildItems(MenuLabels.markListMenu, MenuLabels.toLabels(MenuLabels.markListMenu)));
                    }
                }
                else {
                    menuPanel.openSubMenu(BaseScreen2.buildItems(MenuLabels.markListInfoMenu, MenuLabels.toLabels(MenuLabels.markListInfoMenu)));
                }
                b = false;
                break;
            }
            return;
        }
        case 37: {
            try {
                final TrackInfo mmsInfo3 = (TrackInfo)playlist.getItem(playlist.getSelectedIndex()).getUserData();
                ActionDispatcher.dispatch(mmsInfo3.getExtra());
            }
            catch (Exception ex) {
            }
            break;
        }
        case 38: {
            final int selectedIndex4 = menuPanel.getSelectedIndex();
            getSelectedSong().setIndex((byte)selectedIndex4);
            break;
        }
        case 48: {
            if (!panelsHidden) {
                menuPanel.openSubMenu(BaseScreen2.buildItems(MenuLabels.textModeMenu, MenuLabels.toLabels(MenuLabels.textModeMenu)));
            }
            else {
                menuPanel.openSubMenu(BaseScreen2.buildItems(MenuLabels.backToPlayerTextMenu, MenuLabels.toLabels(MenuLabels.backToPlayerTextMenu)));
            }
            b = false;
            break;
        }
        case 49:
        case 85: {
            toggleLyrics();
            layoutContent();
            break;
        }
        case 50: {
            final PlayingScreen playingScreen6 = this;
            if (!lyricsActive) {
                try {
                    playingScreen6.player.downloadCurrent();
                }
                catch (ErrorCodeException ex2) {}
            }
            break;
        }
        case 68: {
            final int selectedIndex5 = playlist.getSelectedIndex();
            if (selectedIndex5 >= 0 && selectedIndex5 < playlist.getItemCount()) {
                selectSong(selectedIndex5);
                break;
            }
            break;
        }
        case 69: {
            final int selectedIndex6 = playlist.getSelectedIndex();
            if (selectedIndex6 >= 0 && selectedIndex6 < playlist.getItemCount()) {
                deselectSong(selectedIndex6);
            }
            break;
        }
        case 70: {
            for (int itemCount = playlist.getItemCount(), l = 0; l < itemCount; ++l) {
                selectSong(l);
            }
            break;
        }
        case 71: {
            for (int itemCount2 = playlist.getItemCount(), index = 0; index < itemCount2; ++index) {
                deselectSong(index);
            }
            break;
        }
        case 75: {
            final MenuPanel panel = menuPanel;
            final PlayingScreen screen = this;
            short[] array2 = null;
            final int selectedIndex2 = screen.playlist.getSelectedIndex();
            if (screen.playlist.hasMarkedInRange(0, screen.playlist.getItemCount() - 1)) {
                if (screen.playlist.getItem(selectedIndex2).isFocused()) {
                    array2 = MenuLabels.deleteMarkMenu;
                }
                else {
                    array2 = MenuLabels.markUnmarkMenu;
                }
            }
            else {
                array2 = MenuLabels.markMenu;
            }
            screen.setMenu(panel, array2);
            b = false;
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
            int index2 = 0;
            for (int m = playlist.getItemCount() - 1; m >= 0; --m) {
                if (playlist.getItem(m).isFocused()) {
                    removeSongAt(m);
                    index2 = 1;
                }
            }
            if (index2 == 0) {
                removeSongAt(playlist.getSelectedIndex());
            }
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
            final PlayingScreen screen = this;
            if (screen.player.getCurrentTaskState() == 2) {
                try {
                    screen.player.pause();
                }
                catch (ErrorCodeException ex3) {}
                break;
            }
            break;
        }
        case 86: {
            final TrackInfo mmsInfo4 = (TrackInfo)playlist.getItem(playlist.getSelectedIndex()).getUserData();
            final TrackScreen songShare = new TrackScreen();
            songShare.setTitle(mmsInfo4.describe());
            ScreenManager.getInstance().enqueueScreen(songShare);
            break;
        }
        default: {
            handleCommand(actionId);
            break;
        }
        }
        if (b) {
            cancel();
        }
    }

    private void removeSongAt(final int n) {
        if (n == playingIndex) {
            playingIndex = -1;
            stopPlayback();
        }
        player.removeItem(n);
        playlist.removeAt(n);
        playingIndex = player.getCurrentIndex();
    }

    public final void onResume() {
        if (!initialized) {
            return;
        }
        final PlayingScreen screen = this;
        if (screen.player.getCurrentTaskState() == 2 != screen.toolbar.isBadgeShown()) {
            screen.toolbar.enable();
        }
        if (screen.duration != screen.player.getTrackLength()) {
            screen.duration = screen.player.getTrackLength();
            screen.volumeBar.setTotalText(StringUtils.formatTime(screen.duration));
        }
        if (screen.currentPosition != screen.player.getTrackPosition()) {
            screen.currentPosition = screen.player.getTrackPosition();
            screen.volumeBar.setElapsedText(StringUtils.formatTime(screen.currentPosition));
            if (screen.duration > 0) {
                screen.volumeBar.setPercent(screen.currentPosition * 100 / screen.duration);
            }
            else {
                screen.volumeBar.setPercent(0);
            }
        }
        final byte state;
        if ((state = screen.player.getState()) != screen.lastState) {
            screen.lastState = state;
            switch (state) {
                case 2: {
                    try {
                        final String message;
                        if (LyricParser.parse(message = screen.player.getMessage())) {
                            screen.lyricsView.setItems(LyricParser.getLines());
                            screen.lyricTimes = LyricParser.getTimes();
                            screen.lyricIndex = 0;
                            screen.lyricsView.selectItem(screen.lyricIndex, screen.lyricTimes.length > 1 ? screen.lyricTimes[1] - screen.lyricTimes[0] : 60, screen.frameTime);
                            screen.lyricsActive = true;
                        }
                    }
                    catch (RuntimeException ex) {
                    }
                    break;
                }
                case 1: {
                    screen.lyricsView.reset();
                    screen.lyricsView.setText(screen.searchPrompt);
                    screen.lyricsActive = false;
                    break;
                }
                case 3: {
                    screen.lyricsView.reset();
                    screen.lyricsView.setText(screen.notFoundText);
                    screen.lyricsActive = false;
                    break;
                }
                case 4: {
                    screen.lyricsView.reset();
                    screen.lyricsActive = false;
                    break;
                }
            }
        }
        if (state == 4) {
            if (screen.player.getCurrentTaskState() == 6) {
                screen.lyricsView.setText(screen.credits);
            }
            else if (screen.panelsHidden) {
                screen.lyricsView.setText(screen.helpTextPlayer);
            }
            else {
                screen.lyricsView.setText(screen.helpTextWindow);
            }
        }
        if (screen.lyricsActive) {
            boolean selectionChanged = false;
            while (screen.lyricIndex < screen.lyricTimes.length - 1 && screen.lyricTimes[screen.lyricIndex + 1] <= screen.currentPosition) {
                ++screen.lyricIndex;
                selectionChanged = true;
            }
            while (screen.lyricIndex > 0 && screen.lyricTimes[screen.lyricIndex] > screen.currentPosition) {
                --screen.lyricIndex;
                selectionChanged = true;
            }
            if (selectionChanged && screen.frameTime < 1000L) {
                if (screen.lyricIndex < screen.lyricTimes.length - 1) {
                    screen.lyricsView.selectItem(screen.lyricIndex, screen.lyricTimes[screen.lyricIndex + 1] - screen.lyricTimes[screen.lyricIndex], screen.frameTime);
                }
                else {
                    screen.lyricsView.selectItem(screen.lyricIndex, 60, screen.frameTime);
                }
            }
        }
        if (screen.player.takeUpdatedFlag()) {
            songChanged = true;
            for (int itemCount = screen.playlist.getItemCount(), i = 0; i < itemCount; ++i) {
                screen.playlist.getItem(i).setBackColor(screen.itemBackgroundColor);
            }
            screen.playingIndex = screen.player.getCurrentIndex();
            if (screen.playingIndex >= 0 && screen.playingIndex < screen.playlist.getItemCount()) {
                screen.playlist.setSelectedIndex(screen.playingIndex);
                screen.playlist.getItem(screen.playingIndex).setBackColor(screen.selectionColor);
            }
        }
        if (screen.player.takeStateChanged()) {
            PlayingScreen.currentLines = PlayingScreen.errorMessages;
            screen.display.setMarqueeTexts(PlayingScreen.currentLines);
        }
        if (screen.player.isCurrentPlayable()) {
            screen.statusIcon.setPercent(screen.player.getLoadState());
            if (!screen.statusIcon.getShowPercent()) {
                screen.statusIcon.showPercentText();
            }
        }
        else if (screen.player.getCurrentTaskState() == 2) {
            if (!screen.statusIcon.getRunning()) {
                screen.statusIcon.start();
            }
        }
        else {
            if (screen.statusIcon.getRunning()) {
                screen.statusIcon.stop();
                if (screen.player.getCurrentTaskState() == 3) {
                    screen.statusIcon.clearDirty();
                }
            }
            if (screen.statusIcon.getShowPercent()) {
                screen.statusIcon.hidePercent();
            }
        }
        // the playing song's row, when the list shows it
        boolean rowShown = screen.playingIndex >= 0 && screen.playingIndex < screen.playlist.getItemCount();
        if (Controller.getInstance().getSettings().getSound() == 0) {
            if (screen.player.getCurrentTaskState() == 6) {
                if (PlayingScreen.currentLines != PlayingScreen.helpLines) {
                    screen.display.setMarqueeTexts(PlayingScreen.currentLines = PlayingScreen.helpLines);
                }
            }
            else if ((PlayingScreen.songChanged || PlayingScreen.currentLines != PlayingScreen.statusLines) && rowShown) {
                PlayingScreen.songChanged = false;
                PlayingScreen.statusLines[0] = new StringBuffer().append("\u0418\u0433\u0440\u0430\u0435\u0442: ").append(((TrackInfo)screen.playlist.getItem(screen.playingIndex).getUserData()).getTitle()).toString();
                PlayingScreen.statusLines[1] = "OK - \u041f\u0430\u0443\u0437\u0430 0 - \u0421\u0442\u043e\u043f 2/8 - \u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0430\u044f \u043f\u0435\u0441\u043d\u044f/\u0441\u043b\u0435\u0434\u0443\u044e\u0449\u0430\u044f \u043f\u0435\u0441\u043d\u044f 5 - \u041c\u0435\u043d\u044e 1/7 - \u0417\u0432\u0443\u043a 4/6 - \n\u041f\u0440\u043e\u043a\u0440\u0443\u0442\u043a\u0430 \u0432\u0432\u0435\u0440\u0445/\u0432\u043d\u0438\u0437 * - \u0422\u0438\u0445\u0438\u0439 \u0440\u0435\u0436\u0438\u043c \u201c\u041d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u044f\u201d - \u0421\u043c\u0435\u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0430 \u201c\u0412\u044b\u0431\u043e\u0440\u201d - \u0412\u044b\u0431\u043e\u0440 \u0432 \u043c\u0435\u043d\u044e\u2026";
                screen.display.setMarqueeTexts(PlayingScreen.currentLines = PlayingScreen.statusLines);
            }
        }
        else {
            if (!screen.display.isSelected()) {
                screen.display.markSelected(true);
            }
            if (PlayingScreen.currentLines != PlayingScreen.statusLines) {
                PlayingScreen.statusLines[0] = TimeStamper.timeText;
                PlayingScreen.statusLines[1] = "";
                screen.display.setMarqueeTexts(PlayingScreen.currentLines = PlayingScreen.statusLines);
            }
            if (PlayingScreen.songChanged && rowShown) {
                PlayingScreen.songChanged = false;
                PlayingScreen.statusLines[0] = new StringBuffer().append("\u0418\u0433\u0440\u0430\u0435\u0442: ").append(((TrackInfo)screen.playlist.getItem(screen.playingIndex).getUserData()).getTitle()).toString();
            }
            PlayingScreen.statusLines[1] = TimeStamper.timeText;
        }
    }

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
        final PlayingScreen screen = this;
        screen.softkeyBounds[0] = left;
        screen.softkeyBounds[1] = top + sh - screen.topMargin;
        screen.softkeyBounds[2] = sw;
        screen.softkeyBounds[3] = screen.topMargin;
        if (screen.panelsHidden) {
            screen.lyricsBounds[0] = left;
            screen.lyricsBounds[1] = top;
            screen.lyricsBounds[2] = sw;
            screen.lyricsBounds[3] = sh - screen.softkeyBounds[3];
        }
        else {
            final int width = UiResources.getImage(UiResources.iconPlayer).getWidth();
            final int height = UiResources.getImage(UiResources.iconPlayer).getHeight();
            screen.toolbarBounds[0] = sw - width;
            screen.toolbarBounds[1] = top + sh - screen.softkeyBounds[3] - height - 1;
            screen.toolbarBounds[2] = width;
            screen.toolbarBounds[3] = height;
            screen.statusBounds[3] = screen.toolbarBounds[3];
            screen.statusBounds[0] = left;
            screen.statusBounds[1] = screen.toolbarBounds[1];
            screen.statusBounds[2] = sw - screen.toolbarBounds[2] - 1;
            screen.volumeBounds[3] = 7;
            screen.volumeBounds[0] = left;
            screen.volumeBounds[1] = screen.toolbarBounds[1] - screen.volumeBounds[3] - 1;
            screen.volumeBounds[2] = sw;
            screen.lyricsHeight = sh / 10;
            if (screen.lyricsView != null && screen.lyricsHeight < screen.lyricsView.rowHeight) {
                screen.lyricsHeight = screen.lyricsView.rowHeight;
            }
            screen.lyricsBounds[0] = left;
            screen.lyricsBounds[1] = top;
            screen.lyricsBounds[2] = sw;
            screen.lyricsBounds[3] = screen.lyricsHeight;
            screen.sliderBounds[0] = left;
            screen.sliderBounds[1] = screen.lyricsBounds[1] + screen.lyricsBounds[3] + 1;
            screen.sliderBounds[2] = 7;
            screen.sliderBounds[3] = screen.volumeBounds[1] - screen.sliderBounds[1] - 1;
            screen.progressBounds[1] = screen.sliderBounds[1];
            screen.progressBounds[2] = 7;
            screen.progressBounds[0] = sw - screen.progressBounds[2];
            screen.progressBounds[3] = screen.sliderBounds[3];
            screen.playlistBounds[0] = screen.sliderBounds[2] + 1;
            screen.playlistBounds[1] = screen.sliderBounds[1];
            screen.playlistBounds[2] = sw - screen.sliderBounds[2] - screen.progressBounds[2] - 2;
            screen.playlistBounds[3] = screen.sliderBounds[3];
        }
        screen.volumeBar.setBounds(screen.volumeBounds[0], screen.volumeBounds[1], screen.volumeBounds[2], screen.volumeBounds[3]);
        screen.toolbar.setBounds(screen.toolbarBounds[0], screen.toolbarBounds[1], screen.toolbarBounds[2], screen.toolbarBounds[3]);
        screen.playlist.setBounds(screen.playlistBounds[0], screen.playlistBounds[1], screen.playlistBounds[2], screen.playlistBounds[3]);
        screen.lyricsView.setBounds(screen.lyricsBounds[0], screen.lyricsBounds[1], screen.lyricsBounds[2], screen.lyricsBounds[3]);
        screen.display.setBounds(screen.softkeyBounds[0], screen.softkeyBounds[1], screen.softkeyBounds[2], screen.softkeyBounds[3], UiUtil.smallFont);
        screen.volumeControl.setBounds(screen.sliderBounds[0], screen.sliderBounds[1], screen.sliderBounds[2], screen.sliderBounds[3]);
        screen.progressIndicator.setBounds(screen.progressBounds[0], screen.progressBounds[1], screen.progressBounds[2], screen.progressBounds[3]);
        screen.statusIcon.setBounds(screen.statusBounds[0], screen.statusBounds[1], screen.statusBounds[2], screen.statusBounds[3]);
        screen.onResume();
        screen.volumeBar.layout();
        screen.toolbar.layout();
        screen.display.setFrameIds(screen.softkeyColors, 55, screen.borderColors, 45, screen.titleColors);
        screen.display.setTexts(TextResources.navLabels[0], TextResources.navLabels[1]);
        screen.statusIcon.layout();
        screen.lyricsView.layoutText();
        screen.playlist.updateLayout();
        screen.playlist.setSelectedIndex(screen.player.getCurrentIndex());
        screen.volumeControl.setVolume(PlayManager.getVolume());
        screen.volumeControl.layout();
        screen.progressIndicator.layout();
        screen.progressIndicator.setProgress(screen.playlist.getItemCount(), screen.playlist.getVisibleCount(), screen.playlist.getFirstVisibleIndex());
        if (screen.playingIndex >= 0 && screen.playingIndex < screen.playlist.getItemCount()) {
            screen.playlist.getItem(screen.playingIndex).setBackColor(screen.selectionColor);
        }
        resetDrawing();
    }

    protected final void releaseResources() {
    }

    // --- Helper methods ---
    private ItemNode[] buildPlaylistItems() {
        if (unplayableIcon == null) {
            unplayableIcon = BaseScreen2.createLayout(4);
            unplayableIcon.setPaddingX(0);
        }
        if (songIcon == null) {
            songIcon = BaseScreen2.createLayout(3);
            songIcon.setPaddingX(0);
        }
        if (selectedMark == null) {
            selectedMark = BaseScreen2.createLayout(6);
            selectedMark.setPaddingX(0);
        }
        final BaseElement[] entries;
        if ((entries = player.getItems()) == null || entries.length == 0) {
            return null;
        }
        final int length;
        final ItemNode[] array = new ItemNode[length = entries.length];
        for (int i = 0; i < length; ++i) {
            final TrackInfo mmsInfo = (TrackInfo)entries[i];
            final LayoutItem[] array2 = new LayoutItem[3];
            if (mmsInfo.getSourceType() == 2) {
                array2[0] = unplayableIcon;
            }
            else {
                array2[0] = songIcon;
            }
            array2[1] = new LayoutItem(String.valueOf(i + 1), false);
            final String performer = mmsInfo.getPerformer();
            final String title;
            if (performer != null && performer.length() >= 1) {
                array2[2] = new LayoutItem(new StringBuffer().append(performer).append("-").append(title = mmsInfo.getTitle()).append("(").append(StringUtils.formatTime(mmsInfo.getCurrentOffset())).append(")").toString(), true);
            }
            else {
                final String title2 = mmsInfo.getTitle();
                array2[2] = new LayoutItem(new StringBuffer().append(title2).append("(").append(StringUtils.formatTime(mmsInfo.getCurrentOffset())).append(")").toString(), true);
            }
            (array[i] = new ItemNode(array2, false)).setBackColor(itemBackgroundColor);
            array[i].setForeColor(itemTextColor);
            array[i].setUserData(mmsInfo);
            if (!mmsInfo.isEnabled()) {
                array[i].setBorderColor(0);
            }
        }
        return array;
    }

    private void resetDrawing() {
        toolbar.enable();
        volumeBar.markDirty();
        statusIcon.requestRedraw();
        volumeControl.invalidate();
        progressIndicator.invalidate();
        playlist.repaint();
        fullRedraw = true;
    }

    private void togglePlayPause() {
        if (playlist.getSelectedIndex() < 0 || playlist.getSelectedIndex() >= playlist.getItemCount()) {
            return;
        }
        if (playingIndex == playlist.getSelectedIndex()) {
            if (player.getCurrentTaskState() == 2) {
                try {
                    player.pause();
                    return;
                }
                catch (ErrorCodeException ex) {
                    return;
                }
            }
            if (player.getCurrentTaskState() != 1) {
                player.selectIndex(playingIndex);
                return;
            }
            if (player.getLoadState() >= 40) {
                player.resumeTask();
                return;
            }
        }
        else {
            player.selectIndex(playlist.getSelectedIndex());
        }
    }

    private void stopPlayback() {
        toolbar.startFirstAnimation(true);
        try {
            player.stop();
            playingIndex = -1;
            statusIcon.requestRedraw();
        }
        catch (ErrorCodeException ex) {}
    }

    private void playPrevious() {
        toolbar.startSecondAnimation(true);
        try {
            player.advance();
        }
        catch (RuntimeException ex) {}
    }

    private void playNext() {
        toolbar.startThirdAnimation(true);
        try {
            player.skip();
        }
        catch (RuntimeException ex) {}
    }

    public final void invalidate() {
        markDirty();
        resetDrawing();
    }

    private void showMessage(final String s) {
        cancel();
        open((byte)0, s);
        super.display.setTexts("OK", "");
        markDirty();
    }

    public final void onHide() {
    }

    private void setSongMenu(final MenuPanel menuPanel, final TrackInfo mmsInfo) {
        final String[] sources;
        final short[] array = new short[(sources = mmsInfo.getSources()).length];
        for (int i = 0; i < array.length; ++i) {
            array[i] = 38;
        }
        final MenuItem[] buildItems = BaseScreen2.buildItems(array, sources);
        MenuLabels.applyIds(buildItems);
        menuPanel.openSubMenu(buildItems);
    }

    private TrackInfo getSelectedSong() {
        return (TrackInfo)playlist.getItem(playlist.getSelectedIndex()).getUserData();
    }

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
            final TrackInfo mmsInfo = (TrackInfo)playlist.getItem(selectedIndex).getUserData();
            Controller.getInstance().getDownloadManager().download(mmsInfo);
        }
        showMessage("\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e \u0432 \u0441\u043f\u0438\u0441\u043e\u043a \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438.\u0412 \u0446\u0435\u043b\u044f\u0445 \u043e\u0431\u0435\u0441\u043f\u0435\u0447\u0435\u043d\u0438\u044f \u043a\u0430\u0447\u0435\u0441\u0442\u0432\u0430 \u043e\u043d\u043b\u0430\u0439\u043d-\u0438\u0433\u0440\u044b \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0438\u0434\u0435\u0442 \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438.\u041f\u0440\u043e\u0446\u0435\u0441\u0441 \u0431\u0443\u0434\u0435\u0442 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438.");
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        final String label = command.getLabel();
        if (label.equals("OK")) {
            final String string = nameField.getString();
            String s = bodyField.getString();
            if (!string.equals("")) {
                if ("".equals(s)) {
                    s = TextResources.helpTexts[2];
                }
                SmsSender.send(string, s);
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

    private void closeInfoDialog() {
        infoForm = null;
        nameField = null;
        bodyField = null;
        MainCanvas.setCurrent2(MainCanvas.getInstance());
    }

    private void setMenu(final MenuPanel menuPanel, final short[] array) {
        menuPanel.openSubMenu(BaseScreen2.buildItems(array, MenuLabels.toLabels(array)));
    }

    protected final void reset() {
        super.reset();
        resetDrawing();
    }

    private void selectSong(final int n) {
        playlist.getItem(n).setFocused(true);
        playlist.getItem(n).setItemAt(0, selectedMark);
    }

    private void deselectSong(final int n) {
        playlist.getItem(n).setFocused(false);
        final TrackInfo mmsInfo = (TrackInfo)playlist.getItem(n).getUserData();
        if (mmsInfo.getSourceType() == 2) {
            playlist.getItem(n).setItemAt(0, unplayableIcon);
        }
        else {
            playlist.getItem(n).setItemAt(0, songIcon);
        }
    }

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

    private void toggleLyrics() {
        panelsHidden = !lyricsView.isWrapText();
        lyricsView.setWrapText(panelsHidden);
    }

    protected final boolean handleSystemKey(final int n) {
        return false;
    }

    protected final boolean hasSizeChanged(final int n, final int n2) {
        return true;
    }

    protected final void resetOnKey(final int n) {
        if (super.mode == 1 && confirmState == 1 && (n == 7 || n == 1)) {
            for (int n2 = playlist.getItemCount() - 1; n2 >= 0; --n2) {
                playlist.deleteItem(n2);
            }
            player.unloadPlaylist();
        }
        super.display.setTexts(TextResources.navLabels[0], TextResources.navLabels[1]);
        super.resetOnKey(n);
    }
}
