package unnamed;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

import standin.Launcher;
import standin.MusicServer;

/** Issue 8: the forced update (variant 2) of the start-up sync ends the program; its own JVM, as it ends it. */
public class PagesUpdateTest {

    @Test
    public void forcedUpdateEndsTheProgram() throws Exception {
        // The phone is started here rather than through Phone.start, which blocks until the player
        // screen, so the update variant can be set before the start-up sync asks for it.
        File dir = new File(System.getProperty("build.dir", "target"), "phone-update");
        System.setProperty("standin.home", new File(dir, "home").getPath());
        System.setProperty("standin.fsroot", new File(dir, "fs").getPath());
        MusicServer server = Launcher.start(false, true);
        server.setUpdateVariant(2); // before the sync, which starts after the splash
        Phone.waitFor("the update page", () -> Phone.screen() instanceof UpdateScreen, 30000);
        Phone.press(Phone.SOFT_RIGHT); // "Выход"
        // The exit is not polled: one second gives the app's loop time to end before "running" is
        // read.
        Thread.sleep(1000);
        assertFalse((Boolean) Phone.field(MainCanvas.getInstance(), "running"));
    }
}
