package unnamed;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.Launcher;

/**
 * By name, so the deletion test runs after the restart test, on the lists and card it leaves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaylistTest {

    static Object call(Object o, String name, Object... args) throws Exception {
        // A Class argument means a static method; the first method with that name and argument
        // count, from the class up, is taken, so overloads of equal count can't be told apart.
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // method handles, not Method.invoke: its generated accessors can't load in the MIDlet's class loader
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    Object[] all = new Object[args.length + 1];
                    // An instance method's handle takes the receiver as its first argument.
                    all[0] = o;
                    System.arraycopy(args, 0, all, 1, args.length);
                    try {
                        return o instanceof Class ? h.invokeWithArguments(args) : h.invokeWithArguments(all);
                    } catch (Throwable t) {
                        // Throwables that are not Exceptions are wrapped, as call declares only
                        // Exception.
                        throw t instanceof Exception ? (Exception) t : new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The rows of the music box: a list as "name (count)", a song as "artist-title". */
    static String rows() throws Exception {
        // Fields and calls go through reflection, since the app can run in MicroEmulator's class
        // loader.
        Object tree = Phone.field(Phone.activeScreen(), "trackList");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < (Integer) call(tree, "getItemCount"); i++) {
            Object u = call(call(tree, "getItem", i), "getUserData");
            // Rows are told apart by the simple class name of their user data.
            b.append(u.getClass().getSimpleName().equals("Playlist") ? call(u, "getName") + " (" + call(u, "getChildCount") + ")"
                    : call(u, "getPerformer") + "-" + call(u, "getTitle")).append("; ");
        }
        return b.toString();
    }

    /** Waits for the player after the start, then opens the playlists section through the section bar. */
    static void toPlaylists() throws Exception {
        Phone.toPlayer();
        Phone.section(Phone.LEFT);
        Phone.waitFor("the playlists", () -> "PlaylistScreen".equals(Phone.screenName()), 5000);
    }

    /** Menu ▸ "Управление списками" ▸ "Новый список" with the given name. */
    static void newList(String name) throws Exception {
        // Opens "Управление списками"; the second FIRE takes its first entry, "Новый список".
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.submitForm(name);
    }

    /**
     * A new user makes a list (an empty name makes none), fills it with the card's MP3 through "Добавить песню" ▸
     * "Все файлы", exits through the menu and starts the MIDlet again: MicroEmulator's own class loader gives the new
     * start fresh statics, while the record stores and the card stay as a phone keeps them.
     */
    @Test
    public void listAndItsTrackAreBackAfterRestart() throws Exception {
        Phone.startOwn("playlist").setAnnouncement(false);
        File music = new File(Phone.card(), "Music");
        music.mkdirs();
        Files.copy(new File("stubs/catalog/audio/1.mp3").toPath(), new File(music, "Artist-Song(128k).mp3").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        toPlaylists();
        // The empty name must add no list: the rows below show only "Мой" after the two built-in
        // ones.
        newList("");
        newList("Мой");
        assertEquals("Файл из ФС (0); Список по умолчанию (0); Мой (0); ", rows());
        // Selects "Мой", the third row, and opens "Добавить песню" ▸ "Все файлы".
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT, Phone.FIRE);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        // The row's count is polled, as the scan runs on after the keys.
        Phone.waitFor("the scan", () -> rows().contains("Мой (1)"), 10000);
        // Kept to prove, after the restart, that Controller came from a new class loader.
        Class<?> before = Launcher.appClass("unnamed.Controller");

        // Leaves the app through its menu; restart waits for that exit.
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
        Phone.restart();
        toPlaylists();
        assertNotSame(before, Launcher.appClass("unnamed.Controller"));
        // RIGHT opens the selected list, so its song shows as a row below it.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT);
        assertEquals("Файл из ФС (0); Список по умолчанию (0); Мой (1); Artist-Song; ", rows());
    }

    /** Moves the selection with the arrow keys to the first row that starts with the given text (see rows). */
    static void select(String row) throws Exception {
        String[] all = rows().split("; ");
        int at = 0;
        // No bound: a row that isn't there runs past the array's end and throws.
        while (!all[at].startsWith(row)) {
            at++;
        }
        // One arrow per row from the current selection towards the target.
        for (int i = (Integer) call(Phone.field(Phone.activeScreen(), "trackList"), "getSelectedIndex"); i != at; i += at > i ? 1 : -1) {
            Phone.press(at > i ? Phone.DOWN : Phone.UP);
        }
    }

    /**
     * Deleting (after the restart test: NAME_ASCENDING): a song leaves a user list at once and stays on the card; from
     * "Файл из ФС" its MP3 goes only once the question is confirmed; "Файл из ФС" itself stays, a user's list goes.
     */
    @Test
    public void songsLeaveAListAtOnceButLocalFilesOnlyAfterTheQuestionAndTheBuiltInListStays() throws Exception {
        // In this JVM startOwn reuses the running phone, so the restart test's lists and card are
        // still there.
        Phone.startOwn("playlist").setAnnouncement(false);
        File mp3 = new File(Phone.card(), "Del/Some-One.mp3");
        mp3.getParentFile().mkdirs();
        Files.copy(new File("stubs/catalog/audio/2.mp3").toPath(), mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The restart test may have left the playlists open.
        if (!"PlaylistScreen".equals(Phone.screenName())) {
            toPlaylists();
        }
        newList("Del");
        for (String list : new String[] {"Файл из ФС (", "Del ("}) {
            // "Добавить песню" ▸ "Все файлы", then the "added" note is closed and the list opened
            select(list);
            Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
            Thread.sleep(300);
            Phone.press(Phone.FIRE);
            // The count may be 1 or 2: "Файл из ФС" can also hold the restart test's file.
            Phone.waitFor("the scan", () -> rows().contains(list + "1") || rows().contains(list + "2"), 10000);
            // Closes the "added" note and opens the list.
            Phone.press(Phone.SOFT_LEFT, Phone.RIGHT);
        }
        select("Some-One"); // "Опции" ▸ "Удалить"
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // From a user list the row goes at once and the MP3 stays.
        assertTrue(rows(), !rows().contains("Some-One") && mp3.exists());

        select("Файл из ФС (");
        Phone.press(Phone.RIGHT);
        select("Some-One");
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // From "Файл из ФС" the first step only asks: row and file stay until SOFT_LEFT confirms.
        assertTrue(rows(), rows().contains("Some-One") && mp3.exists());
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(rows(), !rows().contains("Some-One") && !mp3.exists());

        for (String list : new String[] {"Файл из ФС (", "Del ("}) {
            // "Управление списками" ▸ "Удалить список", confirmed
            select(list);
            // Both lists get the same delete and confirmation; only the user's list may go.
            Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        }
        assertTrue(rows(), rows().contains("Файл из ФС (") && !rows().contains("Del ("));
    }
}
