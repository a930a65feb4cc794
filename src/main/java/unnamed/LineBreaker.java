package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Breaks a text into rows that fit a width, as {start, end} index pairs of the text.
 */
public final class LineBreaker {
    private static LineBreaker instance;

    public static LineBreaker getInstance() {
        if (instance == null) {
            instance = new LineBreaker();
        }
        return instance;
    }

    /**
     * The first row gets firstLineWidth, the others maxWidth. Rows break after the last
     * space that fits, or inside a word too long for a whole row, and always at a new line.
     * A word that does not fit the rest of the first row starts the second one.
     */
    public final int[][] wrapText(String text, int maxWidth, int firstLineWidth, int start, Font font) {
        ObjectList rows = new ObjectList(4);
        int length = text == null ? 0 : text.length();
        int lineStart = start;
        int width = firstLineWidth;
        do {
            int end = lineStart;
            int lastSpace = -1;
            int used = 0;
            while (end < length) {
                char c = text.charAt(end);
                if (c == '\n') {
                    break;
                }
                int charWidth = font.charWidth(c);
                if (used + charWidth > width) {
                    break;
                }
                if (c == ' ') {
                    lastSpace = end;
                }
                used += charWidth;
                end++;
            }
            int next;
            if (end >= length || text.charAt(end) == '\n' || text.charAt(end) == ' ') {
                next = end + 1;
            } else if (lastSpace > lineStart) {
                end = lastSpace;
                next = lastSpace + 1;
            } else if (width < maxWidth) {
                end = lineStart;
                next = lineStart;
            } else if (end == lineStart) {
                end++;
                next = end;
            } else {
                next = end;
            }
            rows.add(new int[] {lineStart, end});
            lineStart = next;
            width = maxWidth;
        } while (lineStart < length);
        int[][] result = new int[rows.size()][];
        rows.copyInto(result);
        return result;
    }
}
