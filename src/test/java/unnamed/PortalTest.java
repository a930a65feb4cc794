package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Issue 7: portal pages of the nine-grid in the WML browser. */
public class PortalTest {
    static final String NEW = "http://mp3.portal.example/GGM/newmp3.aspx";

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** Opens the category screen from the player through the tab bar and a page of its first cell. */
    static BrowserScreen category() throws Exception {
        Phone.start("portal");
        Phone.waitFor("the sync's end", () -> Controller.getInstance().isSessionEnded(), 30000);
        Thread.sleep(1500);
        for (int i = 0; i < 4 && !(Phone.screen() instanceof PlayingScreen || Phone.screen() instanceof CategoryScreen); i++) {
            Phone.press(Phone.SOFT_RIGHT); // skip the update, announcement and guide pages
            Thread.sleep(800);
        }
        if (Phone.screen() instanceof PlayingScreen) {
            Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT);
        }
        Phone.waitFor("the category screen", () -> Phone.screen() instanceof CategoryScreen, 5000);
        if (url() == null) {
            Phone.press(Phone.FIRE); // the first cell: "Новинки"
        }
        Phone.waitFor("the cell's page", () -> NEW.equals(url()), 10000);
        return (BrowserScreen) field(Phone.screen(), "helpMenu");
    }

    static String url() throws Exception {
        Object b = field(Phone.screen(), "helpMenu");
        Resource deck = b == null ? null : (Resource) field(b, "deck");
        return deck == null ? null : deck.getTitle();
    }

    @Test
    public void cellOpensItsPageLinkOpensNextAndBackReturns() throws Exception {
        BrowserScreen b = category();
        LabelItem head = (LabelItem) ((ObjectList) field(b, "elements")).get(0);
        assertEquals("Новинки, страница 1 из 2", head.getText());
        int links = ((ObjectList) field(b, "elements")).size() - 1; // the last link: "Следующая страница"
        for (int i = 0; i < 40 && (Integer) field(b, "focusIndex") != links; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the next page", () -> (NEW + "?page=2").equals(url()), 10000);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the first page again", () -> NEW.equals(url()), 10000);
    }

    @Test
    public void pageTheServiceDoesNotKnowShowsTheFailure() throws Exception {
        BrowserScreen b = category();
        b.navigate("http://mp3.portal.example/GGM/none.aspx", null); // status 101
        Phone.waitFor("the failure", () -> "Ошибка загрузки".equals(field(b, "statusText")), 10000);
        assertTrue((Boolean) field(b, "statusShown"));
        Phone.press(Phone.SOFT_RIGHT); // "Отмена": the page stays
        Phone.waitFor("the failure's end", () -> !(Boolean) field(b, "statusShown"), 5000);
        assertEquals(NEW, url());
    }
}
