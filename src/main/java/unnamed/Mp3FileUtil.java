/*
 * Estimates an MP3 file's playing time and builds a TrackInfo for a local file. readTrackInfo
 * calls probeDuration, which opens the file, skips any ID3v2 tags and finds the first frame
 * header. It takes the duration from a Xing frame count or, failing that, from file size over the
 * header's bitrate. The stream, the 4-byte header buffer and the file size pass between these
 * helpers in static fields, so a probe must finish before readTrackInfo reads fileSize, and probes
 * must not overlap. Performer and title come from the file name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Mp3FileUtil {
    private static TextBuilder LOG = TextBuilder.of("MP3FileUtil");
    /**
     * Reset to 0 at the start of each probe, so a missing file reports 0.
     */
    private static long fileSize;
    /**
     * Indexed [bitrate index][0 for MPEG-1, 1 for MPEG-2 and 2.5][layer - 1], in kbit/s; row 0
     * holds 0 and row 15 holds -1.
     */
    private static final int[][][] bitrateTable =
            {{{0, 0, 0}, {0, 0, 0}},
                    {{32, 32, 32}, {32, 32, 8}},
                    {{64, 48, 40}, {64, 48, 16}},
                    {{96, 56, 48}, {96, 56, 24}},
                    {{128, 64, 56}, {128, 64, 32}},
                    {{160, 80, 64}, {160, 80, 40}},
                    {{192, 96, 80}, {192, 96, 48}},
                    {{224, 112, 96}, {224, 112, 56}},
                    {{256, 128, 112}, {256, 128, 64}},
                    {{288, 160, 128}, {288, 160, 80}},
                    {{320, 192, 160}, {320, 192, 96}},
                    {{352, 224, 192}, {352, 224, 112}},
                    {{384, 256, 224}, {384, 256, 128}},
                    {{416, 320, 256}, {416, 320, 144}},
                    {{448, 384, 320}, {448, 384, 160}},
                    {{-1, -1, -1}, {-1, -1, -1}}};
    private static DataInputStream stream;
    /**
     * Holds the 4 bytes last read: first the ID3 probe, then the frame header that syncFrame
     * aligns.
     */
    private static byte[] header = new byte[4];

    /**
     * Returns seconds, -1 when the file does not exist, -2 on an IOException and -3 on any other
     * exception, including a rejected header.
     */
    private static int probeDuration(String filePath) {
        if (!filePath.startsWith("file:")) {
            filePath = ("file:///").concat(String.valueOf(filePath));
        }

        FileConnection fc = null;
        fileSize = 0;
        try {
            fc = (FileConnection) Connector.open(filePath, Connector.READ);
            if (!fc.exists()) {
                return -1;
            } else {
                fileSize = fc.fileSize();
                stream = fc.openDataInputStream();
                skipId3Tags();
                syncFrame();
                // the first 4 bytes of the frame are already in header
                byte[] frame = new byte[48];
                // Fills indices 4 to 47 and leaves 0 to 3 zero, so offsets in frame count from the
                // start of the header.
                stream.read(frame, 4, 44);

                boolean xing = false;
                // The tag is probed at three offsets, each following the 4-byte header and side
                // information of a different size.
                if (hasXingAt(frame, 36) || hasXingAt(frame, 21) || hasXingAt(frame, 13))
                        xing = true;

                if (xing) {
                    // big-endian frame count 8 bytes after "Xing", about 26 ms per frame
                    int at = hasXingAt(frame, 36) ? 44 : hasXingAt(frame, 21) ? 29 : 21;
                    int frameCount = (frame[at + 3] & 0xff) + ((frame[at + 2] & 0xff) << 8) + ((frame[at + 1] & 0xff) << 16) + (frame[at] << 24);
                    // Example: 1000 frames gives 26000 / 1000 + 1 = 27 seconds.
                    return frameCount * 26 / 1000 + 1;
                } else {
                    int mpegVersionIdx;
                    // Version bits 4 and 3: 00 maps to 3 (MPEG 2.5), 10 to 2, 11 to 1; the
                    // reserved 01 throws, giving -3.
                    switch ((Mp3FileUtil.header[1] >> 3) & 3) {
                        case 0:
                            mpegVersionIdx = 3;
                            break;
                        case 1:
                        default:
                            throw new Exception("MPEG Versi ilegal");
                        case 2:
                            mpegVersionIdx = 2;
                            break;
                        case 3:
                            mpegVersionIdx = 1;
                    }

                    int layerIdx;
                    // Layer bits 2 and 1: 01 is layer 3, 10 layer 2 and 11 layer 1, while 00
                    // throws.
                    switch ((Mp3FileUtil.header[1] >> 1) & 3) {
                        case 0:
                        default:
                            throw new Exception("Ilegal layer");
                        case 1:
                            layerIdx = 3;
                            break;
                        case 2:
                            layerIdx = 2;
                            break;
                        case 3:
                            layerIdx = 1;
                    }

                    int bitrateIdx = (Mp3FileUtil.header[2] >> 4) & 15;
                    int versionGroup = mpegVersionIdx == 1 ? 0 : 1;
                    // Example: MPEG-1 layer 3 with a third byte of 0x90 gives index 9, table value
                    // 128, so 128000 bit/s. Index 0 gives 0, and the division below then throws
                    // ArithmeticException, returned as -3.
                    int bitrate = bitrateTable[bitrateIdx][versionGroup][layerIdx - 1] * 1000;
                    // Whole file size in bits, tags included, over bits per second: 4000000 bytes
                    // at 128000 bit/s gives 250 seconds.
                    int seconds = (int) ((fc.fileSize() << 3) / (long) bitrate);
                    return seconds;
                }
            }
        } catch (IOException ex) {
            return -2;
        } catch (Exception ex) {
            return -3;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                }
            }
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Skips zero bytes before the frame: it finds the first non-zero byte in header, reads 4 more
     * whenever all four are zero, and throws IOException at end of stream. It then shifts the rest
     * to the front and tops up the buffer. It accepts only the 11-bit frame sync (0xFF, then three
     * set high bits); anything else throws.
     */
    private static void syncFrame() throws Exception {
        int start;
        for (; ; ) {
            start = 0;
            for (; start < 4; ) {
                if (header[start] != 0) {
                    break;
                }
                start++;
            }

            if (start < 4) {
                break;
            }
            if (stream.read(header) < 0) {
                throw new IOException("Конец файла до заголовка кадра");
            }
        }

        int end = 0;
        while (start < 4) {
            header[end] = header[start];
            start++;
            end++;
        }

        // Example: bytes 0 0 0 0xFF leave 0xFF at index 0, and 3 more bytes are read into indices
        // 1 to 3.
        if (end < 4) {
            stream.read(header, end, 4 - end);
        }

        if (header[0] == -1 && (header[1] >> 5 & 7) == 7) {
            return;
        }

        throw new Exception("Любой формат файла.Не читает ID3V2.Без заголовка.");
    }

    /**
     * Reads 4 bytes; after "ID3" the fourth is the major version, so 2 more (revision and flags)
     * are skipped before the 4 size bytes. Otherwise the bytes stay in header for syncFrame.
     */
    private static void skipId3Tags()
            throws IOException {
        stream.read(header);
        if (header[0] == 73 && header[1] == 68 && header[2] == 51) {
            skipBytes(stream, 2L);

            // tag size is stored as four 7-bit bytes
            byte[] sizeBytes = new byte[4];
            stream.read(sizeBytes);

            // Example: size bytes 0, 0, 2, 1 give 2 * 128 + 1 = 257; 2097152 is 2 to the 21st.
            int tagSize = (sizeBytes[0] & 0x7F) * 2097152 + ((sizeBytes[1] & 0x7F) << 14) + ((sizeBytes[2] & 0x7F) << 7)
                    + (sizeBytes[3] & 0x7F);
            skipBytes(stream, tagSize);

            // Recurses to skip tags stored back to back.
            skipId3Tags();
        }
    }

    private static boolean hasXingAt(byte[] chunk, int i) {
        if (chunk[i] == 88 && chunk[(i + 1)] == 105 && chunk[(i + 2)] == 110 && chunk[(i + 3)] == 103) {
            return true;
        }

        return false;
    }

    /**
     * Makes up to 10 skip calls for the remainder, pausing 50 ms after each short one. Only when
     * all 10 fall short does the counter end at -1 and throw; success on the tenth try leaves 0.
     */
    private static void skipBytes(InputStream stream, long n) throws IOException {
        long skipped = 0L;
        int tries = 10;

        while (tries-- > 0) {
            skipped = stream.skip(n);
            if (n <= skipped) {
                break;
            }
            n -= skipped;
            ("--skip:").concat(String.valueOf(skipped)).concat("/").concat(String.valueOf(n));
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            }
        }

        if (tries < 0) {
            throw new IOException("Прямой путь к достижению желаемого места!");
        }
    }


    /**
     * Only a missing file gives null; any other failed probe yields duration 0.
     */
    public static TrackInfo readTrackInfo(String filePath) {
        int duration = Mp3FileUtil.probeDuration(filePath);

        if (duration == -1) return null;

        if (duration <= 0) {
            duration = 0;
        }
        String performer = "";
        String title = "";
        // Starts before the last 4 characters, taken as an extension such as ".mp3", and walks
        // back to the last slash or backslash.
        int slashIdx = filePath.length() - 4 - 1;
        while (slashIdx >= 0
                && filePath.charAt(slashIdx) != '/'
                && filePath.charAt(slashIdx) != '\\') {
            --slashIdx;
        }
        // Example: "E:/Music/Artist-Song(Live).mp3" gives "Artist-Song(Live)", performer "Artist"
        // and title "Song".
        String namePart = filePath.substring(slashIdx + 1, filePath.length() - 4);
        int dashIdx = namePart.indexOf('-');
        if (dashIdx > 0) {
            performer = namePart.substring(0, dashIdx);
        }
        // Without a dash, dashIdx is -1, so the title runs from the start to a parenthesis or the
        // end, and performer stays empty. A dash as the last character makes the whole name, dash
        // included, the title.
        int parenIdx = namePart.indexOf('(', dashIdx + 1);
        if (parenIdx > 0 && dashIdx + 1 < parenIdx) {
            title = namePart.substring(dashIdx + 1, parenIdx);
        } else if ((dashIdx + 1 < namePart.length())) {
            title = namePart.substring(dashIdx + 1, namePart.length());
        } else {
            title = namePart;
        }

        TrackInfo result = new TrackInfo();
        result.setTitle(title);
        result.setPerformer(performer);
        result.markSourceAsFile((byte) 2);
        String finalPath = filePath.startsWith("file:")
                ? filePath
                : ("file:///").concat(String.valueOf(filePath));
        // fileSize was set by the probe earlier in this call.
        result.setSingle(finalPath, "Обзор   ", duration, (int) fileSize);
        return result;
    }
}
