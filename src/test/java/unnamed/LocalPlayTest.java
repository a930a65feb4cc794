package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Issue 9: a local MP3 on the memory card, played from the music box's "Файл из ФС", goes through LocalAudioPlayer. */
public class LocalPlayTest {

    /** Opens the section bar (the right soft key, again if a key was dropped) and moves to the neighbour section. */
    static void section(int arrow) throws Exception {
        Object bar = PlaylistTest.field(ScreenManager.getInstance(), "transitions");
        for (int i = 0; i < 3 && !(Boolean) PlaylistTest.field(bar, "open"); i++) {
            Phone.press(Phone.SOFT_RIGHT);
            Thread.sleep(500);
        }
        Phone.press(arrow);
    }

    static void openMenu() throws Exception {
        Phone.waitFor("the menu", () -> {
            if (!((PlayingScreen) Phone.screen()).isMenuActive()) {
                Phone.press(Phone.SOFT_LEFT);
                Thread.sleep(800);
            }
            return ((PlayingScreen) Phone.screen()).isMenuActive();
        }, 10000);
    }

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
        Phone.waitFor("the start-up sync's announcement", () -> Phone.screen() instanceof AnnouncementScreen, 30000);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT); // it and the first-run guide
        openMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // repeat one
        section(Phone.LEFT);
        Phone.waitFor("the music box", () -> Phone.screen() instanceof PlaylistScreen, 5000);
        // "Файл из ФС": "Добавить песню" ▸ "Все файлы", the note closed, then "Играть"
        Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        TreeNode2 local = Controller.getInstance().getBrowser().getPages()[0];
        Phone.waitFor("the scan", () -> local.getChildCount() == 2, 10000);
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
        PlayManager p = Controller.getInstance().getCache();
        Phone.waitFor("playing", () -> p.getPlayerState() == 2, 10000);
        assertTrue(PlaylistTest.field(p, "currentTask") instanceof LocalAudioPlayer);

        section(Phone.RIGHT);
        Phone.waitFor("the player", () -> Phone.screen() instanceof PlayingScreen, 5000);
        Phone.waitFor("paused", () -> {
            if (p.getPlayerState() == 2) {
                Phone.press(Phone.FIRE);
            }
            return p.getPlayerState() == 3;
        }, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("resumed", () -> p.getPlayerState() == 2, 5000);
        assertEquals(0, p.getCurrentIndex());

        openMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // in order
        Phone.waitFor("the second track", () -> p.getCurrentIndex() == 1, 10000);
        Phone.waitFor("the list's end", () -> p.getPlayerState() == 6, 10000);
    }
}
