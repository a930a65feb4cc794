/*
 * Presents downloads as a screen with two tabs, the download queue (tab 0) and the finished tracks
 * (tab 1), plus a text info view and a message for phones without storage. update() registers this
 * screen with the queue and, after onHide, refills both lists; layoutContent() computes geometry
 * and setMode() lazily builds the active tab. Keys reach onKeyPressed, which opens popup menus
 * answered in onAction; panels answer in onPanelKey and the two forms in commandAction. Queue
 * callbacks in onEvent edit rows in place, relying on the running row being followed by one
 * disabled progress row, which shifts later list indexes by one against queue indexes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Calls inherited helpers such as open, closeMenu, createMenu, buildItems and handleCommand, and
 * implements CommandListener for the rename and share forms.
 */
public final class DownloadScreen extends SectionScreen implements CommandListener {
    private TextBuilder resources = TextBuilder.of("ViewDownload");
    /**
     * When true the screen shows infoView with infoText instead of a tab; tab keeps its value, so
     * leaving info mode returns to the same tab.
     */
    private boolean infoMode;
    /**
     * Active view: 0 is the download queue, 1 the finished tracks, -1 the storage-unavailable
     * message; the switches over this value ignore any other value.
     */
    private byte tab = 0;
    private TreeList downloadedList;
    private TreeList downloadList;
    /**
     * areaX to areaHeight hold the content rectangle below the title strip and left of the scroll
     * bar, recomputed by updateInfoArea and setMode; message positions are derived from it.
     */
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;
    private ScrollBar scrollBar;
    private DownloadQueue downloadManager;
    /**
     * Title strip height is one text line plus 6 pixels; the tab labels are centred vertically
     * inside it.
     */
    private int titleHeight = UiUtil.fontHeight + 6;
    private int scrollWidth = 8;
    private int[] headerColors = { 7303023, 16777215, 6447714 };
    private int[] footerColors = { 6052956, 12369084, 5789784 };
    private int[] buttonColors = { 6447714, 0 };
    /**
     * Set by onHide; the next update() refills the lists from the download manager and then clears
     * it.
     */
    private boolean reloadPending;
    /**
     * Makes the next paintScreen clear the whole screen before drawing; set by invalidate and
     * cleared right after that clear.
     */
    private boolean needsRepaint;
    /**
     * Also set by onHide; while true, onEvent drops every queue callback because the lists are
     * about to be rebuilt, and update() clears it.
     */
    private boolean reloadRequested;
    private TextPager infoView;
    private String infoText;
    private int padding = 5;
    private Form renameForm = null;
    private Command okCommand;
    private Command backCommand;
    private TextField nameField;
    private TextField artistField;
    /**
     * Selected by index: 0 after a failure event, 1 before removing finished tracks, 2 when
     * removal fails, 3 before clearing the queue, 4 when starting a download throws.
     */
    private static final String[] errorMessages = { "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435.",
            "\u0415\u0441\u043b\u0438 \u0432\u044b \u0443\u0434\u0430\u043b\u044f\u0435\u0442\u0435 \u0444\u0430\u0439\u043b \u0432 \u0441\u043f\u0438\u0441\u043a\u0435,\u044d\u0442\u043e \u0442\u0430\u043a\u0436\u0435 \u0443\u0434\u0430\u043b\u0438\u0442 \u0444\u0430\u0439\u043b \u0438\u0437 \u043f\u0430\u043c\u044f\u0442\u0438 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430.",
            "\u041d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0444\u0430\u0439\u043b,\u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0435 \u0440\u0430\u0437 ",
            "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a?",
            "\u0421\u043a\u0430\u0447\u0430\u0442\u044c \u0443\u0434\u0430\u043b\u043e\u0441\u044c" };
    /**
     * Queue index reported by failure event 3; once the mode 2 panel is answered, that row is
     * turned back into a waiting row.
     */
    private int failedIndex;
    private Form shareForm;
    private TextField textField;
    private TextField numberField;
    private TextPanel progressGauge;
    /**
     * Cleared by the delete action so the next event 4 is swallowed once and the flag restored;
     * while true, event 4 turns a row into the running row.
     */
    private boolean ignoreFirstEvent = true;
    /**
     * Index 0 is shown when the queue is empty, index 1 when there are no finished tracks.
     */
    private static final String[] loadingMessages = { "\u041d\u0435\u0442 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u044e\u0449\u0438\u0445\u0441\u044f \u043f\u0435\u0441\u0435\u043d.",
            "\u041d\u0435\u0442 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043d\u044b\u0445 \u043f\u0435\u0441\u0435\u043d." };
    /**
     * Wrapped empty-list text for the active tab, or null when its list has rows; paintMessage
     * draws nothing while it is null.
     */
    private String[] messageLines;
    private int messageX;
    private int messageY;
    private int messagePadding = 2;
    private FramedLabel header;
    private String infoTitle;
    /**
     * Tab label positions in the title strip, computed in layoutContent; the tab1 fields place the
     * queue label and the tab2 fields the finished label.
     */
    private int tab1X;
    private int tabY;
    private int tab1Width;
    private int tab2X;
    private int tab2Y;
    private int tab2Width;
    /**
     * Starting value only; layoutContent replaces it with a ninth of the width left beside both
     * labels.
     */
    private int tabGap = 18;
    /**
     * Drawn left to right as the queue tab and the finished tab, matching tab values 0 and 1.
     */
    private static final String[] tabLabels = { " \u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0438 ",
            " \u0417\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043e " };
    /**
     * Wrapped storage-unavailable text for tab -1, filled by setMode and drawn centred at errorX,
     * errorY.
     */
    private String[] errorLines;
    private int errorX;
    private int errorY;
    private BorderFrame messageBox;
    /**
     * Creates the shared widgets on the first call, then, if storage is available, registers this
     * screen with the download queue and rebuilds the lists when the screen was hidden meanwhile.
     * Without storage the screen falls back to tab -1. It ends by reopening event handling and
     * requesting a full repaint.
     */
    public final void update() {
        if(scrollBar == null) {
            scrollBar = new ScrollBar();
        }
        if(header == null) {
            header = new FramedLabel(UiUtil.defaultFont);
            header.setText(null);
        }
        if(softKeyBar == null) {
            softKeyBar = new MarqueeLabel(UiUtil.defaultFont);
            softKeyBar.setMarqueeTexts(new String[] { "4/6 - \u041f\u0440\u043e\u043a\u0440\u0443\u0442\u043a\u0430 \u0432\u0432\u0435\u0440\u0445/\u0432\u043d\u0438\u0437 3 - \u041e\u0442\u043c\u0435\u0442\u0438\u0442\u044c \u041f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430 \u0432\u043e\u0437\u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \n,\u043b\u0435\u0432\u0430\u044f \u0438 \u043f\u0440\u0430\u0432\u0430\u044f \u043a\u043b\u0430\u0432\u0438\u0448\u0438 \u0441\u043e \u0441\u0442\u0440\u0435\u043b\u043a\u0430\u043c\u0438 \u201c\u0417\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043e\u201d \u201c\u041d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u044f\u201d - \u0421\u043c\u0435\u043d\u0430 \u044d\u043a\u0440\u0430\u043d\u0430." });
        }
        if(progressGauge == null) {
            progressGauge = new TextPanel(UiUtil.defaultFont);
        }
        // The download manager is fetched only when storage exists, so in tab -1 downloadManager
        // can stay null.
        if(Controller.getInstance().isStorageAvailable()) {
            if(downloadManager == null) {
                downloadManager = Controller.getInstance().getDownloadManager();
            }
            downloadManager.setListener(this);
            // The finished list is refilled only if it was already built; otherwise setMode builds
            // and fills it when that tab is first shown.
            if(reloadPending) {
                if(downloadedList != null) {
                    fillDownloadedList();
                }
                fillDownloadList();
                // Only the visible tab's list is laid out here; the other one is laid out when
                // setMode switches to it.
                switch(tab) {
                    case 1:
                        downloadedList.updateLayout();
                        break;
                    case 0:
                        downloadList.updateLayout();
                        break;
                }
                updateScrollBar();
                reloadPending = false;
            }
        } else {
            // Tab -1 makes setMode, painting and the soft keys show only the unsupported-device
            // message.
            tab = -1;
        }
        // Lets onEvent act on queue callbacks again, now that the lists match the manager's state.
        reloadRequested = false;
        invalidate();
    }
    /**
     * Places messageBox on the same content rectangle the lists use, so info and error text appear
     * framed in that area; the frame is created on first use.
     */
    private void updateInfoArea() {
        if(messageBox == null) {
            messageBox = new BorderFrame();
        }
        areaX = 1;
        // One pixel below the title strip; the height leaves out title, soft-key bar and one pixel
        // above and below.
        areaY = 0 + titleHeight + 1;
        areaWidth = width - scrollWidth - 3;
        areaHeight = height - super.softKeyBarHeight - titleHeight - 2;
        messageBox.setBounds(areaX, areaY, areaWidth, areaHeight);
    }
    /**
     * Replaces the finished list with one row per downloaded track, in the manager's order; it
     * passes null instead of an array when there are no tracks.
     */
    private void fillDownloadedList() {
        TrackInfo[] tracks = downloadManager.getDownloaded();
        ItemNode[] nodes = null;
        if(tracks != null && tracks.length > 0) {
            nodes = new ItemNode[tracks.length];
            for(int i = 0; i < nodes.length; ++i) {
                nodes[i] = createDownloadedRow(tracks[i]);
                nodes[i].setForeColor(16777215);
            }
        }
        downloadedList.setItems(nodes);
    }
    /**
     * Builds a three-cell row: a mark icon, the wrapping "title-performer" text and the
     * right-aligned file size. The TrackInfo is attached as user data, which every action on this
     * list reads back through the selected index.
     */
    private ItemNode createDownloadedRow(TrackInfo track) {
        LayoutItem[] cells = new LayoutItem[3];
        // Icon 7 is the one toggleItemMark sets when clearing a mark, so new rows start unmarked
        // with their focused flag off.
        cells[0] = SectionScreen.createLayout(7);
        cells[1] = new LayoutItem(joinNames(track.getTitle(), track.getPerformer()), true);
        cells[2] = new LayoutItem(formatSize(track.getFileSize()), false);
        cells[2].alignRight((byte) 1);
        ItemNode node = new ItemNode(cells, false);
        node.setUserData(track);
        return node;
    }
    /**
     * Joins two formatted sizes as "done/total": 1500 and 2500000 give "1K/2.5M".
     */
    private String formatRatio(int current, int total) {
        StringBuffer pro = new StringBuffer();
        pro.append(formatSize(current));
        pro.append("/");
        pro.append(formatSize(total));
        return pro.toString();
    }
    /**
     * Formats a byte count with decimal units, truncating rather than rounding: 2345678 splits
     * into mb 2, kb 345, bytes 678 and prints "2.3M"; 45678 prints "45K", 678 prints "678B" and 0
     * prints "0B".
     */
    private static String formatSize(int size) {
        int bytes = size % 1000000;
        int mb = size / 1000000;
        int kb = bytes / 1000;
        bytes = bytes % 1000;
        StringBuffer text = new StringBuffer();
        // The digit after the point comes from the kilobyte part: for 2045000 that part is 45,
        // shorter than three digits, so "2.0M" is printed.
        if(mb > 0) {
            int temp = kb % 1000;
            text.append(mb);
            text.append(".");
            // only one digit after the point: the first digit of the three-digit kilobyte part
            if(String.valueOf(temp).length() < 3) {
                text.append("0");
            } else {
                text.append(String.valueOf(kb).charAt(0));
            }
            text.append("M");
        } else {
            // Below one megabyte whole kilobytes are shown; the byte count appears only below 1000
            // bytes.
            if(kb > 0) {
                text.append(kb);
                text.append("K");
            } else {
                text.append(bytes);
                text.append("B");
            }
        }
        return text.toString();
    }
    /**
     * Rebuilds the queue list from the manager. Waiting rows have four cells (icon 10, name,
     * done/total, percent); the row at the manager's current index has three (icon 8, name,
     * percent) and gets a progress row below it. markWaiting, onEvent and onResume edit cells by
     * these positions, so the layouts must stay in step with them.
     */
    private void fillDownloadList() {
        LayoutItem[] cells;
        TrackFile[] files = downloadManager.getQueued();
        ItemNode[] nodes = null;
        // A negative current index means no row gets the running layout and no progress row is
        // added.
        int curIndex = downloadManager.getCurrentIndex();
        new StringBuffer().append("-----curIndex-----:").append(curIndex).toString();
        if(files != null && files.length > 0) {
            nodes = new ItemNode[files.length];
            // One icon instance is shared by every waiting row.
            LayoutItem waitingIcon = SectionScreen.createLayout(10);
            for(int i = 0; i < nodes.length; ++i) {
                if(i != curIndex) {
                    cells = new LayoutItem[4];
                    cells[0] = waitingIcon;
                    // Positions are counted from the end of the array, so in the four-cell row the
                    // name sits at 1, the ratio at 2 and the percent at 3.
                    cells[(cells.length - 3)] = new LayoutItem(joinNames(files[i].getTitle(), files[i].getArtist()), true);
                    cells[(cells.length - 2)] = new LayoutItem(formatRatio(files[i].getDownloadedBytes(), files[i].getTotalBytes()), false);
                    cells[(cells.length - 2)].alignRight((byte) 1);
                    String percent = formatPercent(files[i].getDownloadedBytes(), files[i].getTotalBytes());
                    cells[(cells.length - 1)] = new LayoutItem(percent, false);
                    cells[(cells.length - 1)].alignRight((byte) 1);
                } else {
                    // In the running row the ratio is left out, so the percent text lands at cell
                    // 2, where onResume updates it.
                    cells = new LayoutItem[3];
                    cells[0] = SectionScreen.createLayout(8);
                    cells[(cells.length - 2)] = new LayoutItem(joinNames(files[i].getTitle(), files[i].getArtist()), true);
                    String percent = formatPercent(files[i].getDownloadedBytes(), files[i].getTotalBytes());
                    cells[(cells.length - 1)] = new LayoutItem(percent, false);
                    cells[(cells.length - 1)].alignRight((byte) 1);
                }
                // Each row carries its TrackFile as user data, read back by markWaiting, onResume
                // and the event handlers.
                nodes[i] = new ItemNode(cells, false);
                nodes[i].setForeColor(16777215);
                nodes[i].setUserData(files[i]);
            }
        }
        // The progress row is inserted after setItems, so rows after the running one sit one index
        // higher than their queue entries; the start and delete actions subtract that offset.
        downloadList.setItems(nodes);
        // the running download gets an extra progress row right below it
        if(curIndex >= 0) {
            // With three queued files and current index 1 the list becomes file 0, file 1,
            // progress row, file 2, so file 2 is list row 3.
            ItemNode progressNode = createDownloadItem(files[curIndex]);
            downloadList.insertItem(curIndex + 1, progressNode);
        }
    }
    /**
     * Builds the disabled progress row: a done/total text and gauge layout 9 starting with no
     * filled segments, which onResume later fills.
     */
    private ItemNode createDownloadItem(TrackFile file) {
        LayoutItem[] cells = new LayoutItem[2];
        cells[0] = new LayoutItem(formatRatio(file.getDownloadedBytes(), file.getTotalBytes()), false);
        cells[1] = SectionScreen.createLayout(9);
        cells[1].setFilledSegments(0);
        cells[1].alignRight((byte) 1);
        ItemNode node = new ItemNode(cells, false);
        // Carries the same TrackFile as the running row above it, so onResume can read the total
        // size from it.
        node.setEnabled(false);
        node.setUserData(file);
        return node;
    }
    /**
     * "Song" and "Band" give "Song-Band"; a null part is appended by StringBuffer as the text
     * "null".
     */
    private static String joinNames(String title, String performer) {
        StringBuffer temp = new StringBuffer();
        temp.append(title);
        temp.append("-");
        temp.append(performer);
        return temp.toString();
    }
    /**
     * Integer percentage in brackets, truncated: 512 of 2048 gives "(25%)". A total of zero or
     * less gives "(0%)" instead of dividing by zero.
     */
    private static String formatPercent(int processed, int total) {
        StringBuffer temp = new StringBuffer();
        temp.append("(");
        // The 100L makes the product a long, so byte counts above about 21 million do not overflow
        // int before the division.
        temp.append(total <= 0 ? 0 : processed * 100L / total);
        temp.append("%");
        temp.append(")");
        return temp.toString();
    }
    /**
     * Switches the visible content. In info mode it sizes the text pager inside messageBox and
     * shows infoTitle in the header, leaving tab unchanged; otherwise it stores mode in tab,
     * builds that tab's list on first use and lays it out.
     */
    private void setMode(byte mode) {
        updateSoftKeys();
        if(infoMode) {
            updateInfoArea();
            if(infoView == null) {
                infoView = new TextPager(UiUtil.defaultFont);
                infoView.setTextColor(0, 16777215);
            }
            // The pager is inset by messagePadding plus padding, 7 pixels, on every side: with
            // areaWidth 229 it is 215 wide.
            infoView.setBounds(areaX + messagePadding + padding, areaY + messagePadding + padding, areaWidth - 2 * (messagePadding + padding), height - softKeyBarHeight - titleHeight - 2 * (messagePadding + padding));
            infoView.setText(infoText);
            header.setText(infoTitle);
            updateScrollBar();
        } else {
            // Layout is repeated on every call, so layoutContent can call this after a size change
            // to resize the active list.
            tab = mode;
            switch(tab) {
                case -1:
                    errorX = 0 + width / 2;
                    // Wrapped to the screen width minus 10 and centred vertically: errorY is half
                    // of the height left over after the lines.
                    errorLines = StringUtils.wrapText("\u0418\u0437\u0432\u0438\u043d\u0438\u0442\u0435, \u0432\u0430\u0448 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0443. ", UiUtil.defaultFont, width - 10, width - 10);
                    errorY = 0 + (height - (errorLines.length * UiUtil.fontHeight)) / 2;
                    updateInfoArea();
                    updateScrollBar();
                    break;
                case 1:
                    if(downloadedList == null) {
                        downloadedList = new TreeList(UiUtil.defaultFont);
                        fillDownloadedList();
                    }
                    // Before the first layout the size is zero; the list is still created and
                    // filled, but bounds and the empty message wait for layoutContent.
                    if(width != 0 || height != 0) {
                        areaX = 1;
                        areaY = 0 + titleHeight + 1;
                        areaWidth = width - scrollWidth - 3;
                        areaHeight = height - softKeyBarHeight - titleHeight - 2;
                        downloadedList.setBounds(areaX, areaY, areaWidth, areaHeight);
                        downloadedList.updateLayout();
                        updateDownloadedMessage();
                    }
                    updateScrollBar();
                    break;
                case 0:
                    // Same steps as the finished tab, for the queue list and its empty message.
                    if(downloadList == null) {
                        downloadList = new TreeList(UiUtil.defaultFont);
                        fillDownloadList();
                    }
                    if(width != 0 || height != 0) {
                        areaX = 1;
                        areaY = 0 + titleHeight + 1;
                        areaWidth = width - scrollWidth - 3;
                        areaHeight = height - softKeyBarHeight - titleHeight - 2;
                        downloadList.setBounds(areaX, areaY, areaWidth, areaHeight);
                        downloadList.updateLayout();
                        updateDownloadMessage();
                    }
                    updateScrollBar();
                    break;
            }
        }
    }
    /**
     * Prepares the centred empty text for the finished tab from the current content rectangle, or
     * clears it when rows exist; must run after the area fields are set.
     */
    private void updateDownloadedMessage() {
        if(downloadedList.isEmpty()) {
            messageLines = StringUtils.wrapText(loadingMessages[1], UiUtil.defaultFont, areaWidth - 2 * messagePadding, areaWidth - 2 * messagePadding);
            messageX = areaX + areaWidth / 2;
            messageY = areaY + (areaHeight - (messageLines.length * UiUtil.fontHeight)) / 2;
        } else {
            messageLines = null;
        }
    }
    /**
     * Queue counterpart of updateDownloadedMessage, called again whenever queue rows are removed
     * so the text appears once the queue empties.
     */
    private void updateDownloadMessage() {
        if(downloadList.isEmpty()) {
            messageLines = StringUtils.wrapText(loadingMessages[0], UiUtil.defaultFont, areaWidth - 2 * messagePadding, areaWidth - 2 * messagePadding);
            messageX = areaX + areaWidth / 2;
            messageY = areaY + (areaHeight - (messageLines.length * UiUtil.fontHeight)) / 2;
        } else {
            messageLines = null;
        }
    }
    /**
     * Feeds the scroll bar total, visible and first-visible counts from what is shown: pager lines
     * in info mode, wrapped lines in tab -1, or rows of the active list.
     */
    private void updateScrollBar() {
        if(infoMode) {
            scrollBar.setProgress(infoView.getLineCount(), infoView.getVisibleLines(), infoView.getFirstLine());
            return;
        }
        switch(tab) {
            case -1:
                // The error text does not scroll, so its first line is 0; the visible count is how
                // many font lines fit in areaHeight.
                scrollBar.setProgress(errorLines.length, areaHeight / UiUtil.fontHeight, 0);
                break;
            case 1:
                scrollBar.setProgress(downloadedList.getItemCount(), downloadedList.getVisibleCount(), downloadedList.getFirstVisibleIndex());
                break;
            case 0:
                scrollBar.setProgress(downloadList.getItemCount(), downloadList.getVisibleCount(), downloadList.getFirstVisibleIndex());
                break;
        }
    }
    /**
     * Routes key codes by state. Key 2 is checked first and always leaves through a
     * CodedRuntimeException with code 10. In info mode key 1 closes the pager and other keys
     * scroll it; in tabs 0 and 1 navigation keys go to the list, key 1 opens the options menu, 13
     * toggles a mark and 5 or 6 switch tabs.
     */
    public final void onKeyPressed(int keyCode) {
        if(keyCode == 2) {
            throw new CodedRuntimeException((byte) 10);
        }
        if(infoMode) {
            switch(keyCode) {
                // Leaving info mode: setMode restores the saved tab before the pager is released,
                // and the info title and text are dropped.
                case 1:
                case 2:
                    infoMode = false;
                    setMode(tab);
                    infoView.release();
                    infoView = null;
                    header.setText(null);
                    infoTitle = null;
                    infoText = null;
                    break;
                // Other keys scroll the pager; any exception from it ends handling without
                // updating the scroll bar.
                default:
                    try {
                        infoView.handleKey(keyCode);
                        updateScrollBar();
                    } catch(Exception e) {
                        return;
                    }
                    break;
            }
        } else if(tab == 1 || tab == 0) {
            // These keys are handled by the active list; an ErrorCodeException with code 1001 from
            // it opens a menu for the selected row.
            switch(keyCode) {
                case 3:
                case 4:
                case 7:
                case 14:
                case 15:
                case 16:
                case 18:
                    try {
                        switch(tab) {
                            case 1:
                                downloadedList.handleKeyCode(keyCode);
                                break;
                            case 0:
                                downloadList.handleKeyCode(keyCode);
                                break;
                        }
                    } catch(ErrorCodeException e) {
                        int menuY = 0;
                        switch(e.getErrorCode()) {
                            case 1001:
                                short[] itemIds = null;
                                switch(tab) {
                                    case 0:
                                        // The running row's list index equals the manager's
                                        // current index, because its progress row comes after it.
                                        if(downloadList.getSelectedIndex() == downloadManager.getCurrentIndex()) {
                                            itemIds = MenuLabels.pauseDeleteMenu;
                                        } else {
                                            itemIds = MenuLabels.downloadsDeleteMenu;
                                        }
                                        menuY = downloadList.getSelectedY();
                                        break;
                                    case 1:
                                        // A marked row, one whose focused flag is set by
                                        // toggleItemMark, gets one item set and an unmarked row
                                        // the other.
                                        if(downloadedList.getItem(downloadedList.getSelectedIndex()).isFocused()) {
                                            itemIds = MenuLabels.songInfoMenu;
                                        } else {
                                            itemIds = MenuLabels.songRenameMenu;
                                        }
                                        menuY = downloadedList.getSelectedY();
                                        break;
                                }
                                MenuItem[] items = buildItems(itemIds, MenuLabels.toLabels(itemIds));
                                MenuLabels.markSubMenuItems(items);
                                MenuPanel menu = createMenu(width / 2, 70 * height / 100, items);
                                // Keeps the menu above the soft-key bar: with height 320, bar 20,
                                // menu 100 and row at 250, 350 exceeds 300, so the menu moves up
                                // to 200.
                                if(menuY + menu.getHeight() > 0 + (height - softKeyBarHeight)) {
                                    menuY = 0 + (height - softKeyBarHeight) - menu.getHeight();
                                }
                                menu.setBounds((width - menu.getWidth()) / 2, 0 + width, menuY, 0 + (height - softKeyBarHeight));
                                break;
                        }
                    }
                    // Runs whether or not the list threw, so both scrolling and menu opening
                    // refresh the scroll bar.
                    updateScrollBar();
                    break;
                // Options menu: an empty tab gets its own item set; in a non-empty queue the
                // choice depends on whether the selected row is the running download.
                case 1: {
                    short[] itemIds = null;
                    switch(tab) {
                        case 1:
                            if(downloadedList.isEmpty()) {
                                itemIds = MenuLabels.storageSettingsMenu;
                            } else {
                                itemIds = MenuLabels.downloadOptionsMenu;
                            }
                            break;
                        case 0:
                            if(downloadList.isEmpty()) {
                                itemIds = MenuLabels.downloadSettingsMenu;
                            } else {
                                if(downloadList.getSelectedIndex() == downloadManager.getCurrentIndex()) {
                                    itemIds = MenuLabels.pauseDownloadMenu;
                                } else {
                                    itemIds = MenuLabels.downloadsMenu;
                                }
                            }
                            break;
                    }
                    MenuItem[] items = buildItems(itemIds, MenuLabels.toLabels(itemIds));
                    MenuLabels.markSubMenuItems(items);
                    MenuPanel menu = createMenu(width / 2, 70 * height / 100, items);
                    // The lower position is the top of the soft-key bar minus 2 pixels, and the
                    // upper one that minus the menu's height.
                    menu.setBounds(0,
                            0 + width,
                            0 + (height - softKeyBarHeight - menu.getHeight()) - 2,
                            0 + (height - softKeyBarHeight) - 2);
                    break;
                }
                case 2:
                    throw new CodedRuntimeException((byte) 10);
                // Marks are toggled only in the finished tab; resetKeys runs in both tabs.
                case 13:
                    if(tab == 1) {
                        toggleItemMark(downloadedList.getSelectedIndex());
                    }
                    MainCanvas.getInstance().resetKeys();
                    break;
                // Keys 5 and 6 both swap between the two tabs, whatever the direction.
                case 5:
                case 6:
                    if(tab == 1) {
                        setMode((byte) 0);
                    } else if(tab == 0) {
                        setMode((byte) 1);
                    }
                    break;
                case 21:
                    break;
            }
        }
    }
    /**
     * Answers the open panel according to the inherited mode given when open was called. Each
     * branch passes the key on to super.onPanelKey and restores this screen's soft-key labels.
     */
    public final void onPanelKey(int keyCode) {
        switch(mode) {
            // Mode 6 follows the clear-queue question: keys 1, 7 and 15 empty the manager's queue
            // and the list, then fall through to the key 2 steps.
            case 6:
                switch(keyCode) {
                    case 1:
                    case 7:
                    case 15:
                        downloadManager.clearQueue();
                        downloadList.clearItems();
                        updateDownloadMessage();
                    // Reached by key 2 and, through the fall-through above, after a confirmed
                    // clear.
                    case 2:
                        super.onPanelKey(keyCode);
                        updateSoftKeys();
                        invalidate();
                        break;
                }
                break;
            // Mode 7 is opened by showStatus; key 1 also switches to screen 0 after the panel is
            // handled.
            case 7:
                switch(keyCode) {
                    case 1:
                        super.onPanelKey(keyCode);
                        updateSoftKeys();
                        invalidate();
                        ScreenManager.getInstance().setScreen((byte) 0);
                        break;
                    case 2:
                        super.onPanelKey(keyCode);
                        updateSoftKeys();
                        invalidate();
                        break;
                }
                break;
            // Mode 3 follows the removal question; the key decides what deleteFile is passed.
            case 3:
                handleRemoveChoice(keyCode);
                break;
            // Modes 0 and 4 are plain notices.
            case 0:
            case 4:
                switch(keyCode) {
                    case 1:
                    case 2:
                    case 7:
                    case 15:
                        updateSoftKeys();
                        super.onPanelKey(keyCode);
                        break;
                }
                break;
            // Mode 2 follows a failed download: any of these keys switches the failed row back to
            // the waiting layout before the panel is handled.
            case 2:
                switch(keyCode) {
                    case 7:
                    case 15:
                    case 1:
                    case 2:
                        markWaiting(failedIndex);
                        updateSoftKeys();
                        super.onPanelKey(keyCode);
                        break;
                }
                break;
        }
    }
    /**
     * Sets the two soft-key labels for the current state; tab -1 leaves the left label empty.
     */
    private void updateSoftKeys() {
        if(infoMode) {
            softKeyBar.setTexts(TextResources.navLabels[4], TextResources.navLabels[1]);
        } else {
            switch(tab) {
                case -1:
                    softKeyBar.setTexts("", TextResources.navLabels[1]);
                    break;
                case 1:
                case 0:
                    softKeyBar.setTexts(TextResources.navLabels[0], TextResources.navLabels[1]);
                    break;
            }
        }
    }
    /**
     * Removes the marked or selected finished tracks: keys 7, 15 and 1 pass true for deleteFile,
     * key 2 passes false. The outcome opens a follow-up panel, mode 0 on success and mode 4 with
     * errorMessages[2] on failure.
     */
    private void handleRemoveChoice(int keyCode) {
        boolean result = false;
        switch(keyCode) {
            case 7:
            case 15:
            case 1:
                result = removeDownloaded(true);
                if(result) {
                    showError((byte) 0, TextResources.messages[5]);
                } else {
                    showError((byte) 4, errorMessages[2]);
                }
                break;
            case 2:
                result = removeDownloaded(false);
                if(result) {
                    showError((byte) 0, TextResources.messages[5]);
                } else {
                    showError((byte) 4, errorMessages[2]);
                }
                break;
        }
    }
    /**
     * Draws in layers: an optional full clear, the header, the active content, the tab strip (left
     * out in info mode), then the scroll bar and soft-key bar on top.
     */
    public final void paintScreen(Graphics g) {
        // Only after invalidate; ordinary repaints draw over the previous frame.
        if(needsRepaint) {
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            needsRepaint = false;
        }
        if(header != null) {
            header.draw(g);
        }
        if(infoMode) {
            if(messageBox != null) {
                messageBox.paint(g);
            }
            if(infoView != null) {
                infoView.paint(g);
            }
        } else {
            switch(tab) {
                case -1:
                    if(messageBox != null) {
                        messageBox.paint(g);
                    }
                    g.setClip(0, 0, width, height);
                    g.setColor(16777215);
                    for(int i = 0; i < errorLines.length; ++i) {
                        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each line is centred on
                        // errorX.
                        g.drawString(errorLines[i], errorX, errorY + i * UiUtil.fontHeight, 17);
                    }
                    break;
                case 1:
                    if(downloadedList != null) {
                        downloadedList.paint(g);
                        if(downloadedList.isEmpty()) {
                            paintMessage(g);
                        }
                    }
                    break;
                case 0:
                    if(downloadList != null) {
                        downloadList.paint(g);
                        if(downloadList.isEmpty()) {
                            paintMessage(g);
                        }
                    }
                    break;
            }
            // The clip is limited to the title strip so the gradient cannot spill into the list.
            g.setClip(0, 0, width, titleHeight);
            if(tab == 1) {
                // The active tab gets a gradient behind its label with 5 pixels of margin on each
                // side and colour 16572417; the other label uses 16777215. Anchor 20 is TOP |
                // LEFT.
                GradientFill.fillGradient(g, 13355207, 0, tab2X - 5, tab2Y - 1, tab2Width + 10, UiUtil.fontHeight + 2, 16);
                g.setColor(16777215);
                g.drawString(tabLabels[0], tab1X, tabY, 20);
                g.setColor(16572417);
                g.drawString(tabLabels[1], tab2X, tab2Y, 20);
            } else {
                GradientFill.fillGradient(g, 13355207, 0, tab1X - 5, tabY - 1, tab1Width + 10, UiUtil.fontHeight + 2, 16);
                g.setColor(16572417);
                g.drawString(tabLabels[0], tab1X, tabY, 20);
                g.setColor(16777215);
                g.drawString(tabLabels[1], tab2X, tab2Y, 20);
            }
        }
        if(scrollBar != null) {
            scrollBar.draw(g);
        }
        if(softKeyBar != null) {
            softKeyBar.paint(g);
        }
    }
    /**
     * Draws the wrapped empty-list text centred on messageX; paintScreen calls it only while the
     * active list is empty.
     */
    private void paintMessage(Graphics g) {
        if(messageLines == null) {
            return;
        }
        g.setClip(0, 0, width, height);
        g.setColor(16777215);
        for(int index = 0; index < messageLines.length; ++index) {
            g.drawString(messageLines[index], messageX, messageY + index * UiUtil.fontHeight, 17);
        }
    }
    /**
     * Runs the action picked in a popup menu. doCancel decides whether the menu is closed at the
     * end: actions that open a submenu clear it, and actions that close the menu themselves and
     * open a panel return early. Ids not listed close the menu and go to handleCommand.
     */
    public final void onAction(MenuPanel source, short actionId) {
        boolean doCancel = true;
        switch(actionId) {
            // Rename: opens a form prefilled with the selected track's title and performer;
            // commandAction applies or discards the edit.
            case 10: {
                int selectedIndex = downloadedList.getSelectedIndex();
                TrackInfo song = (TrackInfo)downloadedList.getItem(selectedIndex).getUserData();
                String title = song.getTitle();
                String artist = song.getPerformer();
                renameForm = new Form("\u0418\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u0438\u043c\u044f");
                // Field capacity is the current text length, but at least 10 characters.
                nameField = new TextField("\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 ", title, Math.max(10, title.length()), TextField.ANY);
                artistField = new TextField("\u041f\u0435\u0432\u0438\u0446\u0430 ", artist, Math.max(10, artist.length()), TextField.ANY);
                okCommand = new Command("OK", Command.OK, 1);
                backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 2);
                renameForm.append(nameField);
                renameForm.append(artistField);
                renameForm.addCommand(okCommand);
                renameForm.addCommand(backCommand);
                renameForm.setCommandListener(this);
                MainCanvas.setCurrent(renameForm);
                break;
            }
            // Opens a TrackScreen with the selected track's description through the screen
            // manager's queue.
            case 86: {
                TrackInfo music = (TrackInfo)downloadedList.getItem(downloadedList.getSelectedIndex()).getUserData();
                TrackScreen trackScreen = new TrackScreen();
                trackScreen.setText(music.describe());
                ScreenManager.getInstance().enqueueScreen(trackScreen);
                break;
            }
            // Queue or play one track, then close the menu and show a mode 7 status built from
            // message strings.
            case 39:
                queueSong(downloadedList.getSelectedIndex());
                markDirty();
                closeMenu();
                showStatus((byte) 7, new StringBuffer().append(TextResources.messages[0]).append(TextResources.messages[11]).toString());
                return;
            case 40:
                playSong(downloadedList.getSelectedIndex());
                markDirty();
                closeMenu();
                showStatus((byte) 7, new StringBuffer().append(TextResources.messages[0]).append(TextResources.messages[1]).append(TextResources.messages[11]).toString());
                return;
            // Opens a submenu of the user's playlists; picking one arrives here again as action
            // 1001.
            case 8:
                fillListMenu(source);
                doCancel = false;
                break;
            // Starts the selected queued file, pausing the running one first; a selection below
            // the running row is reduced by one to turn its list index into a queue index.
            case 78: {
                int selectedIndex = downloadList.getSelectedIndex();
                int currentIndex = downloadManager.getCurrentIndex();
                if(currentIndex >= 0) {
                    downloadManager.pauseCurrent();
                    // the progress row of the cancelled download disappears
                    if(selectedIndex > currentIndex) {
                        // With current index 1, list row 3 becomes queue index 2.
                        --selectedIndex;
                    }
                }
                downloadAt(selectedIndex);
                break;
            }
            // Asks about removal in a mode 3 panel; handleRemoveChoice acts on the answer.
            case 35:
                closeMenu();
                showError((byte) 3, errorMessages[1]);
                return;
            // A playlist chosen from the submenu opened by action 8.
            case 1001:
                addToChosenList(source);
                break;
            // Asks in a mode 6 panel before the queue is cleared.
            case 43:
                markDirty();
                closeMenu();
                showError((byte) 6, errorMessages[3]);
                return;
            // Opens the mark submenu in place.
            case 34:
                showMenu(source, MenuLabels.markInfoMenu);
                doCancel = false;
                break;
            // Deletes the selected queue entry; the manager works by queue index while the list is
            // edited by list index.
            case 42: {
                int selectedIndex = downloadList.getSelectedIndex();
                int currentIndex = downloadManager.getCurrentIndex();
                // Clears the flag so the next event 4 reaching onEvent is skipped once.
                ignoreFirstEvent = false;
                // list indexes after the running download are shifted by its progress row
                if(currentIndex >= 0 && currentIndex < selectedIndex) {
                    // With current index 1, list row 3 is queue entry 2.
                    downloadManager.deleteAt(selectedIndex - 1);
                } else {
                    downloadManager.deleteAt(selectedIndex);
                }
                // Deleting the running entry removes its row together with its progress row; any
                // other row goes alone.
                if(selectedIndex == currentIndex) {
                    removeDownloadRows(selectedIndex);
                } else {
                    downloadList.removeAt(selectedIndex);
                    updateDownloadMessage();
                }
                updateScrollBar();
                break;
            }
            // Only the manager is told here; the list rows are left as they are.
            case 41:
                downloadManager.pauseCurrent();
                break;
            // Both ids toggle the selected row's mark.
            case 68:
            case 69:
                toggleItemMark(downloadedList.getSelectedIndex());
                break;
            case 70:
                checkUnmarked();
                break;
            case 71:
                uncheckMarked();
                break;
            // With no marked rows the basic mark set is shown; with marks, the choice depends on
            // whether the selected row is itself marked.
            case 75: {
                short[] menuIds;
                int lastIndex;
                int selectedIndex = downloadedList.getSelectedIndex();
                lastIndex = downloadedList.getItemCount() - 1;
                if(downloadedList.hasMarkedInRange(0, lastIndex)) {
                    if(downloadedList.getItem(selectedIndex).isFocused()) {
                        menuIds = MenuLabels.deleteMarkMenu;
                    } else {
                        menuIds = MenuLabels.markUnmarkMenu;
                    }
                } else {
                    menuIds = MenuLabels.markMenu;
                }
                showMenu(source, menuIds);
                doCancel = false;
                break;
            }
            // Ids not listed close the menu and are passed to handleCommand.
            default:
                closeMenu();
                handleCommand(actionId);
                return;
            // Plays every marked track, or the selected one when none is marked, then shows the
            // mode 7 status.
            case 0:
                playSongs();
                markDirty();
                closeMenu();
                showStatus((byte) 7, new StringBuffer().append(TextResources.messages[0]).append(TextResources.messages[1]).append(TextResources.messages[11]).toString());
                return;
            case 1:
                queueSongs();
                markDirty();
                closeMenu();
                showStatus((byte) 7, new StringBuffer().append(TextResources.messages[0]).append(TextResources.messages[11]).toString());
                return;
            // Share: builds a text naming the selected track and opens a form with a phone number
            // and that text; commandAction sends it.
            case 26: {
                TrackInfo song = (TrackInfo)downloadedList.getItem(downloadedList.getSelectedIndex()).getUserData();
                String text = new StringBuffer().append(TextResources.shareTexts[0]).append("《").append(song.getTitle()).append("》-- ").append(song.getPerformer()).append(TextResources.shareTexts[1]).toString();
                String formTitle = TextResources.shareFormLabels[0];
                String numberLabel = TextResources.shareFormLabels[1];
                String textLabel = TextResources.shareFormLabels[2];
                // The text field holds at least 50 characters; a 70-character text raises the
                // limit to 120.
                int tipLength = 50;
                if(text.length() > tipLength) {
                    tipLength += text.length();
                }
                shareForm = new Form(formTitle);
                // Up to 13 characters, restricted by TextField.PHONENUMBER.
                numberField = new TextField(numberLabel, "", 13, TextField.PHONENUMBER);
                textField = new TextField(textLabel, text, tipLength, TextField.ANY);
                shareForm.append(numberField);
                shareForm.append(textField);
                shareForm.addCommand(new Command("OK", Command.OK, 1));
                shareForm.addCommand(new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 1));
                shareForm.setCommandListener(this);
                MainCanvas.setCurrent(shareForm);
                break;
            }
            // Builds the info text: one name and size pair per storage root from getRootSizes,
            // then the storage manager's two month texts and a fixed note.
            case 44: {
                closeMenu();
                StorageManager storage = Controller.getInstance().getStorageManager();
                String[][] rootSizes = StorageManager.getRootSizes();
                StringBuffer buffer = new StringBuffer();
                for(int i = 0; i < rootSizes.length; ++i) {
                    buffer.append(rootSizes[i][0]);
                    buffer.append(": ");
                    buffer.append(rootSizes[i][1]);
                }
                buffer.append("\n\u0412 \u043f\u0440\u043e\u0448\u043b\u043e\u043c \u043c\u0435\u0441\u044f\u0446\u0435\uff1a");
                buffer.append(storage.getLastMonthText());
                buffer.append("\n\u0412 \u044d\u0442\u043e\u043c \u043c\u0435\u0441\u044f\u0446\u0435\uff1a");
                buffer.append(storage.getThisMonthText());
                buffer.append("\n\u0421\u043f\u0440\u0430\u0432\u043e\u0447\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 , \u0432 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0438\u0438 \u0441 \u0440\u0435\u0430\u043b\u0438\u0437\u0430\u0446\u0438\u0435\u0439 \u043f\u0435\u0440\u0435\u0434\u0430\u0447\u0438 \u0434\u0430\u043d\u043d\u044b\u0445, \u043f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \n\u043e\u0431\u0440\u0430\u0449\u0430\u0439\u0442\u0435\u0441\u044c: \n10086 ");
                infoText = buffer.toString();
                infoTitle = "\u041f\u0430\u043c\u044f\u0442\u044c \u0438 \u0421\u0442\u0430\u0442\u0438\u0441\u0442\u0438\u043a\u0430 \u0434\u0430\u043d\u043d\u044b\u0445";
                // setMode with info mode on sizes the pager and shows the text; tab stays as it
                // was.
                infoMode = true;
                setMode(tab);
                return;
            }
        }
        // Actions that fall out of the switch close the menu unless they opened a submenu.
        if(doCancel) {
            closeMenu();
        }
    }
    /**
     * Replaces the current menu's content with a submenu of the given label ids.
     */
    private void showMenu(MenuPanel source, short[] labelIds) {
        MenuItem[] items = buildItems(labelIds, MenuLabels.toLabels(labelIds));
        source.openSubMenu(items);
    }
    /**
     * Removes every marked finished track, or just the selected one when none is marked, through
     * the download manager, then removes the same rows from the list; deleteFile is passed through
     * unchanged. An IOException returns false before the list is touched and skips the refresh.
     */
    private boolean removeDownloaded(boolean deleteFile) {
        int lastIndex = downloadedList.getItemCount() - 1;
        // Marks are read from the focused flag over the whole list, 0 to the last index.
        if(downloadedList.hasMarkedInRange(0, lastIndex)) {
            ItemNode[] items = downloadedList.getMarkedItems(0, lastIndex);
            TrackInfo[] music = new TrackInfo[items.length];
            for(int i = 0; i < music.length; ++i) {
                music[i] = (TrackInfo)items[i].getUserData();
            }
            try {
                downloadManager.removeAllDownloaded(music, deleteFile);
                downloadedList.removeMarkedInRange(0, lastIndex);
            } catch(IOException e) {
                return false;
            }
        } else {
            int selectedIndex = downloadedList.getSelectedIndex();
            TrackInfo song = (TrackInfo)downloadedList.getItem(selectedIndex).getUserData();
            try {
                downloadManager.removeDownloaded(song, deleteFile);
                downloadedList.removeAt(selectedIndex);
            } catch(IOException e) {
                return false;
            }
        }
        // Refreshed after removal so an emptied list shows its message.
        updateScrollBar();
        updateDownloadedMessage();
        return true;
    }
    /**
     * Looks up the track under the given row and hands it to the play manager's queue.
     */
    private void queueSong(int selectedIndex) {
        TrackInfo music = (TrackInfo)downloadedList.getItem(selectedIndex).getUserData();
        Controller.getInstance().getPlayManager().queueItem(music);
    }
    /**
     * Same lookup, but starts playback of that track.
     */
    private void playSong(int selectedIndex) {
        TrackInfo music = (TrackInfo)downloadedList.getItem(selectedIndex).getUserData();
        Controller.getInstance().getPlayManager().playItem(music);
    }
    /**
     * Turns the running row at index back into a waiting row: icon 10, a done/total cell inserted
     * at position 2 to restore four cells, and removal of the progress row below. Requires a
     * progress row at index + 1, since that row is removed unconditionally.
     */
    private void markWaiting(int index) {
        LayoutItem cell = SectionScreen.createLayout(10);
        ItemNode item = downloadList.getItem(index);
        item.setItemAt(0, cell);
        TrackFile music = (TrackFile)item.getUserData();
        cell = new LayoutItem(formatRatio(music.getDownloadedBytes(), music.getTotalBytes()), false);
        cell.alignRight((byte) 1);
        item.addItemAt(2, cell);
        downloadList.removeAt(index + 1);
    }
    /**
     * Asks the manager to start the queue entry; an ErrorCodeException is reported in a mode 0
     * panel with errorMessages[4].
     */
    private void downloadAt(int selectedIndex) {
        try {
            downloadManager.startDownloadAt(selectedIndex);
        } catch(ErrorCodeException e) {
            showError((byte) 0, errorMessages[4]);
        }
    }
    /**
     * The second call uses the same index because the first removal moves the progress row up into
     * it.
     */
    private void removeDownloadRows(int index) {
        // removes the item and the progress row that follows it
        downloadList.removeAt(index);
        downloadList.removeAt(index);
        updateDownloadMessage();
    }
    /**
     * Flips a finished row's mark: the focused flag holds the mark state and cell 0 shows icon 6
     * when marked and 7 when not.
     */
    private void toggleItemMark(int targetIndex) {
        ItemNode item = downloadedList.getItem(targetIndex);
        LayoutItem mark = null;
        // The icon is chosen from the state before the flip.
        if(item.isFocused()) {
            mark = SectionScreen.createLayout(7);
        } else {
            mark = SectionScreen.createLayout(6);
        }
        item.setItemAt(0, mark);
        item.setFocused(!item.isFocused());
    }
    /**
     * Marks every unmarked row, leaving marked rows as they are.
     */
    private void checkUnmarked() {
        for(int i = 0; i < downloadedList.getItemCount(); ++i) {
            if(!downloadedList.getItem(i).isFocused()) {
                toggleItemMark(i);
            }
        }
    }
    /**
     * Clears every mark by toggling each marked row.
     */
    private void uncheckMarked() {
        for(int i = 0; i < downloadedList.getItemCount(); ++i) {
            if(downloadedList.getItem(i).isFocused()) {
                toggleItemMark(i);
            }
        }
    }
    /**
     * Plays all marked tracks through the download manager, or the selected track through the play
     * manager when nothing is marked.
     */
    private void playSongs() {
        int lastIndex = downloadedList.getItemCount() - 1;
        if(downloadedList.hasMarkedInRange(0, lastIndex)) {
            ItemNode[] items = downloadedList.getMarkedItems(0, lastIndex);
            TrackInfo[] music = new TrackInfo[items.length];
            for(int i = 0; i < music.length; ++i) {
                music[i] = (TrackInfo)items[i].getUserData();
            }
            downloadManager.playSongs(music);
        } else {
            playSong(downloadedList.getSelectedIndex());
        }
    }
    /**
     * Queues the marked tracks, or the selected one, in both cases through the play manager.
     */
    private void queueSongs() {
        int lastIndex = downloadedList.getItemCount() - 1;
        if(downloadedList.hasMarkedInRange(0, lastIndex)) {
            ItemNode[] items = downloadedList.getMarkedItems(0, lastIndex);
            TrackInfo[] music = new TrackInfo[items.length];
            for(int i = 0; i < music.length; ++i) {
                music[i] = (TrackInfo)items[i].getUserData();
            }
            Controller.getInstance().getPlayManager().queueItems(music);
        } else {
            queueSong(downloadedList.getSelectedIndex());
        }
    }
    /**
     * One menu item per user playlist, each with action id 1001 and the Playlist stored as its
     * tag.
     */
    private void fillListMenu(MenuPanel source) {
        Playlist[] lists = downloadManager.getUserLists();
        MenuItem[] items = new MenuItem[lists.length];
        for(int i = 0; i < items.length; ++i) {
            items[i] = new MenuItem((short) 1001, lists[i].getName());
            items[i].setTag(lists[i]);
        }
        source.openSubMenu(items);
    }
    /**
     * Reads the playlist back from the chosen item's tag and adds the marked tracks, or the
     * selected one, to it; then closes the menu and shows a mode 0 notice.
     */
    private void addToChosenList(MenuPanel source) {
        MenuItem choice = source.getItem(source.getSelectedIndex());
        Playlist targetList = (Playlist)choice.getTag();
        int selectedIndex = downloadedList.getSelectedIndex();
        int lastIndex = downloadedList.getItemCount() - 1;
        if(downloadedList.hasMarkedInRange(0, lastIndex)) {
            ItemNode[] items = downloadedList.getMarkedItems(0, lastIndex);
            TrackInfo[] music = new TrackInfo[items.length];
            for(int i = 0; i < items.length; ++i) {
                music[i] = (TrackInfo)items[i].getUserData();
            }
            downloadManager.addSongs(music, targetList);
        } else {
            TrackInfo song = (TrackInfo)downloadedList.getItem(selectedIndex).getUserData();
            downloadManager.addSong(song, targetList);
        }
        markDirty();
        closeMenu();
        showError((byte) 0, TextResources.messages[3]);
    }
    /**
     * Computes all geometry for the current width and height, then calls setMode to lay out the
     * active view and requests a full repaint. Needs update() to have created the header, scroll
     * bar, soft-key bar and gauge first.
     */
    public final void layoutContent() {
        header.setBounds(0, 0, width, titleHeight);
        header.layoutText();
        // The scroll bar sits 1 pixel from the right edge, level with the content area: with width
        // 240 and scrollWidth 8 it starts at x 231, right of a 229-wide area.
        scrollBar.setBounds(0 + width - scrollWidth - 1, 0 + titleHeight + 1, scrollWidth, height - titleHeight - softKeyBarHeight - 2);
        scrollBar.layout();
        softKeyBar.setBounds(0, 0 + height - softKeyBarHeight, width, softKeyBarHeight, UiUtil.defaultFont);
        softKeyBar.setFrameColors(headerColors, 55, footerColors, 45, buttonColors);
        // Gauge panel: inset by a tenth of the width on each side, 60 pixels tall, ending 8 pixels
        // above the soft-key bar.
        sideMargin = width / 10;
        contentWidth = width - (sideMargin << 1);
        contentHeight = 60;
        contentY = 0 + height - softKeyBarHeight - contentHeight - 8;
        progressGauge.setBounds(sideMargin, contentY, contentWidth, contentHeight);
        progressGauge.layout();
        tab1Width = UiUtil.defaultFont.stringWidth(tabLabels[0]);
        tab2Width = UiUtil.defaultFont.stringWidth(tabLabels[1]);
        // Tabs sit symmetrically around the centre with tabGap on each side: width 240 and labels
        // 80 and 90 wide give gap 7, tab1X 33 and tab2X 127.
        tabGap = (width - tab1Width - tab2Width) / 9;
        tab1X = 0 + width / 2 - tabGap - tab1Width;
        tabY = 0 + (titleHeight - UiUtil.fontHeight) / 2;
        tab2X = 0 + width / 2 + tabGap;
        tab2Y = tabY;
        setMode(tab);
        invalidate();
    }
    /**
     * Flags a full clear for the next paint, marks the screen dirty and repaints only the active
     * tab's list and the scroll bar.
     */
    public final void invalidate() {
        needsRepaint = true;
        markDirty();
        switch(tab) {
            case 1:
                if(downloadedList != null) {
                    downloadedList.repaint();
                }
                break;
            case 0:
                if(downloadList != null) {
                    downloadList.repaint();
                }
                break;
        }
        if(scrollBar != null) {
            scrollBar.invalidate();
        }
    }
    /**
     * When the screen goes away, the next update rebuilds the lists and queue events are dropped
     * until then.
     */
    public final void onHide() {
        reloadPending = true;
        reloadRequested = true;
        System.gc();
    }
    public final void dispose() {
    }
    /**
     * Copies the manager's percentage and byte count into the running row and its progress row
     * while the queue tab is shown. Does nothing without storage, in info mode, with no running
     * download or when the state is not 1.
     */
    public final void onResume() {
        if(!Controller.getInstance().isStorageAvailable()) {
            return;
        }
        if(downloadManager.getCurrentIndex() >= 0 && downloadManager.getState() == 1 && tab == 0 && !infoMode) {
            byte percent = downloadManager.getCurrentPercent();
            // Cell 2 of the three-cell running row is its percent text.
            downloadList.getItem(downloadManager.getCurrentIndex()).getItem(2).setText(new StringBuffer().append("(").append(percent).append("%").append(")").toString());
            ItemNode item = downloadList.getItem(downloadManager.getCurrentIndex() + 1);
            // The gauge gets one segment per ten percent: 47 percent fills 4.
            item.getItem(1).setFilledSegments(percent / 10);
            item.getItem(0).setText(formatRatio(downloadManager.getCurrentBytes(), ((TrackFile)item.getUserData()).getTotalBytes()));
        }
    }
    /**
     * Handles both forms: rename applies or discards the new title and performer, share sends the
     * text by SMS when a number was entered. Both return to the main canvas and drop the form's
     * fields.
     */
    public final void commandAction(Command c, Displayable d) {
        if(d == renameForm) {
            if(c == okCommand) {
                String name = nameField.getString();
                String artistName = artistField.getString();
                int selectedIndex = downloadedList.getSelectedIndex();
                TrackInfo music = (TrackInfo)downloadedList.getItem(selectedIndex).getUserData();
                // The tag change goes to the manager; the row's name cell is then rebuilt from the
                // new values without reloading the list.
                downloadManager.updateTags(music, name, artistName);
                LayoutItem info = new LayoutItem(joinNames(name, artistName), false);
                downloadedList.getItem(selectedIndex).setItemAt(1, info);
                clearInputs();
                MainCanvas.setCurrent(MainCanvas.getInstance());
            } else {
                clearInputs();
                MainCanvas.setCurrent(MainCanvas.getInstance());
            }
        } else if(d == shareForm) {
            // Share commands are created inline, so they are told apart by their labels.
            String cmdText = c.getLabel();
            if(cmdText.equals("OK")) {
                String number = numberField.getString();
                String text = textField.getString();
                // An empty number opens a mode 0 notice instead of sending; an empty text is
                // replaced by a stock share text.
                if(!number.equals("")) {
                    if("".equals(text)) {
                        text = TextResources.shareTexts[2];
                    }
                    SmsSender.send(number, text);
                } else {
                    showError((byte) 0, TextResources.messages[8]);
                }
                // The form is closed both after sending and after the empty-number notice.
                closeShareForm();
            } else if(cmdText.equals("\u041d\u0430\u0437\u0430\u0434")) {
                closeShareForm();
            }
        }
    }
    /**
     * Drops the rename form's fields and commands; renameForm itself keeps its value.
     */
    private void clearInputs() {
        nameField = null;
        artistField = null;
        okCommand = null;
        backCommand = null;
    }
    /**
     * Opens a panel in the given mode, then replaces the soft-key labels for it.
     */
    private void showError(byte mode, String message) {
        open(mode, message);
        softKeyBar.setTexts(TextResources.navLabels[4], TextResources.navLabels[6]);
    }
    /**
     * Opens the panel in mode 7 whatever mode is passed, with its own soft-key labels; onPanelKey
     * mode 7 goes to screen 0 on key 1.
     */
    private void showStatus(byte mode, String message) {
        open((byte) 7, message);
        softKeyBar.setTexts(TextResources.navLabels[4], TextResources.navLabels[3]);
    }
    /**
     * Applies queue callbacks to the lists by index: 1 appends the newest finished track and drops
     * its queue rows, 6 turns the running row back into a waiting row, 4 makes a row the running
     * one, 3 reports a failure; 2 is ignored.
     */
    public final void onEvent(byte event, int value) {
        // While a reload is pending the lists are stale, so events are dropped; update() rebuilds
        // them instead.
        if(reloadRequested) {
            return;
        }
        switch(event) {
            case 2:
                return;
            // Each list is updated only if it has been built.
            case 1:
                if(downloadedList != null) {
                    TrackInfo[] files = downloadManager.getDownloaded();
                    // The newest finished track is taken as the last entry of getDownloaded and
                    // appended at the end of the list.
                    ItemNode item = createDownloadedRow(files[files.length - 1]);
                    item.setForeColor(16777215);
                    downloadedList.insertItem(downloadedList.getItemCount(), item);
                }
                if(downloadList != null) {
                    // Removes both the finished row and its progress row from the queue list.
                    removeDownloadRows(value);
                }
                break;
            case 6:
                markWaiting(value);
                break;
            // value is a queue index, or -1; the row gets icon 8, loses its ratio cell and gains a
            // progress row below, matching fillDownloadList's running layout.
            case 4:
                // the event caused by a deletion started here is skipped once
                if(ignoreFirstEvent) {
                    if(value != -1) {
                        if(downloadList != null) {
                            LayoutItem icon = SectionScreen.createLayout(8);
                            ItemNode row = downloadList.getItem(value);
                            row.setItemAt(0, icon);
                            row.removeItemAt(2);
                            ItemNode progressRow = createDownloadItem((TrackFile)row.getUserData());
                            downloadList.insertItem(value + 1, progressRow);
                        }
                        return;
                    }
                } else {
                    // The flag is restored so only one event is skipped per deletion.
                    ignoreFirstEvent = true;
                    return;
                }
                break;
            // The failed index is kept for onPanelKey mode 2, which resets that row once the panel
            // is answered.
            case 3:
                failedIndex = value;
                showError((byte) 2, errorMessages[0]);
                break;
        }
    }
    /**
     * Drops the share form and its fields and returns the display to the main canvas.
     */
    private void closeShareForm() {
        textField = null;
        numberField = null;
        shareForm = null;
        MainCanvas.setCurrent(MainCanvas.getInstance());
    }
    /**
     * Frees both lists; setMode recreates and refills a list the next time its tab is shown.
     */
    protected final void releaseResources() {
        if(downloadedList != null) {
            downloadedList.dispose();
            downloadedList = null;
        }
        if(downloadList != null) {
            downloadList.dispose();
            downloadList = null;
        }
    }
}
