package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Issue 8: the guide (/new.xml) opens by itself on the first start only (Controller keeps "imei" in RMS). Its own class
 * (own JVM): the restart needs MicroEmulator's class loader mode (Phone.startOwn) for fresh statics.
 */
public class GuideTest {

    /** The kinds of the TipsScreens that open by themselves until the player stays, each left with the right soft key. */
    static List<Object> pagesUntilThePlayer() throws Exception {
        List<Object> kinds = new ArrayList<>();
        // One-element arrays act as holders, because the lambda cannot assign to local variables.
        int[] calm = {0};
        Object[] last = {null};
        Phone.waitFor("the sync's end and the player", () -> {
            Thread.sleep(300);
            String name = Phone.screenName();
            Object s = "TipsScreen".equals(name) ? Phone.activeScreen() : null;
            if (s != null && s != last[0]) { // a page still open after a dropped key counts once
                kinds.add(Phone.field(s, "tipType"));
                last[0] = s;
            }
            if ("TipsScreen".equals(name) || "AnnouncementScreen".equals(name)) {
                Phone.press(Phone.SOFT_RIGHT);
            }
            Object c = Phone.field("Controller", "controller");
            // This counts consecutive polls that show the player with the session ended; more than
            // 6 at 300 ms each is about 2 s of calm.
            calm[0] = "PlayingScreen".equals(name) && c != null && (Boolean) Phone.field(c, "sessionEnded") ? calm[0] + 1 : 0;
            return calm[0] > 6;
        }, 40000);
        return kinds;
    }

    @Test
    public void theGuideOpensOnTheFirstStartOnly() throws Exception {
        Phone.startOwn("guide").setAnnouncement(false);
        // On the first start, exactly one page opens by itself, of kind 2.
        assertEquals(Arrays.asList((byte) 2), pagesUntilThePlayer());
        // "Выход" from the player menu, then start again: the record stores stay
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.restart();
        // After the restart the record stores remain, so no page opens.
        assertEquals(Arrays.asList(), pagesUntilThePlayer());
    }
}
