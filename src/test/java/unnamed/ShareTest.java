package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;
import org.microemu.device.ui.CommandUI;

import standin.MusicServer;

/** Issue 15: telling a friend about a song by SMS (menu 26 on the player), and a song's own SMS action (menu 37). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShareTest {

    private static MusicServer server;

    @BeforeClass
    public static void searchASong() throws Exception {
        server = Phone.start("share");
        server.waitForCommand(1013, 30000);
        Thread.sleep(1500);
        for (int i = 0; i < 4 && Phone.screen() instanceof BaseScreen; i++) { // the announcement and first-run tips
            Phone.press(Phone.SOFT_RIGHT);
            Thread.sleep(800);
        }
        Phone.press(Phone.POUND);
        Phone.waitFor("the search screen", () -> Phone.screen() instanceof SearchScreen, 5000);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE); // first hot word "Северный Ветер", songs
        server.waitForCommand(1005, 10000);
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
            System.setProperty("wireless.messaging.sms.smsc", smsc);
        }
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor("the action's SMS", () -> Connection.SENT.size() == 1, 5000);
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
        Thread.sleep(1000);
        assertEquals("an empty number sends nothing", 0, Connection.SENT.size());
        Field text = TextPanel.class.getDeclaredField("text");
        text.setAccessible(true);
        assertEquals("Введите свой номер телефона!", text.get(((PlayingScreen) Phone.screen()).panel));
        Phone.press(Phone.SOFT_LEFT); // "OK" closes the message
        Thread.sleep(500);

        share("5551");
        Phone.waitFor("the SMS", () -> Connection.SENT.size() > 0, 5000);
        Thread.sleep(500);
        assertEquals(1, Connection.SENT.size());
        String[] sms = (String[]) Connection.SENT.elementAt(0);
        assertEquals("sms://5551", sms[0]);
        assertTrue(sms[1], sms[1].contains("Песня о дороге"));
    }

    /** "Опции" > "Рассказать другу" on the selected song, the number typed, then "OK". */
    private static void share(String number) throws Exception {
        Phone.press(Phone.SOFT_LEFT);
        Thread.sleep(500);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Thread.sleep(500);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Phone.waitFor("the share form", () -> display.getCurrent() instanceof Form, 5000);
        ((TextField) ((Form) display.getCurrent()).get(0)).setString(number);
        for (Object ui : display.getCurrentUI().getCommandsUI()) { // the soft key of the form's "OK"
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals("OK")) {
                display.commandAction(c, display.getCurrent());
            }
        }
        Phone.waitFor("the player again", () -> display.getCurrent() instanceof MainCanvas, 5000);
    }
}
