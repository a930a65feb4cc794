/*
 * Stand-in phone for running TuneBox here: starts the stand-in music service (MusicServer), makes it this JVM's
 * HTTP proxy, gives the phone an SMS centre number, and hands over to MicroEmulator 2.0.4 running midlet.Midlet
 * with the JSR-75 file system over a local folder.
 *   java -cp <test classpath> standin.Launcher [window|headless]      (mvn -q test-compile exec:exec)
 * System properties: standin.catalog (default stubs/catalog), standin.home (default target/phone: the emulator's
 * settings and record stores, in window mode) and standin.fsroot (default target/fsroot; its sub-folder "root"
 * is the phone's memory card, file:///root/).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.app.Main;

public final class Launcher {

    public static final String MIDLET = "midlet.Midlet";

    private static MusicServer server;

    public static void main(String[] args) throws Exception {
        boolean window = args.length == 0 || !args[0].equals("headless");
        start(window, false);
        if (!window) {
            Thread.currentThread().join();
        }
    }

    /**
     * Starts the service and the emulator in this JVM and waits (at most 30 s) until the MIDlet runs.
     * window: MicroEmulator's window (org.microemu.app.Main), else org.microemu.app.Headless (record stores in memory).
     * systemClassLoader: load the MIDlet with this JVM's class loader (--usesystemclassloader), so a test shares the
     * app's statics (unnamed.MainCanvas.getInstance()); else MicroEmulator's own instrumenting MIDletClassLoader.
     */
    public static synchronized MusicServer start(boolean window, boolean systemClassLoader) throws IOException, InterruptedException {
        if (server != null) {
            throw new IllegalStateException("the emulator runs once in a JVM");
        }
        server = new MusicServer(new File(System.getProperty("standin.catalog", "stubs/catalog")));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("wireless.messaging.sms.smsc", "+79000000000");
        System.out.println("[stand-in] music service on 127.0.0.1:" + server.getPort());

        // MicroEmulator keeps its settings in <user.home>/.microemulator/config2.xml; the FileSystem extension takes
        // its root folder from there (property fsRoot: each sub-folder is one root), by default
        // <user.home>/.microemulator/filesystem with roots c/ and e/.
        File home = new File(System.getProperty("standin.home", "target/phone")).getAbsoluteFile();
        File fsRoot = new File(System.getProperty("standin.fsroot", "target/fsroot")).getAbsoluteFile();
        new File(fsRoot, "root").mkdirs();
        File config = new File(home, ".microemulator/config2.xml");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("<config><extensions><extension><className>org.microemu.cldc.file.FileSystem</className>"
                + "<properties><property name=\"fsRoot\" value=\"" + fsRoot.getPath() + File.separator + "\"/></properties>"
                + "</extension></extensions></config>\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("user.home", home.getPath());

        List<String> args = new ArrayList<String>();
        if (systemClassLoader) {
            args.add("--usesystemclassloader");
        }
        args.addAll(Arrays.asList("--impl", "org.microemu.cldc.file.FileSystem", MIDLET));
        final String[] emulatorArgs = args.toArray(new String[0]);
        if (window) {
            Main.main(emulatorArgs);
        } else {
            Config.loadConfig(null, null);
            Headless.main(emulatorArgs);
        }
        for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(100);
        }
        return server;
    }

    /** A class of the app as the running MIDlet sees it (its statics are the app's, whichever class loader). */
    public static Class<?> appClass(String name) throws ClassNotFoundException {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /**
     * Presses and releases a phone key on the current screen (MainCanvas), as the emulator's keypad does.
     * Key codes of MicroEmulator's default device: soft keys -6 (left) / -7 (right), up -1, down -2, left -3,
     * right -4, select -5, digits '0'..'9' (48..57), '*' 42, '#' 35.
     */
    public static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }
}
