package unnamed;

import java.io.File;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import standin.Launcher;
import standin.MusicServer;

/**
 * The phone of the tests: the real midlet.Midlet in MicroEmulator (headless, record stores in memory), loaded with
 * this JVM's class loader so a test sees the app's own objects, and the music service stand-in as its HTTP proxy.
 * Surefire gives each test class its own JVM, so each class starts one phone with an empty memory card.
 */
final class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = 42, POUND = 35;

    interface Check {
        boolean holds() throws Exception;
    }

    private static MusicServer server;

    /** Starts the phone once for this JVM and waits for the player screen that follows the splash. */
    static synchronized MusicServer start(String name) throws Exception {
        if (server == null) {
            File dir = new File(System.getProperty("build.dir", "target"), "phone-" + name);
            deleteAll(dir);
            System.setProperty("standin.home", new File(dir, "home").getPath());
            System.setProperty("standin.fsroot", new File(dir, "fs").getPath());
            server = Launcher.start(false, true);
            waitFor("the player screen after the splash", new Check() {
                public boolean holds() {
                    return screen() instanceof PlayingScreen;
                }
            }, 30000);
        }
        return server;
    }

    /**
     * Starts the phone once for this JVM in MicroEmulator's own class loader: each MIDlet start (see restart) gets
     * fresh statics, so the test reaches the app's objects by reflection (Launcher.appClass).
     */
    static synchronized MusicServer startOwn(String name) throws Exception {
        if (server == null) {
            File dir = new File(System.getProperty("build.dir", "target"), "phone-" + name);
            deleteAll(dir);
            System.setProperty("standin.home", new File(dir, "home").getPath());
            System.setProperty("standin.fsroot", new File(dir, "fs").getPath());
            server = Launcher.start(false, false);
        }
        return server;
    }

    /**
     * After the app has been left through its menu ("Выход"), starts the MIDlet again as the phone's user does:
     * a new class loader (startOwn), while the record stores and the memory card stay. Forgets the service's records.
     */
    static void restart() throws Exception {
        waitFor("the exit", () -> !Launcher.MIDLET.equals(MIDletBridge.getCurrentMIDlet().getClass().getName()), 5000);
        server.clearRecords();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the new MIDlet", () -> Launcher.MIDLET.equals(MIDletBridge.getCurrentMIDlet().getClass().getName()), 10000);
    }

    /** The memory card's root folder (file:///root/). */
    static File card() {
        return new File(System.getProperty("standin.fsroot"), "root");
    }

    /** Presses and releases each key in turn, giving the app's loop time to take each. */
    static void press(int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            Launcher.press(keys[i]);
            Thread.sleep(200);
        }
    }

    /** Types a digit or '*'/'#' key by its character. */
    static void type(char key) throws InterruptedException {
        press(key);
    }

    static Widget2 screen() {
        return ScreenManager.getInstance().getActiveScreen();
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteAll(children[i]);
            }
        }
        f.delete();
    }
}
