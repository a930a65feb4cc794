package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TrackFile extends BaseElement {

    private int trackId;
    private String mp3Path;
    private int duration;
    private int bitrate;
    private String lyrics;
    private String format;
    private String genre;
    private int channels;
    private short flags;
    private TrackMeta attachment;
    private String baseName;
    private String tempPath;
    private byte quality;
    private String artist;
    private int size;

    public TrackFile(TrackInfo trackInfo, String baseName) {
        this(trackInfo);

        this.baseName = baseName;

        String fileName = fileNamePart(this.artist) + "-" + fileNamePart(this.label) + "(" + fileNamePart(this.format) + ")";
        this.tempPath = baseName + fileName + ".temp";
        this.mp3Path = baseName + fileName + ".mp3";
    }

    private static String fileNamePart(String value) {
        if (value == null) {
            return null;
        }
        return value.replace('/', '_').replace('\\', '_');
    }

    private TrackFile(TrackInfo trackInfo) {
        this.kind = 1;
        this.size = trackInfo.getSize();
        this.artist = trackInfo.getPerformer();
        this.label = trackInfo.getTitle();
        this.duration = trackInfo.getDuration();
        this.bitrate = trackInfo.getFileSize();
        this.genre = trackInfo.getCurrentName();
        this.lyrics = trackInfo.getLocation();
        this.channels = trackInfo.getDuration();
        this.format = trackInfo.getSources()[trackInfo.getSourceIndex()];
        this.quality = trackInfo.getQuality();
        this.flags = trackInfo.getChecksum();
        this.attachment = trackInfo.getExtra();
    }

    public TrackFile() {
        this.kind = 1;
    }

    public final void readFrom(DataInputStream input) throws IOException {
        this.index = input.readInt();
        this.trackId = input.readInt();
        this.baseName = input.readUTF();
        this.mp3Path = input.readUTF();
        this.tempPath = input.readUTF();
        this.duration = input.readInt();
        this.size = input.readInt();
        this.artist = input.readUTF();
        this.label = input.readUTF();
        this.bitrate = input.readInt();
        this.genre = input.readUTF();
        this.lyrics = input.readUTF();
        this.channels = input.readInt();
        this.format = input.readUTF();
        this.quality = input.readByte();
        this.flags = input.readShort();
        if (input.readBoolean()) {
            this.attachment = new TrackMeta();
            this.attachment.read(input);
        }
    }

    public final byte[] toBytes() {
        ByteWriter writer = null;
        try {
            writer = new ByteWriter();

            writer.writeByte(this.kind);
            writer.writeInt(this.index);
            writer.writeInt(this.trackId);
            writer.writeUTF(this.baseName);
            writer.writeUTF(this.mp3Path);
            writer.writeUTF(this.tempPath);
            writer.writeInt(this.duration);
            writer.writeInt(this.size);
            writer.writeUTF(this.artist);
            writer.writeUTF(this.label);
            writer.writeInt(this.bitrate);
            writer.writeUTF(this.genre);
            writer.writeUTF(this.lyrics == null ? "" : this.lyrics);
            writer.writeInt(this.channels);
            writer.writeUTF(this.format);
            writer.writeByte(this.quality);
            writer.writeShort(this.flags);

            if (this.attachment != null) {
                writer.writeBoolean(true);
                this.attachment.write(writer);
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

    public final int getTrackId() {
        return this.trackId;
    }

    public final String getGenre() {
        return this.genre;
    }

    public final int getBitrate() {
        return this.bitrate;
    }


    public final void setTrackId(int value) {
        this.trackId = value;
    }

    public final String getArtist() {
        return this.artist;
    }

    public final String getAlbum() {
        return this.label;
    }

    public final byte getQuality() {
        return this.quality;
    }

    public final int getSize() {
        return this.size;
    }

    public final String getFormat() {
        return this.format;
    }

    public final int getChannels() {
        return this.channels;
    }

    public final int getKbps() {
        return this.bitrate;
    }

    public final void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public final TrackMeta getAttachment() {
        return this.attachment;
    }

    public final String getLyrics() {
        return this.lyrics;
    }

    public final void setMp3Path(String value) {
        this.mp3Path = value;
    }

    public final void setFileName(String value) {
        this.mp3Path = this.baseName + value;
    }

    public final short getFlags() {
        return this.flags;
    }

    public final void clearFlags(byte value) {
        this.flags = 0;
    }

}
