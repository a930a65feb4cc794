package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Issue 9: a local MP3 on the memory card, played from the music box's "Файл из ФС", goes through LocalAudioPlayer. */
public class LocalPlayTest {

    /**
     * Audio plays at CPU speed here (a 6 s track lasts about half a second), so the list plays in "repeat one" (menu 21)
     * until OK has paused it; the host closes its player on a stop, so OK reopens the file to resume. Then "in order"
     * (menu 18): the first track ends into the second, the second ends the list.
     */
    @Test
    public void aCardMp3PlaysPausesResumesAndRunsToTheListsEnd() throws Exception {
        Phone.start("localplay");
        LocalFilesTest.write(new File(Phone.card(), "M/A-One.mp3"), LocalFilesTest.catalog("1.mp3"));
        LocalFilesTest.write(new File(Phone.card(), "M/B-Two.mp3"), LocalFilesTest.catalog("2.mp3"));
        Phone.toPlayer(); // the start-up sync's announcement and the first-run guide
        Phone.openPlayerMenu();
        // "Repeat one" keeps the short track playing until it is paused.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // repeat one
        Phone.section(Phone.LEFT);
        Phone.waitFor("the music box", () -> Phone.screen() instanceof PlaylistScreen, 5000);
        // "Файл из ФС": "Добавить песню" ▸ "Все файлы", the note closed, then "Играть"
        Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        Playlist local = Controller.getInstance().getPlaylistIndex().getPages()[0];
        Phone.waitFor("the scan", () -> local.getChildCount() == 2, 10000);
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
        PlayManager p = Controller.getInstance().getPlayManager();
        Phone.waitFor("playing", () -> p.getPlayerState() == 2, 10000);
        assertTrue(Phone.field(p, "currentTask") instanceof LocalAudioPlayer);

        Phone.section(Phone.RIGHT);
        Phone.waitFor("the player", () -> Phone.screen() instanceof PlayingScreen, 5000);
        // FIRE is pressed only while the track plays; the track may end and restart between polls,
        // so the pause is retried.
        Phone.waitFor("paused", () -> {
            if (p.getPlayerState() == 2) {
                Phone.press(Phone.FIRE);
            }
            return p.getPlayerState() == 3;
        }, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("resumed", () -> p.getPlayerState() == 2, 5000);
        // The resume continues the same track, at index 0.
        assertEquals(0, p.getCurrentIndex());

        Phone.openPlayerMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // in order
        Phone.waitFor("the second track", () -> p.getCurrentIndex() == 1, 10000);
        // The list's end is reported as state 6.
        Phone.waitFor("the list's end", () -> p.getPlayerState() == 6, 10000);
    }
}
