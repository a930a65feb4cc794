package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DownloadProtocol {
    private static TextBuilder LOG = TextBuilder.of("Download");
    private static int requestCounter = 0;
    private int packetId;
    private ObjectList queue = new ObjectList(10, 5);
    private int totalBytes;

    private void sendPacket(short cmdCode, byte[] fields) throws Exception {
        ByteWriter w = new ByteWriter();
        try {
            w.writeShort(cmdCode);
            if (fields == null) {
                w.writeInt(0);
            } else {
                w.writeInt(fields.length);
                w.writeBytes(fields);
            }
            byte[] encoded = w.toByteArray();

            this.totalBytes += encoded.length;
            queue.add(encoded);
            return;
        } catch (Exception ex) {
            Integer.toString(cmdCode);
            throw new Exception("10000");
        } finally {
            w.close();
        }
    }

    public final byte[] readQueuedPacket() {
        byte itemCount = (byte) queue.size();
        if (itemCount == 0) {
            throw new NullPointerException();
        }

        packetId = requestCounter++;

        ByteWriter w = new ByteWriter();
        try {
            w.writeInt(0);
            w.writeInt(packetId);
            w.writeUTF(Controller.imei);
            w.writeUTF(Controller.deviceModel);
            w.writeByte(itemCount);
            w.writeInt(totalBytes);

            for (int i = 0; i < queue.size(); i++) {
                byte[] item = (byte[]) queue.get(i);
                w.writeBytes(item);
            }

            byte[] result = w.toByteArray();
            return result;
        } catch (Exception ex) {
            throw sneakyThrow(new Exception("10000"));
        } finally {
            w.close();
        }
    }

    public final void requestStart(String sessionId) {
        ByteWriter w = new ByteWriter();
        try {
            w.writeUTF(sessionId);
            sendPacket((short) 1001, w.toByteArray());
            return;
        } catch (Exception ex) {
            throw sneakyThrow(new IOException("request_1001"));
        } finally {
            w.close();
        }
    }

    public final void requestPause() {
        try {
            sendPacket((short) 1002, null);
            return;
        } catch (Exception ex) {
            throw sneakyThrow(new IOException("request_1002"));
        }
    }

    public final void requestStop() {
        try {
            sendPacket((short) 1004, null);
            return;
        } catch (Exception ex) {
            throw sneakyThrow(new IOException("request_1004"));
        }
    }

    public final void requestConfig(String right, byte left, short action, short sourcePriority) throws IOException {
        ByteWriter w = new ByteWriter();
        try {
            w.writeUTF(nullToText(right));
            w.writeByte(left);
            w.writeShort(action);
            w.writeShort(sourcePriority);
            sendPacket((short) 1005, w.toByteArray());
            return;
        } catch (Exception ex) {
            throw new IOException("request_1005");
        } finally {
            w.close();
        }
    }

    public final void requestData(int sourceId, byte[] nextSourceId) throws IOException {
        ByteWriter w = new ByteWriter();
        if (sourceId == 0 || nextSourceId == null) {
            w.close();
            return;
        }
        try {
            w.writeShort((short) sourceId);
            w.writeBytes(nextSourceId);
            sendPacket((short) 1006, w.toByteArray());
            return;
        } catch (Exception ex) {
            throw new IOException("request_1006");
        } finally {
            w.close();
        }
    }

    public final void requestTransfer(String left, String name, String sessionId) throws IOException {
        ByteWriter w = new ByteWriter();
        try {
            w.writeUTF(nullToText(left));
            w.writeUTF(nullToText(name));
            w.writeUTF(nullToText(sessionId));
            sendPacket((short) 1007, w.toByteArray());
            return;
        } catch (Exception ex) {
            throw new IOException("request_1007");
        } finally {
            w.close();
        }
    }

    public final void requestResume() {
        try {
            sendPacket((short) 1008, null);
            return;
        } catch (Exception ex) {
            throw sneakyThrow(new IOException("request_1008"));
        }
    }

    public final void requestUpload(String sourceId, byte[] nextSourceId) throws IOException {
        ByteWriter w = new ByteWriter();
        try {
            if (sourceId == null || sourceId.equals("")) {
                return;
            }
            w.writeUTF(sourceId);
            if (nextSourceId == null) {
                w.writeInt(0);
            } else {
                w.writeInt(nextSourceId.length);
                w.writeBytes(nextSourceId);
            }
            sendPacket((short) 1010, w.toByteArray());
            return;
        } catch (Exception ex) {
            throw new IOException("request_1010");
        } finally {
            w.close();
        }
    }

    public final void requestUpdateStatus(byte left, short action, short down, String runtime) {
        ByteWriter w = new ByteWriter();
        try {
            w.writeByte(left);
            w.writeShort(action);
            w.writeShort(down);
            w.writeUTF(runtime);
            sendPacket((short) 1011, w.toByteArray());
            return;
        } catch (Exception ex) {
            throw sneakyThrow(new IOException("request_1011"));
        } finally {
            w.close();
        }
    }

    public final void requestSetLimits(short action, short w, short y) {
        ByteWriter bw = new ByteWriter();
        try {
            bw.writeShort(action);
            bw.writeShort(w);
            bw.writeShort(y);
            sendPacket((short) 1012, bw.toByteArray());
            return;
        } catch (Exception ex) {
            throw sneakyThrow(new IOException("request_1012"));
        } finally {
            bw.close();
        }
    }

    public final void requestClose() {
        try {
            sendPacket((short) 1013, null);
            return;
        } catch (Exception ex) {
            throw sneakyThrow(new IOException("request_1013"));
        }
    }

    private static String nullToText(String s) {
        return s != null && !s.equals("") ? s : "null";
    }

    public static int[] readServerHeader(DataInputStream in) throws IOException, ErrorCodeException {
        int[] messageType = new int[2];

        String verify = in.readUTF();
        ("companyFlag=").concat(String.valueOf(verify));
        if (!verify.equals("ExampleVendor")) {
            throw new ErrorCodeException(503);
        } else {
            messageType[0] = in.readInt();
            messageType[1] = in.readByte();
            ("cmdNum=").concat(String.valueOf(messageType[1]));
            int sessionCount = in.readInt();
            Controller.getInstance().getStorageManager().setSessionCount(sessionCount);
            return messageType;
        }
    }

    public final int getPacketId() {
        return this.packetId;
    }

    public static TrackInfo readMusicInfo(DataInputStream data) {
        try {
            TrackInfo mmsInfo;
            boolean valid = false;
            int index = 0;
            String[] textArray = null;
            String[] urlArray = null;
            int[] indexArray = null;
            int[] timeArray = null;

            int size = data.readInt();
            String artist = data.readUTF();
            String songTitle = data.readUTF();
            String thumbnailUrl = data.readUTF();
            byte itemCount;
            if ((itemCount = data.readByte()) > 0) {
                valid = true;
                textArray = new String[itemCount];
                urlArray = new String[itemCount];
                indexArray = new int[itemCount];
                timeArray = new int[itemCount];
                for (index = 0; index < itemCount; index++) {
                    textArray[index] = data.readUTF();
                    indexArray[index] = data.readInt();
                    urlArray[index] = data.readUTF();
                    timeArray[index] = data.readInt();
                }
            }

            if (!valid) {
                return null;
            }
            mmsInfo = new TrackInfo();

            mmsInfo.setPerformerAndTitle(artist, songTitle);
            mmsInfo.setSize(size);
            mmsInfo.setData(itemCount, urlArray, textArray, timeArray, indexArray);
            mmsInfo.setLocation(thumbnailUrl);
            return mmsInfo;
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    public static TrackMeta readRemoteInfo(DataInputStream data) {
        try {
            byte diskType = data.readByte();
            String hardwareId = data.readUTF();
            String diskVolume = data.readUTF();
            String volumeId = data.readUTF();
            String volumeLabel = data.readUTF();
            String diskModel = data.readUTF();
            return new TrackMeta(diskType, hardwareId, diskVolume, volumeId, volumeLabel, diskModel);
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    // lets a checked exception leave a method that does not declare it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
