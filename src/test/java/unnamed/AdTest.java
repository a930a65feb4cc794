/*
 * Checks the ad banner on the portal screen against the test server. The tests run in name order,
 * so the second starts where the first left the phone. The first expects the served ad's text in
 * the banner, focus on the banner after pressing up, and on fire the ad page plus that page's
 * request. The second turns ads off, runs the refresh and expects an empty banner that takes no
 * focus.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.MusicServer;

/** Issue 16: the ad banner (command 1011) on the portal, playlist and search screens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdTest {
    private static MusicServer server;

    @BeforeClass
    public static void openPortal() throws Exception {
        server = Phone.start("ad");
        Phone.toPlayer();
        // At most four tries, each pressing the two keys and then waiting 1.5 seconds for the
        // section to change.
        for (int i = 0; i < 4 && !(Phone.screen() instanceof CategoryScreen); i++) { // the section bar, to the portal
            Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT);
            Thread.sleep(1500);
        }
    }

    @Test
    public void a_portalBannerHoldsTheAdAndFireOpensItsPage() throws Exception {
        SectionScreen portal = (SectionScreen) Phone.screen();
        assertEquals("Новинки недели на портале TuneBox", portal.adBanner.text);

        Phone.press(Phone.UP); // up from the grid's top row focuses the banner
        Thread.sleep(300);
        assertTrue(portal.adShown);
        server.clearRecords();
        Phone.press(Phone.FIRE); // a kind 1 ad opens its page
        Phone.waitFor("the ad page", () -> Phone.screen() instanceof AdBannerForm, 5000);
        // Records were cleared just before fire, so only requests made after it can match.
        Phone.waitFor("the page's request", () -> server.requests().toString().contains("url=http://mp3.portal.example/GGM/newmp3.aspx"), 10000);
    }

    @Test
    public void b_noAdNoBanner() throws Exception {
        Phone.press(Phone.SOFT_RIGHT); // leaves the ad page
        Phone.waitFor("the portal", () -> Phone.screen() instanceof CategoryScreen, 5000);
        SectionScreen portal = (SectionScreen) Phone.screen();
        server.setAds(false);
        server.clearRecords();
        // Runs the refresh task directly instead of waiting for its timer; the next line waits for
        // the ad request it sends.
        new RefreshTask(Controller.getInstance().getAdManager()).run(); // the 10-minute refresh
        assertTrue(server.waitForCommand(1011, 10000));
        Phone.waitFor("the empty banner", () -> "".equals(portal.adBanner.text), 5000);
        Phone.press(Phone.UP);
        Thread.sleep(300);
        assertFalse("nothing to focus", portal.adShown);
    }
}
