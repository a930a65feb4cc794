/*
 * Holds one resource: a title, a path, an input stream, an owning DeckTemplate and an ordered list
 * of MediaItem entries, plus two lazily created tables that look up objects and images by key.
 * addEntry decides where each item goes. It replaces an entry whose title ends with the new title.
 * Failing that, it puts the item at the position where the owner lists that title, padding the
 * list with nulls as needed. Otherwise it appends the item. clearAll releases the list and tables,
 * closeStream the stream, and releaseOwner the owner.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Resource {
    private String title;
    private String path;
    private DeckTemplate owner;
    private ObjectList entries;
    private MediaItem current;
    private InputStream stream;
    private int capacity;
    private Hashtable objectMap;
    private Hashtable imageMap;
    private int width;
    private int counter = 0;

    /**
     * Only sizes a list that does not exist yet; after the first entry has been added, this just
     * stores the number.
     */
    public final void setCapacity(int capacity) {
        this.capacity = capacity;
        if (this.entries == null) {
            this.entries = new ObjectList(this.capacity);
        }

    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Null items are ignored. The first entry found by a suffix match is reset and swapped out in
     * place. An item with a null title is always appended.
     */
    public final void addEntry(MediaItem item) {
        if (item == null) {
            return;
        }
        if (this.entries == null) {
            this.entries = new ObjectList(5);
        }

        String itemTitle = item.getTitle();
        // an entry whose title ends with the new title gets replaced
        int existingIndex = -1;
        if (itemTitle != null && this.entries != null && this.entries.size() > 0) {
            MediaItem entry;
            for(int i = 0; i < this.entries.size(); ++i) {
                if ((entry = (MediaItem)this.entries.get(i)) != null) {
                    String entryTitle;
                    if ((entryTitle = entry.getTitle()) != null && entryTitle.endsWith(itemTitle)) {
                        existingIndex = i;
                        break;
                    }
                }
            }
        }

        // If the matched slot holds null, nothing is stored and the new item is dropped.
        if (existingIndex != -1) {
            MediaItem existing = (MediaItem)this.entries.get(existingIndex);
            if (existing != null) {
                existing.reset();
                this.entries.set(existingIndex, item);
            }

        } else {
            // otherwise the entry goes to the position the owner lists it at
            int ownerIndex = -1;
            ObjectList ownerItems;
            if (itemTitle != null && this.owner != null && (ownerItems = this.owner.getTitles()) != null && ownerItems.size() > 0) {
                for(int i = 0; i < ownerItems.size(); ++i) {
                    if (itemTitle.equals(((GroupItem)ownerItems.get(i)).getName())) {
                        ownerIndex = i;
                        break;
                    }
                }
            }

            // Suppose the entries have size 1 and the owner lists the title at index 3. Two nulls
            // are added, making size 3, and the item is inserted at 3. If the index is already
            // occupied, the old slot is removed first, so the item replaces it.
            if (ownerIndex != -1) {
                if (ownerIndex >= this.entries.size()) {
                    int padding = ownerIndex - this.entries.size();

                    for(int i = 0; i < padding; ++i) {
                        this.entries.add(null);
                    }
                } else {
                    this.entries.removeAt(ownerIndex);
                }

                this.entries.insert(ownerIndex, item);
            } else {
                this.entries.add(item);
            }
        }
    }

    public final MediaItem getFirstEntry() {
        if (this.entries != null && this.entries.size() > 0) {
            return (MediaItem)this.entries.get(0);
        } else {
            return null;
        }
    }

    public final int entryCount() {
        return this.entries == null ? 0 : this.entries.size();
    }

    public final InputStream getStream() {
        return this.stream;
    }

    public final void setStream(InputStream stream) {
        this.stream = stream;
    }

    /**
     * Derives the path from the first entry's card title and caches it. It stays null, and is
     * retried on the next call, while there are no entries or the first slot is a null pad.
     */
    public final String getPath() {
        MediaItem first;
        if (this.path == null && (first = this.getFirstEntry()) != null) {
            this.path = first.getCardTitle();
        }

        return this.path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final DeckTemplate getOwner() {
        return this.owner;
    }

    public final void setOwner(DeckTemplate owner) {
        this.owner = owner;
    }

    /**
     * Clears the owner template too, not only this reference.
     */
    public final void releaseOwner() {
        if (this.owner != null) {
            this.owner.clear();
            this.owner = null;
        }
    }

    public final void setCurrent(MediaItem current) {
        this.current = current;
    }

    /**
     * A failure while closing is ignored, and the field is still cleared.
     */
    public final void closeStream() {
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (Exception e) {
            } finally {
                this.stream = null;
            }
        }

    }

    public final Image getImage(Object key) {
        return this.imageMap == null ? null : (Image)this.imageMap.get(key);
    }

    /**
     * Both this and getMeta read the same table, so the stored value's type decides which getter
     * works; the cast fails for the other type. A null key returns null.
     */
    public final TrackInfo getTrack(Object key) {
        return this.objectMap != null && key != null ? (TrackInfo)this.objectMap.get(key) : null;
    }

    public final TrackMeta getMeta(Object key) {
        return this.objectMap != null && key != null ? (TrackMeta)this.objectMap.get(key) : null;
    }

    public final void putImage(String key, Image image) {
        if (this.imageMap == null) {
            this.imageMap = new Hashtable();
        }

        this.imageMap.put(key, image);
    }

    public final void putObject(String key, Object value) {
        if (this.objectMap == null) {
            this.objectMap = new Hashtable();
        }

        this.objectMap.put(key, value);
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * The title, path, owner, stream, current item and width are left untouched.
     */
    public final void clearAll() {
        if (this.entries != null) {
            this.entries.clear();
            this.entries = null;
        }

        if (this.objectMap != null) {
            this.objectMap.clear();
            this.objectMap = null;
        }

        if (this.imageMap != null) {
            this.imageMap.clear();
            this.imageMap = null;
        }

    }
}
