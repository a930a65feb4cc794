package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import org.junit.Test;

import standin.Launcher;
import standin.MusicServer;

/**
 * Issue 14: the settings screen. The phone runs in MicroEmulator's own class loader mode here, so that a restart
 * (exit through the menu, start again) gives the app fresh statics and it reads its settings back from RMS;
 * the app's objects are therefore reached by reflection.
 */
public class SettingsTest {

    /** A field of the app (fields only: MicroEmulator's class loader breaks the JDK's generated method accessors). */
    static Object get(Object o, String name) throws Exception {
        Class<?> c = o instanceof String ? Launcher.appClass("unnamed." + o) : o.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof String ? null : o);
    }

    static String screen() throws Exception {
        Object m = get("ScreenManager", "instance");
        Object s = m == null ? null : get(m, "activeScreen");
        return s == null ? null : s.getClass().getSimpleName();
    }

    static void waitForPlayer() throws Exception {
        Phone.waitFor("the player screen", () -> {
            Thread.sleep(400);
            String name = screen();
            if ("TipsScreen".equals(name) || "AnnouncementScreen".equals(name)) {
                Phone.press(Phone.SOFT_RIGHT);
            }
            return "PlayingScreen".equals(screen());
        }, 40000);
    }

    static Object settings() throws Exception {
        return get(get("Controller", "controller"), "player");
    }

    @Test
    public void softKeyBarAndBufferSizeAreKeptAfterRestart() throws Exception {
        MusicServer server = Phone.startOwn("settings");
        waitForPlayer();
        Phone.waitFor("the sync's end", () -> (Boolean) get(get("Controller", "controller"), "sessionEnded"), 30000);
        waitForPlayer();
        // player menu: "Больше" -> "Настройки"
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the settings screen", () -> "SettingsScreen".equals(screen()), 5000);
        // rows: connection, backlight, soft-key bar, auto play, lyrics, buffer, auto downloads, folder
        // connection: direct; soft-key bar: clock; buffer: 600 KB; "Сохранить"
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.SOFT_LEFT);
        // exit through the player menu ("Выход"), then start again
        ClassLoader first = Launcher.appClass("unnamed.Settings").getClassLoader();
        waitForPlayer();
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.restart();
        waitForPlayer();
        assertNotSame(first, Launcher.appClass("unnamed.Settings").getClassLoader());
        Object s = settings();
        assertEquals((byte) 1, get(s, "sound"));
        assertEquals(false, get("MarqueeLabel", "showPlaceholder"));
        assertEquals(600000, get(get("BufferPool", "instance"), "blockSize"));
        // direct connection: the start-up sync still reaches the service (through the JVM's proxy setting)
        assertEquals(false, get("NetworkRequest", "debugMode"));
        Phone.waitFor("the start-up sync", () -> server.requests().stream().anyMatch(r -> r.path.equals(MusicServer.STARTUP_PATH)), 20000);
    }
}
