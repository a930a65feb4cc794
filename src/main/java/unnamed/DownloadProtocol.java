/*
 * Builds request packets for a download server and decodes its replies. Each request method
 * encodes its arguments into a body and queues it through addCommand, which also keeps a running
 * byte total. buildPacket then writes a header and all queued commands: a packet id from a counter
 * shared by all instances, the device identity from Controller, the command count and that total.
 * The static read methods decode replies from a DataInputStream in a fixed field order, and
 * readServerHeader also stores a session count in the storage manager. Failures are rethrown with
 * a message naming the command code, some as undeclared checked exceptions through sneakyThrow.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DownloadProtocol {
    private static TextBuilder LOG = TextBuilder.of("Download");
    /**
     * Static, so packet ids keep rising across all instances in one run, and the first packet
     * built gets 0.
     */
    private static int packetCounter = 0;
    private int packetId;
    /**
     * Each command already encoded by addCommand, in the order it was requested.
     */
    private ObjectList commands = new ObjectList(10, 5);
    /**
     * Sum of the encoded lengths of all queued commands; buildPacket writes it into the header
     * ahead of the commands.
     */
    private int totalBytes;

    /**
     * Encodes one command as its code, the body length and the body, so bodiless requests such as
     * 1002 still carry a length of 0. Any write failure becomes a plain Exception with a fixed
     * message, and the writer is closed in every case.
     */
    private void addCommand(short cmdCode, byte[] body) throws Exception {
        ByteWriter w = new ByteWriter();
        try {
            w.writeShort(cmdCode);
            if (body == null) {
                w.writeInt(0);
            } else {
                w.writeInt(body.length);
                w.writeBytes(body);
            }
            byte[] encoded = w.toByteArray();

            // Counted only after encoding succeeded, so a failed command leaves both the total and
            // the list unchanged.
            this.totalBytes += encoded.length;
            commands.add(encoded);
            return;
        } catch (Exception ex) {
            throw new Exception("10000");
        } finally {
            w.close();
        }
    }

    public final byte[] buildPacket() {
        byte commandCount = (byte) commands.size();
        // An empty packet is refused with NullPointerException, so at least one request method
        // must run first.
        if (commandCount == 0) {
            throw new NullPointerException();
        }

        // Post-increment: this packet takes the current counter value and the next one gets one
        // more; getPacketId reports it.
        packetId = packetCounter++;

        ByteWriter w = new ByteWriter();
        try {
            // Field order must match what the server parses: a zero int, packet id, IMEI, model,
            // command count, byte total, then the commands.
            w.writeInt(0);
            w.writeInt(packetId);
            w.writeUTF(Controller.imei);
            w.writeUTF(Controller.deviceModel);
            w.writeByte(commandCount);
            w.writeInt(totalBytes);

            // Commands go out back to back with no separator, since each carries its own length
            // field.
            for (int i = 0; i < commands.size(); i++) {
                byte[] item = (byte[]) commands.get(i);
                w.writeBytes(item);
            }

            byte[] result = w.toByteArray();
            return result;
        } catch (Exception ex) {
            // The checked Exception leaves this method although it declares none, and the original
            // cause is dropped.
            throw sneakyThrow(new Exception("10000"));
        } finally {
            w.close();
        }
    }

    public final void requestUpdateCheck(String deviceModel) {
        ByteWriter w = new ByteWriter();
        try {
            w.writeUTF(deviceModel);
            addCommand((short) 1001, w.toByteArray());
            return;
        } catch (Exception ex) {
            throw sneakyThrow(new IOException("request_1001"));
        } finally {
            w.close();
        }
    }

    /**
     * Bodiless command; its failure escapes unchecked rather than as a declared IOException.
     */
    public final void requestHostList() {
        try {
            addCommand((short) 1002, null);
            return;
        } catch (Exception ex) {
            throw sneakyThrow(new IOException("request_1002"));
        }
    }

    public final void requestHotWords() {
        try {
            addCommand((short) 1004, null);
            return;
        } catch (Exception ex) {
            throw sneakyThrow(new IOException("request_1004"));
        }
    }

    /**
     * A null or empty query is sent as the literal text "null", followed by type, page and page
     * size; failures surface as a declared IOException.
     */
    public final void requestSearch(String query, byte type, short page, short pageSize) throws IOException {
        ByteWriter w = new ByteWriter();
        try {
            w.writeUTF(nullToText(query));
            w.writeByte(type);
            w.writeShort(page);
            w.writeShort(pageSize);
            addCommand((short) 1005, w.toByteArray());
            return;
        } catch (Exception ex) {
            throw new IOException("request_1005");
        } finally {
            w.close();
        }
    }

    public final void requestExtras(int count, byte[] entries) throws IOException {
        ByteWriter w = new ByteWriter();
        // Nothing is queued without a count or data, and the writer is closed here because the try
        // with its finally is never reached. The count is not checked against the length of the
        // entries.
        if (count == 0 || entries == null) {
            w.close();
            return;
        }
        try {
            w.writeShort((short) count);
            w.writeBytes(entries);
            addCommand((short) 1006, w.toByteArray());
            return;
        } catch (Exception ex) {
            throw new IOException("request_1006");
        } finally {
            w.close();
        }
    }

    /**
     * Each null or empty string is sent as "null", in the order id, title, performer.
     */
    public final void requestLyrics(String lyricsId, String title, String performer) throws IOException {
        ByteWriter w = new ByteWriter();
        try {
            w.writeUTF(nullToText(lyricsId));
            w.writeUTF(nullToText(title));
            w.writeUTF(nullToText(performer));
            addCommand((short) 1007, w.toByteArray());
            return;
        } catch (Exception ex) {
            throw new IOException("request_1007");
        } finally {
            w.close();
        }
    }

    public final void requestServerTime() {
        try {
            addCommand((short) 1008, null);
            return;
        } catch (Exception ex) {
            throw sneakyThrow(new IOException("request_1008"));
        }
    }

    public final void requestPage(String url, byte[] postData) throws IOException {
        ByteWriter w = new ByteWriter();
        try {
            // A null or empty URL returns before anything is written, so no command is queued; the
            // finally still closes the writer.
            if (url == null || url.equals("")) {
                return;
            }
            w.writeUTF(url);
            // Post data is length-prefixed like a command body, with 0 for none.
            if (postData == null) {
                w.writeInt(0);
            } else {
                w.writeInt(postData.length);
                w.writeBytes(postData);
            }
            addCommand((short) 1010, w.toByteArray());
            return;
        } catch (Exception ex) {
            throw new IOException("request_1010");
        } finally {
            w.close();
        }
    }

    public final void requestAd(byte adStatus, short screenWidth, short screenHeight, String deviceModel) {
        ByteWriter w = new ByteWriter();
        try {
            w.writeByte(adStatus);
            w.writeShort(screenWidth);
            w.writeShort(screenHeight);
            w.writeUTF(deviceModel);
            addCommand((short) 1011, w.toByteArray());
            return;
        } catch (Exception ex) {
            throw sneakyThrow(new IOException("request_1011"));
        } finally {
            w.close();
        }
    }

    public final void requestNineGrid(short gridVersion, short screenWidth, short screenHeight) {
        ByteWriter bw = new ByteWriter();
        try {
            bw.writeShort(gridVersion);
            bw.writeShort(screenWidth);
            bw.writeShort(screenHeight);
            addCommand((short) 1012, bw.toByteArray());
            return;
        } catch (Exception ex) {
            throw sneakyThrow(new IOException("request_1012"));
        } finally {
            bw.close();
        }
    }

    public final void requestAnnouncement() {
        try {
            addCommand((short) 1013, null);
            return;
        } catch (Exception ex) {
            throw sneakyThrow(new IOException("request_1013"));
        }
    }

    /**
     * Examples: null gives "null", "" gives "null", "abc" stays "abc".
     */
    private static String nullToText(String s) {
        return s != null && !s.equals("") ? s : "null";
    }

    /**
     * Reads in fixed order: a vendor string that must equal "ExampleVendor", or ErrorCodeException
     * 503 is thrown before anything else is read. Then an int into element 0, a sign-extended byte
     * into element 1 (0xFF reads as -1), and a session count that goes to the storage manager
     * instead of the result.
     */
    public static int[] readServerHeader(DataInputStream in) throws IOException, ErrorCodeException {
        int[] header = new int[2];

        String vendor = in.readUTF();
        if (!vendor.equals("ExampleVendor")) {
            throw new ErrorCodeException(503);
        } else {
            header[0] = in.readInt();
            header[1] = in.readByte();
            int sessionCount = in.readInt();
            Controller.getInstance().getStorageManager().setSessionCount(sessionCount);
            return header;
        }
    }

    /**
     * Id of the last packet this instance built, 0 before buildPacket has run.
     */
    public final int getPacketId() {
        return this.packetId;
    }

    /**
     * Reads song id, performer, title, lyrics id and an item count, then for each item a format
     * label, file size, URL path and duration. It returns null for a zero or negative count, after
     * those fields are already consumed. An IOException escapes unchecked through sneakyThrow.
     */
    public static TrackInfo readMusicInfo(DataInputStream data) {
        try {
            TrackInfo track;
            boolean valid = false;
            int index = 0;
            String[] formatLabels = null;
            String[] urlPaths = null;
            int[] fileSizes = null;
            int[] durations = null;

            int songId = data.readInt();
            String performer = data.readUTF();
            String title = data.readUTF();
            String lyricsId = data.readUTF();
            byte itemCount;
            if ((itemCount = data.readByte()) > 0) {
                valid = true;
                formatLabels = new String[itemCount];
                urlPaths = new String[itemCount];
                fileSizes = new int[itemCount];
                durations = new int[itemCount];
                for (index = 0; index < itemCount; index++) {
                    formatLabels[index] = data.readUTF();
                    fileSizes[index] = data.readInt();
                    urlPaths[index] = data.readUTF();
                    durations[index] = data.readInt();
                }
            }

            if (!valid) {
                return null;
            }
            track = new TrackInfo();

            track.setPerformerAndTitle(performer, title);
            track.setSongId(songId);
            track.setData(itemCount, urlPaths, formatLabels, durations, fileSizes);
            track.setLocation(lyricsId);
            return track;
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Reads a type byte, then five strings in the order the TrackMeta constructor takes them; the
     * sender must use the same order.
     */
    public static TrackMeta readActionInfo(DataInputStream data) {
        try {
            byte type = data.readByte();
            String title = data.readUTF();
            String artist = data.readUTF();
            String extra = data.readUTF();
            String album = data.readUTF();
            String genre = data.readUTF();
            return new TrackMeta(type, title, artist, extra, album, genre);
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    // lets a checked exception leave a method that does not declare it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable is thrown unchanged; the return type
        // only lets callers write "throw sneakyThrow(...)" so the compiler sees that path end.
        throw (T) thrown;
    }
}
