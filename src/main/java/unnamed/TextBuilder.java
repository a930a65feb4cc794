/*
 * Holds one string fixed at creation; of() builds a new holder on each call, and toString returns
 * the string unchanged.
 */
package unnamed;

/**
 * Log tag of a class.
 */
public final class TextBuilder {
    private String tag;

    private TextBuilder(String tag) {
        this.tag = tag;
    }

    public static final TextBuilder of(String tag) {
        return new TextBuilder(tag);
    }

    public final String toString() {
        return tag;
    }
}
