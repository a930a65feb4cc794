/*
 * Runs the music and ringtone search screen, which has two states: a start screen and a paged
 * result list. The start screen has a query field, three search tabs and a wrapped cloud of
 * suggestion strings from the search client. A search is sent to the client and a wait dialog
 * appears. onResume polls the client state, and once results arrive setScreenState(2) builds the
 * result list with a page bar under it. Focus is kept in screenState, cursorIndex, inSuggestions
 * and buttonIndex, and needsRepaint, needsFullRedraw and waitDialogPending decide what paintScreen
 * redraws. update creates the widgets that layoutContent and paintScreen use, so it must run
 * before them.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * Экран поиска музыки и рингтонов.
 */
public final class SearchScreen extends SectionScreen implements CommandListener, ItemCommandListener {
    /**
     * Read again from the Controller in the constructor and in update. It supplies the
     * suggestions, runs searches and reports state, results, page number, page count and page
     * size.
     */
    private MusicSearchClient searchClient; // модель запросов
    /**
     * Index 0 prefixes the result count in the list header and index 1 separates current and total
     * page in the page info. The width of index 2 also feeds the page bar spacing in
     * layoutContent.
     */
    private final String[] pageLabels = {"Всего", " / ", "Перейти на страницу "}; // надписи на панели страниц

    /**
     * Сообщения в панели статуса.
     */
    private final String[] statusMessages = {
        "Не удачно,попробуйте еще раз！",
        "Не найдено",
        "Введите содержание"
    };

    /**
     * Text handed to the status panel by showStatusAndReturn and setStatusAndNotify. resetStatus
     * clears it to an empty string.
     */
    private String statusText;

    /**
     * Наборы кнопок панели страниц: 1 - следующая страница, 2 - предыдущая,
     * 3 - номер страницы, 4 - надпись перехода, 5 - поле ввода номера.
     */
    private static byte[] pageButtonsAll = {2, 1, 5, 4, 3};
    /**
     * The first page has no previous-page button and the last page has no next-page button. A
     * single page shows only the page info. The order of the entries is the order that buttonIndex
     * walks through.
     */
    private static byte[] pageButtonsFirst = {1, 5, 4, 3};
    private static byte[] pageButtonsLast = {2, 5, 4, 3};
    private static byte[] pageButtonsSingle = {3};

    /**
     * Horizontal positions of the page bar parts, all derived from buttonGap in layoutContent.
     */
    private int nextButtonX,
            prevButtonX,
            gotoLabelX,
            pageInfoX,
            pageInputX; // позиции кнопок панели страниц

    /**
     * Chosen in setScreenState(2) from the current page and the page count. buttonIndex indexes
     * into it whenever it is zero or more.
     */
    private byte[] pageButtons; // текущий набор кнопок
    /**
     * Подсказки запросов на стартовом экране.
     */
    private String[] suggestions;
    /**
     * Used when the client returns no suggestions. Its ten entries keep the suggestions[1] default
     * query and the layout and paint loops working, and they all produce empty strings.
     */
    private final String[] emptySuggestions = {"", "", "", "", "", "", "", "", "", ""};

    /**
     * Pixels between neighbouring suggestions, and also the left margin of every suggestion row.
     */
    private int suggestionGap = 8;
    /**
     * Расположение подсказок на стартовом экране.
     */
    private int[][] suggestionPositions;
    /**
     * Number of suggestion lines that fit in the hint panel: the panel height in font lines minus
     * the two header lines.
     */
    private int visibleRows;

    /**
     * First suggestion line shown. scrollToSuggestion moves it, and paintScreen subtracts it, in
     * font lines, from each suggestion's y.
     */
    private int scrollRow;
    /**
     * Index into suggestions. It only matters while inSuggestions is set, and every path that
     * leaves the cloud resets it to 0.
     */
    private int selectedSuggestion;
    /**
     * True when focus is in the suggestion cloud rather than on the query field and tabs row.
     */
    private boolean inSuggestions;

    //////////////// Вкладки /////////////////
    // надписи на вкладках
    private String[] tabLabels = {
        "Поиск",
        "Рингтон",
        "Музыка",
    };

    /**
     * Pixels between a tab icon and its label. It is also added into tabWidth.
     */
    private int tabPadding = 3;
    //текущая строка ( содержимое ) в командной строке
    private String queryText = "";

    // 0 - стартовый экран, 2 - список результатов
    private byte screenState;
    /**
     * Index into cursorModes. Value 0 is the query field and 1 to 3 are the tabs. The mode at this
     * index is sent to the client as the search kind and decides which result array
     * setScreenState(2) reads.
     */
    private byte cursorIndex;

    /**
     * Maps cursorIndex to a mode one to one. Its length of four sets where left and right
     * navigation wraps or clamps on the start screen.
     */
    private byte[] cursorModes = {
        0,
        1,
        2,
        3
    };

    /**
     * Top-left corner of the search icon, placed right of the query field and centred on its
     * height.
     */
    private int searchIconX;
    private int searchIconY;

    /**
     * Query field rectangle. Its height is one font line, and the focus frame is drawn two pixels
     * outside it.
     */
    private int queryTop;
    private int queryLeft;
    private int queryWidth;
    private int queryHeight;

    /**
     * Tab row geometry. Every tab uses the width of the widest label slot, and the tabs are spread
     * with equal spacing.
     */
    private int tabStartX;
    private int tabY;
    private int tabWidth;
    private int tabHeight;
    private int tabSpacing;
    /**
     * Иконки вкладок в спрайте.
     */
    private static final int[][] tabIconRects = {
        {18, 25, 14, 16},
        {28, 41, 11, 14},
        {33, 20, 12, 14},
        {39, 41, 7, 14}
    };
    /**
     * Иконка поиска в спрайте.
     */
    private static final int[] searchIconRect = {0, 25, 18, 18};

    /**
     * Index 0 is the normal text colour and index 1 is the yellow fill behind highlighted tabs and
     * suggestions.
     */
    private static final int[] palette = {
        0x9E9E9E,
        0xFCE001,
    };

    /**
     * The start-screen content is painted only while this is set, and paintScreen clears it
     * afterwards, so any change to that screen must set it again.
     */
    private boolean needsRepaint;
    /**
     * Makes the next paint clear the whole screen to black first. paintScreen clears it once the
     * clear is done.
     */
    private boolean needsFullRedraw;

    //дальше текст ввода данных////////
    private Form searchForm;
    /**
     * Created anew by each showSearchForm. commandAction reads its text when the OK command
     * arrives.
     */
    private TextField searchField;
    /**
     * commandAction tells OK apart from Back by comparing the command label with index 1 of this
     * array.
     */
    private final String[] commandLabels = {"Поиск", "Ок", "Назад"};
    private Command okCommand = new Command(this.commandLabels[1], Command.OK, 1);
    private Command backCommand = new Command(this.commandLabels[2], Command.EXIT, 2);

    /**
     * These gradient, border and shadow arrays are only handed to softKeyBar.setFrameColors in
     * layoutContent.
     */
    private int[] gradientColors = {
        0x6F6F6F, 0xFFFFFF, 0x626262
    };

    private int[] borderColors = {
        0x5C5C5C, 0xBCBCBC, 0x585858
    };

    private int[] shadowColors = {
        0x626262,
        0x000000
    };

    /**
     * Цвета рамки поля ввода.
     */
    private int[] highlightColors = {
        0xDC5F00,
        0x000000
    };
    /**
     * Height of the top banner strip: one font line plus two pixels.
     */
    private int bannerHeight;
    /**
     * Row 0 is a disabled header with the result count, and rows 1 and up hold one result each,
     * with the result object as user data.
     */
    private TreeList trackList;
    /**
     * One-based page number sent with each search. Next and previous change it by one, and the
     * go-to field sets it only to a value from 1 to the page count.
     */
    private short pageNumber;

    /**
     * Created by startSearch when absent and dropped by finishWait, so each search gets a fresh
     * dialog at the geometry worked out then.
     */
    private ScrollingTextLabel waitDialog;
    /**
     * While set, onKeyPressed ignores every key except 2, setScreenState does nothing and onResume
     * polls the client.
     */
    private boolean showingWaitDialog;
    /**
     * While set, the next paint draws the full screen and then the dialog on top, and clears the
     * flag. Later paints draw only the dialog until invalidate sets it again.
     */
    private boolean waitDialogPending;

    /**
     * Wait dialog geometry, worked out in startSearch from the screen size.
     */
    private int waitDialogInset;
    private int waitDialogY;
    private int waitDialogWidth;
    private int waitDialogHeight;

    /**
     * Ширина рамки.
     */
    private int borderWidth = 2;

    /**
     * List rectangle as {x, y, width, height}. It sits below the banner and above the page bar,
     * leaving room on the right for the scroll bar.
     */
    private int[] listBounds = new int[4];
    /**
     * Scroll bar rectangle in the same order. Its width is fixed at 8 and its height matches the
     * list.
     */
    private int[] scrollBarBounds = new int[4];
    /**
     * Kept in step with trackList through setProgress after every scroll or paging action.
     */
    private ScrollBar scrollBar;

    // цвета фона
    private static int[] colorTable = {
        0x626262, 0x232323, 0x0D0D0D, 0x2B2B2B,
        0x2A2A2A, 0x4C4C4C,
    };

    /**
     * Start-screen layout values, all computed in layoutContent from the screen size, the font
     * height and borderWidth.
     */
    private int searchAreaHeight;
    private int separatorHeight;
    private int separatorY;
    private int hintPanelY;
    private int hintPanelHeight;
    private int areaX;
    private int contentTop;
    private int panelHeight;
    private int areaWidth;
    private int innerPad;
    private int areaCenterX;

    /**
     * Frame drawn behind the start screen. update creates it and layoutContent sizes it.
     */
    private BorderFrame background;
    /**
     * Rectangles in sprite image 7. The size of entry 0 is used for both arrows. The focused and
     * unfocused next arrow use entries 3 and 1, and the focused and unfocused previous arrow use
     * entries 0 and 2.
     */
    private int[][] pageIconRects = {
        {0, 120, 12, 12},
        {33, 108, 12, 12},
        {26, 120, 12, 12},
        {13, 120, 12, 12}
    };

    /**
     * Page bar geometry. The bar is one font line plus four pixels high and sits two pixels above
     * the soft key bar.
     */
    private int buttonY;
    private int buttonHeight;
    private int buttonGap;
    private int inputWidth;
    private int buttonIconY;
    /**
     * Any value below zero means the list has focus. Zero and up index pageButtons.
     */
    private int buttonIndex; // выбранная кнопка панели страниц, -1 - список

    /**
     * Digits typed for the go-to page field, at most four. It stays null until the first digit and
     * is reset whenever the list is rebuilt or left.
     */
    private StringBuffer digitBuffer;

    /**
     * Marquee text shown in the soft key bar on the start screen.
     */
    private final String[] startMessages = {
        "Для поиска введите название песни или исполнителя ; "
    };
    /**
     * Marquee text shown in the soft key bar on the result list.
     */
    private final String[] hintMessages = {
        "4/6 - Прокрутка вверх/вниз , 3 - Отметить : " + "\"" + "Навигация" + "\"" + " - Смена экрана"
    };

    /**
     * The soft key bar is created only when absent, so an existing instance is reused.
     */
    public SearchScreen() {
        if (softKeyBar == null) {
            softKeyBar = new MarqueeLabel(UiUtil.defaultFont);
        }

        // The default query comes from the client's suggestions. Null falls back to
        // emptySuggestions, so the query starts as an empty string.
        searchClient = Controller.getInstance().getSearchClient();
        suggestions = searchClient.getSuggestions();
        //pas de résultats
        if (suggestions == null) {
            suggestions = emptySuggestions;
        }
        // Picks the second suggestion when there are more than one, else the first. With a single
        // suggestion "x" the query is "x".
        queryText = suggestions[suggestions.length > 1 ? 1 : 0]; // le text de place par defaut
        // Only allocates the coordinate table here. The positions are filled in by
        // layoutSuggestions once the hint panel geometry is known.
        if (suggestionPositions == null) {
            suggestionPositions = new int[suggestions.length][2];
        }

        // screenState is already 0, so setScreenState skips its teardown of state 2. That matters
        // because trackList does not exist yet at this point.
        screenState = 0;
        setScreenState(screenState);
    }

    //initialisation
    protected final void update() {
        // Fetches the suggestions again on every update. The position table is rebuilt when its
        // length differs, so the layout and paint loops never index past it.
        searchClient = Controller.getInstance().getSearchClient();
        suggestions = searchClient.getSuggestions();
        if (suggestions == null) {
            suggestions = emptySuggestions;
        }
        if (suggestionPositions == null || suggestionPositions.length != suggestions.length) {
            suggestionPositions = new int[suggestions.length][2];
        }

        // Lays the suggestions out again with the current panel geometry. layoutContent also does
        // this after it computes that geometry.
        layoutSuggestions();

        // Widgets are created once and reused by later update calls. layoutContent, paintScreen
        // and invalidate all depend on trackList, scrollBar and background existing.
        if (trackList == null) {
            trackList = new TreeList(UiUtil.defaultFont);
        }

        if (scrollBar == null) {
            scrollBar = new ScrollBar();
        }

        if (adBanner == null) {
            adBanner = new AdBanner(UiUtil.defaultFont);
        }
        if (background == null) {
            background = new BorderFrame();
        }

        // invalidate sets the redraw flags for the current state and also re-arms the wait dialog
        // overlay.
        invalidate();
        needsRepaint = true;

    }

    private void layoutSuggestions() {
        // Two font lines are taken by the hint header. A panel six lines high shows four
        // suggestion lines.
        visibleRows = hintPanelHeight / UiUtil.fontHeight - 2;

        int x = areaX + suggestionGap;
        // The first row starts two font lines below the panel top, matching the clip that
        // paintScreen uses for suggestions.
        int y = hintPanelY + (UiUtil.fontHeight << 1);

        for (int i = 0; i < suggestions.length; i++) {
            int l = UiUtil.defaultFont.stringWidth(suggestions[i]);

            // Wraps when a word and its trailing gap pass the right edge. With areaX 3, width 100
            // and gap 8, a 40-pixel word at x 59 needs 107, which is more than 103, so it moves to
            // x 11 on the next line. A word that is too wide even at the start of a row still
            // moves down one line.
            if ((x + l + suggestionGap) > (areaX + areaWidth)) {
                x = areaX + suggestionGap;
                y += UiUtil.fontHeight;
            }

            suggestionPositions[i][0] = x;
            suggestionPositions[i][1] = y;

            // The next suggestion starts one gap after the end of this one.
            x += l + suggestionGap;
        }
    }

    /**
     * While the wait dialog is up, only the right label is shown. That matches onKeyPressed, which
     * acts on key 2 alone during the wait.
     */
    private void updateSoftKeys() {
        if (showingWaitDialog) {
            softKeyBar.setTexts(null, TextResources.navLabels[3]);
            return;
        }

        // Both screen states use the same pair of labels. Any other state leaves the bar
        // unchanged.
        switch (screenState) {
            case 0:
                softKeyBar.setTexts(TextResources.navLabels[0], TextResources.navLabels[1]);
                break;

            case 2:
                softKeyBar.setTexts(TextResources.navLabels[0], TextResources.navLabels[1]);
                break;
        }

    }

    /**
     * Fills a rectangle two pixels larger on each side in the focus or normal border colour, then
     * fills the inside white. The clip is left at the outer rectangle, so callers set their own
     * clip before drawing text.
     */
    private void drawFrame(Graphics graphics, int x, int y, int w, int h, boolean focused) {
        graphics.setClip(x - 2, y - 2, w + 4, h + 4);

        if (focused) {
            graphics.setColor(highlightColors[0]);
        } else {
            graphics.setColor(highlightColors[1]);
        }

        graphics.fillRect(x - 2, y - 2, w + 4, h + 4);
        graphics.setColor(0xffffff);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * The status panel is opened with type 2 by showStatusAndReturn and with type 7 by
     * setStatusAndNotify. For those modes, keys 1 and 2 go to the base class and the status is
     * then cleared. In mode 7, key 1 also switches the ScreenManager to screen 0. Other keys and
     * modes are ignored.
     */
    protected final void onPanelKey(int i) {
        switch (mode) {
            default:
                break;

            case 2:
                if ((i == 1) || (i == 2)) {
                    super.onPanelKey(i);
                    resetStatus();
                }
                return;

            case 7:
                if ((i == 1) || (i == 2)) {
                    super.onPanelKey(i);
                    resetStatus();
                }
                if (i == 1) {
                    ScreenManager.getInstance().setScreen((byte) 0);
                }

                return;
        }
    }

    //обработка нажатий клавиш
    public final void onKeyPressed(int k) {
        // During a search only key 2 acts. It resets the client and closes the dialog, and the
        // screen state stays as it was before the search.
        if (showingWaitDialog) {
            switch (k) {
                case 2:
                    searchClient.reset();
                    finishWait();
                    break;
            }
            return;
        }

        switch (screenState) {
            case 0: // стартовый экран
                switch (k) {
                    case 1:
                        showBottomMenu(MenuLabels.searchMenu);
                        break;
                    case 2:
                        // Key 2 on the start screen ends key handling by throwing
                        // CodedRuntimeException with code 10, for the caller to handle.
                        throw new CodedRuntimeException((byte) 10);
                    case 3:
                        // Outside the cloud both branches leave focus on the query field. When it
                        // is already there, the ad is shown as well.
                        if (!inSuggestions) {
                            if (cursorIndex > 0) {
                                cursorIndex = 0;
                            } else {
                                cursorIndex = 0;
                                showAd();
                            }
                        } else {
                            // Moves to the nearest suggestion one line up. When there is none,
                            // focus leaves the cloud to the last tab (cursorModes.length - 1,
                            // which is 3).
                            selectedSuggestion = findNeighborSuggestion(selectedSuggestion, (byte) 1);

                            if (selectedSuggestion < 0) {
                                inSuggestions = false;
                                selectedSuggestion = 0;
                                cursorIndex = (byte) (cursorModes.length - 1);
                            } else {
                                queryText = suggestions[selectedSuggestion];
                            }
                        }
                        // After leaving the cloud, selectedSuggestion is 0, so this scrolls the
                        // cloud back to its first line.
                        scrollToSuggestion(selectedSuggestion);
                        break;

                    case 4:
                        if (!inSuggestions) {
                            // From the query field, key 4 moves focus to the first tab. From any
                            // tab it enters the cloud at the first suggestion and makes that
                            // suggestion the query.
                            if (cursorIndex <= 0) {
                                cursorIndex = 1;
                                break;
                            }
                            inSuggestions = true;
                            selectedSuggestion = 0;
                            cursorIndex = 0;
                            queryText = suggestions[selectedSuggestion];
                            break;
                        }
                        // Moves down one line. When there is no line below, or no suggestion
                        // starting at or left of the current x, focus returns to the query field.
                        selectedSuggestion = findNeighborSuggestion(selectedSuggestion, (byte) 2);
                        if (selectedSuggestion < 0) {
                            inSuggestions = false;
                            selectedSuggestion = 0;
                            cursorIndex = 0;
                        } else {
                            queryText = suggestions[selectedSuggestion];
                        }
                        scrollToSuggestion(selectedSuggestion);
                        break;

                    case 5:
                        if (!inSuggestions) {
                            // Outside the cloud, moves one step left and stops at the query field.
                            cursorIndex = (byte) (cursorIndex - 1);
                            if (cursorIndex < 0) {
                                cursorIndex = 0;
                            }
                            break;
                        }
                        // Inside the cloud, moves to the previous suggestion in order. Stepping
                        // back from index 0 moves focus to the last tab, and the query becomes
                        // suggestions[0] because the index was reset first.
                        selectedSuggestion = (selectedSuggestion - 1);

                        if (selectedSuggestion < 0) {
                            inSuggestions = false;
                            selectedSuggestion = 0;
                            cursorIndex = (byte) (cursorModes.length - 1);
                        }

                        scrollToSuggestion(selectedSuggestion);
                        queryText = suggestions[selectedSuggestion];
                        break;

                    case 6:
                        if (!inSuggestions) {
                            // Moving right past the last tab (index 4 equals the cursorModes
                            // length) wraps into the cloud at its first suggestion.
                            cursorIndex = (byte) (cursorIndex + 1);
                            if (cursorIndex >= cursorModes.length) {
                                cursorIndex = 0;
                                inSuggestions = true;
                                selectedSuggestion = 0;
                                queryText = suggestions[selectedSuggestion];
                            }
                            break;
                        }

                        // Stepping past the last suggestion returns focus to the query field and
                        // keeps the last suggestion as the query.
                        selectedSuggestion = (selectedSuggestion + 1);
                        if (selectedSuggestion >= suggestions.length) {
                            inSuggestions = false;
                            selectedSuggestion = 0;
                            cursorIndex = 0;
                        } else {
                            queryText = suggestions[selectedSuggestion];
                        }
                        scrollToSuggestion(selectedSuggestion);
                        break;

                    case 7:
                        // Confirming a suggestion keeps it as the query and moves focus to the
                        // first tab, ready for key 7 to search.
                        if (inSuggestions) {
                            queryText = suggestions[selectedSuggestion];
                            cursorIndex = 1;
                            inSuggestions = false;
                            break;
                        }
                        // On a tab, key 7 searches from page 1 in that tab's mode. On the query
                        // field it opens the text entry form.
                        switch (cursorModes[cursorIndex]) {
                            case 1:
                            case 2:
                            case 3:
                                pageNumber = 1;
                                startSearch();
                                break;
                            case 0: // поле ввода запроса
                                showSearchForm();
                                break;
                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }

                // Every key on the start screen requests a content repaint, because paintScreen
                // draws that screen only when the flag is set.
                needsRepaint = true;

                break;

            case 2: // список результатов
                switch (k) {
                    case 1:
                        // The bottom menu depends on the tab the results came from: tabs 1 and 3
                        // hold tracks, and tab 2 holds the other result type.
                        switch (cursorModes[cursorIndex]) {
                            case 1:
                            case 3:
                                showBottomMenu(MenuLabels.backPlayMenu);
                                return;
                            case 2:
                                showBottomMenu(MenuLabels.backSequenceMenu);
                                break;
                            default:
                                break;
                        }
                        return;

                    case 2:
                        // In the go-to field with digits typed, key 2 deletes the last digit. Once
                        // the field is empty, the soft keys are refreshed. In every other case key
                        // 2 throws code 10.
                        if (!isListFocused() && pageButtons[buttonIndex] == 5 && !isDigitBufferEmpty()) {
                            digitBuffer.deleteCharAt(digitBuffer.length() - 1);
                            if (digitBuffer.length() <= 0) {
                                updateSoftKeys();
                            }
                            break;
                        }
                        throw new CodedRuntimeException((byte) 10);

                    case 3:
                        // With the list focused, the list handles the key and the scroll bar is
                        // updated. An ErrorCodeException from the list shows the ad instead.
                        if (isListFocused()) {
                            try {
                                trackList.handleKeyCode(k);
                                scrollBar.setProgress(trackList.getItemCount(),
                                        trackList.getVisibleCount(),
                                        trackList.getFirstVisibleIndex());
                            } catch (ErrorCodeException ec) {
                                showAd();
                            }
                            break;
                        }
                        // Moves focus one page button left. From button 0 the index becomes -1,
                        // which hands focus back to the list.
                        buttonIndex = (buttonIndex - 1);
                        break;

                    case 4:
                        if (isListFocused()) {
                            try {
                                trackList.handleKeyCode(k);
                                scrollBar.setProgress(trackList.getItemCount(),
                                        trackList.getVisibleCount(),
                                        trackList.getFirstVisibleIndex());
                            } catch (ErrorCodeException ec) {
                                // An ErrorCodeException from the list moves focus to the page bar.
                                // With the single-button set there is nothing to focus, so the
                                // list keeps focus and reselects row 1.
                                if (pageButtons.length == 1) {
                                    buttonIndex = -1;
                                    trackList.setSelectedIndex(1);
                                } else {
                                    buttonIndex = 0;
                                }
                            }
                            break;
                        }
                        buttonIndex = (buttonIndex + 1);

                        // Stops at the second-to-last entry, so the page info, which is the last
                        // entry in every set, never takes focus. In the full set the focus can
                        // move through the previous, next, input and label entries.
                        if (buttonIndex >= pageButtons.length - 1) {
                            buttonIndex = pageButtons.length - 2;
                        }
                        break;

                    case 5:
                        // Keys 5 and 6 page the list whichever part has focus, and the scroll bar
                        // is resynced each time.
                        trackList.pageUp();
                        scrollBar.setProgress(trackList.getItemCount(),
                                trackList.getVisibleCount(),
                                trackList.getFirstVisibleIndex());
                        break;

                    case 6:
                        trackList.pageDown();
                        scrollBar.setProgress(trackList.getItemCount(),
                                trackList.getVisibleCount(),
                                trackList.getFirstVisibleIndex());
                        break;

                    case 7:
                        if (isListFocused()) {
                            switch (cursorModes[cursorIndex]) {
                                case 1:
                                case 3:
                                    /////////// Список команд в меню ////
                                    if (getSelectedTrack().hasExtra()) {
                                        if (trackList.getItem(trackList.getSelectedIndex()).isFocused()) {
                                            showMenu(MenuLabels.playAddSequenceMenu);
                                        } else {
                                            showMenu(MenuLabels.playAddSequenceMenuAlt);
                                        }

                                        break;
                                    }
                                    if (trackList.getItem(trackList.getSelectedIndex()).isFocused()) {
                                        showMenu(MenuLabels.playAddMenu);
                                    } else {
                                        showMenu(MenuLabels.playAddMenuAlt);
                                    }

                                    break;
                                case 2:
                                    showMenu(MenuLabels.sequenceMenu);

                                    break;
                                default:
                                    break;
                            }

                            break;
                        }

                        // Next and previous change the page by one and search again with the same
                        // query and tab. The button sets leave out the arrow that would go below 1
                        // or past the last page.
                        switch (pageButtons[buttonIndex]) {
                            case 1: // следующая страница
                                pageNumber++;
                                startSearch();
                                break;

                            case 2: // предыдущая страница
                                pageNumber--;
                                startSearch();
                                break;

                            case 4:
                            case 5:
                                if (!isDigitBufferEmpty()) {
                                    // At most four digits reach this parse, so the value (up to
                                    // 9999) fits in a short without wrapping.
                                    short typed = Integer.valueOf(digitBuffer.toString())
                                            .shortValue();

                                    // Pages outside 1 to the page count are ignored. Typing 12
                                    // with 10 pages starts no search and keeps the digits.
                                    if ((typed > 0) &&
                                            (typed <= searchClient.getPageCount())) {
                                        pageNumber = typed;
                                        startSearch();
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 15:
                    case 17:
                    case 18:
                    case 19:
                        if (!isListFocused() &&
                                (pageButtons[buttonIndex] == 5)) {
                            // ввод номера страницы
                            appendDigit(k - 10);
                            // Keys 10 to 19 stand for digits: k - 10 is the digit appended.
                            // Outside the go-to field, key 13 on the list toggles the mark on the
                            // selected row.
                            break;
                        }
                        if (isListFocused() &&
                                (k == 13)) {
                            toggleMark(trackList.getItem(trackList.getSelectedIndex()));
                            // The key state is cleared after toggling, through
                            // MainCanvas.resetKeys.
                            MainCanvas.getInstance().resetKeys();
                        }

                        break;

                    case 14:
                    case 16:
                        if (!isListFocused() &&
                                (pageButtons[buttonIndex] == 5)) {
                            // Outside the go-to field, keys 14 and 16 go to the list, and any
                            // ErrorCodeException it throws is ignored.
                            appendDigit(k - 10);
                            break;
                        }

                        try {
                            trackList.handleKeyCode(k);
                            scrollBar.setProgress(trackList.getItemCount(),
                                    trackList.getVisibleCount(),
                                    trackList.getFirstVisibleIndex());
                        } catch (ErrorCodeException ec) {
                        }

                        break;
                    default:
                        break;
                }

                // After each key the list highlight follows focus: it is off while the ad shows or
                // the page bar has focus. When the go-to field holds digits, a status hint
                // replaces the soft key refresh.
                if (adShown) {
                    trackList.setHighlightEnabled(false);
                    return;
                }

                if (isListFocused()) {
                    trackList.setHighlightEnabled(true);
                    return;
                }

                trackList.setHighlightEnabled(false);

                if ((pageButtons[buttonIndex] == 5) &&
                        (digitBuffer != null) &&
                        (digitBuffer.length() > 0)) {
                    setStatus(TextResources.navLabels[5]);

                    break;
                }

                updateSoftKeys();

                return;

            default:
                break;
        }
    }

    /**
     * The base class closes the ad first. On the start screen the content repaint is then
     * requested, and on the list the row highlight turns back on.
     */
    protected final void closeAd() {
        super.closeAd();

        switch (screenState) {
            case 0:
                needsRepaint = true;

                return;

            case 2:
                trackList.setHighlightEnabled(true);

                break;
        }
    }

    //ajouter un caractère pour entrée le numbre
    private void appendDigit(int i) {
        // The buffer is created lazily. Digits past the fourth are dropped, so typing 1, 2, 3, 4,
        // 5 leaves "1234".
        if (digitBuffer == null) {
            digitBuffer = new StringBuffer();
        }

        //4 digits maxe
        if (digitBuffer.length() >= 4) {
            return;
        }

        digitBuffer.append(i);
    }

    /**
     * A null buffer counts as empty, the same as a buffer with no digits.
     */
    private boolean isDigitBufferEmpty() {
        if ((digitBuffer != null) && (digitBuffer.length() > 0)) {
            return false;
        }

        return true;
    }

    // фокус в списке, а не на кнопках панели страниц
    private boolean isListFocused() {
        // Any negative buttonIndex counts as list focus, not only -1.
        if (buttonIndex < 0) {
            return true;
        }

        return false;
    }

    // запуск поиска по текущему запросу
    private void startSearch() {
        // A null or empty query opens the status panel with statusMessages[2] instead of sending a
        // request.
        if ((queryText == null) || queryText.equals("")) {
            // пустой запрос
            statusText = statusMessages[2];
            showStatusAndReturn();

            return;
        }

        // Leaves the cloud and scrolls it back to the top before sending the request. The request
        // carries the query, the mode of the current tab and pageNumber.
        inSuggestions = false;
        selectedSuggestion = 0;
        scrollToSuggestion(selectedSuggestion);
        searchClient.search(queryText, cursorModes[cursorIndex], pageNumber);

        waitDialogPending = true;
        // The dialog is inset a tenth of the width on each side, is 60 pixels tall and ends 8
        // pixels above the soft key bar. On a 240-pixel-wide screen the inset is 24 and the width
        // 192.
        waitDialogInset = width / 10;
        waitDialogHeight = 60;
        waitDialogY = 0 + height - softKeyBarHeight - waitDialogHeight - 8;
        waitDialogWidth = width - (2 * waitDialogInset);

        // Bounds are set only when the dialog is created. finishWait drops it after every search,
        // so each new search builds it at the current geometry.
        if (waitDialog == null) {

            waitDialog = new ScrollingTextLabel("Поиск... ", UiUtil.defaultFont);

            waitDialog.setBounds(waitDialogInset, waitDialogY, waitDialogWidth, waitDialogHeight);

            waitDialog.layout();
        }

        // From now on key input is restricted, setScreenState is ignored and onResume polls the
        // client until a final state comes back.
        showingWaitDialog = true;
        updateSoftKeys();
    }

    /**
     * Ищет подсказку в соседней строке.
     *
     * @param direction 1 - строка выше, 2 - строка ниже
     * @return индекс подсказки или -1
     */
    private int findNeighborSuggestion(int row, byte direction) {
        // Looks only at the line exactly one font height above or below, and only if that line
        // lies within the first and last suggestion lines. It scans from the side nearest the
        // current index, so it returns the rightmost suggestion on that line that starts at or
        // left of the current x. From x 60, a line holding x 11, 59 and 100 gives the one at 59.
        // It returns -1 when nothing qualifies.
        int found = -1;
        int x = suggestionPositions[row][0];

        switch (direction) {
            case 1: {
                int rowY;

                if ((rowY = suggestionPositions[row][1] - UiUtil.fontHeight) >= suggestionPositions[0][1]) {
                    for (int n = row - 1; n >= 0; n--) {
                        if ((suggestionPositions[n][1] == rowY) &&
                                (suggestionPositions[n][0] <= x)) {
                            found = n;
                            break;
                        }
                    }
                }

                break;
            }

            case 2: {
                int rowY;

                if ((rowY = suggestionPositions[row][1] + UiUtil.fontHeight) <= suggestionPositions[suggestionPositions.length - 1][1]) {
                    for (int n = suggestionPositions.length - 1; n > row; n--) {
                        if ((suggestionPositions[n][1] == rowY) &&
                                (suggestionPositions[n][0] <= x)) {
                            found = n;
                            break;
                        }
                    }
                }

                break;
            }
        }

        return found;
    }

    // прокрутка, чтобы строка подсказки была видна
    private void scrollToSuggestion(int row) {
        int line = (suggestionPositions[row][1] - suggestionPositions[0][1]) / UiUtil.fontHeight;

        if ((scrollRow + visibleRows) <= line) {
            scrollRow = (line - visibleRows) + 1;

            return;
        }

        if (line < scrollRow) {
            scrollRow = line;
        }
    }

    /**
     * Смена текущего экрана.
     *
     * @param state новое состояние
     */
    private void setScreenState(byte state) {

        // Ignored while the wait dialog is up. onResume therefore calls finishWait before it
        // switches to the results.
        if (showingWaitDialog) {
            return;
        }

        switch (screenState) {
            default:

                break;

            // Leaving the result list empties it and drops the typed page digits.
            case 2:
                trackList.deleteRange(0, trackList.getItemCount());
                digitBuffer = null;

                break;

        }

        this.screenState = state;

        switch (state) {
            default:
                break;

            case 0:

                // The panel field is set to null when the start screen is entered.
                softKeyBar.setMarqueeTexts(startMessages);

                needsFullRedraw = true;
                needsRepaint = true;
                inSuggestions = false;
                cursorIndex = 0;
                panel = null;

                break;

            case 2: {

                // The page number is taken from the client's report rather than the one requested.
                // The button set follows from it: page 1 of 1 gives the single set, 1 of 5 the
                // first-page set, 5 of 5 the last-page set, and 3 of 5 the full set.
                pageNumber = searchClient.getCurrentPage();

                if (pageNumber == 1) {
                    if (searchClient.getPageCount() == 1) {
                        pageButtons = pageButtonsSingle;
                    } else {
                        pageButtons = pageButtonsFirst;
                    }
                }
                else if (pageNumber >= searchClient.getPageCount()) {
                    pageButtons = pageButtonsLast;
                } else {
                    pageButtons = pageButtonsAll;
                }


                // Stays null when the client has no results for the current tab, and that null is
                // passed to setItems.
                ItemNode[] items = null;
                switch (cursorModes[cursorIndex]) {
                    default:
                        break;

                    case 1:
                    case 3: {
                        TrackInfo[] tracks;

                        if ((tracks = searchClient.getTracks()) == null) {
                            break;
                        }

                        // The list holds one header row plus one row per track.
                        items = new ItemNode[tracks.length + 1];
                        // заголовок с числом результатов
                        items[0] = makeHeaderItem(pageLabels[0] +
                                searchClient.getResultCount());
                        items[0].setEnabled(false);

                        // Numbers run on across pages. With page size 20 on page 3, the first row
                        // is numbered 41.
                        int trackBase = searchClient.getPageSize() * (pageNumber - 1);

                        for (int n = 0; n < tracks.length; n++) {

                            LayoutItem[] cells = new LayoutItem[3];


                            // Cell 0 is the mark slot, which toggleMark swaps between this empty
                            // cell and a mark layout.
                            cells[0] = new LayoutItem("", false);
                            //Numéro de chansons
                            cells[1] = new LayoutItem(String.valueOf((n + 1) + trackBase),
                                    false);

                            // A missing performer or title is shown as the "unknown" text in the
                            // row's "title-performer" cell.
                            String performer;
                            performer = tracks[n].getPerformer();
                            if (performer == null) {
                                performer = "Не известный ";
                            }

                            String name;
                            name = tracks[n].getTitle();

                            if (name == null) {
                                name = "Не известный ";
                            }

                            cells[2] = new LayoutItem(new StringBuffer().append(name)
                                    .append("-")
                                    .append(performer).toString(), true);

                            items[n + 1] = new ItemNode(cells, false);

                            // The track is stored on the row. getSelectedTrack and the marked-row
                            // loops read it back from here.
                            items[n + 1].setUserData(tracks[n]);
                            items[n + 1].setForeColor(0xffffff);
                        }

                        break;
                    }

                    // Tab 2 reads its result array instead and builds rows with the same numbering
                    // and "title-artist" layout.
                    case 2: {
                        TrackMeta[] actions;

                        if ((actions = searchClient.getActions()) == null) {
                            break;
                        }

                        items = new ItemNode[actions.length + 1];
                        // заголовок с числом результатов
                        items[0] = makeHeaderItem(pageLabels[0] +
                                searchClient.getResultCount());
                        items[0].setEnabled(false);

                        int trackBase = searchClient.getPageSize() * (pageNumber - 1);

                        for (int n = 0; n < actions.length; n++) {
                            LayoutItem[] cells = new LayoutItem[3];

                            cells[0] = new LayoutItem("", false);
                            //Numéro de chansons
                            cells[1] = new LayoutItem(String.valueOf((n + 1) + trackBase),
                                    false);

                            String artist;
                            artist = actions[n].getArtist();

                            if (artist == null) {
                                artist = "Не известный ";
                            }

                            String name;
                            name = actions[n].getTitle();

                            if (name == null) {
                                name = "Не известный ";
                            }

                            cells[2] = new LayoutItem(new StringBuffer().append(name)
                                    .append("-")
                                    .append(artist).toString(), true);

                            items[n + 1] = new ItemNode(cells, false);
                            // The result object is stored on the row the same way as for tracks.
                            items[n + 1].setUserData(actions[n]);
                            items[n + 1].setForeColor(0xffffff);
                        }

                        break;
                    }
                }

                // Row 1, the first result, is selected so that the disabled header is skipped. The
                // list gets focus, with no page button chosen and no digits typed.
                trackList.setItems(items);
                updateTrackList();
                trackList.setSelectedIndex(1);

                trackList.setHighlightEnabled(true);
                scrollBar.invalidate();
                buttonIndex = -1;
                digitBuffer = null;
                needsFullRedraw = true;
                softKeyBar.setMarqueeTexts(hintMessages);

                break;
            }

        }

        updateSoftKeys();
    }

    /**
     * Opens status panel type 2 with the current statusText and shows only the right soft key
     * label.
     */
    private void showStatusAndReturn() {
        open((byte) 2, statusText);
        markDirty();
        softKeyBar.setTexts(null, TextResources.navLabels[4]);
    }

    /**
     * Clears the status text and requests a full redraw of the current state.
     */
    private void resetStatus() {
        needsRepaint = true;

        updateSoftKeys();
        statusText = "";
        invalidate();
    }

    /**
     * Hides and drops the wait dialog. The next startSearch then builds a new one.
     */
    private void finishWait() {
        needsRepaint = true;

        showingWaitDialog = false;
        waitDialog = null;

        updateSoftKeys();
    }

    /**
     * Строка списка с одной ячейкой текста.
     *
     * @param text текст
     * @return строка списка
     */
    private static ItemNode makeHeaderItem(String text) {
        // Builds a row with a single text cell. Both callers disable it so that it works as a
        // header.
        LayoutItem[] items = new LayoutItem[1];
        items[0] = new LayoutItem(text, false);

        return new ItemNode(items, false);
    }

    /**
     * Отрисовка экрана.
     *
     * @param graphics графический контекст
     */
    public final void paintScreen(Graphics graphics) {
        // Fast path: once the overlay has been drawn over the full screen, later paints redraw
        // only the dialog until invalidate re-arms it.
        if (showingWaitDialog &&
                !waitDialogPending) {
            waitDialog.paint(graphics);

            return;
        }

        // The full black clear runs only after a layout change, a state change or an invalidate.
        if (needsFullRedraw) {
            graphics.setClip(0, 0, width, height);
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);

            needsFullRedraw = false;
            graphics.setFont(UiUtil.defaultFont);

        }

        adBanner.paint(graphics);

        switch (screenState) {
            default:

                break;

            case 0:


                int currentTabIndex;
                int tabHighlighted;

                // The start screen draws nothing unless needsRepaint is set, and relies on the
                // pixels already there between key presses.
                if (needsRepaint) {
                    background.paint(graphics);
                    // фон области поиска
                    graphics.setClip(areaX, contentTop,
                            areaWidth, searchAreaHeight + separatorHeight);
                    // Fills the query and tabs area and the separator strip under it with vertical
                    // gradients from colorTable entries 0 and 1 and entries 2 and 3.
                    graphics.setColor(colorTable[0]);
                    GradientFill.fillGradient(graphics,
                            colorTable[0], colorTable[1],
                            areaX, contentTop, areaWidth,
                            searchAreaHeight, 16);
                    // разделитель
                    GradientFill.fillGradient(graphics,
                            colorTable[2], colorTable[3],
                            areaX, separatorY, areaWidth,
                            separatorHeight, 16);
                    // фон подсказок
                    graphics.setClip(areaX, hintPanelY, areaWidth, hintPanelHeight);

                    graphics.setColor(colorTable[4]);

                    graphics.fillRect(areaX, hintPanelY, areaWidth, hintPanelHeight);
                    // поле запроса
                    if ((!inSuggestions) &&
                            (cursorModes[cursorIndex] == 0) &&
                            !adShown) {
                        drawFrame(graphics, queryLeft, queryTop, queryWidth,
                                queryHeight, true);
                    } else {
                        drawFrame(graphics, queryLeft, queryTop, queryWidth,
                                queryHeight, false);
                    }
                    // The clip is one font line tall and the field's width, so a long query is cut
                    // at the field's right edge.
                    graphics.setClip(queryLeft, queryTop,
                            queryWidth, UiUtil.fontHeight);

                    if (queryText != null) {
                        graphics.setColor(palette[0]);
                        graphics.drawString(queryText, queryLeft, queryTop,
                                Graphics.LEFT | Graphics.TOP);
                    }

                    // иконка поиска
                    graphics.setClip(searchIconX, searchIconY,
                            searchIconRect[2], searchIconRect[3]);

                    // Sprite drawing: the whole image is offset by the source rectangle's corner,
                    // so only that rectangle falls inside the clip at the target spot.
                    graphics.drawImage(UiResources.getImage((short) 7),
                            searchIconX - searchIconRect[0],
                            searchIconY - searchIconRect[1],
                            Graphics.LEFT | Graphics.TOP);

                    // вкладки
                    for (currentTabIndex = 0;
                            currentTabIndex < tabLabels.length;
                            currentTabIndex++) {

                        // Tab n is highlighted when the current mode equals n + 1. With focus on
                        // the query field (mode 0), no tab is highlighted.
                        tabHighlighted = 0;

                        if ((currentTabIndex + 1) ==
                                cursorModes[cursorIndex]) {
                            tabHighlighted = 1;
                        }

                        // With tabStartX 21, tabWidth 60 and tabSpacing 9, the tabs start at x 21,
                        // 90 and 159.
                        int tabX = tabStartX +
                                (currentTabIndex * (tabSpacing + tabWidth));
                        boolean activated = tabHighlighted != 0;
                        int n = currentTabIndex;

                        graphics.setClip(tabX, tabY,
                                tabWidth, tabHeight);

                        int ix = tabX;
                        // Each icon is centred vertically within the tab height.
                        int iy = tabY +
                                ((tabHeight - tabIconRects[n][3]) / 2);

                        if (activated) {
                            graphics.setColor(palette[1]);
                            // The highlight fill starts two pixels right of the icon and spans the
                            // label width plus 2, at the height of one font line.
                            graphics.fillRect(ix + tabIconRects[n][2] + 2, tabY,
                                    UiUtil.defaultFont.stringWidth(tabLabels[n]) +
                                    2, UiUtil.fontHeight);
                            graphics.setColor(0);
                        } else {

                            graphics.setColor(0xFFFFFF);
                        }

                        // иконка вкладки
                        graphics.setClip(ix, iy,
                                tabIconRects[n][2], tabIconRects[n][3]);
                        graphics.drawImage(UiResources.getImage((short) 7),
                                ix - tabIconRects[n][0],
                                iy - tabIconRects[n][1],
                                Graphics.LEFT | Graphics.TOP);

                        // надпись вкладки
                        graphics.setClip(areaX, tabY, areaWidth,
                                tabHeight);

                        // The clip was widened to the full area row, so a label is not cut at the
                        // tab's own width.
                        graphics.drawString(tabLabels[n],
                                ix +
                                tabIconRects[n][2] +
                                tabPadding, tabY,
                                Graphics.LEFT | Graphics.TOP);
                    }

                    // заголовок панели подсказок
                    graphics.setClip(areaX, hintPanelY, areaWidth,
                            UiUtil.boldFont.getHeight() + 6);

                    // Two mirrored horizontal gradients meet at the centre of the header strip,
                    // which is the bold font height plus six pixels.
                    GradientFill.fillGradient(graphics,
                            colorTable[4], colorTable[5],
                            areaX, hintPanelY, areaWidth / 2,
                            UiUtil.boldFont.getHeight() + 6, 256);

                    GradientFill.fillGradient(graphics,
                            colorTable[5], colorTable[4],
                            areaCenterX, hintPanelY, areaWidth / 2,
                            UiUtil.boldFont.getHeight() + 6, 256);

                    graphics.setColor(palette[0]);
                    graphics.setFont(UiUtil.boldFont);

                    graphics.drawString("",
                            areaCenterX, hintPanelY + 3,
                            Graphics.HCENTER | Graphics.TOP);

                    graphics.setFont(UiUtil.defaultFont);
                    // подсказки
                    graphics.setClip(areaX + suggestionGap,
                            hintPanelY + (UiUtil.fontHeight << 1),
                            areaWidth, ((hintPanelHeight / UiUtil.fontHeight) - 2) *
                            UiUtil.fontHeight);

                    // The clip set above matches visibleRows lines from two lines below the panel
                    // top, so scrolled-out suggestions are cut off.
                    for (int n = 0; n < suggestions.length; n++) {
                        // Shifts every suggestion up by scrollRow lines.
                        int y = suggestionPositions[n][1] -
                                (scrollRow * UiUtil.fontHeight);

                        if (inSuggestions &&
                                (n == selectedSuggestion)) {
                            graphics.setColor(palette[1]);
                            graphics.fillRect(suggestionPositions[n][0] - 1, y,
                                    UiUtil.defaultFont.stringWidth(suggestions[n]) +
                                    2, UiUtil.fontHeight);
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(palette[0]);
                        }

                        graphics.drawString(suggestions[n],
                                suggestionPositions[n][0], y,
                                Graphics.LEFT | Graphics.TOP);
                    }

                    needsRepaint = false;

                }

                break;

            case 2:

                // The result list is repainted on every call, with no flag check.
                trackList.paint(graphics);
                scrollBar.paint(graphics);
                // кнопки панели страниц
                if (pageButtons != null) {
                    // The focused button, at buttonIndex, is drawn in its highlighted form. A
                    // negative index highlights none.
                    for (int n = 0; n < pageButtons.length; n++) {
                        if (n == buttonIndex) {
                            drawPageButton(graphics, pageButtons[n], true);
                        } else {
                            drawPageButton(graphics, pageButtons[n], false);
                        }
                    }
                }

                break;

        }

        softKeyBar.paint(graphics);

        // The overlay is drawn last so it sits above everything else painted in this call.
        if (showingWaitDialog &&
                waitDialogPending) {
            waitDialog.paint(graphics);
            waitDialogPending = false;

        }

    }

    // отрисовка кнопки панели страниц
    private void drawPageButton(Graphics graphics, byte button, boolean focused) {
        // The next arrow is clipped to the size of entry 0 in pageIconRects and drawn from entry 3
        // or entry 1, depending on focus.
        switch (button) {
            default:
                break;

            case 1:
                graphics.setClip(nextButtonX, buttonIconY,
                        pageIconRects[0][2], pageIconRects[0][3]);

                if (focused) {
                    graphics.drawImage(UiResources.getImage((short) 7),
                            nextButtonX - pageIconRects[3][0],
                            buttonIconY - pageIconRects[3][1],
                            Graphics.LEFT | Graphics.TOP);

                    return;
                }

                graphics.drawImage(UiResources.getImage((short) 7),
                        nextButtonX - pageIconRects[1][0],
                        buttonIconY - pageIconRects[1][1],
                        Graphics.LEFT | Graphics.TOP);

                return;

            case 2:
                // The previous arrow uses the same clip size and draws entry 0 when focused and
                // entry 2 when not.
                graphics.setClip(prevButtonX, buttonIconY,
                        pageIconRects[0][2], pageIconRects[0][3]);

                if (focused) {
                    graphics.drawImage(UiResources.getImage((short) 7),
                            prevButtonX - pageIconRects[0][0], buttonIconY -
                            pageIconRects[0][1],
                            Graphics.LEFT | Graphics.TOP);

                    return;
                }

                graphics.drawImage(UiResources.getImage((short) 7),
                        prevButtonX - pageIconRects[2][0], buttonIconY -
                        pageIconRects[2][1],
                        Graphics.LEFT | Graphics.TOP);

                return;

            case 3:
                // The page info reads the current page and page count straight from the client. It
                // is right-aligned at pageInfoX, which is one gap from the right edge.
                graphics.setClip(0, buttonY + 2, width, UiUtil.fontHeight);
                graphics.setColor(palette[0]);

                graphics.drawString(searchClient.getCurrentPage() + pageLabels[1] +
                        searchClient.getPageCount() +
                        " Страница ", pageInfoX, buttonY + 2,
                        Graphics.RIGHT | Graphics.TOP);

                return;

            case 4:
                graphics.setClip(0, buttonY + 2, width, UiUtil.fontHeight);

                // Only the go-to label's colour shows focus, using the orange focus colour.
                if (focused) {
                    graphics.setColor(highlightColors[0]);
                } else {
                    graphics.setColor(palette[0]);
                }

                graphics.drawString(pageLabels[2], gotoLabelX, buttonY + 2,
                        Graphics.LEFT | Graphics.TOP);

                return;

            case 5:
                // The input frame is four digit widths wide, which matches the four-digit limit in
                // appendDigit. It shows the typed digits when there are any.
                drawFrame(graphics, pageInputX, buttonY + 2, inputWidth, UiUtil.fontHeight,
                    focused);

                if (!isDigitBufferEmpty()) {
                    graphics.setClip(pageInputX, buttonY + 2,
                            inputWidth, UiUtil.fontHeight);

                    graphics.setColor(palette[0]);

                    graphics.drawString(digitBuffer.toString(),
                            pageInputX, buttonY + 2,
                            Graphics.LEFT | Graphics.TOP);
                }

                break;
        }
    }

    protected final void releaseResources() {
    }

    // проверка результата поиска
    public final void onResume() {
        // Called while waiting to check whether the search has ended. Any state other than 2, 3 or
        // 4 leaves the dialog up, and polling goes on.
        if (showingWaitDialog) {
            byte state = searchClient.getState();

            switch (state) {

                case 3:
                    // неудачный запрос
                    statusText = statusMessages[0];
                    // Both failure states close the dialog and open the status panel, and the
                    // screen state stays unchanged.
                    finishWait();
                    showStatusAndReturn();

                    return;

                case 4:
                    //Pas d'information trouvée
                    statusText = statusMessages[1];
                    finishWait();
                    showStatusAndReturn();

                    break;

                case 2:
                    // результаты получены
                    finishWait();
                    // finishWait runs first because setScreenState ignores calls while the dialog
                    // is showing.
                    setScreenState((byte) 2);

                    return;

            }
        }
    }

    /**
     * Sets the status text and opens panel type 2, which has only the right soft key label.
     */
    private void setStatusAndShow(String str) {
        statusText = str;
        showStatusAndReturn();
    }

    /**
     * Opens panel type 7 with both soft key labels. For that mode, onPanelKey sends key 1 to
     * screen 0 after clearing the status.
     */
    private void setStatusAndNotify(String str) {
        statusText = str;
        open((byte) 7, statusText);
        markDirty();
        softKeyBar.setTexts(TextResources.navLabels[4], TextResources.navLabels[3]);
    }

    /**
     * Command ids with no case here go to handleCommand. Menu entries built by openQualityMenu and
     * openPlaylistMenu come back here with the ids 38, 54, 58 and 1001.
     */
    public final void onAction(MenuPanel menu, short command) {
        switch (command) {
            default:
                handleCommand(command);

                return;

            case 0: {
                // первый отмеченный трек играет, остальные добавляются
                boolean anyMarked = false;
                // The first marked row is played and the later ones are queued. With no marks, the
                // selected row is played.
                boolean played = false;

                for (int n = 0; n < trackList.getItemCount(); n++) {
                    if (trackList.getItem(n).isFocused()) {
                        anyMarked = true;
                        TrackInfo track = (TrackInfo) trackList.getItem(n).getUserData();

                        if (!played) {
                            searchClient.playTrack(track);
                            played = true;
                        } else {
                            searchClient.queueTrack(track);
                        }
                    }
                }

                if (!anyMarked) {
                    searchClient.playTrack(getSelectedTrack());
                }

                closeMenu();
                setStatusAndNotify(TextResources.messages[0] +
                        TextResources.messages[1] +
                        TextResources.messages[11]);

                return;
            }

            case 1:
                // Queues every marked track, or the selected one when nothing is marked, then
                // shows the queued notice.
                queueSelectedTracks();

                closeMenu();
                setStatusAndNotify(TextResources.messages[0] +
                        TextResources.messages[11]);

                return;

            case 10:
                return;

            case 27:
                // Downloads the marked tracks, or the selected one, and reports through the
                // return-type status panel.
                downloadSelectedTracks();

                closeMenu();
                setStatusAndShow(TextResources.messages[6]);
                return;

            case 28:
                // Switches to the tab, resets to page 1 and closes the menu, then searches with
                // the current query.
                selectTab((byte) 1);
                startSearch();

                return;

            case 29:
                selectTab((byte) 2);
                startSearch();

                return;

            case 30:
                selectTab((byte) 3);
                startSearch();

                return;

            case 31:
                // поле ввода запроса
                showSearchForm();
                // Opens the text entry form and then closes the menu.
                closeMenu();

                return;

            case 32:
            case 56:
                // Opens a quality submenu whose entries all carry command 38, which plays the
                // chosen source. Commands 55 and 57 do the same with 54 (download) and 58 (queue).
                openQualityMenu(menu, getSelectedTrack(), (short) 38);

                return;

            case 36:
                openPlaylistMenu(menu);

                return;

            case 37:
                try {
                    // A track row passes its extra data and any other row passes its own result
                    // object. Any exception is dropped, and the menu closes in either case.
                    ActionDispatcher.dispatch(trackList.getItem(trackList.getSelectedIndex()).getUserData() instanceof TrackInfo ? getSelectedTrack().getExtra() : (TrackMeta) trackList.getItem(trackList.getSelectedIndex()).getUserData());
                } catch (Exception e) {

                }

                closeMenu();

                return;

            case 38: {
                // выбранное качество трека
                int q = menu.getSelectedIndex();
                // The menu's selected index is the source index, because openQualityMenu builds
                // one entry per source in order.
                getSelectedTrack().setSourceIndex((byte) q);
                searchClient.playTrack(getSelectedTrack());
                closeMenu();

                setStatusAndNotify(TextResources.messages[0] +
                        TextResources.messages[1] +
                        TextResources.messages[11]);

                return;
            }

            case 54: {
                int q = menu.getSelectedIndex();
                getSelectedTrack().setSourceIndex((byte) q);
                Controller.getInstance().getDownloadManager().download(getSelectedTrack());
                closeMenu();

                setStatusAndShow(TextResources.messages[6]);

                return;
            }

            case 55:
                openQualityMenu(menu, getSelectedTrack(), (short) 54);

                return;

            case 57:
                openQualityMenu(menu, getSelectedTrack(), (short) 58);

                return;

            case 58: {
                int q = menu.getSelectedIndex();
                getSelectedTrack().setSourceIndex((byte) q);
                searchClient.queueTrack(getSelectedTrack());
                closeMenu();

                setStatusAndNotify(TextResources.messages[0] +
                        TextResources.messages[11]);

                return;
            }

            case 68:
            case 69:
                // Toggles the mark on the selected row.
                toggleMark(trackList.getItem(trackList.getSelectedIndex()));
                closeMenu();

                return;

            case 70:
                // отметить все
                markAllTracks();
                // Marks every result row.
                closeMenu();

                return;

            case 71:
                // снять все отметки
                unmarkAllTracks();

                // Clears the marks on every result row.
                closeMenu();

                return;

            case 75: {
                // The range starts at 1 to skip the header. With marks present, a marked selected
                // row gets deleteMarkMenu and an unmarked one gets markUnmarkMenu. With no marks,
                // markMenu is used.
                short[] ids = null;
                int selectedIndex = trackList.getSelectedIndex();
                int lastIndex = trackList.getItemCount() - 1;

                if (trackList.hasMarkedInRange(1, lastIndex)) {
                    if (trackList.getItem(selectedIndex).isFocused()) {
                        ids = MenuLabels.deleteMarkMenu;
                    } else {
                        ids = MenuLabels.markUnmarkMenu;
                    }
                } else {
                    ids = MenuLabels.markMenu;
                }

                menu.openSubMenu(SectionScreen.buildItems(ids, MenuLabels.toLabels(ids)));

                return;
            }

            case 79:
                // Returns to the start screen, which empties the list, and closes the menu.
                setScreenState((byte) 0);

                closeMenu();

                return;

            case 1001:
                // A playlist entry was chosen, and the tracks are added to that playlist.
                addTracksToPlaylist(menu);

                closeMenu();
                setStatusAndShow(TextResources.messages[2]);
                return;
        }
    }

    /**
     * Starts at row 1 to skip the header and toggles only unmarked rows, so every result ends up
     * marked.
     */
    private void markAllTracks() {
        for (int n = 1; n < trackList.getItemCount();
             n++) {
            ItemNode item = trackList.getItem(n);

            if (!item.isFocused()) {
                toggleMark(item);
            }

        }
    }

    /**
     * Toggles only marked rows, so every result ends up unmarked.
     */
    private void unmarkAllTracks() {
        for (int n = 1; n < trackList.getItemCount();
             n++) {
            ItemNode item = trackList.getItem(n);

            if (item.isFocused()) {
                toggleMark(item);
            }

        }
    }

    /**
     * The row's focused flag serves as the mark. Cell 0 changes to match, empty when unmarked and
     * layout 6 when marked, and then the flag is flipped.
     */
    private void toggleMark(ItemNode item) {
        LayoutItem subItem;
        if (item.isFocused()) {
            subItem = new LayoutItem("", false);
        } else {
            subItem = SectionScreen.createLayout(6);
        }
        item.setItemAt(0, subItem);
        item.setFocused(!item.isFocused());
    }

    private void downloadSelectedTracks() {
        // Marked rows are collected and downloaded together. With no marks, only the selected
        // row's track is downloaded.
        int selectedIndex = trackList.getSelectedIndex();
        int lastIndex = trackList.getItemCount() - 1;

        if (trackList.hasMarkedInRange(0, lastIndex)) {
            ItemNode[] items = trackList.getMarkedItems(0, lastIndex);
            TrackInfo[] tracks = new TrackInfo[items.length];

            for (int n = 0; n < tracks.length; n++) {
                tracks[n] = (TrackInfo) items[n].getUserData();
            }

            Controller.getInstance().getDownloadManager().downloadAll(tracks);

            return;
        }

        TrackInfo track = (TrackInfo) trackList.getItem(selectedIndex).getUserData();

        Controller.getInstance().getDownloadManager().download(track);
    }

    // подменю со списком плейлистов
    private void openPlaylistMenu(MenuPanel menu) {
        // An empty playlist array opens no submenu. Each entry carries command 1001 and its
        // Playlist as tag, which addTracksToPlaylist reads back.
        Playlist[] playlists = searchClient.getVisiblePages();

        if (playlists.length <= 0) {
            return;
        }

        MenuItem[] items = new MenuItem[playlists.length];

        for (int i = 0; i < items.length;
             i++) {
            items[i] = new MenuItem((short) 1001,
                    playlists[i].getName());
            items[i].setTag(playlists[i]);
        }

        MenuLabels.markSubMenuItems(items);

        menu.openSubMenu(items);
    }

    private void openQualityMenu(MenuPanel menu, TrackInfo track, short commandId) {
        // Builds one entry per source string, all with the same command id, so the entry's index
        // is the source index.
        String[] qualityStrings = track.getSources();
        short[] ids = new short[qualityStrings.length];

        for (int i = 0; i < ids.length;
             i++) {
            ids[i] = commandId;
        }

        MenuItem[] items = SectionScreen.buildItems(ids,
                qualityStrings);

        MenuLabels.markSubMenuItems(items);

        menu.openSubMenu(items);
    }

    private void addTracksToPlaylist(MenuPanel menu) {
        // The selected submenu entry's tag is the target playlist, as set by openPlaylistMenu.
        MenuItem item = menu.getItem(menu.getSelectedIndex());
        Playlist parent = (Playlist) item.getTag();

        // Adds all marked tracks in one call, or only the selected track when nothing is marked.
        if (trackList.hasMarkedInRange(0, trackList.getItemCount() - 1)) {
            ItemNode[] items = trackList.getMarkedItems(0, trackList.getItemCount() - 1);
            TrackInfo[] tracks = new TrackInfo[items.length];

            for (int i = 0; i < items.length;
                 i++) {
                tracks[i] = (TrackInfo) items[i].getUserData();
            }

            searchClient.addTracksToList(tracks, parent);

            return;
        }

        TrackInfo track = getSelectedTrack();

        searchClient.addTrackToList(track, parent);

    }

    private void queueSelectedTracks() {
        // Queues all marked tracks in one call, or only the selected track when nothing is marked.
        if (trackList.hasMarkedInRange(0, trackList.getItemCount() - 1)) {
            ItemNode[] items = trackList.getMarkedItems(0, trackList.getItemCount() - 1);
            TrackInfo[] tracks = new TrackInfo[items.length];

            for (int i = 0; i < tracks.length;
                 i++) {
                tracks[i] = (TrackInfo) items[i].getUserData();
            }

            searchClient.queueTracks(tracks);

            return;
        }

        searchClient.queueTrack(getSelectedTrack());

    }

    private void selectTab(byte mode) {
        // Sets the tab directly and resets to page 1, so the following startSearch uses this mode
        // from the first page.
        this.cursorIndex = mode;
        pageNumber = 1;
        closeMenu();
    }

    private TrackInfo getSelectedTrack() {
        // Casts the selected row's user data to TrackInfo.
        return (TrackInfo) trackList.getItem(trackList.getSelectedIndex()).getUserData();
    }

    // меню у выбранной строки списка
    private void showMenu(short[] ids) {
        // The menu is placed at the selected row's y. If it would run past the soft key bar it is
        // moved up to end there: with height 320, a bar of 20, a menu of 100 and a row at y 250,
        // 350 is more than 300, so y becomes 200.
        MenuItem[] items = SectionScreen.buildItems(ids, MenuLabels.toLabels(ids));

        MenuLabels.markSubMenuItems(items);

        MenuPanel menu = createMenu(width / 2, 70 * height / 100, items);
        int y;

        if ((y = trackList.getSelectedY()) + menu.getHeight() > 0 + (height - softKeyBarHeight)) {
            y = 0 + (height - softKeyBarHeight) - menu.getHeight();
        }

        menu.setBounds((width - menu.getWidth()) / 2, 0 + width, y, 0 + (height - softKeyBarHeight));
    }

    // меню над нижней панелью
    private void showBottomMenu(short[] ids) {
        // Builds the menu from the given ids and places it with its bottom edge at the top of the
        // soft key bar.
        MenuItem[] items = SectionScreen.buildItems(ids, MenuLabels.toLabels(ids));

        MenuLabels.markSubMenuItems(items);

        MenuPanel menu = createMenu(width / 2, 70 * height / 100, items);
        menu.setBounds(0, 0 + width,
                0 + (height - softKeyBarHeight - menu.getHeight()), 0 + (height - softKeyBarHeight));
    }

    public final void layoutContent() {
        // Sizes the soft key bar and then every region, working downward from the banner. Uses
        // adBanner, background, trackList and scrollBar, so update must have created them first.
        softKeyBar.setBounds(0, 0 + height - softKeyBarHeight, width, softKeyBarHeight, UiUtil.defaultFont);
        softKeyBar.setFrameColors(gradientColors, 55, borderColors, 45, shadowColors);

        updateSoftKeys();
        bannerHeight = UiUtil.fontHeight + 2;
        // The content height is what remains after the soft key bar, the banner and the top and
        // bottom borders.
        panelHeight = height - softKeyBarHeight - bannerHeight - (2 * borderWidth);
        areaX = 0 + borderWidth + 1;
        areaWidth = width - (2 * borderWidth) - 2;
        contentTop = 0 + borderWidth + bannerHeight;
        separatorHeight = 4;

        needsFullRedraw = true;
        needsRepaint = true;
        innerPad = 7;
        queryHeight = UiUtil.fontHeight;

        queryTop = contentTop + innerPad + 1;
        queryLeft = areaX + innerPad + 1;

        // Leaves room for the padding, the search icon and a small gap. With areaWidth 234 and
        // innerPad 7, the width is 234 - 14 - 7 - 18 - 2 = 193.
        queryWidth = areaWidth - (2 * innerPad) - innerPad - searchIconRect[2] - 2;
        searchIconX = queryLeft + queryWidth + innerPad + 1;
        searchIconY = queryTop + ((queryHeight - searchIconRect[3]) / 2);
        tabY = queryTop + queryHeight + innerPad;
        // The tab width comes from the icon and label of tab index 2 ("Музыка"), the longest of
        // the three labels, and is used for every tab.
        tabWidth = tabIconRects[2][2] +
                UiUtil.defaultFont.stringWidth(tabLabels[2]) + tabPadding;

        tabHeight = UiUtil.fontHeight; //haut des onglets
        // With areaWidth 234 and tabWidth 60, spacing is (234 - 180) / 6 = 9, and the first tab
        // starts two spacings in.
        tabSpacing = (areaWidth - (3 * tabWidth)) / 6;
        tabStartX = areaX + (2 * tabSpacing);

        adBanner.setBounds(0, 0, width,
                bannerHeight);

        adBanner.layoutText();

        // The search area holds the query line and the tab line with four paddings between them
        // and around them. The hint panel takes the rest of the content height below the
        // separator.
        searchAreaHeight = (innerPad << 2) + tabHeight + queryHeight;
        separatorY = contentTop + searchAreaHeight;
        hintPanelY = separatorY + separatorHeight;
        hintPanelHeight = panelHeight - searchAreaHeight - separatorHeight;

        areaCenterX = areaX + (areaWidth / 2);

        background.setBounds(1, contentTop - borderWidth, width - 2,
                height - softKeyBarHeight);

        buttonHeight = UiUtil.fontHeight + 4;
        buttonY = 0 + height - softKeyBarHeight - buttonHeight - 2;

        // Room for four digits, the most appendDigit accepts.
        inputWidth = (UiUtil.defaultFont.charWidth('8') << 2);
        // Splits the width left after two label widths, two arrows and the input field into nine
        // equal gaps.
        buttonGap = (width - (UiUtil.defaultFont.stringWidth(pageLabels[2]) << 1) - (2 * pageIconRects[0][2]) - inputWidth) /
                9;
        buttonIconY = buttonY + ((buttonHeight - pageIconRects[0][3]) / 2);

        // размеры списка и полосы прокрутки
        scrollBarBounds[2] = 8;

        // The list starts one pixel in, under the banner, and stops above the page bar. Its width
        // leaves the 8-pixel scroll bar and a 3-pixel margin.
        listBounds[0] = 1;
        listBounds[1] = 0 + bannerHeight;
        listBounds[2] = width - scrollBarBounds[2] - 3;
        listBounds[3] = height - softKeyBarHeight - bannerHeight - buttonHeight;

        trackList.setBounds(listBounds[0], listBounds[1], listBounds[2], listBounds[3]);

        scrollBarBounds[0] = 0 + width - scrollBarBounds[2] - 1;
        scrollBarBounds[1] = listBounds[1];
        scrollBarBounds[3] = listBounds[3];

        scrollBar.setBounds(scrollBarBounds[0], scrollBarBounds[1],
                scrollBarBounds[2], scrollBarBounds[3]);

        scrollBar.layout();

        layoutSuggestions();

        // Left to right: previous arrow at one gap, next arrow after it, input field at four gaps,
        // go-to label after the input. The page info is right-aligned one gap from the right edge.
        nextButtonX = 0 + (2 * buttonGap) + pageIconRects[0][2];
        prevButtonX = 0 + buttonGap;
        gotoLabelX = 0 + (6 * buttonGap) + (2 * pageIconRects[0][2]) + inputWidth;
        pageInfoX = 0 + width - buttonGap;
        pageInputX = 0 + (4 * buttonGap) + (2 * pageIconRects[0][2]);

        needsRepaint = true;

        // On the result list, the rows are reflowed to the new list size and the scroll bar is
        // resynced.
        switch (screenState) {
            case 2:
                updateTrackList();

                break;

        }
    }

    private void updateTrackList() {
        // Reflows the list rows, then resyncs the scroll bar when it exists.
        trackList.updateLayout();

        if (scrollBar != null) {
            scrollBar.setProgress(trackList.getItemCount(),
                    trackList.getVisibleCount(),
                    trackList.getFirstVisibleIndex());
        }
    }

    private void showSearchForm() {
        // Builds a new form each time, with a 20-character field that starts empty. The display
        // switches to the form until commandAction switches it back.
        searchForm = new Form("Поиск");
        searchField = new TextField("Введите название трека ", "",
                20, 0);
        searchForm.append(searchField);
        searchForm.addCommand(okCommand);
        searchForm.addCommand(backCommand);
        searchForm.setCommandListener(this);

        MainCanvas.setCurrent(searchForm);

    }

    public final void commandAction(Command command, Displayable disp) {

        String label = command.getLabel();

        // Only OK with non-empty text replaces the query, so OK with an empty field keeps the old
        // query.
        if (label.equals(commandLabels[1])) {

            String query = searchField.getString();

            if ((query != null) && !query.equals("")) {
                queryText = query;
            }
        }
        searchForm = null;

        // Both OK and Back leave focus on the first tab and bring the canvas back with a full
        // redraw.
        cursorIndex = 1;

        MainCanvas.setCurrent(MainCanvas.getInstance());

        invalidate();
    }

    public final void commandAction(Command command, Item item) {

    }

    public final void invalidate() {
        // Each state requests a full redraw and re-arms the wait dialog overlay. The result list
        // also repaints its rows and scroll bar.
        switch (screenState) {
            default:
                break;

            case 0:
                needsFullRedraw = true;
                needsRepaint = true;
                waitDialogPending = true;

                break;

            case 2:
                needsFullRedraw = true;

                trackList.repaint();
                scrollBar.invalidate();

                waitDialogPending = true;

                break;

        }

        markDirty();
    }

    public final void onHide() {

    }

    /**
     * Keys 10 to 19 are kept from the base class while the go-to field has focus, so they can be
     * typed as digits. Key 20 always goes to the base class, and all other keys return false.
     */
    protected final boolean handleSystemKey(int i) {
        switch (i) {
            case 10:

            case 11:

            case 12:

            case 13:

            case 14:

            case 15:

            case 16:

            case 17:

            case 18:

            case 19:
                // цифры нужны для ввода номера страницы
                if (!isListFocused() &&
                        pageButtons != null && pageButtons[buttonIndex] == 5) {
                    // isListFocused is checked first, so buttonIndex is at least zero before
                    // pageButtons is indexed, and pageButtons is checked for null as well.
                    break;
                }

                return super.handleSystemKey(i);

            case 20:
                return super.handleSystemKey(i);

            default:
                break;
        }

        return false;
    }
}
