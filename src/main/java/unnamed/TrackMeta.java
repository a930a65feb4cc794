/*
 * Holds a track's type, title, artist, album and genre. Only type, title and artist are
 * serialized, so read and write must keep that same order. Album and genre stay in memory only,
 * and after read they keep whatever values the object already had.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TrackMeta {
    /**
     * -1 until a constructor or read sets it.
     */
    private byte type = -1;
    private String title;
    private String artist;
    private String album;
    private String genre;

    public TrackMeta(byte type, String title, String artist, String extra, String album, String genre) {
        this.type = type;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    public TrackMeta() {
    }

    public final void write(ByteWriter writer) throws IOException {
        writer.writeByte(this.type);
        writer.writeUTF(this.title);
        writer.writeUTF(this.artist);
    }

    public final void read(DataInputStream stream) throws IOException {
        this.type = stream.readByte();
        this.title = stream.readUTF();
        this.artist = stream.readUTF();
    }

    public final String getAlbum() {
        return this.album;
    }

    public final String getGenre() {
        return this.genre;
    }

    public final byte getType() {
        return type;
    }

    public final String getArtist() {
        return artist;
    }

    public final String getTitle() {
        return title;
    }
}
