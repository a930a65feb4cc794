package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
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
    /**
     * Negative codes for the soft keys, arrows and fire, as the emulated device sends them;
     * digits, STAR and POUND are their character codes ('*' is 42, '#' is 35).
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = 42, POUND = 35;

    /**
     * A condition polled by waitFor; it may throw, and it may press keys itself while it waits.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Set once per JVM: start and startOwn launch only while it is null, so a class's later tests
     * reuse the running phone and its card.
     */
    private static MusicServer server;

    /** Starts the phone once for this JVM and waits for the player screen that follows the splash. */
    static synchronized MusicServer start(String name) throws Exception {
        if (server == null) {
            launch(name, true);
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
            launch(name, false);
        }
        return server;
    }

    /**
     * The folder is emptied first, so a run starts with a new home and an empty memory card; the
     * properties are set before Launcher.start so the phone uses these folders.
     */
    private static void launch(String name, boolean systemClassLoader) throws Exception {
        File dir = new File(System.getProperty("build.dir", "target"), "phone-" + name);
        deleteAll(dir);
        System.setProperty("standin.home", new File(dir, "home").getPath());
        System.setProperty("standin.fsroot", new File(dir, "fs").getPath());
        server = Launcher.start(false, systemClassLoader);
    }

    /**
     * After the app has been left through its menu ("Выход"), starts the MIDlet again as the phone's user does:
     * a new class loader (startOwn), while the record stores and the memory card stay. Forgets the service's records.
     */
    static void restart() throws Exception {
        // The app's MIDlet must no longer be current, that is the exit has finished, before
        // another is started.
        waitFor("the exit", () -> !Launcher.MIDLET.equals(MIDletBridge.getCurrentMIDlet().getClass().getName()), 5000);
        // Cleared before the new start, so a test sees only the requests of the new run.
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
        // 200 ms after each key: a key pressed while the app still handles the one before can be
        // dropped (see openPlayerMenu).
        for (int i = 0; i < keys.length; i++) {
            Launcher.press(keys[i]);
            Thread.sleep(200);
        }
    }

    /** Types a digit or '*'/'#' key by its character. */
    static void type(char key) throws InterruptedException {
        // The char widens to its int code, which is the key code for digits, '*' and '#'.
        press(key);
    }

    static View screen() {
        return ScreenManager.getInstance().getActiveScreen();
    }

    /**
     * A field of the app (fields only: MicroEmulator's own class loader breaks the JDK's generated method accessors).
     * o a class's simple name: that class's static field in the running app (unnamed.o, in either class loader mode);
     * else o's own field, declared in its class or a superclass.
     */
    static Object field(Object o, String name) throws Exception {
        // A String is always taken as a class name, so a String's own fields can't be read this
        // way.
        boolean isStatic = o instanceof String;
        // No end condition: the loop ends on a found field or rethrows NoSuchFieldException at the
        // topmost class.
        for (Class<?> c = isStatic ? Launcher.appClass("unnamed." + o) : o.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // Static fields are read with a null receiver.
                return f.get(isStatic ? null : o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** The active screen, through fields (either class loader mode; null before the ScreenManager). */
    static Object activeScreen() throws Exception {
        // Read through fields, not ScreenManager.getInstance(): in startOwn mode that would reach
        // this class loader's ScreenManager, not the running app's.
        Object m = field("ScreenManager", "instance");
        return m == null ? null : field(m, "activeScreen");
    }

    /** The simple class name of the active screen (either class loader mode). */
    static String screenName() throws Exception {
        Object s = activeScreen();
        return s == null ? null : s.getClass().getSimpleName();
    }

    /**
     * After a start: waits for the end of the start-up sync, then leaves the pages that it and the first run open
     * (update, announcement, guide) with the right soft key until the player screen is active (either mode).
     */
    static void toPlayer() throws Exception {
        // Controller is null until the app makes it; pages are dismissed only after sessionEnded,
        // as the sync can open them until it ends.
        waitFor("the sync's end", () -> {
            Object c = field("Controller", "controller");
            return c != null && (Boolean) field(c, "sessionEnded");
        }, 30000);
        waitFor("the player screen", () -> {
            // Each round first gives the app 400 ms, so a page that is still opening is caught
            // before the screen is read.
            Thread.sleep(400);
            String name = screenName();
            // Only these three pages are left with the right soft key; any other screen stays
            // until the time runs out.
            if ("TipsScreen".equals(name) || "AnnouncementScreen".equals(name) || "UpdateScreen".equals(name)) {
                press(SOFT_RIGHT);
            }
            return "PlayingScreen".equals(screenName());
        }, 40000);
    }

    /** Opens the section bar (the right soft key, again if a key was dropped) and moves to the neighbour section. */
    static void section(int arrow) throws Exception {
        Object bar = field(field("ScreenManager", "instance"), "tabBar");
        // At most three presses; if the bar still isn't open the arrow is pressed anyway.
        for (int i = 0; i < 3 && !(Boolean) field(bar, "open"); i++) {
            press(SOFT_RIGHT);
            Thread.sleep(500);
        }
        press(arrow);
    }

    /** Opens the player's menu: a key pressed while the app still handles the one before is dropped (its resetKeys), so then again. */
    static void openPlayerMenu() throws Exception {
        waitFor("the menu", () -> {
            // Checked before each press, so a press that did open the menu is not followed by
            // another.
            if (!((PlayingScreen) screen()).isMenuActive()) {
                press(SOFT_LEFT);
                Thread.sleep(800);
            }
            return ((PlayingScreen) screen()).isMenuActive();
        }, 10000);
    }

    /**
     * Types the text into the first TextField of the lcdui Form that opens, fires the form's OK command as the phone's
     * soft key does, waits for the app's canvas again and gives the app half a second.
     */
    static void submitForm(String text) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitFor("a form", () -> display.getCurrent() instanceof Form, 5000);
        Form form = (Form) display.getCurrent();
        ((TextField) form.get(0)).setString(text);
        // getCommands isn't public on Displayable, hence reflection; every OK command of the form
        // is fired.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(form)) {
            if (((Command) c).getCommandType() == Command.OK) {
                display.commandAction((Command) c, form);
            }
        }
        waitFor("the canvas", () -> display.getCurrent() instanceof Canvas, 5000);
        Thread.sleep(500);
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            // Polls every 100 ms; the deadline is checked only after a failed check, so a check
            // that holds at once passes even with millis 0.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    private static void deleteAll(File f) {
        // listFiles is null for a plain file or a missing path, which ends the recursion; delete's
        // result is ignored, so a missing folder is no error.
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteAll(children[i]);
            }
        }
        f.delete();
    }
}
