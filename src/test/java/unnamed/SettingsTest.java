package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

import standin.Launcher;
import standin.MusicServer;

/**
 * Issue 14: the settings screen. The phone runs in MicroEmulator's own class loader mode here, so that a restart
 * (exit through the menu, start again) gives the app fresh statics and it reads its settings back from RMS;
 * the app's objects are therefore reached by reflection.
 */
public class SettingsTest {

    @Test
    public void softKeyBarAndBufferSizeAreKeptAfterRestart() throws Exception {
        MusicServer server = Phone.startOwn("settings");
        Phone.toPlayer();
        // player menu: "Больше" -> "Настройки"
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the settings screen", () -> "SettingsScreen".equals(Phone.screenName()), 5000);
        // rows: connection, backlight, soft-key bar, auto play, lyrics, buffer, auto downloads, folder
        // connection: direct; soft-key bar: clock; buffer: 600 KB; "Сохранить"
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.SOFT_LEFT);
        // exit through the player menu ("Выход"), then start again
        ClassLoader first = Launcher.appClass("unnamed.Settings").getClassLoader();
        Phone.toPlayer();
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.restart();
        Phone.toPlayer();
        // A new class loader means fresh statics, so the values below were read back from RMS.
        assertNotSame(first, Launcher.appClass("unnamed.Settings").getClassLoader());
        // (byte) 1 boxes to Byte, which equals the field's value; a plain 1 would box to Integer
        // and fail.
        assertEquals((byte) 1, Phone.field(Phone.field(Phone.field("Controller", "controller"), "settings"), "statusLineMode"));
        assertEquals(false, Phone.field("MarqueeLabel", "showMarquee"));
        // 600 KB is kept as 600 × 1000 = 600000 bytes.
        assertEquals(600000, Phone.field(Phone.field("BufferPool", "instance"), "blockSize"));
        // direct connection: the start-up sync still reaches the service (through the JVM's proxy setting)
        assertEquals(false, Phone.field("NetworkRequest", "proxyMode"));
        Phone.waitFor("the start-up sync", () -> server.requests().stream().anyMatch(r -> r.path.equals(MusicServer.STARTUP_PATH)), 20000);
    }
}
