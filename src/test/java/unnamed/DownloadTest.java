package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.MusicServer;

/** Issue 13: downloading songs to the phone (search results -> queue -> DownloadScreen). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {

    static MusicServer server;

    static DownloadQueue queue() {
        return Controller.getInstance().getDownloadManager();
    }

    static File song(String name) {
        // A downloaded song is stored under ggmusic on the card as "<performer>-<title>(MP3
        // 32K).mp3".
        return new File(Phone.card(), "ggmusic/" + name + "(MP3 32K).mp3");
    }

    @BeforeClass
    public static void start() throws Exception {
        server = Phone.start("download");
        Phone.toPlayer();
        // the search screen (#), query "Tide": Morning Tide (4.mp3), Silver Lines (7.mp3)
        Phone.press(Phone.POUND);
        Thread.sleep(1000);
        Phone.press(Phone.FIRE);
        Phone.submitForm("Tide");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the results", () -> Controller.getInstance().getSearchClient().getState() == 2, 10000);
    }

    @Test
    public void a_brokenDownloadResumesFromItsBytesAndEndsAsMp3InTheDownloadedList() throws Exception {
        // The used size is read before the download, so the check at the end measures only what
        // this download added.
        long used = (Long) Phone.field(Controller.getInstance().getStorageManager(), "nowUsedSize");
        // The server stops the audio after 10000 bytes, so the first GET ends short of the
        // Content-Range total.
        server.setAudioCut(10000);
        // song row menu: "Добавить в загрузки" -> quality "MP3 32K"
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the broken transfer", () -> queue().getState() == 5 && server.ranges().size() == 1, 10000);
        TrackFile task = queue().getQueued()[0];
        // The broken task keeps its 10000 bytes, and the resume must ask for "bytes=10000-".
        assertEquals(10000, task.getDownloadedBytes());
        server.setAudioCut(-1);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.RIGHT);
        Phone.waitFor("the downloads screen", () -> Phone.screen() instanceof DownloadScreen, 5000);
        Thread.sleep(800);
        // queue tab, first row: "Загрузки" (resume)
        Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
        Phone.waitFor("the download's end", () -> queue().getDownloaded() != null, 10000);
        Thread.sleep(500);
        // There must be exactly two GETs, the first from 0 and the resume from where the break
        // happened; nothing is fetched twice.
        assertEquals(Arrays.asList("bytes=0-", "bytes=10000-"), server.ranges());
        assertEquals(new File("stubs/catalog/audio/4.mp3").length(), song("Bright Harbor-Morning Tide").length());
        assertEquals("Morning Tide", queue().getDownloaded()[0].getTitle());
        assertEquals(null, queue().getQueued());
        assertTrue((Long) Phone.field(Controller.getInstance().getStorageManager(), "nowUsedSize") >= used + 23092);
    }

    @Test
    public void b_deletingADownloadedSongWithItsFileAsksFirst() throws Exception {
        File f = song("Bright Harbor-Morning Tide");
        assertTrue(f.exists());
        // the "Загружено" tab, first song: "Опции" -> "Удалить", the confirmation: left soft key deletes the file too
        Phone.press(Phone.RIGHT, Phone.SOFT_LEFT, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Thread.sleep(300);
        assertEquals((byte) 3, ((SectionScreen) Phone.screen()).mode);
        // While the confirmation shows, the file is still there; only the left soft key deletes
        // it.
        assertTrue(f.exists());
        Phone.press(Phone.SOFT_LEFT);
        Thread.sleep(500);
        assertFalse(f.exists());
        assertEquals(null, queue().getDownloaded());
    }

    @Test
    public void c_anEmptyFileOfTheSameNameIsReplaced() throws Exception {
        File f = song("Nova Tide-Silver Lines");
        // A zero-length file with the song's name already exists; the download must overwrite it,
        // so its length must match 7.mp3.
        f.createNewFile();
        // close the message, back to the search results (navigation bar, left), second song: "Добавить в загрузки" -> "MP3 32K"
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.LEFT);
        Phone.waitFor("the search screen", () -> Phone.screen() instanceof SearchScreen, 5000);
        Thread.sleep(800);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the download's end", () -> queue().getDownloaded() != null, 10000);
        assertEquals(new File("stubs/catalog/audio/7.mp3").length(), f.length());
        assertEquals("Silver Lines", queue().getDownloaded()[0].getTitle());
    }

    @Test
    public void d_queuePercentagesHoldForBigAndUnknownSizes() throws Exception {
        Method m = DownloadScreen.class.getDeclaredMethod("formatPercent", int.class, int.class);
        m.setAccessible(true);
        // 15,000,000 of 30,000,000 bytes must give 50%.
        assertEquals("(50%)", m.invoke(null, 15000000, 30000000));
        // A total of 0 must give 0% and must not divide by zero.
        assertEquals("(0%)", m.invoke(null, 0, 0));
    }

    @Test
    public void e_aSongWhoseTitleIsLongerThanTenCharactersIsRenamed() throws Exception {
        // close the message, to the downloads section, the "Загружено" tab, the song's menu: "Изменить имя"
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.RIGHT);
        Phone.waitFor("the downloads screen", () -> Phone.screen() instanceof DownloadScreen, 5000);
        Thread.sleep(800);
        // If the screen opens on tab 0, RIGHT moves to the "Загружено" tab.
        if ((Byte) Phone.field(Phone.screen(), "tab") == 0) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // "Silver Line" has 11 characters, one more than ten.
        Phone.submitForm("Silver Line");
        assertEquals("Silver Line", queue().getDownloaded()[0].getTitle());
    }

    /** Asked for again while it is shown (as goBack or the section bar may), the downloads screen stays on: the queue's news still reach it. */
    @Test
    public void f_theShownDownloadsScreenAskedForAgainKeepsItsNewsComing() throws Exception {
        Phone.waitFor("the downloads screen", () -> Phone.screen() instanceof DownloadScreen, 5000);
        Thread.sleep(800);
        // This asks again for the downloads screen while it is the one shown.
        ScreenManager.getInstance().setScreen((byte) 3);
        assertFalse((Boolean) Phone.field(Phone.screen(), "reloadRequested")); // set, onEvent drops every event
    }
}
