package unnamed;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import standin.Launcher;

public class PlaylistTest {

    static Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // method handles, not Method.invoke: its generated accessors can't load in the MIDlet's class loader
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    Object[] all = new Object[args.length + 1];
                    all[0] = o;
                    System.arraycopy(args, 0, all, 1, args.length);
                    try {
                        return o instanceof Class ? h.invokeWithArguments(args) : h.invokeWithArguments(all);
                    } catch (Throwable t) {
                        throw t instanceof Exception ? (Exception) t : new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Object screen() throws Exception {
        return call(call(Launcher.appClass("unnamed.ScreenManager"), "getInstance"), "getActiveScreen");
    }

    static String screenName() throws Exception {
        Object s = screen();
        return s == null ? null : s.getClass().getSimpleName();
    }

    /** The rows of the music box: a list as "name (count)", a song as "artist-title". */
    static String rows() throws Exception {
        Object tree = field(screen(), "trackList");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < (Integer) call(tree, "getItemCount"); i++) {
            Object u = call(call(tree, "getItem", i), "getUserData");
            b.append(u.getClass().getSimpleName().equals("TreeNode2") ? call(u, "getName") + " (" + call(u, "getChildCount") + ")"
                    : call(u, "getPerformer") + "-" + call(u, "getTitle")).append("; ");
        }
        return b.toString();
    }

    static void submitForm(String text) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Phone.waitFor("a form", () -> da.getCurrent() instanceof Form, 5000);
        Form form = (Form) da.getCurrent();
        ((TextField) form.get(0)).setString(text);
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(form)) {
            if (((Command) c).getCommandType() == Command.OK) {
                da.commandAction((Command) c, form);
            }
        }
        Thread.sleep(500);
    }

    /** Waits for the player after the start, then opens the playlists section through the section bar. */
    static void toPlaylists() throws Exception {
        Phone.waitFor("the player", () -> "PlayingScreen".equals(screenName()), 30000);
        Launcher.server().waitForCommand(1013, 30000);
        Thread.sleep(1000);
        Object bar = field(call(Launcher.appClass("unnamed.ScreenManager"), "getInstance"), "transitions");
        for (int i = 0; i < 3 && !(Boolean) field(bar, "open"); i++) {
            Phone.press(Phone.SOFT_RIGHT);
            Thread.sleep(500);
        }
        Phone.press(Phone.LEFT);
        Phone.waitFor("the playlists", () -> "PlaylistScreen".equals(screenName()), 5000);
    }

    /** Menu ▸ "Управление списками" ▸ "Новый список" with the given name. */
    static void newList(String name) throws Exception {
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        submitForm(name);
    }

    /**
     * A new user makes a list (an empty name makes none), fills it with the card's MP3 through "Добавить песню" ▸
     * "Все файлы", exits through the menu and starts the MIDlet again: MicroEmulator's own class loader gives the new
     * start fresh statics, while the record stores and the card stay as a phone keeps them.
     */
    @Test
    public void listAndItsTrackAreBackAfterRestart() throws Exception {
        File dir = new File(System.getProperty("build.dir", "target"), "phone-playlist");
        System.setProperty("standin.home", new File(dir, "home").getPath());
        System.setProperty("standin.fsroot", new File(dir, "fs").getPath());
        File music = new File(Phone.card(), "Music");
        music.mkdirs();
        Files.copy(new File("stubs/catalog/audio/1.mp3").toPath(), new File(music, "Artist-Song(128k).mp3").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Launcher.start(false, false).setAnnouncement(false);
        toPlaylists();
        newList("");
        newList("Мой");
        assertEquals("Файл из ФС (0); Список по умолчанию (0); Мой (0); ", rows());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT, Phone.FIRE);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the scan", () -> rows().contains("Мой (1)"), 10000);
        Class<?> before = Launcher.appClass("unnamed.Controller");

        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
        Phone.waitFor("the exit", () -> !Launcher.MIDLET.equals(MIDletBridge.getCurrentMIDlet().getClass().getName()), 5000);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        toPlaylists();
        assertNotSame(before, Launcher.appClass("unnamed.Controller"));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        assertEquals("Файл из ФС (0); Список по умолчанию (0); Мой (1); Artist-Song; ", rows());
    }
}
