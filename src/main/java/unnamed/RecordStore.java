/*
 * Stores byte arrays under string keys in a named MIDP record store. Record 1 holds a four-byte
 * version, record 2 holds an index of entries (key hash, record id, has-data flag), and each value
 * sits in its own record. The constructor creates or checks this layout, loads the index and
 * closes the store. putRecord and getRecord reopen the store on demand and leave it open. The
 * index changes that putRecord makes stay in memory until saveEntries (or close) writes record 2
 * and closes the store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStore {

    private javax.microedition.rms.RecordStore store;
    private final String name;
    private final int version;
    /**
     * In-memory index of SettingsSnapshot entries. It stays null until loadEntries runs.
     */
    private ObjectList entries;
    /**
     * Zero-length payload used for the placeholder index record and for cleared keys.
     */
    private static final byte[] emptyBytes;

    public RecordStore(String name, int version) {
        TextBuilder.of("DataBase");
        this.name = name;
        this.version = version;

        try {
            openStore();
            int numRecords;
            // In a new store, record ids start at 1, so adding the version first and the empty
            // index second makes them records 1 and 2.
            if ((numRecords = store.getNumRecords()) <= 0) {
                byte[] versionBytes = IntBytes.toBytes(version);
                store.addRecord(versionBytes, 0, versionBytes.length);
                store.addRecord(emptyBytes, 0, emptyBytes.length);
            } else {
                byte[] header;
                int storedVersion = 0;
                if ((header = store.getRecord(1)) != null && header.length == 4) {
                    // Decodes the int big-endian, so {0, 0, 0, 3} gives 3. If record 1 is not four
                    // bytes long, storedVersion stays 0.
                    storedVersion = (header[0] & 255) << 24 | (header[1] & 255) << 16 | (header[2] & 255) << 8 | header[3] & 255;
                }
                // A store written with another version is dropped and recreated empty
                if (!(storedVersion == this.version)) {
                    // The store is closed first because a record store cannot be deleted while it
                    // is open.
                    closeStore();
                    javax.microedition.rms.RecordStore.deleteRecordStore(this.name);
                    openStore();
                    byte[] versionBytes = IntBytes.toBytes(version);
                    store.addRecord(versionBytes, 0, versionBytes.length);
                    store.addRecord(emptyBytes, 0, emptyBytes.length);
                }
            }

            loadEntries();
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreFullException e) {
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        } finally {
            // Runs on success and on every caught exception, so the constructor always leaves the
            // store closed.
            closeStore();
        }
    }

    private final synchronized void openStore() throws RecordStoreException {
        // A non-null store means it is open, so repeated calls do not open it twice.
        if (store != null) {
            return;
        }

        store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
    }

    private final synchronized void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        } finally {
            // Cleared even when closing throws, so the next openStore opens the store again.
            store = null;
        }

    }

    public final synchronized void ensureOpen() throws RecordStoreException {
        openStore();
    }

    public final synchronized void saveEntries() throws RecordStoreException {
        // With a null or empty index nothing is written, but the store is still closed below.
        if (entries != null && entries.size() != 0) {
            openStore();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            try {
                // Layout is a count, then for each entry its length and bytes, the format
                // loadEntries reads back. Two entries of 9 bytes each take 4 + 2 × (4 + 9) = 30
                // bytes.
                out.writeInt(entries.size());

                for (int i = 0; i < entries.size(); ++i) {
                    byte[] entryBytes = ((SettingsSnapshot) entries.get(i)).toBytes();
                    out.writeInt(entryBytes.length);
                    out.write(entryBytes);
                }

                out.flush();
                byte[] data = bytes.toByteArray();
                // Overwrites the index record that the constructor created as record 2.
                store.setRecord(2, data, 0, data.length);
            } catch (IOException e) {
            }
        }
        closeStore();
    }

    // Record 2 holds the index of keys and their record ids
    private void loadEntries() throws RecordStoreException {
        // The index is read once. Later calls keep the in-memory list, including unsaved
        // additions.
        if (entries != null) {
            return;
        }

        byte[] data;
        // An empty record 2, such as the placeholder of a new store, falls through to a fresh
        // empty index.
        if ((data = store.getRecord(2)) != null && data.length != 0) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            try {
                int count = in.readInt();
                entries = new ObjectList(count);

                for (int i = 0; i < count; ++i) {
                    byte[] entryBytes = new byte[in.readInt()];
                    in.read(entryBytes, 0, entryBytes.length);
                    SettingsSnapshot entry = new SettingsSnapshot();
                    ByteArrayInputStream entryStream = new ByteArrayInputStream(entryBytes);
                    DataInputStream entryIn = new DataInputStream(entryStream);
                    try {
                        // Each entry is read as key hash, record id and has-data flag, in that
                        // order.
                        entry.keyHash = entryIn.readInt();
                        entry.recordId = entryIn.readInt();
                        entry.hasData = entryIn.readBoolean();
                    } catch (IOException e) {
                    }

                    entries.add(entry);
                }
            } catch (IOException e) {
            }

            return;
        }

        entries = new ObjectList(5, 5);
    }

    /**
     * Linear search that returns the first entry with a matching hash. It returns null while the
     * index is not loaded.
     */
    private final SettingsSnapshot findEntry(int key) {
        if (entries == null) {
            return null;
        }

        for (int i = 0; i < entries.size(); ++i) {
            SettingsSnapshot entry;
            if ((entry = (SettingsSnapshot) entries.get(i)).keyHash == key) {
                return entry;
            }
        }

        return null;
    }

    public final synchronized void putRecord(String key, byte[] data) throws RecordStoreException {
        openStore();
        // the index is read here when the constructor could not read it
        loadEntries();
        // Entries are matched by String.hashCode alone, not by the key text.
        int hash = key.hashCode();
        SettingsSnapshot entry;
        if ((entry = findEntry(hash)) == null) {
            entry = new SettingsSnapshot();
            int recordId;
            // A null value stores an empty record with hasData false, so the key keeps its record
            // id.
            if (data == null) {
                recordId = store.addRecord(emptyBytes, 0, emptyBytes.length);
                entry.hasData = false;
            } else {
                recordId = store.addRecord(data, 0, data.length);
                entry.hasData = true;
            }

            entry.keyHash = hash;
            entry.recordId = recordId;
            // The new entry is only in memory until saveEntries writes the index.
            entries.add(entry);
        } else if (data == null) {
            store.setRecord(entry.recordId, emptyBytes, 0, emptyBytes.length);
            entry.hasData = false;
        } else {
            store.setRecord(entry.recordId, data, 0, data.length);
            entry.hasData = true;
        }

    }

    public final byte[] read(String key) throws RecordStoreException {
        return getRecord(key);
    }

    public final byte[] readRecord(String key) throws RecordStoreException {
        return getRecord(key);
    }

    public final void write(String key, byte[] data) throws RecordStoreException {
        putRecord(key, data);
    }

    public final void writeRecord(String key, byte[] data) throws RecordStoreException {
        putRecord(key, data);
    }

    public final void open() throws RecordStoreException {
        ensureOpen();
    }

    public final void close() throws RecordStoreException {
        // Writes the index and closes the store. With an empty index, it only closes.
        saveEntries();
    }

    public final byte[] getRecord(String key) throws RecordStoreException {
        openStore();
        SettingsSnapshot entry;
        // Unlike putRecord, this does not load the index, so it returns null for every key while
        // entries is null. A cleared key returns an empty array.
        return (entry = findEntry(key.hashCode())) != null ? store.getRecord(entry.recordId) : null;
    }

    static {
        emptyBytes = new byte[0];
    }
}
