package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import standin.MusicServer;

public class LyricsTest {

    /**
     * Catalog track 4 ("Bright Harbor - Morning Tide", lyrics 4.lrc: 0 s, 2 s, 4 s) queued from the search, OK plays it: its lyrics
     * come with the start (setting on), the strip shows the first line, and the line of a later playing time.
     * Audio plays at CPU speed here (the 6 s track lasts about half a second, the player's time never passes 1 s),
     * so the track is paused and its played time set to 4.5 s the way the player sets it on a resume (resumeAt).
     */
    @Test
    public void theStripFollowsThePlayingTime() throws Exception {
        MusicServer server = Phone.start("lyrics");
        MusicSearchClient search = Controller.getInstance().getSearchClient();
        search.search("Morning", (byte) 1, (short) 1);
        Phone.waitFor("the search answer", () -> search.getState() == 2, 20000);
        search.queueTrack(search.getTracks()[0]); // the search's "add to player"
        Phone.toPlayer(); // the start-up sync's announcement and the first-run help closed: the player shows the track
        PlayManager player = Controller.getInstance().getPlayManager();
        Phone.press(Phone.FIRE);
        Phone.waitFor("playing", () -> player.getPlayerState() == 2, 20000);
        // The track is paused at once, because at CPU speed it would end within about half a
        // second.
        Phone.press(Phone.FIRE);
        assertEquals("paused", 3, player.getPlayerState());
        assertTrue("lyrics asked for", server.waitForCommand(1007, 20000));

        PlayingScreen screen = (PlayingScreen) Phone.screen();
        Object strip = Phone.field(screen, "lyricsView");
        Phone.waitFor("the lyrics in the strip", () -> Phone.field(strip, "items") != null, 20000);
        String[] lines = (String[]) Phone.field(strip, "items");
        assertEquals("Bright Harbor ", lines[0]);
        assertEquals(0, Phone.field(strip, "selectedIndex"));

        ((AudioPlayer) Phone.field(player, "currentTask")).resumeAt(4500);
        // 4500 ms reads as 4, because the position is in whole seconds.
        assertEquals(4, player.getTrackPosition());
        Phone.waitFor("the line of 4 s", () -> (Integer) Phone.field(strip, "selectedIndex") == 2, 5000);
        assertEquals("The boats come home at dawn ", lines[2]);

        Phone.press('9'); // full-screen lyrics and back
        assertTrue((Boolean) Phone.field(screen, "panelsHidden"));
        Phone.press('9');
        assertFalse((Boolean) Phone.field(screen, "panelsHidden"));
    }

    /** LRC: [mm:ss] tags give seconds, other tags are dropped, one text may carry several tags, lines sorted by time. */
    @Test
    public void parserTurnsTagsIntoSortedSeconds() {
        assertTrue(LyricParser.parse("[ti:Song]\n[01:05.20][00:03]refrain\n[00:01.50]first"));
        // "[01:05.20]" gives 65 s and "[00:01.50]" gives 1 s, because fractions are dropped;
        // "[ti:Song]" gives no line.
        assertArrayEquals(new int[] {1, 3, 65}, LyricParser.getTimes());
        // A text carrying two tags appears once for each time, and the lines follow the sorted
        // times.
        assertArrayEquals(new String[] {"first", "refrain ", "refrain "}, LyricParser.getLines());
    }

    /** Full-screen lyrics (wrapped lines): a strip lower on the screen draws its line inside itself. */
    @Test
    public void wrappedStripDrawsItsLineInsideItself() throws Exception {
        Phone.start("lyrics");
        Image image = Image.createImage(120, 140);
        ScrollableTextList strip = new ScrollableTextList(UiUtil.defaultFont);
        // The strip sits at y = 100; only its 40-pixel band is read, so text drawn anywhere else
        // does not count.
        strip.setBounds(0, 100, 120, 40);
        strip.setItems(new String[] {"Строка"});
        strip.setWrapText(true);
        strip.draw(image.getGraphics());
        int[] pixels = new int[120 * 40];
        image.getRGB(pixels, 0, 120, 0, 100, 120, 40);
        int text = 0;
        for (int p : pixels) {
            text += (p >> 16 & 0xFF) > 0xC0 && (p >> 8 & 0xFF) > 0xA0 && (p & 0xFF) < 0x60 ? 1 : 0; // the selected line's yellow
        }
        assertTrue(text > 0);
    }

    /** A line narrower than one glyph: each glyph takes a line of its own. */
    @Test(timeout = 10000)
    public void wrapGivesAGlyphWiderThanTheLineALineOfItsOwn() throws Exception {
        Phone.start("lyrics");
        // A width of 1 is narrower than any glyph, so each glyph must still land on its own line;
        // the timeout catches a loop that never ends.
        assertArrayEquals(new String[] {"a", "b"}, StringUtils.wrapText("ab", UiUtil.defaultFont, 1, 1));
    }
}
