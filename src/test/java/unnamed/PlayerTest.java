package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.MusicServer;

/**
 * By name, so stopInClockModeAndNextWithNoCurrentSong runs last, on the phone and queue the first
 * test leaves in this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {

    /**
     * True if any request recorded since the last clearRecords asked for that file's audio path.
     */
    private static boolean served(MusicServer server, String file) {
        for (MusicServer.Seen s : server.requests()) {
            if (s.path.equals(MusicServer.AUDIO_PATH + file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two catalog tracks queued as the search adds them; OK plays the first, OK pauses it, '8' goes to the second.
     * Audio plays at CPU speed here (a 6 s track lasts about half a second), so the first track is played in the
     * mode "repeat one" (menu 21), where it can't run off to the second, and "in order" (menu 18) is chosen before '8'
     * ('8' plays the track pre-buffered as the next, so the repeated round is dropped first by stopping).
     */
    @Test
    public void okPlaysTheFirstQueuedTrackAndEightMovesToTheSecond() throws Exception {
        MusicServer server = Phone.start("player");
        MusicSearchClient search = Controller.getInstance().getSearchClient();
        search.search("Северный", (byte) 1, (short) 1);
        // Search state 2 is taken as the answer having come.
        Phone.waitFor("the search answer", () -> search.getState() == 2, 20000);
        search.queueTracks(search.getTracks());
        Phone.toPlayer(); // the start-up sync's announcement and the first-run help closed: the player shows the queue
        PlayManager player = Controller.getInstance().getPlayManager();
        Phone.openPlayerMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // play mode: repeat one
        // Mode 3 is "repeat one", 1 below is "in order".
        assertEquals(3, PlayManager.getPlayMode());

        Phone.press(Phone.FIRE);
        // Player states as read here: 2 playing, 3 paused, 6 stopped.
        Phone.waitFor("the first track playing", () -> player.getPlayerState() == 2, 20000);
        // OK pauses it while it plays (between two rounds of the repeated track it starts anew)
        Phone.waitFor("the first track paused", () -> {
            // FIRE only in state 2, again whenever a new round is playing, until the state is 3.
            if (player.getPlayerState() == 2) {
                Phone.press(Phone.FIRE);
            }
            return player.getPlayerState() == 3;
        }, 10000);
        assertEquals(0, player.getCurrentIndex());
        assertTrue("the stand-in served the first track", served(server, "1.mp3"));
        assertTrue("the second track not asked for yet", !served(server, "2.mp3"));

        // play mode: in order; '2' on the first track finds no previous one, and the first stays paused
        Phone.openPlayerMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertEquals(1, PlayManager.getPlayMode());
        // Half-second gaps let the mode change and '2' be taken before the state is read.
        Thread.sleep(500);
        Phone.press('2');
        Thread.sleep(500);
        assertEquals(3, player.getPlayerState());
        // '0' stops it (and drops the first track's next round, pre-buffered in "repeat one")
        Phone.press('0');
        Phone.waitFor("stopped", () -> player.getPlayerState() == 6, 5000);
        // Cleared so that the checks for 2.mp3 and against 1.mp3 below see only requests after the
        // stop.
        server.clearRecords();
        Phone.press('8');
        Phone.waitFor("the second track", () -> player.getCurrentIndex() == 1 && served(server, "2.mp3"), 10000);
        assertTrue(!served(server, "1.mp3"));
    }

    /** The player's panels: a gradient fills its whole area (top-down too, and in one colour); the soft-key bar shows the time again once deselected. */
    @Test
    public void gradientFillsItsAreaAndTheBarDeselects() throws Exception {
        Phone.start("player");
        Image image = Image.createImage(10, 40);
        // Row 39 is the last of the 40-pixel image; a mutable image starts white, so a gradient
        // that stops short leaves it white.
        GradientFill.fillGradient(image.getGraphics(), 0x000000, 0x0000FF, 0, 0, 10, 40, 0);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 39, 1, 1);
        assertTrue("the bottom row is filled", (pixel[0] & 0xFFFFFF) != 0xFFFFFF);
        GradientFill.fillGradient(image.getGraphics(), 0xFF0000, 0xFF0000, 0, 0, 10, 40, 16);
        image.getRGB(pixel, 0, 1, 5, 20, 1, 1);
        // Equal start and end colours: the middle pixel must be exactly that colour, with alpha
        // masked off.
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);

        MarqueeLabel bar = new MarqueeLabel(UiUtil.defaultFont);
        bar.markSelected(true);
        // Selected then deselected, so isSelected must follow the last call.
        bar.markSelected(false);
        assertFalse(bar.isSelected());
    }

    /** A sub-menu opened on a row of a scrolled menu opens beside that row, inside the menu. */
    @Test
    public void subMenuOfAScrolledMenuOpensBesideItsRow() throws Exception {
        Phone.start("player");
        MenuItem[] items = new MenuItem[12];
        for (int i = 0; i < items.length; i++) {
            items[i] = new MenuItem((short) 1, "Пункт " + i);
        }
        MenuPanel menu = new MenuPanel(items, 200, 150, UiUtil.defaultFont, null);
        menu.setBounds(10, 240, 20, 1000);
        // Eleven events, to scroll the 12-row menu.
        for (int i = 0; i < 11; i++) {
            menu.handleKeyEvent(4);
        }
        menu.openSubMenu(new MenuItem[] {new MenuItem((short) 1, "Один")});
        int top = (Integer) Phone.field(Phone.field(menu, "subMenu"), "top");
        // The sub-menu's top must lie from 20 minus half the menu's height up to, but not
        // including, 20 plus its height.
        assertTrue(top + " inside the menu", top >= 20 - menu.getHeight() / 2 && top < 20 + menu.getHeight());
    }

    /**
     * After okPlaysTheFirstQueuedTrackAndEightMovesToTheSecond (the methods run by name). With the clock in the marquee (settings: "Часы"), a track played in "repeat one" and stopped
     * by '0' leaves the player screen's update whole; with no current song (as after a start with an empty queue),
     * "repeat one" has none to choose as the next.
     */
    @Test
    public void stopInClockModeAndNextWithNoCurrentSong() throws Exception {
        // No Phone.start: this runs after the other tests in this JVM, on the phone and queue they
        // left.
        PlayManager player = Controller.getInstance().getPlayManager();
        Settings s = Controller.getInstance().getSettings();
        // Only the fourth setting changes, to 1, the clock per the comment above; the rest are
        // saved as they are.
        s.save(s.getConnectionMode(), s.getBacklight(), s.getBufferSize(), (byte) 1, s.getAutoPlay(), s.getAutoLyrics(), s.getAutoDownload(), s.getDownloadDir());
        player.setPlayMode((byte) 3);
        player.selectIndex(0);
        Phone.waitFor("playing", () -> player.getPlayerState() == 2, 10000);
        // '0' while it plays (the stop may wait for the pre-buffering of the next round)
        Phone.waitFor("stopped by '0'", () -> {
            if (player.getPlayerState() == 2) {
                Phone.press('0');
            }
            // The screen's playingIndex of -1 marks the stop, since the stop may wait for the
            // pre-buffering.
            return (Integer) Phone.field(Phone.screen(), "playingIndex") == -1;
        }, 10000);
        Thread.sleep(300);
        ((PlayingScreen) Phone.screen()).onResume();

        player.selectIndex(-1);
        player.skip();
        // With no current song, skip leaves the player stopped (6).
        assertEquals(6, player.getPlayerState());
    }
}
