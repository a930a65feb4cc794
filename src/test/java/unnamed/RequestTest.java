package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.MusicServer;

/** The app's request path: ConnectionPool and RequestPump, the operator gateway, the answer envelope, HostManager. */
public class RequestTest {
    /**
     * Shared by all tests; a test that changes its behaviour, such as the failing path, sets it
     * back before it asserts.
     */
    private static MusicServer server;

    @BeforeClass
    public static void startPhone() throws Exception {
        server = Phone.start("request");
    }

    /** Without stored hosts HostManager asks for them (1002, pooled, through the gateway), stores them and builds audio URLs. */
    @Test
    public void hostListComesThroughThePoolAndGateway() throws Exception {
        // Writing null under "serverHost" in version 1 of "totalInfoDb" removes any host list left
        // by an earlier test, so the manager has nothing to build a URL from.
        RecordStore store = new RecordStore("totalInfoDb", 1);
        store.write("serverHost", null);
        store.close();
        TrackFile track = track(7);
        final HostManager hosts = new HostManager();
        try {
            // With no hosts this call throws 701, and per the method's comment it also sets off
            // the host request that the wait below depends on.
            hosts.getDownloadUrl(track);
            fail("no hosts yet");
        } catch (ErrorCodeException e) {
            assertEquals(701, e.getErrorCode());
        }
        Phone.waitFor("the host list", () -> Phone.field(hosts, "hosts") != null, 15000);

        assertTrue(NetworkRequest.isProxyMode());
        boolean viaGateway = false;
        for (MusicServer.Seen s : server.requests()) {
            viaGateway |= s.path.equals("/kjava/request.aspx") && "music.example:80".equals(s.host) && s.commands.contains(1002);
        }
        assertTrue("1002 with X-Online-Host music.example:80: " + server.requests(), viaGateway);
        // song 7 is at or above the catalog's threshold 5: first host group
        assertEquals("http://audio1.music.example/audio/7.mp3", hosts.getDownloadUrl(track));
        // A second, freshly built HostManager gives the same URL at once, so the list is not held
        // only by the first instance.
        assertEquals("http://audio1.music.example/audio/7.mp3", new HostManager().getDownloadUrl(track));
    }

    /** A host list cut short is not kept half filled: the hosts are asked for again (701), then build URLs. */
    @Test
    public void truncatedHostListIsAskedForAgain() throws Exception {
        RecordStore store = new RecordStore("totalInfoDb", 1);
        store.write("serverHost", null);
        store.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stream names three host groups in its count byte but carries only the first, then
        // ends; readFrom must then leave the manager without hosts.
        out.writeInt(100);
        out.writeInt(5);
        out.writeByte(3); // three groups named, only the first comes
        out.writeByte(1);
        out.writeByte(1);
        out.writeUTF("http://audio1.music.example/audio/");
        final HostManager hosts = new HostManager();
        hosts.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        try {
            hosts.getDownloadUrl(track(3));
            fail("half a host list");
        } catch (ErrorCodeException e) {
            assertEquals(701, e.getErrorCode());
        }
        Phone.waitFor("the host list", () -> Phone.field(hosts, "hosts") != null, 15000);
        // Song 3 lies below the threshold 5, so it maps to the second group, audio2; song 7 in the
        // test above maps to audio1.
        assertEquals("http://audio2.music.example/audio/3.mp3", hosts.getDownloadUrl(track(3)));
    }

    /** The debug-flag constructor keeps its timeout; a connected request tells its HTTP status (206 for a range). */
    @Test
    public void requestKeepsItsTimeoutAndTellsItsStatus() throws Exception {
        // A timeout of 1000 ms with the last activity set 5000 ms back: 5000 > 1000, so isTimedOut
        // must be true without any network traffic.
        NetworkRequest idle = new NetworkRequest("http://audio1.music.example/audio/7.mp3", "GET", false, 1000L, 2, (byte) 0);
        NetworkRequest.setLastActivity(idle, System.currentTimeMillis() - 5000L);
        assertTrue(idle.isTimedOut());

        final int[] status = {0};
        NetworkRequest request = new NetworkRequest("http://audio1.music.example/audio/7.mp3", "GET", null, 30000L, 2, (byte) 0);
        // The open-ended range "bytes=100-" is why a 206 rather than a 200 is expected from
        // onComplete.
        request.putHeader("Range", "bytes=100-");
        request.setListener(new NetworkListener() {
            public void onError(NetworkRequest r, int error) {
                status[0] = error;
            }

            public void onComplete(NetworkRequest r) {
                status[0] = r.getResponseCode();
            }
        });
        ConnectionPool.getInstance().add(request);
        Phone.waitFor("the answer", () -> status[0] != 0, 15000);
        request.close();
        assertEquals(206, status[0]);
    }

    /** An HTTP error is retried while tries are left, then the listener gets the error (204). */
    @Test
    public void failingAnswerIsRetriedThenReported() throws Exception {
        server.setFailingPath("/query/");
        final int[] result = {0};
        // The 2 passed here matches the two tries counted at the end.
        NetworkRequest request = new NetworkRequest("http://api.example/query/handler.aspx", "POST", new byte[] {1}, 30000L, 2, (byte) 0);
        request.setListener(new NetworkListener() {
            public void onError(NetworkRequest r, int error) {
                result[0] = error;
            }

            public void onComplete(NetworkRequest r) {
                result[0] = 200;
            }
        });
        ConnectionPool.getInstance().add(request);
        Phone.waitFor("the error", () -> result[0] != 0, 15000);
        server.setFailingPath(null);
        assertEquals(204, result[0]);
        int tries = 0;
        for (MusicServer.Seen s : server.requests()) {
            tries += s.path.equals("/query/handler.aspx") ? 1 : 0;
        }
        assertEquals(2, tries);
        // Once the error is reported, the pool no longer holds the request.
        assertTrue(!ConnectionPool.getInstance().contains(request));
    }

    /** An answer that does not start with the vendor tag is refused with 503. */
    @Test
    public void answerWithoutVendorTagFails() throws Exception {
        // The envelope is written field by field as readServerHeader reads it, but with a foreign
        // vendor tag first, which is refused before the rest is used.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("OtherVendor");
        out.writeInt(0);
        out.writeByte(0);
        out.writeInt(1);
        try {
            DownloadProtocol.readServerHeader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            fail("accepted");
        } catch (ErrorCodeException e) {
            assertEquals(503, e.getErrorCode());
        }
    }

    /**
     * Builds one song with a single source file "<song>.mp3"; the song id alone decides which host
     * group serves it.
     */
    private static TrackFile track(int song) {
        TrackInfo info = new TrackInfo();
        info.setPerformerAndTitle("Bright Harbor", "Morning Tide");
        info.setSongId(song);
        info.setData((byte) 1, new String[] {song + ".mp3"}, new String[] {"MP3 32K"}, new int[] {6}, new int[] {3000});
        return new TrackFile(info, "root/ggmusic/");
    }
}
