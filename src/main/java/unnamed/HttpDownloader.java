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
        // Initial state
        this.parent = parent;
        closed = false;
        outputStream = null;
        inputStream = null;
        contentLength = 0;
        // started: counts as connecting from now on (the pump must not start it again, nor time it out at once)
        state = 1;
        // Stamped at construction so the owner's idle check counts from creation, not from when
        // the thread first runs.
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
        int mode;

        // Update activity timestamp
        NetworkRequest.setLastActivity(parent, System.currentTimeMillis());

        // SecurityException is caught before RuntimeException, its superclass; swapping the two
        // catch clauses would not compile.
        try {
            // ==== INIT: open the connection + POST body ====

            try {

                state = 1;

                // Only "GET" opens read-only; any other method needs write access for a body. A
                // null method throws here and ends as error 201.
                mode = NetworkRequest.getMethod(parent).equals("GET") ? Connector.READ : Connector.READ_WRITE;

                if (!NetworkRequest.isProxyMode()) {

                    // The third argument asks the platform to raise timeout exceptions instead of
                    // blocking indefinitely.
                    connection = (HttpConnection) Connector.open(NetworkRequest.getUrl(parent), mode, true);

                } else {

                    // In proxy mode the proxy URL is opened, and the real host travels in the
                    // X-Online-Host header.
                    String proxyUrl = NetworkRequest.buildProxyUrl(parent, NetworkRequest.getUrl(parent));

                    connection = (HttpConnection) Connector.open(proxyUrl, mode, true);

                    // Pass the real host in a request header
                    connection.setRequestProperty("X-Online-Host", NetworkRequest.getHostWithPort(parent));
                }

                // Set HTTP method ("POST" or "GET")
                connection.setRequestMethod(NetworkRequest.getMethod(parent));

                // Set custom request header
                if (NetworkRequest.getHeaders(parent).size() > 0) {
                    // Enumerate
                    Enumeration enumeration = NetworkRequest.getHeaders(parent).keys();
                    while (enumeration.hasMoreElements()) {
                        final String header = (String) enumeration.nextElement();
                        final String value = (String) NetworkRequest.getHeaders(parent).get(header);

                        connection.setRequestProperty(header, value);

                    }
                }

                // Send POST data as the request body
                if (NetworkRequest.getPostData(parent) != null) {

                    // Headers and method must already be set here, because opening the output
                    // stream ends the connection's setup phase.
                    outputStream = ((OutputConnection) connection).openDataOutputStream();

                    // Write the body to the output stream
                    outputStream.write(NetworkRequest.getPostData(parent));

                }

            } catch (IOException e) {
                // Any I/O failure while opening, setting headers or writing the body is reported
                // as 201, and the worker stops.
                parent.fail(new ErrorCodeException(201, e));
                return;
            }

            // ==== OPEN: read the response ====
            try {

                // Read the response code
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                // tcp connection broken
                parent.fail(new ErrorCodeException(203, e));
                return;
            }

            // Only 200 and 206 are accepted; any other code fails as 204 with the code in the
            // message.
            if (responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_PARTIAL) {
                //  server returned an error
                parent.fail(new ErrorCodeException(204,
                        "RespondCode = " + responseCode));
                return;
            }

            try {

                // Read the response header 'Content-Range'
                String contentRange = connection.getHeaderField("Content-Range");

                // Only Content-Range is read, so a plain 200 reply gets -1 even if the server
                // sends Content-Length.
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

                // Set to 2 only once the input stream is open, and before notifying the owner, so
                // the owner reads the final state.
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
            // close() sets closed before it tears down the connection, so runtime errors caused by
            // that close are not reported as failures.
            if (closed) {
                // Ignore: the worker has been closed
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
        w.close();
    }

    /**
     * Safe to call from another thread while run() is still blocked on I/O.
     */
    void close() {

        // Set first so a running worker that hits an error from the teardown below ignores it.
        closed = true;

        // Each stream is closed in its own try so a failure does not skip the others
        try {

            if (outputStream != null) {
                outputStream.close();
            }

        } catch (IOException e) {

            // Ignore

        } finally {

            outputStream = null;

        }

        try {

            if (inputStream != null) {
                inputStream.close();
            }

        } catch (IOException e) {

            // Ignore

        } finally {

            inputStream = null;

        }

        try {

            // Broad catch: the connection is nulled even if close throws an unchecked exception.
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
