/*
 * Shows the eight settings as a scrolling list of two-line rows, each a label over its current
 * value, and edits a local copy that is written back only on save. The constructor copies the
 * stored values. handleKeyAction moves the selection or cycles a value and marks the view for
 * redraw. layoutContent sizes the list and the widgets, and paintContent then draws them. The
 * download folder is edited in a separate TextBox whose commands come back through commandAction,
 * which returns the display to the main canvas. Key 1 saves through Settings.save and goes back;
 * key 2 goes back without saving.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Settings screen ("Настройки" 11, "Настройки загрузки" 45): edits the values of Settings and saves them with Settings.save.
 */
public final class SettingsScreen extends View implements CommandListener {
    /** The values in the order of Settings.save's arguments. */
    private static final String[] valueLabels = {
        "Подключение", "Подсветка", "Буфер загрузки", "Нижняя строка",
        "Автовоспроизведение", "Автозагрузка текстов", "Автозапуск загрузок", "Папка загрузки"
    };
    /** The choices for the values 0, 1, 2... */
    private static final String[][] valueTexts = {
        {"Напрямую", "Через шлюз"},     // connectionMode: 0 direct connection, else the operator gateway
        {"Всегда вкл.", "Обычная"},       // backlight: 0 keeps the backlight on
        {"600 КБ", "200 КБ", "100 КБ"},   // bufferSize: download block size (BufferPool)
        {"Подсказки", "Часы"},            // statusLineMode: 0 hints, else the clock
        {"Вкл.", "Выкл."},                // autoPlay: 0 plays when the player opens
        {"Вкл.", "Выкл."},                // autoLyrics: 0 fetches the lyrics
        {"Вкл.", "Выкл."},                // autoDownload: 0 starts and resumes downloads by themselves
        null                              // downloadDir: the download folder
    };
    /** Row order on screen: the general part, then the download part (from FIRST_DOWNLOAD_ROW). */
    private static final int[] rowOrder = {0, 1, 3, 4, 5, 2, 6, 7};
    /**
     * Index in rowOrder, not in values: screen row 5 holds value 2, the buffer size, which is the
     * first of the download settings.
     */
    private static final int FIRST_DOWNLOAD_ROW = 5;
    /**
     * Value index of the folder row; it has no entry in values, so every path that indexes values
     * or valueTexts checks for it first.
     */
    private static final int FOLDER = 7;

    /**
     * One byte for each choice setting, indexed like valueLabels; the eighth setting, the folder,
     * is kept as text in folder.
     */
    private byte[] values = new byte[7];
    private String folder;
    private String title;
    /**
     * A screen row, that is an index into rowOrder, not a value index.
     */
    private int selected;
    private int firstRow;
    /**
     * Set by layoutContent; it stays 0 until then.
     */
    private int visibleRows;
    /**
     * Two text lines per row, the label and the value, plus four pixels of padding.
     */
    private int rowHeight = 2 * UiUtil.fontHeight + 4;
    private int headerHeight = UiUtil.fontHeight + 6;
    private int footerHeight = UiUtil.fontHeight + 6;
    private int scrollBarWidth = 8;
    private int inset = 2;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private boolean redrawNeeded = true;
    private FramedLabel header;
    private MarqueeLabel footer;
    private BorderFrame listBox;
    private ScrollBar scrollBar;
    private TextBox folderBox;
    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command backCommand = new Command("Назад", Command.BACK, 2);

    public SettingsScreen() {
        Settings settings = Controller.getInstance().getSettings();
        values[0] = settings.getConnectionMode();
        values[1] = settings.getBacklight();
        values[2] = settings.getBufferSize();
        values[3] = settings.getStatusLineMode();
        values[4] = settings.getAutoPlay();
        values[5] = settings.getAutoLyrics();
        values[6] = settings.getAutoDownload();
        for (int i = 0; i < values.length; i++) {
            // every use treats a value other than the listed ones as the last variant
            if (values[i] < 0 || values[i] >= valueTexts[i].length) {
                // For example, a stored bufferSize of 5 with three choices becomes 2.
                values[i] = (byte) (valueTexts[i].length - 1);
            }
        }
        folder = settings.getDownloadDir();
        // A missing folder becomes the empty string, so valueText and the TextBox never get null.
        if (folder == null) {
            folder = "";
        }
        // "Настройки загрузки" (45) is only in the menus of the downloads screen
        if (ScreenManager.getInstance().getActiveScreen() instanceof DownloadScreen) {
            title = "Настройки загрузки";
            // Opened this way, the selection starts on the first download row; firstRow follows
            // when layoutContent calls select.
            selected = FIRST_DOWNLOAD_ROW;
        } else {
            title = "Настройки";
        }
    }

    public final void invalidate() {
        redrawNeeded = true;
        // invalidate can run before layoutContent or after releaseResources, when there is no
        // scroll bar.
        if (scrollBar != null) {
            scrollBar.invalidate();
        }
    }

    /**
     * layoutContent makes new widgets, and it must run before the next paint because paintContent
     * uses them without null checks.
     */
    protected final void releaseResources() {
        header = null;
        footer = null;
        listBox = null;
        scrollBar = null;
        folderBox = null;
    }

    public final void handleKeyAction(int key) {
        switch (key) {
            case 1:
                // Writes all eight settings at once from the local copy, with the folder as the
                // last argument.
                Controller.getInstance().getSettings().save(values[0], values[1], values[2], values[3],
                        values[4], values[5], values[6], folder);
                ScreenManager.getInstance().goBack();
                return;
            case 2:
                ScreenManager.getInstance().goBack();
                return;
            case 3:
                // Up and down wrap around: going up from row 0 reaches row 7, and going down from
                // row 7 reaches row 0.
                select(selected > 0 ? selected - 1 : rowOrder.length - 1);
                break;
            case 4:
                select(selected < rowOrder.length - 1 ? selected + 1 : 0);
                break;
            case 5:
            case 14:
                // Keys 5 and 14 step the value back and keys 6 and 16 step it forward; both do
                // nothing on the folder row.
                change(-1);
                break;
            case 6:
            case 16:
                change(1);
                break;
            case 7:
            case 15:
                // On the folder row this opens the editor and skips the redraw, because the
                // TextBox takes the display; on any other row it steps forward like key 6.
                if (rowOrder[selected] == FOLDER) {
                    editFolder();
                    return;
                }
                change(1);
                break;
            default:
                // Unhandled keys return before invalidate, so they cause no redraw.
                return;
        }
        invalidate();
    }

    private void select(int row) {
        selected = row;
        // Scrolls only far enough to keep the selection visible: with 3 visible rows and firstRow
        // 0, selecting row 4 sets firstRow to 2, and wrapping up to row 7 sets it to 5.
        if (selected < firstRow) {
            firstRow = selected;
        } else if (selected >= firstRow + visibleRows) {
            firstRow = selected - visibleRows + 1;
        }
        updateScrollBar();
    }

    // cycles the value of the selected row
    private void change(int step) {
        int index = rowOrder[selected];
        if (index == FOLDER) {
            return;
        }
        int count = valueTexts[index].length;
        // Adding count keeps the sum non-negative, so a step back wraps: value 0 of three choices
        // gives (0 - 1 + 3) % 3 = 2.
        values[index] = (byte) ((values[index] + step + count) % count);
    }

    private void editFolder() {
        // The editor starts from the current folder and takes up to 256 characters of any kind.
        folderBox = new TextBox(valueLabels[FOLDER], folder, 256, TextField.ANY);
        folderBox.addCommand(okCommand);
        folderBox.addCommand(backCommand);
        folderBox.setCommandListener(this);
        MainCanvas.setCurrent(folderBox);
    }

    public final void commandAction(Command c, Displayable d) {
        // OK with text stores the path; Back, or OK on blank text, keeps the old folder.
        if (c == okCommand && folderBox != null) {
            String path = folderBox.getString().trim();
            if (path.length() > 0) {
                // For example, "music" becomes "music/".
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
                try {
                    // downloads write straight into this folder, so make it now
                    FileHandle.createDirectory(StorageManager.toFileUrl(path));
                } catch (Exception e) {
                }
                // The path is stored even when making the folder failed, because the exception is
                // ignored.
                folder = path;
            }
        }
        // Both commands drop the editor, give the display back to the main canvas and ask for a
        // full redraw.
        folderBox = null;
        MainCanvas.setCurrent(MainCanvas.getInstance());
        invalidate();
    }

    private String valueText(int row) {
        int index = rowOrder[row];
        if (index == FOLDER) {
            return folder;
        }
        String text = valueTexts[index][values[index]];
        // Arrows mark the selected row's choice as one that can be cycled; the folder row returns
        // its path bare, selected or not.
        return row == selected ? "< " + text + " >" : text;
    }

    protected final void paintContent(Graphics g) {
        // Background, header, frame and rows are painted only after invalidate; the scroll bar and
        // footer are drawn on every call.
        if (redrawNeeded) {
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            header.draw(g);
            listBox.paint(g);
            // Clips to the inside of the frame, so a row cut off at the bottom edge does not paint
            // over the frame or the footer.
            g.setClip(listX + inset, listY + inset, listWidth - 2 * inset, listHeight - 2 * inset);
            g.setFont(UiUtil.defaultFont);
            // Draws at most visibleRows rows starting from firstRow: with firstRow 5 and 3 visible
            // rows it paints rows 5, 6 and 7, and row 6 begins one rowHeight below the list's
            // inner top.
            for (int row = firstRow; row < rowOrder.length && row < firstRow + visibleRows; row++) {
                int y = listY + inset + (row - firstRow) * rowHeight;
                if (row == selected) {
                    g.setColor(0xFCE001);
                    g.fillRect(listX + inset, y, listWidth - 2 * inset, rowHeight);
                    g.setColor(0);
                } else {
                    g.setColor(0xFFFFFF);
                }
                g.drawString(valueLabels[rowOrder[row]], listX + inset + 3, y + 2, Graphics.LEFT | Graphics.TOP);
                // The selected row keeps black for its value; other rows draw the value in a
                // second color under the white label.
                if (row != selected) {
                    g.setColor(0x9E9E9E);
                }
                g.drawString(valueText(row), listX + inset + 13, y + 2 + UiUtil.fontHeight, Graphics.LEFT | Graphics.TOP);
            }
            redrawNeeded = false;
        }
        scrollBar.draw(g);
        footer.paint(g);
    }

    protected final void layoutContent() {
        listX = 1;
        listY = headerHeight + 1;
        listWidth = width - scrollBarWidth - 3;
        // The list fills the height between header and footer less a pixel of gap on each side,
        // and the width to the left of the scroll bar.
        listHeight = height - footerHeight - headerHeight - 2;
        // Only whole rows count: with 200 usable pixels and a font height of 16, rows are 36
        // pixels and 5 fit. The minimum of 1 keeps select from scrolling past the selection.
        visibleRows = (listHeight - 2 * inset) / rowHeight;
        if (visibleRows < 1) {
            visibleRows = 1;
        }
        // Widgets are made once and reused across layouts until releaseResources clears them.
        if (listBox == null) {
            listBox = new BorderFrame();
        }
        listBox.setBounds(listX, listY, listWidth, listHeight);
        if (header == null) {
            header = new FramedLabel(UiUtil.defaultFont);
        }
        header.setBounds(0, 0, width, headerHeight);
        header.layoutText();
        header.setText(title);
        if (footer == null) {
            footer = new MarqueeLabel(UiUtil.defaultFont);
        }
        footer.setBounds(0, height - footerHeight, width, footerHeight, UiUtil.defaultFont);
        footer.setFrameColors(new int[] {0x6F6F6F, 0xFFFFFF, 0x626262}, 55, new int[] {0x5C5C5C, 0xBCBCBC, 0x585858}, 45,
                new int[] {0x626262, 0});
        footer.setTexts("Сохранить", "Назад");
        footer.setMarqueeTexts(new String[] {"4/6 - Изменить значение, OK - Изменить папку"});
        if (scrollBar == null) {
            scrollBar = new ScrollBar();
        }
        scrollBar.setBounds(width - scrollBarWidth - 1, headerHeight + 1, scrollBarWidth, listHeight);
        scrollBar.layout();
        // Reapplies the selection so that firstRow fits the new visibleRows and the scroll bar
        // gets the new proportions.
        select(selected);
        invalidate();
    }

    private void updateScrollBar() {
        if (scrollBar != null) {
            // Arguments are total rows, rows on screen and the top row, in that order.
            scrollBar.setProgress(rowOrder.length, visibleRows, firstRow);
        }
    }
}
