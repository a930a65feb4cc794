package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

import standin.MusicServer;

/** Issue 15: telling a friend about a song by SMS (menu 26 on the player), and a song's own SMS action (menu 37). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShareTest {

    /**
     * Shared: with the fixed name order, each test goes on from the screen the one before left.
     */
    private static MusicServer server;

    @BeforeClass
    public static void searchASong() throws Exception {
        server = Phone.start("share");
        Phone.toPlayer();
        Phone.press(Phone.POUND);
        Phone.waitFor("the search screen", () -> Phone.screen() instanceof SearchScreen, 5000);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // first hot word "Северный Ветер", songs
        server.waitForCommand(1005, 10000);
        // The reply arriving does not mean the list is on screen; the pause lets the app take it
        // in.
        Thread.sleep(1000);
    }

    @Test
    public void a_actionSmsNeedsAnSmsCentre() throws Exception {
        String smsc = System.getProperty("wireless.messaging.sms.smsc");
        System.clearProperty("wireless.messaging.sms.smsc"); // a phone without a SIM
        try {
            Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // "Песня о дороге": its action, the menu's last item
            Thread.sleep(1000);
            assertEquals(0, Connection.SENT.size());
        } finally {
            // Put back in finally so later sends find an SMS centre.
            System.setProperty("wireless.messaging.sms.smsc", smsc);
        }
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the action's SMS", () -> Connection.SENT.size() == 1, 5000);
        // remove(0) empties SENT, so the next test starts from no messages.
        assertEquals("sms://5050|RING 1", String.join("|", (String[]) Connection.SENT.remove(0)));
    }

    @Test
    public void b_sharingSendsOneSmsToTheTypedNumberWithTheTitle() throws Exception {
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE); // "Воспр." in the best quality
        server.waitForCommand(1007, 10000); // its lyrics: the song plays
        for (int i = 0; i < 4 && !(Phone.screen() instanceof PlayingScreen); i++) { // the section bar, to the player
            Phone.press(Phone.SOFT_RIGHT, Phone.LEFT);
            Thread.sleep(1500);
        }

        share("");
        // No message can be waited for, so a pause comes before checking that nothing went out.
        Thread.sleep(1000);
        assertEquals("an empty number sends nothing", 0, Connection.SENT.size());
        assertEquals("Введите свой номер телефона!", Phone.field(((PlayingScreen) Phone.screen()).panel, "text"));
        Phone.press(Phone.SOFT_LEFT); // "OK" closes the message
        Thread.sleep(500);

        share("5551");
        Phone.waitFor("the SMS", () -> Connection.SENT.size() > 0, 5000);
        // A further pause lets a second message show up, so exactly one is checked.
        Thread.sleep(500);
        assertEquals(1, Connection.SENT.size());
        String[] sms = (String[]) Connection.SENT.elementAt(0);
        assertEquals("sms://5551", sms[0]);
        assertTrue(sms[1], sms[1].contains("Песня о дороге"));
    }

    /** A message asked for while the one before is still being sent goes out after it; each send closes its connection. */
    @Test
    public void c_secondSmsDuringASendIsSentToo() throws Exception {
        Connection.SENT.clear();
        // Vector.addElement locks SENT, so while this block holds it the sender stops inside its
        // send.
        synchronized (Connection.SENT) { // holds the sender in the middle of its send
            SmsSender.send("5552", "one");
            // The first send must be blocked before the second is asked for.
            Thread.sleep(500);
            SmsSender.send("5553", "two");
        }
        Phone.waitFor("both messages", () -> Connection.SENT.size() == 2, 5000);
        assertEquals("sms://5553|two", String.join("|", (String[]) Connection.SENT.elementAt(1)));
        Phone.waitFor("the connections closed", () -> Connection.open == 0, 5000);
    }

    /** "Опции" > "Рассказать другу" on the selected song, the number typed, then "OK". */
    private static void share(String number) throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Thread.sleep(500);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Thread.sleep(500);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.submitForm(number);
    }
}
