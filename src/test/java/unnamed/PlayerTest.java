package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.MusicServer;

public class PlayerTest {

    private static boolean served(MusicServer server, String file) {
        for (MusicServer.Seen s : server.requests()) {
            if (s.path.equals(MusicServer.AUDIO_PATH + file)) {
                return true;
            }
        }
        return false;
    }

    /** Two catalog tracks queued as the search adds them; OK plays the first, OK pauses it, '8' goes to the second. */
    @Test
    public void okPlaysTheFirstQueuedTrackAndEightMovesToTheSecond() throws Exception {
        MusicServer server = Phone.start("player");
        MusicSearchClient search = Controller.getInstance().getNavigator();
        search.search("Северный", (byte) 1, (short) 1);
        Phone.waitFor("the search answer", () -> search.getState() == 2, 20000);
        search.removeItems(search.getEntries());
        Phone.waitFor("the start-up sync's announcement", () -> Phone.screen() instanceof AnnouncementScreen, 30000);
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT); // closes it and the first-run help: the player shows the queue
        PlayManager player = Controller.getInstance().getCache();

        Phone.press(Phone.FIRE);
        // audio plays at CPU speed here: the 6 s track lasts well under a second, so pause it as soon as it plays
        Phone.waitFor("the first track playing", () -> player.getPlayerState() == 2, 20000);
        Phone.press(Phone.FIRE);
        assertEquals("paused", 3, player.getPlayerState());
        assertEquals(0, player.getCurrentIndex());
        assertTrue("the stand-in served the first track", served(server, "1.mp3"));

        Phone.press('8');
        Phone.waitFor("the second track", () -> player.getCurrentIndex() == 1, 10000);
        assertTrue("the stand-in served the second track", served(server, "2.mp3"));
    }
}
