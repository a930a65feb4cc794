/*
 * Holds one track stored on the device. The public constructor copies the track's metadata from a
 * TrackInfo and derives temporary and final file paths in a directory. readFrom and toBytes move
 * the record to and from a flat byte form. downloadedBytes, totalBytes and the file path can be
 * changed later through setters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TrackFile extends BaseElement {

    private int downloadedBytes;
    private String mp3Path;
    private int duration;
    private int totalBytes;
    private String location;
    private String qualityLabel;
    private String serverPath;
    private int seconds;
    private short flags;
    private TrackMeta extra;
    private String dir;
    private String tempPath;
    private byte quality;
    private String artist;
    private int songId;

    public TrackFile(TrackInfo trackInfo, String dir) {
        this(trackInfo);

        this.dir = dir;

        // Example: artist "AC/DC", title "T" and quality label "128" give "AC_DC-T(128)", so
        // tempPath ends in .temp and mp3Path in .mp3. dir is joined directly, so it needs its own
        // trailing separator, and a null part shows up as the text null.
        String fileName = fileNamePart(this.artist) + "-" + fileNamePart(this.label) + "(" + fileNamePart(this.qualityLabel) + ")";
        this.tempPath = dir + fileName + ".temp";
        this.mp3Path = dir + fileName + ".mp3";
    }

    /**
     * Slashes and backslashes become underscores so that a name part cannot add directory levels.
     */
    private static String fileNamePart(String value) {
        if (value == null) {
            return null;
        }
        return value.replace('/', '_').replace('\\', '_');
    }

    private TrackFile(TrackInfo trackInfo) {
        this.kind = 1;
        this.songId = trackInfo.getSongId();
        this.artist = trackInfo.getPerformer();
        this.label = trackInfo.getTitle();
        this.duration = trackInfo.getDuration();
        this.totalBytes = trackInfo.getFileSize();
        this.serverPath = trackInfo.getCurrentName();
        this.location = trackInfo.getLocation();
        // seconds and duration are both taken from the track's duration.
        this.seconds = trackInfo.getDuration();
        // The quality label is the source entry at the track's current source index.
        this.qualityLabel = trackInfo.getSources()[trackInfo.getSourceIndex()];
        this.quality = trackInfo.getQuality();
        this.flags = trackInfo.getChecksum();
        this.extra = trackInfo.getExtra();
    }

    public TrackFile() {
        this.kind = 1;
    }

    /**
     * Reads fields in the order toBytes writes them, starting at index; the caller must already
     * have consumed the leading kind byte that toBytes writes.
     */
    public final void readFrom(DataInputStream input) throws IOException {
        this.index = input.readInt();
        this.downloadedBytes = input.readInt();
        this.dir = input.readUTF();
        this.mp3Path = input.readUTF();
        this.tempPath = input.readUTF();
        this.duration = input.readInt();
        this.songId = input.readInt();
        this.artist = input.readUTF();
        this.label = input.readUTF();
        this.totalBytes = input.readInt();
        this.serverPath = input.readUTF();
        this.location = input.readUTF();
        this.seconds = input.readInt();
        this.qualityLabel = input.readUTF();
        this.quality = input.readByte();
        this.flags = input.readShort();
        if (input.readBoolean()) {
            this.extra = new TrackMeta();
            this.extra.read(input);
        }
    }

    public final byte[] toBytes() {
        ByteWriter writer = null;
        try {
            writer = new ByteWriter();

            writer.writeByte(this.kind);
            writer.writeInt(this.index);
            writer.writeInt(this.downloadedBytes);
            writer.writeUTF(this.dir);
            writer.writeUTF(this.mp3Path);
            writer.writeUTF(this.tempPath);
            writer.writeInt(this.duration);
            writer.writeInt(this.songId);
            writer.writeUTF(this.artist);
            writer.writeUTF(this.label);
            writer.writeInt(this.totalBytes);
            writer.writeUTF(this.serverPath);
            // A null location is stored as an empty string, so after a round trip it reads back as
            // "" rather than null.
            writer.writeUTF(this.location == null ? "" : this.location);
            writer.writeInt(this.seconds);
            writer.writeUTF(this.qualityLabel);
            writer.writeByte(this.quality);
            writer.writeShort(this.flags);

            // A boolean marks whether the extra metadata follows, matching the check in readFrom.
            if (this.extra != null) {
                writer.writeBoolean(true);
                this.extra.write(writer);
            } else {
                writer.writeBoolean(false);
            }

            return writer.toByteArray();
        } catch (IOException e) {
        } finally {
            if (writer != null) writer.close();
        }
        return null;
    }

    public final String getMp3Path() {
        return this.mp3Path;
    }

    public final int getDownloadedBytes() {
        return this.downloadedBytes;
    }

    public final String getServerPath() {
        return this.serverPath;
    }

    public final int getTotalBytes() {
        return this.totalBytes;
    }


    public final void setDownloadedBytes(int value) {
        this.downloadedBytes = value;
    }

    public final String getArtist() {
        return this.artist;
    }

    public final String getTitle() {
        return this.label;
    }

    public final byte getQuality() {
        return this.quality;
    }

    public final int getSongId() {
        return this.songId;
    }

    public final String getQualityLabel() {
        return this.qualityLabel;
    }

    public final int getSeconds() {
        return this.seconds;
    }

    public final void setTotalBytes(int totalBytes) {
        this.totalBytes = totalBytes;
    }

    public final TrackMeta getExtra() {
        return this.extra;
    }

    public final String getLocation() {
        return this.location;
    }

    public final void setMp3Path(String value) {
        this.mp3Path = value;
    }

    public final void setFileName(String value) {
        // Unlike the constructor, this leaves tempPath unchanged and takes value as the whole file
        // name, so value must carry any extension.
        this.mp3Path = this.dir + value;
    }

    public final short getFlags() {
        return this.flags;
    }

    public final void clearFlags(byte value) {
        this.flags = 0;
    }

}
