/*
 * Holds the icons, labels and codes of a grid of entries, nine by default. The constructor loads a
 * cached grid from a record store and, failing that, falls back to bundled images "/1.png" to
 * "/9.png" with the URL list as labels. load parses a grid sent as a stream, replaces the model,
 * and rewrites the cache in the exact layout loadFromStore reads back. The cursor frame image is
 * loaded on its own and is left null if missing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class NineGridModel {
    private static TextBuilder log = TextBuilder.of("NineGridManager");
    /**
     * Serves as the default labels, one per default grid entry, so it must hold at least gridSize
     * entries.
     */
    private static final String[] listUrls = new String[]{"http://mp3.portal.example/GGM/newmp3.aspx", "http://mp3.portal.example/GGM/news.aspx", "http://mp3.portal.example/GGM/huayu.aspx?wid=88888888", "http://mp3.portal.example/GGM/classicold.aspx?wid=88888888", "http://mp3.portal.example/GGM/orderindex.aspx", "http://colorring.portal.example/ggm/showringbytype.aspx", "http://mp3.portal.example/DJzone.aspx?wid=88888888", "http://mp3.portal.example/GGM/meihan.aspx?wid=88888", "http://mp3.portal.example/GGTopKJava.aspx"};
    /**
     * Default count, used only while no cached or loaded grid has replaced it.
     */
    private byte gridSize = (byte) 9;
    private Image[] icons;
    private Image cursorFrame;
    private String[] labels;
    private String storeName = "nineGrid";
    private String recordKey = "NineGridversion";
    private int storeVersion = 1;

    private short gridVersion;
    /**
     * Default codes, replaced together with the icons and labels by a cached or loaded grid.
     */
    private short[] gridCodes = new short[]{10002, 10005, 10003, 10006, 10007, 10012, 10004, 10008, 10010};

    NineGridModel() {
        loadResources();
    }

    public final Image getCursorFrame() {
        return this.cursorFrame;
    }

    public final String[] getLabels() {
        return this.labels;
    }

    /**
     * Stream layout: int tag (only 100 accepted), byte flag (only 1 changes anything), short
     * version, byte count, then per entry an int length, image bytes, a UTF label and a short
     * code; the stream is closed on every exit path.
     */
    public final void load(DataInputStream stream) throws ErrorCodeException {
        try {
            switch (stream.readInt()) {
                case 100:
                    if (stream.readByte() == (byte) 1) {
                        short version = stream.readShort();
                        // readByte is signed, so counts above 127 arrive negative and are
                        // rejected; valid counts are 0 to 127.
                        int gridCount = stream.readByte();
                        if (gridCount < 0) {
                            throw new IOException("grid count " + gridCount);
                        }
                        Image[] imgs = new Image[gridCount];
                        String[] labels = new String[gridCount];
                        short[] codes = new short[gridCount];
                        ByteWriter buffer = new ByteWriter();
                        for (int i = 0; i < gridCount; i++) {
                            int len = stream.readInt();
                            byte[] data = readBlock(stream, len);
                            imgs[i] = Image.createImage(data, 0, data.length);
                            labels[i] = stream.readUTF();
                            codes[i] = stream.readShort();
                            // The cache buffer repeats length, image and label but not the code,
                            // since the record stores all codes ahead of the entries.
                            buffer.writeInt(len);
                            buffer.writeBytes(data);
                            buffer.writeUTF(labels[i]);
                        }
                        // Fields change only after every entry parsed, so a truncated or bad
                        // stream leaves the previous grid intact.
                        this.labels = labels;
                        this.icons = imgs;
                        this.gridVersion = version;
                        this.gridSize = (byte) gridCount;
                        this.gridCodes = codes;
                        byte[] bytes = buffer.toByteArray();
                        // Cache the received grid so it survives a restart
                        RecordStore recordStore = new RecordStore(this.storeName, this.storeVersion);
                        ByteWriter record = new ByteWriter();
                        try {
                            // Record layout, e.g. for 2 entries: short version, byte 2, code0,
                            // code1, then [int len0, bytes0, UTF label0] and [int len1, bytes1,
                            // UTF label1].
                            record.writeShort(version);
                            record.writeByte((byte) gridCount);
                            for (int i = 0; i < codes.length; i++) {
                                record.writeShort(codes[i]);
                            }
                            record.writeBytes(bytes);
                            recordStore.write(this.recordKey, record.toByteArray());
                        } catch (Exception e2) {
                            try {
                                recordStore.close();
                            } catch (Exception e3) {
                            }
                            // A failed cache write still keeps the new grid in memory; only the
                            // cached copy stays old.
                            break;
                        } catch (Throwable th) {
                            try {
                                recordStore.close();
                            } catch (Exception e4) {
                            }
                            throw th;
                        }
                        try {
                            recordStore.close();
                        } catch (Exception e) {
                        }
                    }
                    break;
                default:
                    throw new ErrorCodeException(899);
            }
        } catch (IOException e6) {
            try {
                stream.close();
            } catch (IOException e7) {
            }
            return;
        } catch (Throwable th3) {
            try {
                stream.close();
            } catch (IOException e8) {
            }
            throw th3;
        }
        try {
            stream.close();
        } catch (IOException e9) {
        }
    }

    /**
     * Reads exactly len bytes or throws; len 0 returns an empty array and a negative len is
     * rejected.
     */
    private static byte[] readBlock(DataInputStream stream, int len) throws IOException {
        if (len < 0) {
            throw new IOException("block length " + len);
        }
        // Initial capacity is capped at 4096, so a large declared length does not allocate up
        // front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 4096));
        byte[] chunk = new byte[4096];
        int remaining = len;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop repeats; with full reads a
            // length of 10000 takes chunks of 4096, 4096 and 1808.
            int n = stream.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * The cursor frame loads whatever the source of the grid, and a missing image leaves it null.
     */
    private void loadResources() {
        boolean loadedFromStore = loadFromStore();
        try {
            this.cursorFrame = Image.createImage("/kuang.png");
        } catch (IOException e) {
        }
        if (!loadedFromStore) {
            try {
                // A failed image aborts the loop, leaving that icon and the ones after it null.
                this.icons = new Image[this.gridSize];
                for (int i = 0; i < this.icons.length; i++) {
                    this.icons[i] = Image.createImage(new StringBuffer().append("/").append(i + 1).append(".png").toString());
                }
            } catch (IOException e2) {
            }
            this.labels = new String[this.gridSize];
            for (int i = 0; i < this.gridSize; i++) {
                this.labels[i] = listUrls[i];
            }
        }
    }

    /**
     * Returns true only when a record exists and parses fully; every failure returns false with
     * the defaults untouched, since fields are set at the end.
     */
    private boolean loadFromStore() {
        RecordStore recordStore = new RecordStore(this.storeName, this.storeVersion);
        try {
            byte[] data = recordStore.read(this.recordKey);
            if (data != null) {
                ByteDataReader reader = new ByteDataReader(data);
                short version = reader.readShort();
                int size = reader.readByte();
                short[] codes = new short[size];
                for (int i = 0; i < codes.length; i++) {
                    codes[i] = reader.readShort();
                }
                Image[] imgs = new Image[size];
                String[] labels = new String[size];
                for (int i = 0; i < size; i++) {
                    int len = reader.readInt();
                    byte[] bytes = new byte[len];
                    reader.readFully(bytes);
                    imgs[i] = Image.createImage(bytes, 0, bytes.length);
                    labels[i] = reader.readUtf();
                }
                this.gridVersion = version;
                this.gridSize = (byte) size;
                this.icons = imgs;
                this.labels = labels;
                this.gridCodes = codes;
                try {
                    recordStore.close();
                    return true;
                } catch (Exception e) {
                    return true;
                }
            }
            try {
                recordStore.close();
            } catch (Exception e2) {
            }
            return false;
        } catch (Exception e3) {
            try {
                recordStore.close();
            } catch (Exception e4) {
            }
            return false;
        } catch (Throwable th) {
            try {
                recordStore.close();
            } catch (Exception e5) {
            }
            throw th;
        }
    }

    public final short getGridVersion() {
        return this.gridVersion;
    }

    public final byte getGridSize() {
        return this.gridSize;
    }

    public final Image[] getIcons() {
        return this.icons;
    }

    public final short[] getGridCodes() {
        return this.gridCodes;
    }
}
