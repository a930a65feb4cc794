/*
 * Starts the phone, walks the player menu to the about page and checks the text of the first item
 * that page shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 8: help, about and guide pages. */
public class PagesTest {

    @Test
    public void aboutFromTheMenuShowsTheAboutPage() throws Exception {
        Phone.start("pages");
        // The start-up sync's pages are closed first, so the menu keys below reach the player
        // screen.
        Phone.toPlayer();
        // player menu: "Больше" -> "О нас"
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the about page", () -> Phone.screen() instanceof TipsScreen, 5000);
        BrowserScreen b = (BrowserScreen) Phone.field(Phone.screen(), "browser");
        // The cast expects the page's first element to be a label.
        LabelItem first = (LabelItem) ((ObjectList) Phone.field(b, "elements")).get(0);
        assertEquals("TuneBox - музыкальный плеер для мобильного телефона.", first.getText());
    }
}
