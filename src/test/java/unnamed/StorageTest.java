/*
 * Tests the app's storage layers inside the phone that Phone.start("storage") boots once for the
 * class. These are the versioned, keyed RecordStore, the byte form that TrackInfo and TrackFile
 * write and read back, and RemoteDataLoader's WML parser. The record tests write, close and reopen
 * stores to show what persists between instances and versions. The song tests compare bytes after
 * a round trip. The parser tests feed inline UTF-8 WML and check the deck's first card.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The stores the jobs rest on: keyed record stores, the song and download records, the WML parser of the browser. */
public class StorageTest {

    /**
     * Started once, so that each test runs inside the booted phone.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("storage");
    }

    @Test
    public void recordSurvivesReopeningButNotAnotherVersion() throws Exception {
        // Closed after writing, so the read below has to come from a new instance opened on the
        // same name and version.
        RecordStore store = new RecordStore("testDb", 1);
        store.write("key", new byte[] {1, 2, 3});
        store.close();
        // An instance made and closed with no read or write in between must not lose the stored
        // record.
        new RecordStore("testDb", 1).close(); // loaded, never opened
        RecordStore again = new RecordStore("testDb", 1);
        assertArrayEquals(new byte[] {1, 2, 3}, again.read("key"));
        again.close();
        // The same name with version 2 does not see the key written under version 1, so read gives
        // null.
        RecordStore newer = new RecordStore("testDb", 2);
        assertNull(newer.read("key"));
        newer.close();
    }

    /** As DocumentManager stores them: a kind byte, then the record; read back, they write the same bytes. */
    @Test
    public void trackInfoAndTrackFileComeBackEqual() throws Exception {
        TrackInfo info = new TrackInfo();
        info.setPerformerAndTitle("Северный Ветер", "Песня о дороге");
        info.setSongId(1);
        info.setLocation("1.lrc");
        info.setExtra(new TrackMeta((byte) 0, "RING 1", "5050", "", "", ""));
        info.setData((byte) 2, new String[] {"1.mp3", "1-16.mp3"}, new String[] {"MP3 32K", "MP3 16K"}, new int[] {6, 6}, new int[] {24000, 12000});
        TrackFile file = new TrackFile(info, "root/ggmusic/");
        // A downloaded byte count is set so that the TrackFile's own progress state is part of the
        // round trip.
        file.setDownloadedBytes(4096);
        BaseElement[] written = {info, file};
        BaseElement[] read = {new TrackInfo(), new TrackFile()};
        for (int i = 0; i < written.length; i++) {
            // toBytes starts with the kind byte, which is read off before readFrom gets the rest;
            // matching bytes after the round trip mean readFrom and toBytes handle the same fields
            // in the same order.
            byte[] bytes = written[i].toBytes();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            assertEquals(written[i].getKind(), in.readByte());
            read[i].readFrom(in);
            assertArrayEquals(bytes, read[i].toBytes());
        }
        // A song with no location must still turn into bytes.
        info.setLocation(null);
        assertNotNull(new TrackFile(info, "root/ggmusic/").toBytes());
    }

    @Test
    public void wmlCardBecomesItsElements() throws Exception {
        String wml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wml><card id=\"c1\" title=\"Поиск\"><p>"
                + "<a href=\"http://mp3.portal.example/next.aspx\">Далее</a>"
                + "<input name=\"q\" value=\"вальс\" maxlength=\"20\"/>"
                + "<select name=\"kind\"><option value=\"1\">Поиск</option><option value=\"3\">Музыка</option></select>"
                + "</p></card></wml>";
        Resource deck = RemoteDataLoader.parseStream(new ByteArrayInputStream(wml.getBytes("UTF-8")), 176);
        MediaItem card = deck.getFirstEntry();
        assertEquals("c1", card.getTitle());
        assertEquals("Поиск", card.getCardTitle());
        // The card's items, in document order: the link, the input and the select give three
        // entries; the text-free paragraph adds none.
        ObjectList items = card.getLeft();
        assertEquals(3, items.size());
        WrapperItem link = (WrapperItem) items.get(0);
        assertEquals("http://mp3.portal.example/next.aspx", link.getUrl());
        TrackItem input = (TrackItem) items.get(1);
        // The input's name is kept as the subtitle and its value as the title.
        assertEquals("q", input.getSubtitle());
        assertEquals("вальс", input.getTitle());
        SelectList select = (SelectList) items.get(2);
        assertEquals(2, select.getItems().size());
        // The second option keeps its value attribute and its text apart.
        assertEquals("3", ((OptionItem) select.getItems().get(1)).getValue());
        assertEquals("Музыка", ((OptionItem) select.getItems().get(1)).getName());
    }

    /** A template's labelled dos (prev, go) come before any card; a prev closes in a card with no items yet: the deck still parses. */
    @Test
    public void templateDoAndPrevInAnEmptyCardParse() throws Exception {
        // The template's labelled dos come before any card, and the card's own prev closes before
        // it has any items; parsing must still reach the paragraph, which becomes the card's first
        // item.
        String wml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wml><template><do type=\"prev\" label=\"Назад\"><prev/></do>"
                + "<do type=\"accept\" label=\"Домой\"><go href=\"/\"/></do></template>"
                + "<card id=\"c1\" title=\"Поиск\"><do type=\"prev\"><prev/></do><p>Текст</p></card></wml>";
        Resource deck = RemoteDataLoader.parseStream(new ByteArrayInputStream(wml.getBytes("UTF-8")), 176);
        MediaItem card = deck.getFirstEntry();
        assertEquals("c1", card.getTitle());
        assertEquals("Текст", ((LabelItem) card.getLeft().get(0)).getText());
    }
}
