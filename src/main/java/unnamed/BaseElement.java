package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An entry of a document store (song or download task); data holds the Playlist documents it belongs to.
 */
public abstract class BaseElement extends DataHolder {
    protected byte kind;
    protected int index;
    protected String label;
    protected boolean enabled = true;

    public final byte getKind() {
        return this.kind;
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void setTitle(String title) {
        this.label = title;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The documents holding this element, or null when there are none. */
    public final Playlist[] getDocuments() {
        // Returns null, not an empty array, when there are no documents, so callers must check for
        // null.
        if (super.data == null || super.data.size() == 0) {
            return null;
        }
        Playlist[] docs = new Playlist[super.data.size()];
        // The returned array is new, so changing it leaves the links untouched.
        super.data.copyTo(docs);
        return docs;
    }

    /** Unlinks the document from this element (the counterpart of Playlist.removeChild). */
    public final void removeDocument(Playlist doc) {
        if (super.data != null) {
            // Removes only this side of the link; Playlist.removeChild removes the other side. The
            // match is by equals.
            super.data.remove(doc);
        }
    }

    public abstract void readFrom(DataInputStream stream) throws IOException;

    public abstract byte[] toBytes();
}
