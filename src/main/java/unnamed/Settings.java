package unnamed;

import midlet.Midlet;

public final class Settings {
    private byte vibration;
    private byte backlight;
    private byte brightness;
    private byte sound;
    private byte keyTone;
    private byte ledFlash;
    private byte autoLock;
    private String language;

    Settings() {
        this.vibration = (byte)1;
        RecordStore store = new RecordStore("ConfigDB", (byte)2);

        try {
            byte[] record;
            if ((record = store.readRecord("ConfigInfo")) != null) {
                ByteDataReader reader = new ByteDataReader(record);
                this.vibration = reader.readByte();
                this.backlight = reader.readByte();
                this.brightness = reader.readByte();
                this.sound = reader.readByte();
                this.keyTone = reader.readByte();
                this.ledFlash = reader.readByte();
                this.autoLock = reader.readByte();
                this.language = reader.readUtf();
            } else {
                this.backlight = (byte)1;
                this.brightness = (byte)2;
                this.sound = (byte)0;
                this.keyTone = (byte)1;
                this.ledFlash = (byte)0;
                this.autoLock = (byte)0;
                this.language = Controller.storagePath;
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

    public final byte getVibration() {
        return this.vibration;
    }

    public final byte getBacklight() {
        return this.backlight;
    }

    public final byte getBrightness() {
        return this.brightness;
    }

    public final byte getSound() {
        return this.sound;
    }

    public final byte getKeyTone() {
        return this.keyTone;
    }

    public final byte getLedFlash() {
        return this.ledFlash;
    }

    public final String getLanguage() {
        return StorageManager.stripFilePrefix(this.language);
    }

    public final byte getAutoLock() {
        return this.autoLock;
    }

    public final void save(byte vibration, byte backlight, byte brightness, byte sound, byte keyTone, byte ledFlash, byte autoLock, String language) {
        this.vibration = vibration;

        this.backlight = backlight;

        try {
            if (this.backlight == (byte)0) {
                Midlet.getInstance().getDisplay().flashBacklight(1000000000);
            } else {
                Midlet.getInstance().getDisplay().flashBacklight(1);
            }
        } catch (Exception e) {
        }

        this.brightness = brightness;
        this.sound = sound;
        this.keyTone = keyTone;
        this.ledFlash = ledFlash;
        this.autoLock = autoLock;
        this.language = StorageManager.toFileUrl(language);
        RecordStore store = new RecordStore("ConfigDB", (byte)2);
        ByteWriter writer = new ByteWriter();

        try {
            writer.writeByte(this.vibration);
            writer.writeByte(this.backlight);
            writer.writeByte(this.brightness);
            writer.writeByte(this.sound);
            writer.writeByte(this.keyTone);
            writer.writeByte(this.ledFlash);
            writer.writeByte(this.autoLock);
            writer.writeUTF(this.language);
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

    private void applySettings() {
        if (this.vibration == 0) {
            NetworkRequest.setProxyMode(false);
        } else {
            NetworkRequest.setProxyMode(true);
        }

        if (this.backlight == 0) {
            Midlet.getInstance().getDisplay().flashBacklight(1000000000);
        }

        if (this.sound == 0) {
            MarqueeLabel.setShowPlaceholder(true);
        } else {
            MarqueeLabel.setShowPlaceholder(false);
        }

        if (this.ledFlash == 0) {
            PlayManager.setLogEnabled(true);
        } else {
            PlayManager.setLogEnabled(false);
        }

    }
}
