/*
 * Fixed Russian UI strings grouped by use: soft-key navigation labels, texts for sharing the app
 * with a friend, the share form's labels and short status messages. Each group is read by index,
 * so reordering entries changes what callers display.
 */
package unnamed;

public final class TextResources {

    public static final String[] navLabels = {
        "Меню", "Навигация", "Ввод", "Отмена", "Ок", "Удаление", "Назад",
        "Выбор", "Пропустить", "Выход", "Отступать", "Назад"
    };

    public static final String[] shareTexts = {
        "Используйте TuneBox! Играет: ", "TuneBox, http://player.example",
        "Используйте TuneBox, http://player.example"
    };

    public static final String[] shareFormLabels = {
        "Рассказать другу   ", "Телефон друга - номер:", "Счета"
    };

    public static final String[] messages = {
        "Добавлено. ", "Для прослушивания пожалуйста ",
        "Список сохраняется", "Добавлено.Песни,которые ранее были добавлены,не будут добавлены еще раз.",
        "Успешно добавлено ", "Успешно удалено.", "Добавлено в список загрузок "
        , "", "Введите свой номер телефона!",
        "Пожалуйста выберите песню", "Существующий список.", "Перейти в плеер?"};
}
