/*
 * Keeps the user's ordered list of playlist pages and stores that order in a record store as a
 * list of page ids. Page and track edits go to the music store, and playback goes to the play
 * manager. The constructor loads the saved id list; on first run it seeds the list with the local
 * and default pages and writes it back. Each change to the list's membership or order calls
 * saveIndex, which rewrites the whole index. Pages are resolved from ids through the music store,
 * so the list holds the store's own Playlist objects.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class DocumentIndexManager {
    private Controller appContext;
    DocumentIndexManager(Controller controller) {
        this.appContext = controller;
        pages = new ObjectList();

        // The store opened here is closed in finally even when reading or parsing fails. A failure
        // leaves pages with whatever entries were added before it, possibly none.
        RecordStore rs = new RecordStore("musicBox", 1);

        try {
            rs.open();

            byte[] indexBytes = null;
            // A missing index record means first run: the list is seeded and saved, so later
            // starts take the load branch.
            if ((indexBytes = rs.read("docsIndex")) != null) {
                loadIndex(indexBytes);
            } else {
                Playlist localPage = appContext.getMusicStore().findPage(Controller.TYPE_LOCAL);
                pages.add(localPage);
                Playlist defaultPage = appContext.getMusicStore().findPage(Controller.TYPE_DEFAULT);
                pages.add(defaultPage);
                rs.write("docsIndex", buildIndexBytes());
            }

        } catch (RecordStoreFullException ex) {

        } catch (RecordStoreNotOpenException ex) {

        } catch (InvalidRecordIDException ex) {

        } catch (RecordStoreException ex) {

        } catch (IOException ex) {

        } finally {
            try {
                rs.close();
            } catch (RecordStoreNotOpenException ex) {
            } catch (InvalidRecordIDException ex) {
            } catch (RecordStoreException ex) {
            }
        }

    }

    /**
     * Ordered pages as shown to the user; buildIndexBytes serializes this order.
     */
    private ObjectList pages;


    /**
     * Rewrites the whole index record from the current list. Store errors are swallowed, so the
     * order in memory can differ from what the next start loads.
     */
    private void saveIndex() {
        RecordStore rs = null;

        try {
            byte[] bytes = buildIndexBytes();

            rs = new RecordStore("musicBox", 1);
            rs.open();
            rs.write("docsIndex", bytes);

        } catch (RecordStoreFullException ex) {
        } catch (RecordStoreException ex) {

        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
        }

    }

    /**
     * Layout is an int count followed by one int page id per page. For example, pages with ids 3
     * and 7 produce count 2, then 3, then 7.
     */
    private byte[] buildIndexBytes() {
        ByteWriter w = new ByteWriter();
        w.writeInt(pages.size());

        for (int i = 0; i < pages.size(); i++) {
            Playlist page = (Playlist) pages.get(i);
            w.writeInt(page.getId());
        }

        return w.toByteArray();
    }

    /**
     * Reads the layout buildIndexBytes writes. Ids the music store no longer resolves are dropped
     * without error, and the cleaned list is persisted only on the next save.
     */
    private void loadIndex(byte[] bytes) throws IOException {
        ByteDataReader r = new ByteDataReader(bytes);
        int count = r.readInt();

        for (int i = 0; i < count; i++) {
            int pageId = r.readInt();
            Playlist page = appContext.getMusicStore().findPage(pageId);
            if (page != null) {
                pages.add(page);
            }
        }
    }


    public final Playlist[] getPages() {
        Playlist[] allPages = new Playlist[pages.size()];
        allPages = (Playlist[]) pages.toArray(allPages);

        return allPages;
    }


    /**
     * A page not in the list is ignored. Otherwise the index is rewritten after the switch, even
     * when the direction matches neither case and the order is unchanged.
     */
    public final void movePage(byte direction, Playlist page) {
        int index = pages.indexOf(page);
        if (index == -1) {
            return;
        }

        // 2 swaps the page with the previous entry, 8 with the next one
        switch (direction) {
            case 2: {
                pages.set(index, pages.get(index - 1));
                pages.set(index - 1, page);
                break;
            }
            case 8: {
                pages.set(index, pages.get(index + 1));
                pages.set(index + 1, page);
                break;
            }
        }

        saveIndex();
    }


    public final void playPage(Playlist page) {
        appContext.getPlayManager().loadPlaylist(page);
    }

    public final boolean hasPage(String title) {
        return appContext.getMusicStore().hasDocNamed(title);
    }

    /**
     * Linear scan comparing by reference identity; returns -1 when the page is absent or the list
     * is empty.
     */
    public final int indexOfPage(Playlist page) {
        if (pages.size() > 0) {
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i) == page) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final void renamePage(String newTitle, Playlist page) {
        appContext.getMusicStore().renameDoc(page, newTitle);
    }

    public final void clearPage(Playlist page) {
        appContext.getMusicStore().detachAllFiles(page);
    }

    /**
     * Pages not in this list are left alone in the music store. For a listed page the store
     * deletion runs first; if it throws, the page stays in the list and the index is not
     * rewritten.
     */
    public final void deletePage(boolean deleteSongs, Playlist page) throws IllegalAccessException, IOException {
        boolean listed = pages.contains(page);
        if (listed) {
            appContext.getMusicStore().deleteDoc(deleteSongs, page);
            pages.remove(page);
            saveIndex();
        }
    }

    /**
     * The new page goes to the end of the order, and the index is saved at once.
     */
    public final Playlist createPage(String name) {
        Playlist page = appContext.getMusicStore().createDoc(name);
        pages.add(page);
        saveIndex();
        return page;
    }

    public final void moveEntry(byte direction, Playlist page, BaseElement item) {
        appContext.getMusicStore().moveFile(direction, page, item);
    }

    public final void attachEntry(TrackInfo song, Playlist page) {
        appContext.getMusicStore().attachFile(song, page);
    }

    public final void detachEntry(TrackInfo song, Playlist page, boolean removeFile) throws IOException {
        appContext.getMusicStore().detachFile(song, page, removeFile);
    }

    public final void attachEntries(TrackInfo[] songs, Playlist page) {
        appContext.getMusicStore().attachFiles(songs, page);
    }

    public final void detachEntries(TrackInfo[] songs, Playlist page, boolean removeFiles) throws IOException {
        appContext.getMusicStore().detachFiles(songs, page, removeFiles);
    }

    /**
     * Built from every doc in the music store rather than from pages, skipping the downloaded,
     * local and playlist types, so the result does not follow the user's ordering.
     */
    public final Playlist[] getVisiblePages() {
        Playlist[] docs = appContext.getMusicStore().getDocs();

        ObjectList list = new ObjectList(docs.length);
        int pageId;
        for (int i = 0; i < docs.length; i++) {
            pageId = docs[i].getId();
            if (pageId == Controller.TYPE_DOWNLOADED
                    || pageId == Controller.TYPE_LOCAL
                    || pageId == Controller.TYPE_PLAYLIST) {
                continue;
            }

            list.add(docs[i]);
        }

        docs = new Playlist[list.size()];
        docs = (Playlist[]) list.toArray(docs);

        return docs;
    }

    public final void playEntry(TrackInfo song) {
        appContext.getPlayManager().playItem(song);
    }

    public final void queueEntries(TrackInfo[] songs) {
        appContext.getPlayManager().playItems(songs);
    }

    /**
     * Changes the track in place and has the music store save its files. The page list is
     * unchanged, so the index is not rewritten.
     */
    public final void renameEntry(TrackInfo song, String newTitle, String newAuthor) {
        song.setTitle(newTitle);
        song.setPerformer(newAuthor);
        appContext.getMusicStore().saveFiles();
    }
}
