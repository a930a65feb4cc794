package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;


/**
 * Issue 9: the play mode and the volume are kept in RMS ("totalInfoDb", "volume_key") across a restart. Its own class
 * (own JVM): the phone runs in MicroEmulator's class loader mode, so the restarted app has fresh statics (see SettingsTest).
 */
public class PlayerRestartTest {

    /** The mode is written when it is chosen, the volume when the app exits through its menu. */
    @Test
    public void playModeAndVolumeAreKeptAfterRestart() throws Exception {
        Phone.startOwn("player-restart");
        Phone.toPlayer();
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE); // play mode: loop
        // Each '7' lowers the volume by 5: 80 -> 75 -> 70.
        Phone.press('7', '7'); // volume 80 -> 70
        // playMode is a byte field, so the expected value is boxed as a Byte to compare equal.
        assertEquals((byte) 4, Phone.field("PlayManager", "playMode"));
        assertEquals(70, Phone.field("PlayManager", "volume"));
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // "Выход"
        // restart waits for the exit, so "Выход" must have been taken first.
        Phone.restart();
        Phone.toPlayer();
        assertEquals((byte) 4, Phone.field("PlayManager", "playMode"));
        assertEquals(70, Phone.field("PlayManager", "volume"));
    }
}
