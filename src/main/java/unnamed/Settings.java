/*
 * Loads user preferences from the "ConfigInfo" record of "ConfigDB" when constructed, or uses
 * defaults when there is no record, and rewrites the record in save. Both paths finish in
 * applySettings, which pushes the values into the network proxy mode, the marquee label, the
 * lyrics setting and the backlight. The record holds seven bytes followed by the download
 * directory as UTF; reading and writing must keep that field order.
 */
package unnamed;

import midlet.Midlet;

public final class Settings {
    private byte connectionMode;
    private byte backlight;
    private byte bufferSize;
    private byte statusLineMode;
    private byte autoPlay;
    private byte autoLyrics;
    private byte autoDownload;
    private String downloadDir;

    Settings() {
        // Set before the read so that it stays 1 if the store fails. A failure partway through
        // leaves the later fields at whatever was read, or at zero or null.
        this.connectionMode = 1;
        RecordStore store = new RecordStore("ConfigDB", 2);

        try {
            byte[] record;
            if ((record = store.readRecord("ConfigInfo")) != null) {
                ByteDataReader reader = new ByteDataReader(record);
                this.connectionMode = reader.readByte();
                this.backlight = reader.readByte();
                this.bufferSize = reader.readByte();
                this.statusLineMode = reader.readByte();
                this.autoPlay = reader.readByte();
                this.autoLyrics = reader.readByte();
                this.autoDownload = reader.readByte();
                this.downloadDir = reader.readUtf();
            } else {
                // Defaults for a first run; the download directory starts from
                // Controller.storagePath.
                this.backlight = 1;
                this.bufferSize = 2;
                this.statusLineMode = 0;
                this.autoPlay = 1;
                this.autoLyrics = 0;
                this.autoDownload = 0;
                this.downloadDir = Controller.storagePath;
            }
        } catch (Exception e) {
        } finally {
            try {
                store.close();
            } catch (Exception e) {
            }

        }

        this.applySettings();
    }

    public final byte getConnectionMode() {
        return this.connectionMode;
    }

    public final byte getBacklight() {
        return this.backlight;
    }

    public final byte getBufferSize() {
        return this.bufferSize;
    }

    public final byte getStatusLineMode() {
        return this.statusLineMode;
    }

    public final byte getAutoPlay() {
        return this.autoPlay;
    }

    public final byte getAutoLyrics() {
        return this.autoLyrics;
    }

    /**
     * The directory is stored as a file URL (save converts it), and the prefix is stripped on the
     * way out.
     */
    public final String getDownloadDir() {
        return StorageManager.stripFilePrefix(this.downloadDir);
    }

    public final byte getAutoDownload() {
        return this.autoDownload;
    }

    /**
     * A backlight value of 0 asks the display for a 1000000000 flash, and any other value asks for
     * 1. The fields are updated and applied even when writing the record fails, because write and
     * close errors are swallowed.
     */
    public final void save(byte connectionMode, byte backlight, byte bufferSize, byte statusLineMode, byte autoPlay, byte autoLyrics, byte autoDownload, String downloadDir) {
        this.connectionMode = connectionMode;

        this.backlight = backlight;

        try {
            if (this.backlight == 0) {
                Midlet.getInstance().getDisplay().flashBacklight(1000000000);
            } else {
                Midlet.getInstance().getDisplay().flashBacklight(1);
            }
        } catch (Exception e) {
        }

        this.bufferSize = bufferSize;
        this.statusLineMode = statusLineMode;
        this.autoPlay = autoPlay;
        this.autoLyrics = autoLyrics;
        this.autoDownload = autoDownload;
        this.downloadDir = StorageManager.toFileUrl(downloadDir);
        RecordStore store = new RecordStore("ConfigDB", 2);
        ByteWriter writer = new ByteWriter();

        try {
            writer.writeByte(this.connectionMode);
            writer.writeByte(this.backlight);
            writer.writeByte(this.bufferSize);
            writer.writeByte(this.statusLineMode);
            writer.writeByte(this.autoPlay);
            writer.writeByte(this.autoLyrics);
            writer.writeByte(this.autoDownload);
            writer.writeUTF(this.downloadDir);
            store.writeRecord("ConfigInfo", writer.toByteArray());
        } catch (Exception e) {
        } finally {
            writer.close();

            try {
                store.close();
            } catch (Exception e) {
            }

        }

        this.applySettings();
    }

    /**
     * connectionMode 0 turns proxy mode off. For statusLineMode and autoLyrics, 0 means on: the
     * marquee and automatic lyrics are enabled. Only a backlight value of 0 is acted on here.
     */
    private void applySettings() {
        if (this.connectionMode == 0) {
            NetworkRequest.setProxyMode(false);
        } else {
            NetworkRequest.setProxyMode(true);
        }

        if (this.backlight == 0) {
            Midlet.getInstance().getDisplay().flashBacklight(1000000000);
        }

        if (this.statusLineMode == 0) {
            MarqueeLabel.setShowMarquee(true);
        } else {
            MarqueeLabel.setShowMarquee(false);
        }

        if (this.autoLyrics == 0) {
            PlayManager.setAutoLyrics(true);
        } else {
            PlayManager.setAutoLyrics(false);
        }

    }
}
