/*
 * Parses lyric text made of time tags such as [01:30], each followed by words, into two parallel
 * arrays: times in whole seconds and lines, sorted by time. parse collects tags and texts into
 * static working lists and checks that they pair one to one. sortLines then copies them into the
 * arrays that getTimes and getLines return. All state is static, so each successful parse replaces
 * the previous result, and a failed parse leaves the previous arrays in place.
 */
package unnamed;

public final class LyricParser {
    private static TextBuilder logger = TextBuilder.of("LyricUtil");
    private static int[] times;
    private static String[] lines;

    private static ObjectList timeTags;
    private static ObjectList texts;

    public static boolean parse(String raw) {
        if (raw == null) {
            return false;
        }

        // Line breaks become spaces, so a line's text runs until the next '[' and keeps any
        // trailing space.
        raw = raw.replace('\n', ' ');
        raw = raw.replace('\t', ' ');
        raw = raw.replace('\r', ' ');

        timeTags = new ObjectList(50);
        texts = new ObjectList(50);

        int repeatCount = 0;
        int textStart = 0;
        int tagStart = 0;
        boolean inTag = false;
        boolean hasText = false;

        int pos;
        for (pos = 0; pos < raw.length(); ++pos) {
            if (raw.charAt(pos) == '[') {
                // A new bracket ends the text of the preceding tag group.
                tagStart = pos + 1;
                inTag = true;
                if (hasText) {
                    String text = raw.substring(textStart, pos);
                    texts.add(text);
                    // one copy for every extra time tag of the same line
                    for (; repeatCount > 0; --repeatCount) {
                        texts.add(new String(text));
                    }
                    hasText = false;
                }
            } else {
                int time;
                if (raw.charAt(pos) == ']' && inTag) {
                    // Brackets that do not parse as a time, such as a title tag, add no tag, and
                    // the text after them is not captured.
                    if ((time = parseTimeTag(raw.substring(tagStart, pos))) >= 0) {
                        timeTags.add(new Integer(time));
                        inTag = false;
                        // A tag at the very end of the input still opens an empty text, so tag and
                        // text counts stay equal.
                        if (pos + 1 >= raw.length()) {
                            textStart = pos + 1;
                            hasText = true;
                        } else if (raw.charAt(pos + 1) == '[') {
                            ++repeatCount;
                        } else {
                            textStart = pos + 1;
                            hasText = true;
                        }
                    }
                }
            }
        }

        if (hasText) {
            String text;
            // The last tag closed the input, so its text is empty.
            if (textStart >= pos) {
                text = "";
            } else {
                text = raw.substring(textStart, pos);
            }

            texts.add(text);
            for (; repeatCount > 0; --repeatCount) {
                texts.add(new String(text));
            }
        }

        // Counts differ when, for example, a time tag is directly followed by a non-time tag at
        // the end: [00:10][ar:x] yields one tag and no text.
        if (timeTags.size() != texts.size()) {
            return false;
        }

        sortLines();
        timeTags.release();
        timeTags = null;
        texts.release();
        texts = null;
        return true;
    }

    private static void sortLines() {
        times = new int[timeTags.size()];
        lines = new String[texts.size()];

        int i;
        for (i = 0; i < times.length; ++i) {
            times[i] = ((Integer) timeTags.get(i)).intValue();
            lines[i] = (String) texts.get(i);
        }

        // Exchange sort that swaps times and lines together so each text stays with its tag; its
        // cost is quadratic in the number of tags.
        for (i = 0; i < times.length; ++i) {
            for (int j = i + 1; j < times.length; ++j) {
                if (times[i] > times[j]) {
                    int time = times[i];
                    times[i] = times[j];
                    times[j] = time;
                    String line = lines[i];
                    lines[i] = lines[j];
                    lines[j] = line;
                }
            }
        }
    }

    // "mm:ss" at the start of a tag, in seconds
    private static int parseTimeTag(String tag) {
        // Reads digits at positions 0-1 and 3-4 and ignores the separator and anything after it,
        // so 01:30.25 gives 90. A non-digit first character or unparsable digits give -1.
        if (tag != null && tag.length() >= 5 && tag.charAt(0) >= '0' && tag.charAt(0) <= '9') {
            try {
                return Integer.parseInt(tag.substring(0, 2)) * 60 + Integer.parseInt(tag.substring(3, 5));
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        return -1;
    }

    public static int[] getTimes() {
        return times;
    }

    public static String[] getLines() {
        return lines;
    }
}
