package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Worker thread that performs the HTTP connection.
 * Encapsulates all raw HTTP I/O for its NetworkRequest.
 */
final class HttpDownloader extends Thread {

    /** The request this worker serves */
    private final NetworkRequest parent;
    /** Whether this worker has been cancelled */
    boolean closed;

    /** The underlying HTTP connection used to fetch the content */
    private HttpConnection connection;

    /** The stream used to write POST data */
    private DataOutputStream outputStream;

    /** The stream used to read the response data */
    private DataInputStream inputStream;

    /** The total content length */
    private int contentLength;

    /** The current state */
    private byte state;

    /** The final HTTP response code resolved by the worker */
    private int responseCode;

    HttpDownloader(NetworkRequest parent) {
        // Inisialisasi awal
        this.parent = parent;
        closed = false;
        outputStream = null;
        inputStream = null;
        contentLength = 0;
        // started: counts as connecting from now on (the pump must not start it again, nor time it out at once)
        state = 1;
        NetworkRequest.setLastActivity(parent, System.currentTimeMillis());
    }

    // ===================================================================
    //  Data Access (package-private, for the owning request)
    // ===================================================================
    static byte getState(HttpDownloader w) {
        return w.state;
    }

    static HttpConnection getConnection(HttpDownloader w) {
        return w.connection;
    }

    static DataInputStream getInputStream(HttpDownloader w) {
        return w.inputStream;
    }

    static int getContentLength(HttpDownloader w) {
        return w.contentLength;
    }

    static int getResponseCode(HttpDownloader w) {
        return w.responseCode;
    }

    // ===================================================================
    //  Worker Thread
    // ===================================================================
    public final void run() {
        int acess;

        // Update activity timestamp
        NetworkRequest.setLastActivity(parent, System.currentTimeMillis());

        try {
            // ==== INIT: buka koneksi + POST body ====

            try {

                state = 1;

                acess = NetworkRequest.getMethod(parent).equals("GET") ? Connector.READ : Connector.READ_WRITE;

                if (!NetworkRequest.isProxyMode()) {

                    connection = (HttpConnection) Connector.open(NetworkRequest.getUrl(parent), acess, true);

                } else {

                    String urlAkses = NetworkRequest.buildProxyUrl(parent, NetworkRequest.getUrl(parent));

                    connection = (HttpConnection) Connector.open(urlAkses, acess, true);

                    // Pass the real host in a request header
                    connection.setRequestProperty("X-Online-Host", NetworkRequest.getHostWithPort(parent));
                }

                // Set HTTP method ("POST" atau "GET")
                connection.setRequestMethod(NetworkRequest.getMethod(parent));

                // Set custom request header
                if (NetworkRequest.getHeaders(parent).size() > 0) {
                    // Enumerasi
                    Enumeration enumeration = NetworkRequest.getHeaders(parent).keys();
                    while (enumeration.hasMoreElements()) {
                        final String header = (String) enumeration.nextElement();
                        final String value = (String) NetworkRequest.getHeaders(parent).get(header);

                        connection.setRequestProperty(header, value);

                    }
                }

                // Kirim POST data sebagai request body
                if (NetworkRequest.getPostData(parent) != null) {

                    outputStream = ((OutputConnection) connection).openDataOutputStream();

                    // Tulis body ke output stream
                    outputStream.write(NetworkRequest.getPostData(parent));

                }

            } catch (IOException e) {
                parent.fail(new ErrorCodeException(201, e));
                return;
            }

            // ==== OPEN: baca response ====
            try {

                // Read the response code
                responseCode = connection.getResponseCode();

                String sDebug = "  rCode= " + responseCode;

            } catch (IOException e) {
                // tcp connection broken
                parent.fail(new ErrorCodeException(203, e));
                return;
            }

            if (responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_PARTIAL) {
                //  server returned an error
                parent.fail(new ErrorCodeException(204,
                        "RespondCode = " + responseCode));
                return;
            }

            try {

                // Read the response header 'Content-Range'
                String contentRange = connection.getHeaderField("Content-Range");

                if (contentRange == null) {
                    // no Content-Range header
                    contentLength = -1;
                } else {
                    // the complete length follows the '/' ~ Content-Range: bytes 1234-5678/20000
                    try {
                        final int c = contentRange.indexOf('/');
                        contentLength = Integer.parseInt(contentRange.substring(c + 1, contentRange.length()));
                    } catch (Exception e) {
                        contentLength = -1;
                    }
                }

                // Read content of the respond
                inputStream = ((InputConnection) connection).openDataInputStream();

                state = 2;

                NetworkRequest.onWorkerDone(parent, this);

            } catch (IOException e) {
                // Cannot open stream reader
                parent.fail(new ErrorCodeException(207));
                return;
            }

        } catch (SecurityException e) {
            // caused by no permission(s)
            parent.fail(new ErrorCodeException(208));

        } catch (RuntimeException e) {
            if (closed) {
                // Abaikan, the worker has been closed
            } else {
                parent.fail(new ErrorCodeException(201, e));
            }
        }
    }

    // ===================================================================
    //  Cleanup
    // ===================================================================
    /**
     * Closes all I/O resources and the connection.
     * Safe to call multiple times.
     */
    static void closeConnection(HttpDownloader w) {
        w.close3();
    }

    void close3() {

        closed = true;

        // Each stream is closed in its own try so a failure does not skip the others
        try {

            if (outputStream != null) {
                outputStream.close();
            }

        } catch (IOException e) {

            // Abaikan

        } finally {

            outputStream = null;

        }

        try {

            if (inputStream != null) {
                inputStream.close();
            }

        } catch (IOException e) {

            // Abaikan

        } finally {

            inputStream = null;

        }

        try {

            if (connection != null) {
                connection.close();
            }

        } catch (Exception e) {

            // nothing to do

        } finally {

            connection = null;

        }
    }
}
