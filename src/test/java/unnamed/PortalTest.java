package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 7: portal pages of the nine-grid in the WML browser. */
public class PortalTest {
    /**
     * Compared with the deck's title, which url() reads and which equals the page's address.
     */
    static final String NEW = "http://mp3.portal.example/GGM/newmp3.aspx";

    /** Opens the category screen from the player through the tab bar and a page of its first cell. */
    static BrowserScreen category() throws Exception {
        Phone.start("portal");
        // Later tests find the category screen still open from the test before, in the same JVM.
        if (!(Phone.screen() instanceof CategoryScreen)) { // the class's first test
            Phone.toPlayer();
            Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT);
        }
        Phone.waitFor("the category screen", () -> Phone.screen() instanceof CategoryScreen, 5000);
        // No deck yet means the first cell's page isn't open; later tests start on it already.
        if (url() == null) {
            Phone.press(Phone.FIRE); // the first cell: "Новинки"
        }
        Phone.waitFor("the cell's page", () -> NEW.equals(url()), 10000);
        return (BrowserScreen) Phone.field(Phone.screen(), "browser");
    }

    static String url() throws Exception {
        Object b = Phone.field(Phone.screen(), "browser");
        // Null while the screen has no browser, or the browser no deck yet.
        Resource deck = b == null ? null : (Resource) Phone.field(b, "deck");
        return deck == null ? null : deck.getTitle();
    }

    @Test
    public void cellOpensItsPageLinkOpensNextAndBackReturns() throws Exception {
        BrowserScreen b = category();
        LabelItem head = (LabelItem) ((ObjectList) Phone.field(b, "elements")).get(0);
        assertEquals("Новинки, страница 1 из 2", head.getText());
        // The first element is the heading, so the last link's index is size minus one.
        int links = ((ObjectList) Phone.field(b, "elements")).size() - 1; // the last link: "Следующая страница"
        // At most 40 moves; a focus that never reaches the link ends in the wait below timing out.
        for (int i = 0; i < 40 && (Integer) Phone.field(b, "focusIndex") != links; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the next page", () -> (NEW + "?page=2").equals(url()), 10000);
        // SOFT_LEFT goes back a page.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the first page again", () -> NEW.equals(url()), 10000);
    }

    @Test
    public void pageTheServiceDoesNotKnowShowsTheFailure() throws Exception {
        BrowserScreen b = category();
        b.navigate("http://mp3.portal.example/GGM/none.aspx", null); // status 101
        Phone.waitFor("the failure", () -> "Ошибка загрузки".equals(Phone.field(b, "statusText")), 10000);
        assertTrue((Boolean) Phone.field(b, "statusShown"));
        Phone.press(Phone.SOFT_RIGHT); // "Отмена": the page stays
        Phone.waitFor("the failure's end", () -> !(Boolean) Phone.field(b, "statusShown"), 5000);
        assertEquals(NEW, url());
    }

    /** A form's text around its character entities stays, and a GET form's address carries no bare space. */
    @Test
    public void formTextKeepsItsWordsAroundEntitiesAndSpaces() {
        assertEquals("q=a\\u1040b&x=1", StringUtils.encodeUnicodeEntities("q=a&#1040;b&x=1"));
        // Only the space is encoded; '?', '=', '&' and '/' stay as they are.
        assertEquals("http://h/s.aspx?q=a%20b&x=1", StringUtils.urlEncode("http://h/s.aspx?q=a b&x=1"));
    }
}
