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
public final class SearchScreen extends BaseScreen2 implements CommandListener, ItemCommandListener {
    private MusicSearchClient searchClient; // модель запросов
    private final String[] pageLabels = {"Всего", " / ", "Перейти на страницу "}; // надписи на панели страниц

    /**
     * Сообщения в панели статуса.
     */
    private final String[] statusMessages = {
        "Не удачно,попробуйте еще раз！",
        "Не найдено",
        "Введите содержание"
    };

    private String statusText;

    /**
     * Наборы кнопок панели страниц: 1 - следующая страница, 2 - предыдущая,
     * 3 - номер страницы, 4 - надпись перехода, 5 - поле ввода номера.
     */
    private static byte[] keySequenceA = {2, 1, 5, 4, 3};
    private static byte[] keySequenceB = {1, 5, 4, 3};
    private static byte[] keySequenceC = {2, 5, 4, 3};
    private static byte[] keySequenceD = {3};

    private int colSearchX,
            colTitleX,
            colPageX,
            colLabelX,
            colInputX; // позиции кнопок панели страниц

    private byte[] keySequence; // текущий набор кнопок
    /**
     * Подсказки запросов на стартовом экране.
     */
    private String[] pageEntries;
    private final String[] emptyEntries = {"", "", "", "", "", "", "", "", "", ""};

    private int rowGap = 8;
    /**
     * Расположение подсказок на стартовом экране.
     */
    private int[][] entryPositions;
    private int visibleRows;

    private int scrollRow;
    private int selectedIndex;
    private boolean inSearchList;

    //////////////// Вкладки /////////////////
    // надписи на вкладках
    private String[] tabLabels = {
        "Поиск",
        "Рингтон",
        "Музыка",
    };

    private int tabPadding = 3;
    //текущая строка ( содержимое ) в командной строке
    private String currentText = "";

    // 0 - стартовый экран, 2 - список результатов
    private byte screenState;
    private byte cursorIndex;

    private byte[] cursorModes = {
        0,
        1,
        2,
        3
    };

    private int arrowX;
    private int arrowY;

    private int listTop;
    private int listLeft;
    private int listWidth;
    private int listRowHeight;

    private int tabStartX;
    private int tabY;
    private int tabWidth;
    private int tabHeight;
    private int tabSpacing;
    /**
     * Иконки вкладок в спрайте.
     */
    private static final int[][] iconRects = {
        {18, 25, 14, 16},
        {28, 41, 11, 14},
        {33, 20, 12, 14},
        {39, 41, 7, 14}
    };
    /**
     * Иконка поиска в спрайте.
     */
    private static final int[] arrowSize = {0, 25, 18, 18};

    private static final int[] palette = {
        0x9E9E9E,
        0xFCE001,
    };

    private boolean needsRepaint;
    private boolean needsFullRedraw;

    //дальше текст ввода данных////////
    private Form searchForm;
    private TextField searchField;
    private final String[] commandLabels = {"Поиск", "Ок", "Назад"};
    private Command okCommand = new Command(this.commandLabels[1], Command.OK, 1);
    private Command backCommand = new Command(this.commandLabels[2], Command.EXIT, 2);

    private int[] softKeyLabelsA = {
        0x6F6F6F, 0xFFFFFF, 0x626262
    };

    private int[] softKeyLabelsB = {
        0x5C5C5C, 0xBCBCBC, 0x585858
    };

    private int[] softKeyColors = {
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
    private int bannerHeight;
    private TreeList trackList;
    private short pageNumber;

    private ScrollingTextLabel waitDialog;
    private boolean showingWaitDialog;
    private boolean waitDialogPending;

    private int waitDialogInset;
    private int waitDialogY;
    private int waitDialogWidth;
    private int waitDialogHeight;

    /**
     * Ширина рамки.
     */
    private int borderWidth = 2;

    private int[] listBounds = new int[4];
    private int[] scrollBarBounds = new int[4];
    private ScrollBar scrollBar;

    // цвета фона
    private static int[] colorTable = {
        0x626262, 0x232323, 0x0D0D0D, 0x2B2B2B,
        0x2A2A2A, 0x4C4C4C,
    };

    private int searchAreaHeight;
    private int separatorHeight;
    private int separatorY;
    private int listPanelY;
    private int listPanelHeight;
    private int listX;
    private int contentTop;
    private int panelHeight;
    private int listWidthTotal;
    private int innerPad;
    private int listCenterX;

    private BorderFrame background;
    private int[][] softKeyRects = {
        {0, 120, 12, 12},
        {33, 108, 12, 12},
        {26, 120, 12, 12},
        {13, 120, 12, 12}
    };

    private int buttonY;
    private int buttonHeight;
    private int buttonGap;
    private int inputWidth;
    private int buttonIconY;
    private int buttonIndex; // выбранная кнопка панели страниц, -1 - список

    private StringBuffer digitBuffer;

    private final String[] startMessages = {
        "Для поиска введите название песни или исполнителя ; "
    };
    private final String[] hintMessages = {
        "4/6 - Прокрутка вверх/вниз , 3 - Отметить : " + "\"" + "Навигация" + "\"" + " - Смена экрана"
    };

    public SearchScreen() {
        if (display == null) {
            display = new MarqueeLabel(UiUtil.defaultFont);
        }

        searchClient = Controller.getInstance().getSearchClient();
        pageEntries = searchClient.getSuggestions();
        //pas de résultats
        if (pageEntries == null) {
            pageEntries = emptyEntries;
        }
        currentText = pageEntries[pageEntries.length > 1 ? 1 : 0]; // le text de place par defaut
        if (entryPositions == null) {
            entryPositions = new int[pageEntries.length][2];
        }

        screenState = 0;
        setScreenState(screenState);
    }

    //initialisation
    protected final void update() {
        searchClient = Controller.getInstance().getSearchClient();
        pageEntries = searchClient.getSuggestions();
        if (pageEntries == null) {
            pageEntries = emptyEntries;
        }
        if (entryPositions == null || entryPositions.length != pageEntries.length) {
            entryPositions = new int[pageEntries.length][2];
        }

        layoutEntries();

        if (trackList == null) {
            trackList = new TreeList(UiUtil.defaultFont);
        }

        if (scrollBar == null) {
            scrollBar = new ScrollBar();
        }

        if (loader == null) {
            loader = new AdBanner(UiUtil.defaultFont);
        }
        if (background == null) {
            background = new BorderFrame();
        }

        invalidate();
        needsRepaint = true;

    }

    private void layoutEntries() {
        visibleRows = listPanelHeight / UiUtil.fontHeight - 2;

        int x = listX + rowGap;
        int y = listPanelY + (UiUtil.fontHeight << 1);

        for (int i = 0; i < pageEntries.length; i++) {
            int l = UiUtil.defaultFont.stringWidth(pageEntries[i]);

            if ((x + l + rowGap) > (listX + listWidthTotal)) {
                x = listX + rowGap;
                y += UiUtil.fontHeight;
            }

            entryPositions[i][0] = x;
            entryPositions[i][1] = y;

            x += l + rowGap;
        }
    }

    private void updateSoftKeys() {
        if (showingWaitDialog) {
            display.setTexts(null, TextResources.navLabels[3]);
            return;
        }

        switch (screenState) {
            case 0:
                display.setTexts(TextResources.navLabels[0], TextResources.navLabels[1]);
                break;

            case 2:
                display.setTexts(TextResources.navLabels[0], TextResources.navLabels[1]);
                break;
        }

    }

    private void drawFrame(Graphics graphics, int x, int y, int w, int h, boolean flag) {
        graphics.setClip(x - 2, y - 2, w + 4, h + 4);

        if (flag) {
            graphics.setColor(highlightColors[0]);
        } else {
            graphics.setColor(highlightColors[1]);
        }

        graphics.fillRect(x - 2, y - 2, w + 4, h + 4);
        graphics.setColor(0xffffff);
        graphics.fillRect(x, y, w, h);
    }

    protected final void resetOnKey(int i) {
        switch (mode) {
            default:
                break;

            case 2:
                if ((i == 1) || (i == 2)) {
                    super.resetOnKey(i);
                    resetStatus();
                }
                return;

            case 7:
                if ((i == 1) || (i == 2)) {
                    super.resetOnKey(i);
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
                        throw new CodedRuntimeException((byte) 10);
                    case 3:
                        if (!inSearchList) {
                            if (cursorIndex > 0) {
                                cursorIndex = 0;
                            } else {
                                cursorIndex = 0;
                                loadData();
                            }
                        } else {
                            selectedIndex = findNeighborEntry(selectedIndex, (byte) 1);

                            if (selectedIndex < 0) {
                                inSearchList = false;
                                selectedIndex = 0;
                                cursorIndex = (byte) (cursorModes.length - 1);
                            } else {
                                currentText = pageEntries[selectedIndex];
                            }
                        }
                        scrollToEntry(selectedIndex);
                        break;

                    case 4:
                        if (!inSearchList) {
                            if (cursorIndex <= 0) {
                                cursorIndex = 1;
                                break;
                            }
                            inSearchList = true;
                            selectedIndex = 0;
                            cursorIndex = 0;
                            currentText = pageEntries[selectedIndex];
                            break;
                        }
                        selectedIndex = findNeighborEntry(selectedIndex, (byte) 2);
                        if (selectedIndex < 0) {
                            inSearchList = false;
                            selectedIndex = 0;
                            cursorIndex = 0;
                        } else {
                            currentText = pageEntries[selectedIndex];
                        }
                        scrollToEntry(selectedIndex);
                        break;

                    case 5:
                        if (!inSearchList) {
                            cursorIndex = (byte) (cursorIndex - 1);
                            if (cursorIndex < 0) {
                                cursorIndex = 0;
                            }
                            break;
                        }
                        selectedIndex = (selectedIndex - 1);

                        if (selectedIndex < 0) {
                            inSearchList = false;
                            selectedIndex = 0;
                            cursorIndex = (byte) (cursorModes.length - 1);
                        }

                        scrollToEntry(selectedIndex);
                        currentText = pageEntries[selectedIndex];
                        break;

                    case 6:
                        if (!inSearchList) {
                            cursorIndex = (byte) (cursorIndex + 1);
                            if (cursorIndex >= cursorModes.length) {
                                cursorIndex = 0;
                                inSearchList = true;
                                selectedIndex = 0;
                                currentText = pageEntries[selectedIndex];
                            }
                            break;
                        }

                        selectedIndex = (selectedIndex + 1);
                        if (selectedIndex >= pageEntries.length) {
                            inSearchList = false;
                            selectedIndex = 0;
                            cursorIndex = 0;
                        } else {
                            currentText = pageEntries[selectedIndex];
                        }
                        scrollToEntry(selectedIndex);
                        break;

                    case 7:
                        if (inSearchList) {
                            currentText = pageEntries[selectedIndex];
                            cursorIndex = 1;
                            inSearchList = false;
                            break;
                        }
                        switch (cursorModes[cursorIndex]) {
                            case 1:
                            case 2:
                            case 3:
                                pageNumber = 1;
                                searchCurrentTrack();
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

                needsRepaint = true;

                break;

            case 2: // список результатов
                switch (k) {
                    case 1:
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
                        if (!isSearchMode() && keySequence[buttonIndex] == 5 && !isDigitBufferEmpty()) {
                            digitBuffer.deleteCharAt(digitBuffer.length() - 1);
                            if (digitBuffer.length() <= 0) {
                                updateSoftKeys();
                            }
                            break;
                        }
                        throw new CodedRuntimeException((byte) 10);

                    case 3:
                        if (isSearchMode()) {
                            try {
                                trackList.handleKeyCode(k);
                                scrollBar.setProgress(trackList.getItemCount(),
                                        trackList.getVisibleCount(),
                                        trackList.getFirstVisibleIndex());
                            } catch (ErrorCodeException ec) {
                                loadData();
                            }
                            break;
                        }
                        buttonIndex = (buttonIndex - 1);
                        break;

                    case 4:
                        if (isSearchMode()) {
                            try {
                                trackList.handleKeyCode(k);
                                scrollBar.setProgress(trackList.getItemCount(),
                                        trackList.getVisibleCount(),
                                        trackList.getFirstVisibleIndex());
                            } catch (ErrorCodeException ec) {
                                if (keySequence.length == 1) {
                                    buttonIndex = -1;
                                    trackList.setSelectedIndex(1);
                                } else {
                                    buttonIndex = 0;
                                }
                            }
                            break;
                        }
                        buttonIndex = (buttonIndex + 1);

                        if (buttonIndex >= keySequence.length - 1) {
                            buttonIndex = keySequence.length - 2;
                        }
                        break;

                    case 5:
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
                        if (isSearchMode()) {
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

                        switch (keySequence[buttonIndex]) {
                            case 1: // следующая страница
                                pageNumber++;
                                searchCurrentTrack();
                                break;

                            case 2: // предыдущая страница
                                pageNumber--;
                                searchCurrentTrack();
                                break;

                            case 4:
                            case 5:
                                if (!isDigitBufferEmpty()) {
                                    short typed = Integer.valueOf(digitBuffer.toString())
                                            .shortValue();

                                    if ((typed > 0) &&
                                            (typed <= searchClient.getPageCount())) {
                                        pageNumber = typed;
                                        searchCurrentTrack();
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
                        if (!isSearchMode() &&
                                (keySequence[buttonIndex] == 5)) {
                            // ввод номера страницы
                            appendDigit(k - 10);
                            break;
                        }
                        if (isSearchMode() &&
                                (k == 13)) {
                            toggleItem(trackList.getItem(trackList.getSelectedIndex()));
                            MainCanvas.getInstance().resetKeys();
                        }

                        break;

                    case 14:
                    case 16:
                        if (!isSearchMode() &&
                                (keySequence[buttonIndex] == 5)) {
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

                if (loaded) {
                    trackList.setHighlightEnabled(false);
                    return;
                }

                if (isSearchMode()) {
                    trackList.setHighlightEnabled(true);
                    return;
                }

                trackList.setHighlightEnabled(false);

                if ((keySequence[buttonIndex] == 5) &&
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

    protected final void onLoadFailed() {
        super.onLoadFailed();

        switch (screenState) {
            case 0:
                needsRepaint = true;

                return;

            case (byte) 2:
                trackList.setHighlightEnabled(true);

                break;
        }
    }

    //ajouter un caractère pour entrée le numbre
    private void appendDigit(int i) {
        if (digitBuffer == null) {
            digitBuffer = new StringBuffer();
        }

        //4 digits maxe
        if (digitBuffer.length() >= 4) {
            return;
        }

        digitBuffer.append(i);
    }

    private boolean isDigitBufferEmpty() {
        if ((digitBuffer != null) && (digitBuffer.length() > 0)) {
            return false;
        }

        return true;
    }

    // фокус в списке, а не на кнопках панели страниц
    private boolean isSearchMode() {
        if (buttonIndex < 0) {
            return true;
        }

        return false;
    }

    // запуск поиска по текущему запросу
    private void searchCurrentTrack() {
        if ((currentText == null) || currentText.equals("")) {
            // пустой запрос
            statusText = statusMessages[2];
            showStatusAndReturn();

            return;
        }

        inSearchList = false;
        selectedIndex = 0;
        scrollToEntry(selectedIndex);
        searchClient.search(currentText, cursorModes[cursorIndex], pageNumber);

        waitDialogPending = true;
        waitDialogInset = width / 10;
        waitDialogHeight = 60;
        waitDialogY = 0 + height - topMargin - waitDialogHeight - 8;
        waitDialogWidth = width - (2 * waitDialogInset);

        if (waitDialog == null) {

            waitDialog = new ScrollingTextLabel("Поиск... ", UiUtil.defaultFont);

            waitDialog.setBounds(waitDialogInset, waitDialogY, waitDialogWidth, waitDialogHeight);

            waitDialog.layout();
        }

        showingWaitDialog = true;
        updateSoftKeys();
    }

    /**
     * Ищет подсказку в соседней строке.
     *
     * @param key 1 - строка выше, 2 - строка ниже
     * @return индекс подсказки или -1
     */
    private int findNeighborEntry(int row, byte key) {
        int j = -1;
        int i = entryPositions[row][0];

        switch (key) {
            case 1: {
                int varY;

                if ((varY = entryPositions[row][1] - UiUtil.fontHeight) >= entryPositions[0][1]) {
                    for (int n = row - 1; n >= 0; n--) {
                        if ((entryPositions[n][1] == varY) &&
                                (entryPositions[n][0] <= i)) {
                            j = n;
                            break;
                        }
                    }
                }

                break;
            }

            case 2: {
                int varY;

                if ((varY = entryPositions[row][1] + UiUtil.fontHeight) <= entryPositions[entryPositions.length - 1][1]) {
                    for (int n = entryPositions.length - 1; n > row; n--) {
                        if ((entryPositions[n][1] == varY) &&
                                (entryPositions[n][0] <= i)) {
                            j = n;
                            break;
                        }
                    }
                }

                break;
            }
        }

        return j;
    }

    // прокрутка, чтобы строка подсказки была видна
    private void scrollToEntry(int row) {
        int line = (entryPositions[row][1] - entryPositions[0][1]) / UiUtil.fontHeight;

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

        if (showingWaitDialog) {
            return;
        }

        switch (screenState) {
            default:

                break;

            case (byte) 2:
                trackList.deleteRange(0, trackList.getItemCount());
                digitBuffer = null;

                break;

        }

        this.screenState = state;

        switch (state) {
            default:
                break;

            case 0:

                display.setMarqueeTexts(startMessages);

                needsFullRedraw = true;
                needsRepaint = true;
                inSearchList = false;
                cursorIndex = 0;
                panel = null;

                break;

            case (byte) 2: {

                pageNumber = searchClient.getCurrentPage();

                if (pageNumber == 1) {
                    if (searchClient.getPageCount() == 1) {
                        keySequence = keySequenceD;
                    } else {
                        keySequence = keySequenceB;
                    }
                }
                else if (pageNumber >= searchClient.getPageCount()) {
                    keySequence = keySequenceC;
                } else {
                    keySequence = keySequenceA;
                }

                TreeList trackListRef = trackList;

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

                        items = new ItemNode[tracks.length + 1];
                        // заголовок с числом результатов
                        items[0] = makeHeaderItem(pageLabels[0] +
                                searchClient.getResultCount());
                        items[0].setEnabled(false);

                        int trackBase = searchClient.getPageSize() * (pageNumber - 1);

                        for (int n = 0; n < tracks.length; n++) {

                            LayoutItem[] items2 = new LayoutItem[3];

                            String indexStr = "";

                            items2[0] = new LayoutItem(indexStr, false);
                            //Numéro de chansons
                            items2[1] = new LayoutItem(String.valueOf((n + 1) + trackBase),
                                    false);

                            String descr;
                            descr = tracks[n].getPerformer();
                            if (descr == null) {
                                descr = "Не известный ";
                            }

                            String name;
                            name = tracks[n].getTitle();

                            if (name == null) {
                                name = "Не известный ";
                            }

                            items2[2] = new LayoutItem(new StringBuffer().append(name)
                                    .append("-")
                                    .append(descr).toString(), true);

                            items[n + 1] = new ItemNode(items2, false);

                            items[n + 1].setUserData(tracks[n]);
                            items[n + 1].setForeColor(0xffffff);
                        }

                        break;
                    }

                    case 2: {
                        TrackMeta[] metaInfo;

                        if ((metaInfo = searchClient.getActions()) == null) {
                            break;
                        }

                        items = new ItemNode[metaInfo.length + 1];
                        // заголовок с числом результатов
                        items[0] = makeHeaderItem(pageLabels[0] +
                                searchClient.getResultCount());
                        items[0].setEnabled(false);

                        int trackBase = searchClient.getPageSize() * (pageNumber - 1);

                        for (int n = 0; n < metaInfo.length; n++) {
                            LayoutItem[] items2 = new LayoutItem[3];
                            String indexStr = "";

                            items2[0] = new LayoutItem(indexStr, false);
                            //Numéro de chansons
                            items2[1] = new LayoutItem(String.valueOf((n + 1) + trackBase),
                                    false);

                            String descr;
                            descr = metaInfo[n].getArtist();

                            if (descr == null) {
                                descr = "Не известный ";
                            }

                            String name;
                            name = metaInfo[n].getTitle();

                            if (name == null) {
                                name = "Не известный ";
                            }

                            items2[2] = new LayoutItem(new StringBuffer().append(name)
                                    .append("-")
                                    .append(descr).toString(), true);

                            items[n + 1] = new ItemNode(items2, false);
                            items[n + 1].setUserData(metaInfo[n]);
                            items[n + 1].setForeColor(0xffffff);
                        }

                        break;
                    }
                }

                trackListRef.setItems(items);
                updateTrackList();
                trackList.setSelectedIndex(1);

                trackList.setHighlightEnabled(true);
                scrollBar.invalidate();
                buttonIndex = -1;
                digitBuffer = null;
                needsFullRedraw = true;
                display.setMarqueeTexts(hintMessages);

                break;
            }

        }

        updateSoftKeys();
    }

    private void showStatusAndReturn() {
        open((byte) 2, statusText);
        markDirty();
        display.setTexts(null, TextResources.navLabels[4]);
    }

    private void resetStatus() {
        needsRepaint = true;

        updateSoftKeys();
        statusText = "";
        invalidate();
    }

    private void finishWait() {
        needsRepaint = true;

        showingWaitDialog = false;
        waitDialog = null;

        updateSoftKeys();
    }

    /**
     * Строка списка с одной ячейкой текста.
     *
     * @param i текст
     * @return строка списка
     */
    private static ItemNode makeHeaderItem(String i) {
        LayoutItem[] items = new LayoutItem[1];
        items[0] = new LayoutItem(i, false);

        ItemNode item;
        return item = new ItemNode(items, false);
    }

    /**
     * Отрисовка экрана.
     *
     * @param graphics графический контекст
     */
    public final void paintContent2(Graphics graphics) {
        if (showingWaitDialog &&
                !waitDialogPending) {
            waitDialog.paint(graphics);

            return;
        }

        if (needsFullRedraw) {
            graphics.setClip(0, 0, width, height);
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);

            needsFullRedraw = false;
            graphics.setFont(UiUtil.defaultFont);

        }

        loader.paint(graphics);

        switch (screenState) {
            default:

                break;

            case (byte) 0:

                Graphics gfx = graphics;
                SearchScreen self = this;

                int currentTabIndex;
                int tabHighlighted;

                if (needsRepaint) {
                    self.background.paint(gfx);
                    // фон области поиска
                    gfx.setClip(self.listX, self.contentTop,
                            self.listWidthTotal, self.searchAreaHeight + self.separatorHeight);
                    gfx.setColor(colorTable[0]);
                    GradientFill.fillGradient(gfx,
                            colorTable[0], colorTable[1],
                            self.listX, self.contentTop, self.listWidthTotal,
                            self.searchAreaHeight, 16);
                    // разделитель
                    GradientFill.fillGradient(gfx,
                            colorTable[2], colorTable[3],
                            self.listX, self.separatorY, self.listWidthTotal,
                            self.separatorHeight, 16);
                    // фон подсказок
                    gfx.setClip(self.listX, self.listPanelY, self.listWidthTotal, self.listPanelHeight);

                    gfx.setColor(colorTable[4]);

                    gfx.fillRect(self.listX, self.listPanelY, self.listWidthTotal, self.listPanelHeight);
                    // поле запроса
                    if ((!self.inSearchList) &&
                            (self.cursorModes[self.cursorIndex] == 0) &&
                            !loaded) {
                        self.drawFrame(gfx, self.listLeft, self.listTop, self.listWidth,
                                self.listRowHeight, true);
                    } else {
                        self.drawFrame(gfx, self.listLeft, self.listTop, self.listWidth,
                                self.listRowHeight, false);
                    }
                    gfx.setClip(self.listLeft, self.listTop,
                            self.listWidth, UiUtil.fontHeight);

                    if (self.currentText != null) {
                        gfx.setColor(palette[0]);
                        gfx.drawString(self.currentText, self.listLeft, self.listTop,
                                Graphics.LEFT | Graphics.TOP);
                    }

                    // иконка поиска
                    gfx.setClip(self.arrowX, self.arrowY,
                            arrowSize[2], arrowSize[3]);

                    gfx.drawImage(UiResources.getImage((short) 7),
                            self.arrowX - arrowSize[0],
                            self.arrowY - arrowSize[1],
                            Graphics.LEFT | Graphics.TOP);

                    // вкладки
                    for (currentTabIndex = 0;
                            currentTabIndex < self.tabLabels.length;
                            currentTabIndex++) {

                        tabHighlighted = 0;

                        if ((currentTabIndex + 1) ==
                                self.cursorModes[self.cursorIndex]) {
                            tabHighlighted = 1;
                        }

                        int tabX = self.tabStartX +
                                (currentTabIndex * (self.tabSpacing + self.tabWidth));
                        int tabY = self.tabY;
                        int tabWidth = self.tabWidth;
                        int tabHeight = self.tabHeight;
                        boolean activated = tabHighlighted != 0;
                        int n = currentTabIndex;

                        gfx.setClip(tabX, tabY,
                                tabWidth, tabHeight);

                        int ix = tabX;
                        int iy = tabY +
                                ((tabHeight - iconRects[n][3]) / 2);

                        if (activated) {
                            gfx.setColor(palette[1]);
                            gfx.fillRect(ix + iconRects[n][2] + 2, tabY,
                                    UiUtil.defaultFont.stringWidth(self.tabLabels[n]) +
                                    2, UiUtil.fontHeight);
                            gfx.setColor(0);
                        } else {

                            gfx.setColor(0xFFFFFF);
                        }

                        // иконка вкладки
                        gfx.setClip(ix, iy,
                                iconRects[n][2], iconRects[n][3]);
                        gfx.drawImage(UiResources.getImage((short) 7),
                                ix - iconRects[n][0],
                                iy - iconRects[n][1],
                                Graphics.LEFT | Graphics.TOP);

                        // надпись вкладки
                        gfx.setClip(self.listX, tabY, self.listWidthTotal,
                                tabHeight);

                        gfx.drawString(self.tabLabels[n],
                                ix +
                                iconRects[n][2] +
                                self.tabPadding, tabY,
                                Graphics.LEFT | Graphics.TOP);
                    }

                    // заголовок панели подсказок
                    gfx.setClip(self.listX, self.listPanelY, self.listWidthTotal,
                            UiUtil.boldFont.getHeight() + 6);

                    GradientFill.fillGradient(gfx,
                            colorTable[4], colorTable[5],
                            self.listX, self.listPanelY, self.listWidthTotal / 2,
                            UiUtil.boldFont.getHeight() + 6, 256);

                    GradientFill.fillGradient(gfx,
                            colorTable[5], colorTable[4],
                            self.listCenterX, self.listPanelY, self.listWidthTotal / 2,
                            UiUtil.boldFont.getHeight() + 6, 256);

                    gfx.setColor(palette[0]);
                    gfx.setFont(UiUtil.boldFont);

                    gfx.drawString("",
                            self.listCenterX, self.listPanelY + 3,
                            Graphics.HCENTER | Graphics.TOP);

                    gfx.setFont(UiUtil.defaultFont);
                    // подсказки
                    gfx.setClip(self.listX + self.rowGap,
                            self.listPanelY + (UiUtil.fontHeight << 1),
                            self.listWidthTotal, ((self.listPanelHeight / UiUtil.fontHeight) - 2) *
                            UiUtil.fontHeight);

                    for (int n = 0; n < self.pageEntries.length; n++) {
                        int y = self.entryPositions[n][1] -
                                (self.scrollRow * UiUtil.fontHeight);

                        if (self.inSearchList &&
                                (n == self.selectedIndex)) {
                            gfx.setColor(palette[1]);
                            gfx.fillRect(self.entryPositions[n][0] - 1, y,
                                    UiUtil.defaultFont.stringWidth(self.pageEntries[n]) +
                                    2, UiUtil.fontHeight);
                            gfx.setColor(0);
                        } else {
                            gfx.setColor(palette[0]);
                        }

                        gfx.drawString(self.pageEntries[n],
                                self.entryPositions[n][0], y,
                                Graphics.LEFT | Graphics.TOP);
                    }

                    self.needsRepaint = false;

                }

                break;

            case (byte) 2:

                trackList.paint(graphics);
                scrollBar.paint(graphics);
                // кнопки панели страниц
                Graphics gfx2 = graphics;
                SearchScreen self2 = this;
                if (self2.keySequence != null) {
                    for (int n = 0; n < self2.keySequence.length; n++) {
                        if (n == self2.buttonIndex) {
                            self2.drawTab(gfx2, self2.keySequence[n], true);
                        } else {
                            self2.drawTab(gfx2, self2.keySequence[n], false);
                        }
                    }
                }

                break;

        }

        display.paint(graphics);

        if (showingWaitDialog &&
                waitDialogPending) {
            waitDialog.paint(graphics);
            waitDialogPending = false;

        }

    }

    // отрисовка кнопки панели страниц
    private void drawTab(Graphics graphics, byte b, boolean flag) {
        switch (b) {
            default:
                break;

            case 1:
                graphics.setClip(colSearchX, buttonIconY,
                        softKeyRects[0][2], softKeyRects[0][3]);

                if (flag) {
                    graphics.drawImage(UiResources.getImage((short) 7),
                            colSearchX - softKeyRects[3][0],
                            buttonIconY - softKeyRects[3][1],
                            Graphics.LEFT | Graphics.TOP);

                    return;
                }

                graphics.drawImage(UiResources.getImage((short) 7),
                        colSearchX - softKeyRects[1][0],
                        buttonIconY - softKeyRects[1][1],
                        Graphics.LEFT | Graphics.TOP);

                return;

            case 2:
                graphics.setClip(colTitleX, buttonIconY,
                        softKeyRects[0][2], softKeyRects[0][3]);

                if (flag) {
                    graphics.drawImage(UiResources.getImage((short) 7),
                            colTitleX - softKeyRects[0][0], buttonIconY -
                            softKeyRects[0][1],
                            Graphics.LEFT | Graphics.TOP);

                    return;
                }

                graphics.drawImage(UiResources.getImage((short) 7),
                        colTitleX - softKeyRects[2][0], buttonIconY -
                        softKeyRects[2][1],
                        Graphics.LEFT | Graphics.TOP);

                return;

            case (byte) 3:
                graphics.setClip(0, buttonY + 2, width, UiUtil.fontHeight);
                graphics.setColor(palette[0]);

                graphics.drawString(searchClient.getCurrentPage() + pageLabels[1] +
                        searchClient.getPageCount() +
                        " Страница ", colLabelX, buttonY + 2,
                        Graphics.RIGHT | Graphics.TOP);

                return;

            case 4:
                graphics.setClip(0, buttonY + 2, width, UiUtil.fontHeight);

                if (flag) {
                    graphics.setColor(highlightColors[0]);
                } else {
                    graphics.setColor(palette[0]);
                }

                graphics.drawString(pageLabels[2], colPageX, buttonY + 2,
                        Graphics.LEFT | Graphics.TOP);

                return;

            case (byte) 5:
                drawFrame(graphics, colInputX, buttonY + 2, inputWidth, UiUtil.fontHeight,
                    flag);

                if (!isDigitBufferEmpty()) {
                    graphics.setClip(colInputX, buttonY + 2,
                            inputWidth, UiUtil.fontHeight);

                    graphics.setColor(palette[0]);

                    graphics.drawString(digitBuffer.toString(),
                            colInputX, buttonY + 2,
                            Graphics.LEFT | Graphics.TOP);
                }

                break;
        }
    }

    protected final void releaseResources() {
    }

    // проверка результата поиска
    public final void onResume() {
        if (showingWaitDialog) {
            byte state = searchClient.getState();

            switch (state) {

                case 3:
                    // неудачный запрос
                    statusText = statusMessages[0];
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
                    setScreenState((byte) 2);

                    return;

            }
        }
    }

    private void setStatusAndShow(String str) {
        statusText = str;
        showStatusAndReturn();
    }

    private void setStatusAndNotify(String str) {
        statusText = str;
        open((byte) 7, statusText);
        markDirty();
        display.setTexts(TextResources.navLabels[4], TextResources.navLabels[3]);
    }

    public final void onAction(MenuPanel menu, short command) {
        switch (command) {
            default:
                handleCommand(command);

                return;

            case (short) 0: {
                // первый отмеченный трек играет, остальные добавляются
                boolean anyMarked = false;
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

                cancel();
                setStatusAndNotify(TextResources.messages[0] +
                        TextResources.messages[1] +
                        TextResources.messages[11]);

                return;
            }

            case 1:
                removeSelectedTracks();

                cancel();
                setStatusAndNotify(TextResources.messages[0] +
                        TextResources.messages[11]);

                return;

            case 10:
                return;

            case (short) 27:
                queueSelectedTracks();

                cancel();
                setStatusAndShow(TextResources.messages[6]);
                return;

            case (short) 28:
                setCursorMode((byte) 1);
                searchCurrentTrack();

                return;

            case (short) 29:
                setCursorMode((byte) 2);
                searchCurrentTrack();

                return;

            case (short) 30:
                setCursorMode((byte) 3);
                searchCurrentTrack();

                return;

            case 31:
                // поле ввода запроса
                showSearchForm();
                cancel();

                return;

            case 32:
            case 56:
                sendTrackCommand(menu, getSelectedTrack(), (short) 38);

                return;

            case 36:
                sendPlaylistCommand(menu);

                return;

            case 37:
                try {
                    ActionDispatcher.dispatch(trackList.getItem(trackList.getSelectedIndex()).getUserData() instanceof TrackInfo ? getSelectedTrack().getExtra() : (TrackMeta) trackList.getItem(trackList.getSelectedIndex()).getUserData());
                } catch (Exception e) {

                }

                cancel();

                return;

            case 38: {
                // выбранное качество трека
                int q = menu.getSelectedIndex();
                getSelectedTrack().setIndex((byte) q);
                searchClient.playTrack(getSelectedTrack());
                cancel();

                setStatusAndNotify(TextResources.messages[0] +
                        TextResources.messages[1] +
                        TextResources.messages[11]);

                return;
            }

            case 54: {
                int q = menu.getSelectedIndex();
                getSelectedTrack().setIndex((byte) q);
                Controller.getInstance().getDownloadManager().download(getSelectedTrack());
                cancel();

                setStatusAndShow(TextResources.messages[6]);

                return;
            }

            case 55:
                sendTrackCommand(menu, getSelectedTrack(), (short) 54);

                return;

            case 57:
                sendTrackCommand(menu, getSelectedTrack(), (short) 58);

                return;

            case 58: {
                int q = menu.getSelectedIndex();
                getSelectedTrack().setIndex((byte) q);
                searchClient.queueTrack(getSelectedTrack());
                cancel();

                setStatusAndNotify(TextResources.messages[0] +
                        TextResources.messages[11]);

                return;
            }

            case 68:
            case 69:
                toggleItem(trackList.getItem(trackList.getSelectedIndex()));
                cancel();

                return;

            case (short) 70:
                // отметить все
                markSelectedTracks();
                cancel();

                return;

            case (short) 71:
                // снять все отметки
                unmarkSelectedTracks();

                cancel();

                return;

            case (short) 75: {
                MenuPanel menu2 = menu;
                SearchScreen self = this;
                short[] ids = null;
                int selectedIndex = self.trackList.getSelectedIndex();
                int lastIndex = self.trackList.getItemCount() - 1;

                if (self.trackList.hasMarkedInRange(1, lastIndex)) {
                    if (self.trackList.getItem(selectedIndex).isFocused()) {
                        ids = MenuLabels.deleteMarkMenu;
                    } else {
                        ids = MenuLabels.markUnmarkMenu;
                    }
                } else {
                    ids = MenuLabels.markMenu;
                }

                short[] ids2 = ids;
                menu2.openSubMenu(BaseScreen2.buildItems(ids2, MenuLabels.toLabels(ids2)));

                return;
            }

            case 79:
                setScreenState((byte) 0);

                cancel();

                return;

            case 1001:
                addTracksToPlaylist(menu);

                cancel();
                setStatusAndShow(TextResources.messages[2]);
                return;
        }
    }

    private void markSelectedTracks() {
        for (int n = 1; n < trackList.getItemCount();
             n++) {
            ItemNode item = trackList.getItem(n);

            if (!item.isFocused()) {
                toggleItem(item);
            }

        }
    }

    private void unmarkSelectedTracks() {
        for (int n = 1; n < trackList.getItemCount();
             n++) {
            ItemNode item = trackList.getItem(n);

            if (item.isFocused()) {
                toggleItem(item);
            }

        }
    }

    private void toggleItem(ItemNode item) {
        LayoutItem subItem;
        if (item.isFocused()) {
            subItem = new LayoutItem("", false);
        } else {
            subItem = BaseScreen2.createLayout(6);
        }
        item.setItemAt(0, subItem);
        item.setFocused(!item.isFocused());
    }

    private void queueSelectedTracks() {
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
    private void sendPlaylistCommand(MenuPanel menu) {
        TreeNode2[] playlists = searchClient.getVisiblePages();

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

        MenuLabels.applyIds(items);

        menu.openSubMenu(items);
    }

    private void sendTrackCommand(MenuPanel menu, TrackInfo track, short commandId) {
        String[] qualityStrings = track.getSources();
        short[] ids = new short[qualityStrings.length];

        for (int i = 0; i < ids.length;
             i++) {
            ids[i] = commandId;
        }

        MenuItem[] items = BaseScreen2.buildItems(ids,
                qualityStrings);

        MenuLabels.applyIds(items);

        menu.openSubMenu(items);
    }

    private void addTracksToPlaylist(MenuPanel menu) {
        MenuItem item = menu.getItem(menu.getSelectedIndex());
        TreeNode2 parent = (TreeNode2) item.getTag();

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

    private void removeSelectedTracks() {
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

    private void setCursorMode(byte mode) {
        this.cursorIndex = mode;
        pageNumber = 1;
        cancel();
    }

    private TrackInfo getSelectedTrack() {
        return (TrackInfo) trackList.getItem(trackList.getSelectedIndex()).getUserData();
    }

    // меню у выбранной строки списка
    private void showMenu(short[] ids) {
        MenuItem[] items = BaseScreen2.buildItems(ids, MenuLabels.toLabels(ids));

        MenuLabels.applyIds(items);

        MenuPanel menu = createMenu(width / 2, 70 * height / 100, items);
        int y;

        if ((y = trackList.getSelectedY()) + menu.getHeight() > 0 + (height - topMargin)) {
            y = 0 + (height - topMargin) - menu.getHeight();
        }

        menu.setBounds((width - menu.getWidth()) / 2, 0 + width, y, 0 + (height - topMargin));
    }

    // меню над нижней панелью
    private void showBottomMenu(short[] ids) {
        MenuItem[] items = BaseScreen2.buildItems(ids, MenuLabels.toLabels(ids));

        MenuLabels.applyIds(items);

        MenuPanel menu = createMenu(width / 2, 70 * height / 100, items);
        menu.setBounds(0, 0 + width,
                0 + (height - topMargin - menu.getHeight()), 0 + (height - topMargin));
    }

    public final void layoutContent() {
        SearchScreen self = this;
        self.display.setBounds(0, 0 + self.height - self.topMargin, self.width, self.topMargin, UiUtil.defaultFont);
        self.display.setFrameIds(softKeyLabelsA, 55, softKeyLabelsB, 45, softKeyColors);

        updateSoftKeys();
        bannerHeight = UiUtil.fontHeight + 2;
        panelHeight = self.height - self.topMargin - bannerHeight - (2 * borderWidth);
        listX = 0 + borderWidth + 1;
        listWidthTotal = self.width - (2 * borderWidth) - 2;
        contentTop = 0 + borderWidth + bannerHeight;
        separatorHeight = 4;

        needsFullRedraw = true;
        needsRepaint = true;
        self.innerPad = 7;
        self.listRowHeight = UiUtil.fontHeight;

        self.listTop = self.contentTop + self.innerPad + 1;
        self.listLeft = self.listX + self.innerPad + 1;

        self.listWidth = self.listWidthTotal - (2 * self.innerPad) - self.innerPad - arrowSize[2] - 2;
        self.arrowX = self.listLeft + self.listWidth + self.innerPad + 1;
        self.arrowY = self.listTop + ((self.listRowHeight - arrowSize[3]) / 2);
        self.tabY = self.listTop + self.listRowHeight + self.innerPad;
        self.tabWidth = iconRects[2][2] +
                UiUtil.defaultFont.stringWidth(self.tabLabels[2]) + self.tabPadding;

        self.tabHeight = UiUtil.fontHeight; //haut des onglets
        self.tabSpacing = (self.listWidthTotal - (3 * self.tabWidth)) / 6;
        self.tabStartX = self.listX + (2 * self.tabSpacing);

        loader.setBounds(0, 0, width,
                bannerHeight);

        loader.layoutText();

        searchAreaHeight = (self.innerPad << 2) + self.tabHeight + self.listRowHeight;
        separatorY = self.contentTop + self.searchAreaHeight;
        self.listPanelY = self.separatorY + self.separatorHeight;
        self.listPanelHeight = self.panelHeight - self.searchAreaHeight - self.separatorHeight;

        self.listCenterX = self.listX + (self.listWidthTotal / 2);

        self.background.setBounds(1, self.contentTop - self.borderWidth, width - 2,
                height - topMargin);

        self.buttonHeight = UiUtil.fontHeight + 4;
        self.buttonY = 0 + self.height - topMargin - self.buttonHeight - 2;

        self.inputWidth = (UiUtil.defaultFont.charWidth('8') << 2);
        self.buttonGap = (self.width - (UiUtil.defaultFont.stringWidth(self.pageLabels[2]) << 1) - (2 * self.softKeyRects[0][2]) - self.inputWidth) /
                9;
        self.buttonIconY = self.buttonY + ((self.buttonHeight - softKeyRects[0][3]) / 2);

        // размеры списка и полосы прокрутки
        scrollBarBounds[2] = 8;

        listBounds[0] = 1;
        listBounds[1] = 0 + bannerHeight;
        listBounds[2] = width - scrollBarBounds[2] - 3;
        listBounds[3] = height - topMargin - bannerHeight - buttonHeight;

        trackList.setBounds(listBounds[0], listBounds[1], listBounds[2], listBounds[3]);

        scrollBarBounds[0] = 0 + width - scrollBarBounds[2] - 1;
        scrollBarBounds[1] = listBounds[1];
        scrollBarBounds[3] = listBounds[3];

        scrollBar.setBounds(scrollBarBounds[0], scrollBarBounds[1],
                scrollBarBounds[2], scrollBarBounds[3]);

        scrollBar.layout();

        layoutEntries();

        colSearchX = 0 + (2 * buttonGap) + softKeyRects[0][2];
        colTitleX = 0 + buttonGap;
        colPageX = 0 + (6 * buttonGap) + (2 * softKeyRects[0][2]) + inputWidth;
        colLabelX = 0 + width - buttonGap;
        colInputX = 0 + (4 * buttonGap) + (2 * softKeyRects[0][2]);

        needsRepaint = true;

        switch (screenState) {
            case 2:
                updateTrackList();

                break;

        }
    }

    private void updateTrackList() {
        trackList.updateLayout();

        if (scrollBar != null) {
            scrollBar.setProgress(trackList.getItemCount(),
                    trackList.getVisibleCount(),
                    trackList.getFirstVisibleIndex());
        }
    }

    private void showSearchForm() {
        searchForm = new Form("Поиск");
        searchField = new TextField("Введите название трека ", "",
                20, 0);
        searchForm.append(searchField);
        searchForm.addCommand(okCommand);
        searchForm.addCommand(backCommand);
        searchForm.setCommandListener(this);

        MainCanvas.setCurrent2(searchForm);

    }

    public final void commandAction(Command command, Displayable disp) {

        String label = command.getLabel();

        if (label.equals(commandLabels[1])) {

            String query = searchField.getString();

            if ((query != null) && !query.equals("")) {
                currentText = query;
            }
        }
        searchForm = null;

        cursorIndex = 1;

        MainCanvas.setCurrent2(MainCanvas.getInstance());

        invalidate();
    }

    public final void commandAction(Command command, Item item) {

    }

    public final void invalidate() {
        switch (screenState) {
            default:
                break;

            case 0:
                needsFullRedraw = true;
                needsRepaint = true;
                waitDialogPending = true;

                break;

            case (byte) 2:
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
                if (!isSearchMode() &&
                        keySequence != null && keySequence[buttonIndex] == 5) {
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
