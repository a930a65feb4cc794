package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.junit.Test;

public class LocalFilesTest {

    static byte[] catalog(String name) throws Exception {
        return Files.readAllBytes(new File("stubs/catalog/audio", name).toPath());
    }

    static void write(File file, byte[]... parts) throws Exception {
        // The parent folders are created, so a song can go into a folder that does not exist yet.
        file.getParentFile().mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        Files.write(file.toPath(), out.toByteArray());
    }

    static String songs(Playlist list) {
        StringBuilder b = new StringBuilder();
        BaseElement[] children = list.getChildren();
        for (int i = 0; children != null && i < children.length; i++) {
            TrackInfo t = (TrackInfo) children[i];
            b.append(t.getPerformer()).append('|').append(t.getTitle()).append('|').append(t.getDuration()).append("; ");
        }
        return b.toString();
    }

    /** "Выбор файла": open the card, go to folder A and save it; both of its MP3s (not B's) join "Файл из ФС". */
    @Test
    public void choosingAFolderListsItsMp3sWithNamesAndDurations() throws Exception {
        Phone.start("local");
        // catalog MP3s: MPEG-2 layer III, 32 kbit/s
        write(new File(Phone.card(), "A/Artist-Title(128k).mp3"), catalog("1.mp3"));
        // Singer-Song is two catalog files back to back, so its duration (11) is longer than that
        // of a single file (5).
        write(new File(Phone.card(), "A/Singer-Song.mp3"), catalog("1.mp3"), catalog("2.mp3"));
        write(new File(Phone.card(), "B/Other-Song.mp3"), catalog("3.mp3"));
        Phone.toPlayer();
        Phone.section(Phone.LEFT);
        Phone.waitFor("the playlists", () -> Phone.screen() instanceof PlaylistScreen, 5000);
        PlaylistScreen box = (PlaylistScreen) Phone.screen();
        Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
        Thread.sleep(300);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Thread.sleep(500);
        FileBrowser browser = (FileBrowser) Phone.field(box, "fileBrowser");
        TreeList rows = (TreeList) Phone.field(browser, "listView");
        Phone.press(Phone.FIRE);
        Thread.sleep(500);
        for (int i = 0; i < rows.getItemCount(); i++) {
            System.out.println("row " + i + " " + rows.getItem(i).getUserData());
        }
        // This walks down until folder A is selected; the row's user data holds the path
        // "root/A/".
        while (!"root/A/".equals(rows.getItem(rows.getSelectedIndex()).getUserData())) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
        Playlist local = Controller.getInstance().getPlaylistIndex().getPages()[0];
        Phone.waitFor("the scan", () -> local.getChildCount() > 0, 10000);
        String[] found = songs(local).split("; ");
        Arrays.sort(found);
        // The "(128k)" suffix is left out of the title, and the results are sorted because the
        // scan order is not fixed.
        assertEquals("[Artist|Title|5, Singer|Song|11]", Arrays.toString(found));
    }

    /**
     * Mp3FileUtil: an ID3v2 tag of 16 KB or more is skipped by its full syncsafe size, and the VBR frame count is read
     * 8 bytes after "Xing" wherever the header is (13 in an MPEG-2 mono frame), not at bytes 44..47.
     */
    @Test
    public void durationComesFromXingFrameCountBehindABigId3Tag() throws Exception {
        Phone.start("local");
        byte[] cbr = catalog("1.mp3");
        int frames = 0;
        // Counting stops at the first byte that is not the 0xff frame sync.
        for (int at = 0; at + 4 <= cbr.length && cbr[at] == (byte) 0xff; frames++) {
            // Bit 1 of header byte 2 is the padding bit, so a frame is 104 or 105 bytes.
            at += 104 + ((cbr[at + 2] >> 1) & 1); // MPEG-2 layer III, 32 kbit/s, 22050 Hz: 72 * 32000 / 22050 bytes
        }
        byte[] xing = new byte[104];
        System.arraycopy(cbr, 0, xing, 0, 4);
        // Flags 0,0,0,1 say a frame count is present; only its low two bytes are set, so frames
        // must stay below 65536.
        System.arraycopy(new byte[] {'X', 'i', 'n', 'g', 0, 0, 0, 1, 0, 0, (byte) (frames >> 8), (byte) frames}, 0, xing, 13, 12);
        int size = 17000;
        byte[] tag = new byte[10 + size];
        Arrays.fill(tag, (byte) 'x');
        // The tag size is syncsafe, 7 bits per byte: 17000 is 1·16384 + 4·128 + 104. The TXXX
        // frame fills the other 16990 bytes.
        System.arraycopy(new byte[] {'I', 'D', '3', 3, 0, 0, 0, (byte) (size >> 14), (byte) ((size >> 7) & 0x7f), (byte) (size & 0x7f),
                'T', 'X', 'X', 'X', 0, 0, (byte) ((size - 10) >> 8), (byte) (size - 10), 0, 0, 0, 0}, 0, tag, 0, 22);
        write(new File(Phone.card(), "V/Vbr-Plain.mp3"), xing, cbr);
        write(new File(Phone.card(), "V/Vbr-Tagged.mp3"), tag, xing, cbr);
        // The duration is frames × 26 ms in whole seconds, plus one; 200 frames give 5 + 1 = 6.
        int expected = frames * 26 / 1000 + 1;
        assertEquals(expected, Mp3FileUtil.readTrackInfo("root/V/Vbr-Plain.mp3").getDuration());
        assertEquals(expected, Mp3FileUtil.readTrackInfo("root/V/Vbr-Tagged.mp3").getDuration());
    }

    /** Mp3FileUtil: a plain MPEG-2 layer III frame at bitrate index 5 is 40 kbit/s; a file of zeros has no frame and ends. */
    @Test(timeout = 20000)
    public void durationOfAPlainMpeg2FrameAndOfAFileWithNoFrame() throws Exception {
        Phone.start("local");
        byte[] song = catalog("1.mp3");
        // 0x50 puts bitrate index 5 in the high nibble, and the sample-rate and padding bits
        // become 0.
        song[2] = 0x50;
        write(new File(Phone.card(), "M/Forty-Kbit.mp3"), song);
        // The 64 zero bytes hold no frame sync; the timeout catches a search that never ends.
        write(new File(Phone.card(), "M/Zero-Bytes.mp3"), new byte[64]);
        assertEquals(song.length * 8 / 40000, Mp3FileUtil.readTrackInfo("root/M/Forty-Kbit.mp3").getDuration());
        assertEquals(0, Mp3FileUtil.readTrackInfo("root/M/Zero-Bytes.mp3").getDuration());
    }

    /** The file connections MicroEmulator holds open, less the one that asks. */
    static int openFiles() throws Exception {
        FileConnection probe = (FileConnection) Connector.open("file:///root/");
        // This reads MicroEmulator's own list of open connections by reflection.
        int open = ((List<?>) Phone.field(Phone.field(probe, "notifyClosed"), "openConnection")).size();
        probe.close();
        // The probe counts itself while it is open, so it is taken off.
        return open - 1;
    }

    /** MediaFileScanner, FileHandle, DocumentManager: a ".MP3" is a song; listing, scanning, asking for space and saving the lists leave no file open. */
    @Test
    public void upperCaseMp3IsASongAndFoldersAreLeftClosed() throws Exception {
        Phone.start("local");
        write(new File(Phone.card(), "U/Loud-Song.MP3"), catalog("1.mp3"));
        write(new File(Phone.card(), "U/In/Quiet-Song.mp3"), catalog("2.mp3"));
        int open = openFiles();
        MediaFileScanner scanner = MediaFileScanner.getInstance();
        assertTrue(scanner.collectFiles("root/U/", false).contains("root/U/Loud-Song.MP3"));
        TrackInfo[] songs = MediaFileScanner.scanPath(scanner, "root/U/", "*.mp3");
        assertEquals(2, songs.length);
        FileHandle.getStorageSpace("file:///root/");
        Controller.getInstance().getMusicStore().saveFiles();
        // The same count as before means that listing, scanning, the space query and saving closed
        // all of their files.
        assertEquals(open, openFiles());
    }
}
