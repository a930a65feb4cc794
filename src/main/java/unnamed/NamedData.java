package unnamed;

/**
 * A name with its data: a request URL and its post data in the history.
 */
public final class NamedData {
    private String name;
    private byte[] data;

    public NamedData(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public final String getName() {
        return name;
    }

    public final byte[] getData() {
        return data;
    }
}
