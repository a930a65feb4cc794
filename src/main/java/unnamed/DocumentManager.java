/*
 * Keeps two in-memory lists, documents (Playlist) and the elements they contain (BaseElement), and
 * persists them either as two files under a path prefix or as two records in a RecordStore. The
 * constructor loads both lists once, choosing the storage mode from a flag saved under "infoKey"
 * on the first run. Loading parses the elements first, then the documents, then turns each
 * document's stored element ids into links to the loaded elements. Each public change (attach,
 * detach, delete, move, rename) updates the lists and then rewrites the documents, the elements,
 * or both. Ids for new elements and documents are random non-zero ints, unique across both lists.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class DocumentManager {
    private static TextBuilder log = TextBuilder.of("DocFileManager");
    /**
     * Documents in load or creation order; getDocs and findDocById read this list.
     */
    private ObjectList docs;
    /**
     * Every element known to any document; one element can be shared by several documents and
     * stays here while at least one of them holds it.
     */
    private ObjectList files;
    private RecordStore store = null;
    private String storeName;
    private String pathPrefix;
    private String filesFileName = "files.music";
    private String docsFileName = "docs.music";
    /**
     * Replaced by the stored flag whenever "infoKey" already exists, so the constructor argument
     * only matters on the first run.
     */
    private boolean useFileStore = true;
    /**
     * True only when the stored flag exists and both payloads were read and parsed without error.
     */
    boolean ready;

    /**
     * fileNames must hold at least two entries: index 0 names the elements file and index 1 the
     * documents file.
     */
    DocumentManager(boolean useFileStore, String pathPrefix, String storeName, String[] fileNames) {
        this.pathPrefix = pathPrefix;
        this.storeName = storeName;
        this.useFileStore = useFileStore;
        this.filesFileName = fileNames[0];
        this.docsFileName = fileNames[1];
        this.docs = new ObjectList(5);
        this.files = new ObjectList(10);
        this.openStores();
    }

    private void openStores() {
        this.store = new RecordStore(this.storeName, 1);

        try {
            byte[] infoData = this.store.getRecord("infoKey");
            // First run: the chosen mode is written so later runs reuse it, and both lists stay
            // empty with ready false.
            if (infoData == null) {
                this.ready = false;
                ByteWriter bw = new ByteWriter();
                bw.writeBoolean(this.useFileStore);
                this.store.putRecord("infoKey", bw.toByteArray());
                this.store.close();
            } else {
                this.ready = true;
                // From here on the stored flag, not the constructor argument, picks between files
                // and records.
                this.useFileStore = (new ByteDataReader(infoData)).readBoolean();
                byte[] filesData = null;
                byte[] docsData = null;
                if (this.useFileStore) {
                    FileHandle filesFile = new FileHandle(this.prefixedName(this.filesFileName));
                    FileHandle docsFile = new FileHandle(this.prefixedName(this.docsFileName));

                    try {
                        filesData = filesFile.readAll();
                        docsData = docsFile.readAll();
                        // the files file is first written when a song is attached: read it as an empty list
                        if (filesData == null && docsData != null) {
                            // Four zero bytes read back as an element count of 0 in loadAll.
                            filesData = new byte[4];
                        }
                        if (filesData == null || docsData == null) {
                            this.ready = false;
                            // Returning skips loadAll; the finally blocks still close both handles
                            // and drop the store reference.
                            return;
                        }
                    } catch (IOException e) {
                        // Execution still reaches loadAll with whatever was read before the
                        // failure; loadAll skips a null payload.
                        this.ready = false;
                    } finally {
                        filesFile.close();
                        docsFile.close();
                    }
                } else {
                    try {
                        filesData = this.store.getRecord("file_key");
                        docsData = this.store.getRecord("doc_key");
                    } catch (Exception e) {
                        this.ready = false;
                    }
                }

                // May set ready back to false if either payload fails to parse.
                this.loadAll(filesData, docsData);
            }

        } catch (Exception e) {
            this.ready = false;
        } finally {
            // The reference is dropped; later saves go through writeRecord, which opens its own
            // store for each write.
            this.store = null;
        }
    }

    private String prefixedName(String baseName) {
        return (new StringBuffer()).append(this.pathPrefix).append(baseName).toString();
    }

    /**
     * Reads an int count, then for each element a type byte (1 builds a TrackFile, 2 a TrackInfo)
     * followed by that element's own data. Any IOException clears both lists, sets ready false and
     * skips linking, so a partly read payload never leaves half-filled lists.
     */
    private void loadAll(byte[] filesData, byte[] docsData) {
        try {
            if (filesData != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(filesData);
                DataInputStream dis = new DataInputStream(bais);

                try {
                    try {
                        int fileNum = dis.readInt();
                        (new StringBuffer()).append("fileNum=").append(fileNum).toString();
                        // A count of zero or below yields no elements and reads nothing more.
                        if (fileNum > 0) {
                            for (int i = 0; i < fileNum; ++i) {
                                byte fileType = dis.readByte();
                                BaseElement file = null;
                                if (fileType == 1) {
                                    file = new TrackFile();
                                    file.readFrom(dis);
                                } else if (fileType == 2) {
                                    file = new TrackInfo();
                                    file.readFrom(dis);
                                } else {
                                    // an unknown type's record has no known length: the rest can't be read
                                    throw new IOException((new StringBuffer()).append("fileType:").append(fileType).toString());
                                }

                                // Elements are loaded before documents so that linkDocFiles can
                                // find them by index.
                                this.files.add(file);
                            }
                        }
                    } catch (IOException e) {
                        throw e;
                    }
                } finally {
                    try {
                        dis.close();
                        bais.close();
                    } catch (IOException e) {
                    }
                }

                (new StringBuffer()).append("\u0412\u0441\u0435\u0433\u043e \u0444\u0430\u0439\u043b\u043e\u0432: ").append(this.files.size()).toString();
            }

            if (docsData != null) {
                // Documents are parsed only after the element payload parsed without error.
                this.loadDocs(docsData);
            }
        } catch (IOException e) {
            this.ready = false;
            this.files.clear();
            this.docs.clear();
            return;
        }

        // Runs only when both payloads parsed, so the id lookup sees complete lists.
        this.linkDocFiles();
    }

    /**
     * Same layout as the elements: an int count, then each Playlist deserializes itself from the
     * shared stream. The stream is closed even on failure, and the exception reaches loadAll.
     */
    private void loadDocs(byte[] docsData) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(docsData);
        DataInputStream dis = new DataInputStream(bais);

        try {
            try {
                int docNum;
                int i;
                if ((docNum = dis.readInt()) > 0) {
                    for (i = 0; i < docNum; ++i) {
                        Playlist doc;
                        (doc = new Playlist()).deserialize(dis);
                        this.docs.add(doc);
                    }
                }
            } catch (IOException e) {
                throw e;
            }
        } finally {
            try {
                dis.close();
                bais.close();
            } catch (IOException e) {
            }
        }
    }

    // Resolves each document's stored file ids into links to the loaded files.
    private void linkDocFiles() {
        for (int i = 0; i < this.docs.size(); ++i) {
            Playlist doc;
            int[] indices;
            // A null id array means the document had no stored elements.
            if ((indices = (doc = (Playlist) this.docs.get(i)).getIndices()) != null) {
                for (int j = 0; j < indices.length; ++j) {
                    int fileId = indices[j];
                    BaseElement match = null;

                    int k;
                    // Linear search by index; match is reset to null after each miss so an
                    // unmatched id leaves it null. Example: ids {7, 9} with only an element of
                    // index 9 loaded gives the document one child, and id 7 is dropped.
                    for (k = 0; k < this.files.size(); ++k) {
                        if ((match = (BaseElement) this.files.get(k)).getIndex() == fileId) {
                            break;
                        }

                        match = null;
                    }

                    if (match != null) {
                        doc.addChild(match);
                    }
                }
            }

            // Ids are cleared once resolved, so the child links are the only membership from here
            // on.
            doc.setIndices((int[]) null);
            BaseElement[] children;
            int fileLength = (children = doc.getChildren()) == null ? 0 : children.length;
            (new StringBuffer()).append("doc").append(doc.getName()).append("\u0412\u0441\u0435\u0433\u043e: ").append(fileLength).toString();
        }

    }

    /**
     * Documents that are not visible cannot be deleted and raise IllegalAccessException. Each
     * child is unlinked, and elements held by no other document leave the element list. With
     * removeFiles, kind-2 elements whose source type is 2 also have their path deleted. The
     * document is then removed, cleared, and both lists are saved.
     */
    public final void deleteDoc(boolean removeFiles, Playlist doc) throws IllegalAccessException, IOException {
        if (!doc.isVisible()) {
            throw new IllegalAccessException("the doc can't delete");
        } else {
            BaseElement[] list;
            if ((list = doc.getChildren()) != null) {
                for (int i = 0; i < list.length; ++i) {
                    this.unlinkFile(list[i], doc);
                    // Only TrackInfo elements of source type 2 carry a path that is deleted here.
                    if (removeFiles && list[i].getKind() == 2 && ((TrackInfo) list[i]).getSourceType() == 2) {
                        String path = ((TrackInfo) list[i]).getCurrentName();
                        FileHandle.deletePath(path);
                    }
                }
            }

            this.docs.remove(doc);
            doc.clear();
            this.saveAll();
        }
    }

    /**
     * Removes the element from every document that lists it, then from the element list; save
     * false lets batch callers save once at the end.
     */
    private void deleteFile(BaseElement file, boolean save) {
        Playlist[] docs;
        if ((docs = file.getDocuments()) != null) {
            for (int i = 0; i < docs.length; ++i) {
                Playlist doc;
                (doc = docs[i]).removeChild(file);
            }
        }

        this.files.remove(file);
        if (save) {
            this.saveAll();
        }

    }

    public final void detachFile(BaseElement file, Playlist doc, boolean removeFile) throws IOException {
        // The backing file is deleted first; if that throws, no unlink and no save take place.
        if (removeFile && file.getKind() == 2 && ((TrackInfo) file).getSourceType() == 2) {
            String filePath = ((TrackInfo) file).getCurrentName();
            FileHandle handle = null;

            try {
                (handle = new FileHandle(filePath)).delete();
            } finally {
                handle.close();
            }
        }

        this.unlinkFile(file, doc);
        this.saveAll();
    }

    /**
     * Two-way unlink; the element leaves the element list once getDocuments returns null, that is,
     * when no document holds it any more.
     */
    private void unlinkFile(BaseElement file, Playlist doc) {
        doc.removeChild(file);
        file.removeDocument(doc);
        if (file.getDocuments() == null) {
            this.files.remove(file);
        }

    }

    public final void detachFiles(BaseElement[] files, Playlist doc, boolean removeFiles) throws IOException {
        try {
            for (int i = 0; i < files.length; ++i) {
                if (removeFiles && files[i].getKind() == 2 && ((TrackInfo) files[i]).getSourceType() == 2) {
                    String filePath = ((TrackInfo) files[i]).getCurrentName();
                    FileHandle handle = null;

                    try {
                        (handle = new FileHandle(filePath)).delete();
                    } finally {
                        handle.close();
                    }
                }

                this.unlinkFile(files[i], doc);
            }
        } finally {
            // Saves even when a delete throws partway, so the unlinks done before the failure are
            // persisted.
            this.saveAll();
        }

    }

    public final void attachFile(BaseElement file, Playlist doc) {
        // Null arguments and elements already in the document are ignored, and nothing is saved.
        if (doc != null && file != null && !doc.containsChild(file)) {
            doc.addChild(this.registerFile(file));
            this.saveAll();
        }

    }

    /**
     * Index 0 marks an element that has not been registered: it gets a fresh id and joins the
     * element list. Registered elements come back unchanged and are not added again, so they are
     * shared between documents.
     */
    private BaseElement registerFile(BaseElement file) {
        if (file != null && file.getIndex() == 0) {
            file.setIndex(this.newId());
            this.files.add(file);
        }

        return file;
    }

    public final void addItem(BaseElement file, Playlist doc) {
        this.attachFile(file, doc);
    }

    public final void addItems(BaseElement[] files, Playlist doc) {
        this.attachFiles(files, doc);
    }

    public final void attachFiles(BaseElement[] files, Playlist doc) {
        // Saves once at the end, and only if at least one element was added.
        boolean changed = false;
        if (files != null && doc != null) {
            for (int i = 0; i < files.length; ++i) {
                if (files[i] != null && !doc.containsChild(files[i])) {
                    doc.addChild(this.registerFile(files[i]));
                    changed = true;
                }
            }
        }

        if (changed) {
            this.saveAll();
        }

    }

    /**
     * Draws random ints until one is non-zero, then retries if it matches any element index or
     * document id. Zero stays reserved as the unassigned marker that registerFile and assignDocId
     * test for.
     */
    private int newId() {
        boolean unique = true;

        int index;
        for (index = 0; index == 0; index = (new Random()).nextInt()) {
        }

        BaseElement file;
        int idx;
        for (idx = 0; idx < this.files.size(); ++idx) {
            if ((file = (BaseElement) this.files.get(idx)).getIndex() == index) {
                unique = false;
            }
        }

        for (idx = 0; idx < this.docs.size(); ++idx) {
            Playlist doc;
            if ((doc = (Playlist) this.docs.get(idx)).getId() == index) {
                unique = false;
            }
        }

        if (!unique) {
            index = this.newId();
        }

        return index;
    }

    /**
     * The new element joins the element list without a document and without a save; it is written
     * by the next saveFiles.
     */
    public final TrackInfo createFile() {
        TrackInfo file;
        int id = this.newId();
        (file = new TrackInfo()).setIndex(id);
        this.files.add(file);
        return file;
    }

    /**
     * Only the documents are saved, and the name is not checked here; hasDocNamed does that check.
     */
    final Playlist createDoc(String name) {
        int id = this.newId();
        Playlist doc = new Playlist(name, id, true);
        this.docs.add(doc);
        this.saveDocs();
        return doc;
    }

    final boolean hasDocNamed(String name) {
        for (int i = 0; i < this.docs.size(); ++i) {
            // Case-sensitive exact match; name must not be null.
            if (name.equals(((Playlist) this.docs.get(i)).getName())) {
                return true;
            }
        }

        return false;
    }

    final void addDoc(Playlist doc) {
        // An existing non-zero id is kept; duplicates in the list are not checked.
        Playlist registered = this.assignDocId(doc);
        this.docs.add(registered);
        this.saveDocs();
    }

    final void addDocs(Playlist[] docsToAdd) {
        for (int i = 0; i < docsToAdd.length; ++i) {
            Playlist registered = this.assignDocId(docsToAdd[i]);
            this.docs.add(registered);
        }

        this.saveDocs();
    }

    private Playlist assignDocId(Playlist doc) {
        if (doc.getId() == 0) {
            doc.setId(this.newId());
        }

        return doc;
    }

    /**
     * Linear scan; returns the first document with that id, or null.
     */
    public final Playlist findDocById(int docId) {
        for (int i = 0; i < this.docs.size(); ++i) {
            Playlist doc;
            if ((doc = (Playlist) this.docs.get(i)).getId() == docId) {
                return doc;
            }
        }

        return null;
    }

    public final Playlist findPage(int docId) {
        return this.findDocById(docId);
    }

    /**
     * Writes an int count followed by each element's bytes, the count mirroring the one loadAll
     * reads. A serialization failure writes nothing, and write errors are ignored, so the stored
     * data keeps its previous contents.
     */
    protected final void saveFiles() {
        ByteWriter writer = null;

        byte[] data;
        try {
            writer = new ByteWriter();
            writer.writeInt(this.files.size());

            for (int i = 0; i < this.files.size(); ++i) {
                BaseElement file;
                byte[] bytes = (file = (BaseElement) this.files.get(i)).toBytes();
                writer.writeBytes(bytes);
            }

            data = writer.toByteArray();
        } catch (IOException e) {
            data = null;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

        if (data != null) {
            if (this.useFileStore) {
                FileHandle filesFile = new FileHandle(this.prefixedName(this.filesFileName));

                try {
                    // The whole payload is written from offset 0.
                    filesFile.write(data, 0L, 0, data.length);
                    filesFile.close();
                } catch (IOException e) {
                }
            } else {
                writeRecord(this.storeName, 1, "file_key", data);
            }
        }

        System.gc();
    }

    /**
     * Writes an int count followed by each serialized document, the layout loadDocs reads back.
     * Failures leave the stored documents unchanged.
     */
    private void saveDocs() {
        byte[] data;
        try {
            ByteWriter writer = new ByteWriter();
            writer.writeInt(this.docs.size());

            for (int i = 0; i < this.docs.size(); ++i) {
                byte[] docBytes = ((Playlist) this.docs.get(i)).serialize();
                writer.writeBytes(docBytes);
            }

            data = writer.toByteArray();
        } catch (IOException e) {
            data = null;
        }

        if (data != null) {
            if (this.useFileStore) {
                FileHandle docsFile = new FileHandle(this.prefixedName(this.docsFileName));

                try {
                    docsFile.write(data, 0L, 0, data.length);
                    docsFile.close();
                } catch (IOException e) {
                }
            } else {
                writeRecord(this.storeName, 1, "doc_key", data);
            }
        }

    }

    /**
     * Opens a store for this single write and closes it in finally. Every record store error is
     * swallowed, so a failed write keeps the old record.
     */
    private static void writeRecord(String storeName, int mode, String key, byte[] data) {
        RecordStore store = new RecordStore(storeName, 1);
        try {
            store.open();
            store.putRecord(key, data);
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreException e) {
        } finally {
            try {
                store.close();
            } catch (RecordStoreNotOpenException e) {
            } catch (InvalidRecordIDException e) {
            } catch (RecordStoreException e) {
            }
        }

    }

    private void saveAll() {
        // Documents are written before elements.
        this.saveDocs();
        this.saveFiles();
    }

    /**
     * Direction 2 swaps the element with the one before it, and 8 with the one after it. Any other
     * value only resaves. An element that is not in the document changes nothing. Example:
     * children [A, B, C], moving B with direction 2 gives [B, A, C].
     */
    protected final void moveFile(byte direction, Playlist doc, BaseElement file) {
        int index;
        if ((index = doc.indexOfChild(file)) != -1) {
            switch (direction) {
                case 2:
                    doc.setChild(index, doc.getChildren()[index - 1]);
                    doc.setChild(index - 1, file);
                    break;
                case 8:
                    doc.setChild(index, doc.getChildren()[index + 1]);
                    doc.setChild(index + 1, file);
            }

            this.saveDocs();
        }
    }

    /**
     * Unlinks every child; elements held only by this document leave the element list, and the
     * document itself is kept.
     */
    public final void detachAllFiles(Playlist doc) {
        BaseElement[] children;
        if ((children = doc.getChildren()) != null) {
            for (int i = 0; i < children.length; ++i) {
                this.unlinkFile(children[i], doc);
            }
        }

        this.saveAll();
    }

    public final void renameDoc(Playlist doc, String newName) {
        doc.setName(newName);
        this.saveDocs();
    }

    /**
     * Copies into a new array in list order, so changes to the array do not affect the list.
     */
    final Playlist[] getDocs() {
        Playlist[] array = new Playlist[this.docs.size()];

        for (int i = 0; i < array.length; ++i) {
            array[i] = (Playlist) this.docs.get(i);
        }

        return array;
    }

    /**
     * The element is removed and both lists are saved first; the data path is deleted only when
     * Controller.storageAvailable is set and the path is non-null.
     */
    public final void deleteFileWithData(BaseElement file, String dataPath) throws IOException {
        this.deleteFile(file, true);
        if (Controller.storageAvailable && dataPath != null) {
            FileHandle.deletePath(dataPath);
        }

    }

    /**
     * dataPaths is read in parallel with files by index. saveAll runs only after the loop
     * finishes.
     */
    public final void deleteFilesWithData(BaseElement[] files, String[] dataPaths) throws IOException {
        for (int i = 0; i < files.length; ++i) {
            this.deleteFile(files[i], false);
            if (Controller.storageAvailable) {
                FileHandle.deletePath(dataPaths[i]);
            }
        }

        this.saveAll();
    }

    /**
     * Returns the live list, so changes made by the caller change this manager's state.
     */
    public final ObjectList getFiles() {
        return this.files;
    }
}
