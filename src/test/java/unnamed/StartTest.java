package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 4: the program starts on the player, the tab bar moves between the sections, "Выход" ends it. */
public class StartTest {

    @Test
    public void startNavigateAndExit() throws Exception {
        Phone.start("start");
        // first run: the sync brings the announcement, under it the guide; "Пропустить" and "Назад" close them
        Phone.waitFor("the announcement", () -> Phone.screen() instanceof AnnouncementScreen, 30000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the guide", () -> Phone.screen() instanceof TipsScreen, 5000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the player", () -> Phone.screen() instanceof PlayingScreen, 5000);

        Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT); // "Навигация" opens the tab bar
        Phone.waitFor("the portal", () -> Phone.screen() instanceof CategoryScreen, 5000);
        Thread.sleep(1000);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the search", () -> Phone.screen() instanceof SearchScreen, 5000);
        Thread.sleep(1000);
        // Two steps left: from the search to the portal, then to the player.
        Phone.press(Phone.LEFT);
        Thread.sleep(1000);
        Phone.press(Phone.LEFT);
        Phone.waitFor("the player again", () -> Phone.screen() instanceof PlayingScreen, 5000);
        Thread.sleep(1000);

        Phone.press(Phone.SOFT_LEFT); // closes the bar, then opens the player's menu; its last item is "Выход"
        Thread.sleep(500);
        assertTrue(((SectionScreen) Phone.screen()).isMenuActive());
        // UP from the menu's first item reaches its last, Выход.
        Phone.press(Phone.UP, Phone.FIRE);
        // The MIDlet's instance is cleared when it ends.
        Phone.waitFor("the MIDlet's end", () -> midlet.Midlet.getInstance() == null, 5000);
    }
}
