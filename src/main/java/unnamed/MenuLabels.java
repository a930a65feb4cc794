/*
 * Maps numeric menu ids to Russian menu labels. Each public short array lists the ids of one menu
 * in display order. toLabels turns such a list into the strings to show, and markSubMenuItems
 * flags built items whose code is one of the ids that open a sub-menu. The ids are plain positions
 * in the label table, so every table here depends on the label order staying fixed.
 */
package unnamed;

public final class MenuLabels {

    /**
     * Indexed by menu id: id 0 is "Воспр.", id 13 is "Просмотр   " and the last, id 87, is
     * "Руководство   ". Inserting or removing an entry shifts every later id and changes the text
     * of every menu that uses it. Several labels repeat at different ids, and the trailing spaces
     * are part of the text.
     */
    private static final String[] labels = {
        "Воспр.", "Добавить в плеер   ", "Управление списками    ",
        "Больше   ", "Помощь   ", "Выход", "Создание списка   ",
        "Удалить список   ", "Добавить в список     ", "Очистка списка   ",
        "Изменить имя   ", "Настройки   ", "О нас  ", "Просмотр   ",
        "Вверх   ", "Вниз   ", "Свернуть ", "Воспр.   ", "По порядку   ",
        "Случайно", "Цикл ", "Повтор", "Управление   ",
        "Стоп [0]   ", "Пред [2]", "След [8]", "Рассказать другу   ",
        "Добавить в загрузки    ", "Поиск   ", "Рингтон   ", "Музыка   ",
        "Введите имя ", "Слушать сейчас", "Добавить песню   ", "Опции   ",
        "Удалить", "Добавить в список     ", "Последовательность мелодий",
        "Выбрать стихи   ", "Добавить в плеер   ", "Воспр.", "Пауза     ",
        "Удалить загузку   ", "Лог   ", "Память и данные   ",
        "Настройки загрузки   ", "Выбрать песню   ", "Список параметров    ",
        "Опции текста   ", "Текст в окне    ", "Текст   ", "Звук + [1]   ",
        "Звук - [7]   ", "Удалить", "Стихи",
        "Добавить в загрузки    ", "Воспр.", "Добавить в плеер   ",
        "Выбрать стихи   ", "Выбрать   ", "Возобновить  ", "Вверх [4]",
        "Вниз [6]", "Главное меню", "Отмена   ", "Сохранить     ",
        "Отметить все", "Выбрать   ", "Отметить [3] ", "Удалить   ",
        "Отметить все   ", "Снять все отметки   ", "Воспр.   ", "Пауза",
        "Удалить", "Отметить   ", "Все файлы   ", "Выбор файла   ",
        "Загрузки   ", "Назад", "Отступить", "Выбрать   ", "Отметить   ",
        "Снять отметку   ", "Снять все отметки   ", "Назад в плеер   ",
        "Инфо о песне   ", "Руководство   "};

    /**
     * Ids whose items open a sub-menu when markSubMenuItems sees them, for example id 2
     * ("Управление списками    ") and id 34 ("Опции   "). Only membership matters, not order.
     */
    private static short[] subMenuIds = {2, 17, 22, 34, 8, 36, 48, 47, 55, 56, 57,
        3, 75, 46, 33, 81};

    /**
     * Each menu table lists label ids in the order the items appear; for example addSongMenu
     * resolves to "Добавить песню   ", "Создание списка   ", "Больше   ", "Выход".
     */
    public static final short[] addSongMenu = {33, 6, 3, 5};
    public static final short[] addSongPlayMenu = {33, 0, 1, 2, 3, 5};
    public static final short[] listManageMenu = {6, 7, 9, 10};
    /**
     * The view, collapse, song and move families come in variants that differ only in whether they
     * include up (14), down (15) and, in the Sequence forms, 37; the remaining items stay the same
     * and keep their order.
     */
    public static final short[] viewMenuUpDown = {13, 0, 1, 14, 15};
    public static final short[] viewMenuDown = {13, 0, 1, 15};
    public static final short[] viewMenuUp = {13, 0, 1, 14};
    public static final short[] viewMenu = {13, 0, 1};
    public static final short[] collapseMenuUpDown = {16, 0, 1, 14, 15};
    public static final short[] collapseMenuDown = {16, 0, 1, 15};
    public static final short[] collapseMenuUp = {16, 0, 1, 14};
    public static final short[] collapseMenu = {16, 0, 1};
    public static final short[] songMenuUpDownSequence = {40, 39, 14, 15, 74, 37};
    public static final short[] songMenuUpDown = {40, 39, 14, 15, 74};
    public static final short[] songMenuDownSequence = {40, 39, 15, 74, 37};
    public static final short[] songMenuDown = {40, 39, 15, 74};
    public static final short[] songMenuUpSequence = {40, 39, 14, 74, 37};
    public static final short[] songMenuUp = {40, 39, 14, 74};
    public static final short[] songMenuSequence = {40, 39, 74, 37};
    public static final short[] songMenu = {40, 39, 74};
    public static final short[] addSongOptionsMenu = {33, 0, 1, 34, 6, 3, 5};
    public static final short[] markDownloadMenu = {75, 8, 27, 86, 35, 26};
    public static final short[] markRenameMenu = {75, 8, 10, 86, 35, 26};
    public static final short[] moreMenu = {11, 87, 4, 12};
    public static final short[] markMenu = {68, 70};
    public static final short[] deleteMarkMenu = {69, 70, 71};
    public static final short[] markUnmarkMenu = {68, 70, 71};
    public static final short[] fileMenu = {76, 77};
    public static final short[] selectSaveMenu = {81, 65, 64};
    public static final short[] markAllMenu = {82, 66};
    public static final short[] unmarkMenu = {83, 66, 84};
    public static final short[] markUnmarkAllMenu = {82, 66, 84};
    public static final short[] pauseDownloadMenu = {41, 42, 43, 44, 45};
    public static final short[] downloadsMenu = {78, 42, 43, 44, 45};
    public static final short[] downloadSettingsMenu = {44, 45};
    public static final short[] downloadOptionsMenu = {34, 0, 1, 8, 44, 45};
    public static final short[] storageSettingsMenu = {44, 45};
    public static final short[] markInfoMenu = {75, 86, 26, 35};
    public static final short[] pauseDeleteMenu = {41, 42};
    public static final short[] downloadsDeleteMenu = {78, 42};
    public static final short[] songInfoMenu = {40, 39, 86, 10};
    public static final short[] songRenameMenu = {40, 39, 86, 10};
    public static final short[] backSelectMenu = {80, 59, 60, 61, 62};
    public static final short[] selectResumeMenu = {59, 60, 61, 62};
    public static final short[] playerControlMenu = {22, 48, 17, 34, 9, 3, 5};
    public static final short[] playModeMenu = {18, 19, 20, 21};
    public static final short[] playControlMenu = {72, 23, 24, 25, 51, 52, 46};
    public static final short[] pauseControlMenu = {73, 23, 24, 25, 51, 52, 46};
    public static final short[] moveMenuSequence = {14, 15, 26, 27, 86, 37};
    public static final short[] moveMenu = {14, 15, 26, 27, 86};
    public static final short[] moveInfoMenu = {14, 15, 26, 86};
    public static final short[] markListMenuSequence = {75, 8, 27, 86, 26, 53, 37};
    public static final short[] markListMenu = {75, 8, 27, 86, 26, 53};
    public static final short[] markListInfoMenu = {75, 8, 86, 26, 53};
    public static final short[] textModeMenu = {49, 50};
    public static final short[] backToPlayerTextMenu = {85, 50};
    public static final short[] searchMenu = {31, 28, 29, 30};
    public static final short[] backPlayMenu = {79, 0, 1, 75, 36, 27};
    public static final short[] playAddMenu = {56, 57, 55};
    public static final short[] playAddMenuAlt = {56, 57, 55};
    public static final short[] playAddSequenceMenu = {56, 57, 55, 37};
    public static final short[] playAddSequenceMenuAlt = {56, 57, 55, 37};
    public static final short[] sequenceMenu = {37};
    public static final short[] backSequenceMenu = {79, 37};

    static {
        // unused menu tables
        short[] backSelectMainMenu = {80, 59, 60, 61, 62, 63};
        short[] playRenameMenu = {0, 1, 10};
        short[] playRenameMenuAlt = {0, 1, 10};
        short[] sequenceListenMenu = {37, 32};
        short[] selectMenu = {67};
    }

    /**
     * Builds a new array of the same length as ids, with one label per id in the same order, and
     * leaves the input unchanged. An id below zero or at or past the table length yields an empty
     * string instead of throwing, so {13, 0, 1} gives "Просмотр   ", "Воспр.", "Добавить в плеер
     * ", while {13, 99} gives "Просмотр   " and "". A null ids array throws on ids.length.
     */
    public static String[] toLabels(short[] ids) {

        String[] labelsIn = new String[ids.length];

        for (int i = 0; i < ids.length; i++) {
            labelsIn[i] = (ids[i] >= 0 && ids[i] < labels.length) ?
                    labels[ids[i]] :
                    "";
        }

        return labelsIn;
    }

    // flags every item whose id appears in subMenuIds as opening a sub-menu
    public static void markSubMenuItems(MenuItem[] items) {

        // A null or empty array returns at once with nothing changed.
        if (items == null || items.length <= 0) {
            return;
        }

        // Each item is compared with the sub-menu ids until the first match. The flag is only ever
        // set to true, so items already flagged stay flagged and non-matching items keep whatever
        // flag they had. Every element must be non-null, since getCode is called on each.
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < subMenuIds.length; j++) {
                if (items[i].getCode() == subMenuIds[j]) {
                    items[i].setOpensSubMenu(true);
                    break;
                }
            }
        }
    }
}
