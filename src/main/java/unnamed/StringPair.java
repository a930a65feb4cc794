/*
 * Mutable holder of one name and one value; both start null, and the setters store whatever they
 * get, null included.
 */
package unnamed;

/**
 * A name and value pair: a form's postfield.
 */
public final class StringPair {
    private String name;
    private String value;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }
}
