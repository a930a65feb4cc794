package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.MusicServer;

/** Issue 6: searching music online on SearchScreen ('#'), command 1005, and acting on a result. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SearchTest {
    /**
     * One server for the class; its log is cleared by tests that count commands or look for a
     * request.
     */
    private static MusicServer server;

    /**
     * Runs once: '#' from the player opens the search screen, where every test begins.
     */
    @BeforeClass
    public static void openSearch() throws Exception {
        server = Phone.start("search");
        Phone.toPlayer();
        Phone.press(Phone.POUND);
        Phone.waitFor("the search screen", () -> Phone.screen() instanceof SearchScreen, 5000);
    }

    @Test
    public void a_typedQueryListsMatchesAndEmptyQueryKeepsIt() throws Exception {
        // Clearing the log here means the count of 1005 at the end covers only this test's two
        // searches.
        server.clearRecords();
        search("Tide");
        waitForRows("Morning Tide-Bright Harbor", "Silver Lines-Nova Tide");
        assertTrue(server.requests().toString(), server.requests().toString().contains("query=Tide type=1 page=1 size=20 found=2"));

        Phone.press(Phone.SOFT_LEFT, Phone.FIRE); // "back" to the query field
        // The wait succeeds with the old rows and the count stays at 1, which shows the empty
        // entry sent no second 1005.
        search("");  // an empty entry keeps the field's query; the loaded page is shown again without asking
        waitForRows("Morning Tide-Bright Harbor", "Silver Lines-Nova Tide");
        assertEquals(1, Collections.frequency(server.commands(), 1005));
    }

    @Test
    public void b_noMatchAndFailingServiceSayWhy() throws Exception {
        Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
        search("Zzzz");
        Phone.waitFor("the no-match text", () -> "Не найдено".equals(Phone.field(Phone.screen(), "statusText")), 10000);
        Phone.press(Phone.SOFT_RIGHT);

        // Set inside try/finally so the failing path is undone even when the wait times out;
        // otherwise every later test would fail too.
        server.setFailingPath("/query/");
        try {
            Phone.press(Phone.FIRE);
            Phone.waitFor("the failure text", () -> "Не удачно,попробуйте еще раз！".equals(Phone.field(Phone.screen(), "statusText")), 20000);
        } finally {
            server.setFailingPath(null);
        }
        Phone.press(Phone.SOFT_RIGHT);

        server.clearRecords();
        server.setVendorTag("OtherVendor"); // answers the app refuses (503): asked once more, then a failure
        try {
            Phone.press(Phone.FIRE);
            // Counts since the clear above: two 1005 commands means the refused answer was asked
            // for once more, and the wait dialog must also be gone before the state is read.
            Phone.waitFor("the end of the wait", () -> Collections.frequency(server.commands(), 1005) == 2
                    && !(Boolean) Phone.field(Phone.screen(), "showingWaitDialog"), 20000);
        } finally {
            server.setVendorTag("ExampleVendor");
        }
        assertEquals(3, Controller.getInstance().getSearchClient().getState());
        Phone.press(Phone.SOFT_RIGHT);
    }

    @Test
    public void c_nextPageAndPageNumberAskForThatPage() throws Exception {
        // Private pageSize set to 1 by reflection, so the two "Tide" songs fill two pages; finally
        // puts back 20, the size test a saw in its request.
        Field size = MusicSearchClient.class.getDeclaredField("pageSize");
        size.setAccessible(true);
        size.setShort(Controller.getInstance().getSearchClient(), (short) 1); // the catalog is too small for pages of 20
        try {
            Phone.press(Phone.UP);
            search("Tide");
            waitForRows("Morning Tide-Bright Harbor");
            server.clearRecords();
            // DOWN from the last row goes on to the "next page" button, and FIRE asks for page 2.
            Phone.press(Phone.DOWN, Phone.FIRE); // the list's end leads to the "next page" button
            waitForRows("Silver Lines-Nova Tide");
            // With one song per page, the first row on page 2 is numbered 2, and after page 1 is
            // asked for it is numbered 1 again.
            assertEquals("2", number(1));
            assertTrue(server.requests().toString().contains("page=2 size=1"));
            // Two DOWNs move from the next-page button to the page number box; typing '1' and
            // firing asks for that page.
            Phone.press(Phone.DOWN, Phone.DOWN); // the page number box
            Phone.press('1');
            Phone.press(Phone.FIRE);
            waitForRows("Morning Tide-Bright Harbor");
            assertEquals("1", number(1));
        } finally {
            size.setShort(Controller.getInstance().getSearchClient(), (short) 20);
        }
    }

    @Test
    public void d_resultMenuReachesPlayerDownloadsActionListAndPlay() throws Exception {
        Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
        search("Северный");
        waitForRows("Песня о дороге-Северный Ветер", "Белая ночь-Северный Ветер");
        PlayManager player = Controller.getInstance().getPlayManager();
        // Counted before adding, so the new song is the item at index before.
        int before = player.getItemCount();

        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE); // Добавить в плеер, 2nd quality
        Phone.waitFor("the player's new song", () -> player.getItemCount() == before + 1, 5000);
        TrackInfo added = (TrackInfo) player.getItems()[before];
        assertEquals("Песня о дороге", added.getTitle());
        // Source indexes start at 0, so the second quality picked in the menu is index 1.
        assertEquals(1, added.getSourceIndex());
        Phone.press(Phone.SOFT_RIGHT);

        server.clearRecords();
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // Добавить в загрузки, 1st quality
        Phone.waitFor("the download", () -> server.requests().toString().contains("/audio/1.mp3"), 10000);
        Phone.press(Phone.SOFT_RIGHT);

        // SENT is the emulator's static list of sent messages; its size beforehand lets the wait
        // spot exactly one new message.
        int sms = org.microemu.cldc.sms.Connection.SENT.size();
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE); // the song's own action: an SMS to 5050
        Phone.waitFor("the SMS", () -> org.microemu.cldc.sms.Connection.SENT.size() == sms + 1, 5000);

        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // add to a list
        // The fourth playlist is checked by name first, so a change in list order fails here
        // rather than in the wait.
        Playlist list = Controller.getInstance().getMusicStore().getDocs()[3];
        assertEquals("Список по умолчанию", list.getName());
        Phone.waitFor("the song in the list", () -> list.containsChild(added), 5000);
        Phone.press(Phone.SOFT_RIGHT);

        server.clearRecords();
        // Playing "Белая ночь" makes the app ask for its lyrics, so a logged request with that
        // title shows that playback began.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE); // Воспр. "Белая ночь"
        Phone.waitFor("the song's lyrics asked for on play", () -> server.requests().toString().contains("title=Белая ночь"), 10000);
    }

    /** Fire on the query field, type the text into the lcdui form, press OK as the phone does, then fire on "Поиск". */
    private static void search(String text) throws Exception {
        // The first FIRE opens the lcdui text form, submitForm fills it and presses OK, and the
        // last FIRE hits "Поиск".
        Phone.press(Phone.FIRE);
        Phone.submitForm(text);
        Phone.press(Phone.FIRE);
    }

    private static void waitForRows(String... expected) throws Exception {
        // Compares the whole list, order included, so extra, missing or reordered rows keep it
        // waiting until the 10 s limit.
        Phone.waitFor("the rows " + Arrays.asList(expected), () -> rows().equals(Arrays.asList(expected)), 10000);
    }

    /** The listed results as "title-performer", the header row left out. */
    private static List<String> rows() throws Exception {
        List<String> rows = new ArrayList<String>();
        // Rows are read only when screenState is 2; in any other state an empty list comes back
        // and waitForRows keeps polling.
        if ((Byte) Phone.field(Phone.screen(), "screenState") == 2) {
            TreeList list = (TreeList) Phone.field(Phone.screen(), "trackList");
            // Starts at 1 to skip the header row; layout item 2 of each row holds the
            // "title-performer" text.
            for (int i = 1; i < list.getItemCount(); i++) {
                rows.add((String) Phone.field(list.getItem(i).getItem(2), "content"));
            }
        }
        return rows;
    }

    private static String number(int row) throws Exception {
        // Layout item 1 of the given row holds its number as text.
        return (String) Phone.field(((TreeList) Phone.field(Phone.screen(), "trackList")).getItem(row).getItem(1), "content");
    }

    /**
     * A row with one text column; the flag says whether it is a folder.
     */
    static ItemNode row(String text, boolean folder) {
        return new ItemNode(new LayoutItem[] {new LayoutItem(text, true)}, folder);
    }

    /** The rows' list: the highlight turned on after a layout without it paints; rows put in above the selection keep it on its row. */
    @Test
    public void e_listPaintsALateHighlightAndKeepsTheSelectionOnItsRow() throws Exception {
        // Layout runs with the highlight off and paint with it on, so the paint must cope with a
        // highlight the layout never set up.
        ItemNode selected = row("Третья", false);
        TreeList list = new TreeList(new ItemNode[] {row("Список", true), row("Первая", false), selected}, UiUtil.defaultFont);
        list.setBounds(0, 0, 120, 100);
        list.setHighlightEnabled(false);
        list.updateLayout();
        list.setHighlightEnabled(true);
        list.setSelectedIndex(2);
        list.paint(Image.createImage(120, 100).getGraphics());

        // Two rows put in at index 1, above the selection at index 2, move the selected row to
        // index 4; the selection must follow it there.
        list.insertItems(1, new ItemNode[] {row("Новая", false), row("Ещё", false)});
        assertEquals(selected, list.getItem(list.getSelectedIndex()));
    }
}
