package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 8: help, about and guide pages. */
public class PagesTest {

    @Test
    public void aboutFromTheMenuShowsTheAboutPage() throws Exception {
        Phone.start("pages");
        Phone.waitFor("the sync's end", () -> Controller.getInstance().isSessionEnded(), 30000);
        Thread.sleep(1500);
        for (int i = 0; i < 4 && !(Phone.screen() instanceof PlayingScreen); i++) {
            Phone.press(Phone.SOFT_RIGHT); // skip the update, announcement and guide pages
            Thread.sleep(800);
        }
        // player menu: "Больше" -> "О нас"
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the about page", () -> Phone.screen() instanceof TipsScreen, 5000);
        BrowserScreen b = (BrowserScreen) PortalTest.field(Phone.screen(), "menu");
        LabelItem first = (LabelItem) ((ObjectList) PortalTest.field(b, "elements")).get(0);
        assertEquals("TuneBox - музыкальный плеер для мобильного телефона.", first.getText());
    }
}
