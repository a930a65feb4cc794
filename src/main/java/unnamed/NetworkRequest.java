/*
 * Holds one HTTP request that an HttpDownloader worker thread carries out. While a worker exists,
 * its state is reported; otherwise the request's own state is: 0 new, 3 failed, 4 closed, 5
 * finished. Response accessors return data only when the worker is in state 2, and null or -1
 * otherwise. Each start abandons the previous worker and counts a try against maxTries, and the
 * worker stamps lastActivity for the timeout check. A listener must be set before any completion,
 * failure or finish, because it is called without a null check.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.io.ContentConnection;

public final class NetworkRequest
{
    public static TextBuilder log;
    private byte state;
    private static boolean proxyMode;
    private String url;
    private String method;
    private Hashtable headers;
    private byte postData[];
    private long lastActivity;
    private long timeout;
    private int tryCount;
    private int maxTries;
    private ErrorCodeException lastError;
    private HttpDownloader worker;
    private NetworkListener listener;

    public NetworkRequest(String url, String method, boolean debug, long timeout, int maxTries, byte state)
    {
        // Delegates with no post data.
        this(url, method, null, timeout, maxTries, state);
    }

    public NetworkRequest(String url, String method, byte postData[], long timeout, int maxTries, byte state)
    {
        lastActivity = 0L;
        this.timeout = 30000L;
        lastError = null;
        worker = null;
        this.url = url;
        this.method = method;
        this.postData = postData;
        this.timeout = timeout;
        this.maxTries = maxTries;
        lastActivity = 0L;
        this.state = 0;
        // close nulls this table, so putHeader must not be called after close.
        headers = new Hashtable();
    }

    public final String getContentType()
    {
        if(worker == null)
            return null;
        if(HttpDownloader.getState(worker) != 2)
            return null;
        else
            return ((ContentConnection)HttpDownloader.getConnection(worker)).getType();
    }

    public final byte getState()
    {
        if(worker != null)
            return HttpDownloader.getState(worker);
        else
            return state;
    }

    public final void putHeader(String key, String value)
    {
        headers.put(key, value);
    }

    public final DataInputStream getInputStream()
    {
        if(worker != null && HttpDownloader.getState(worker) == 2)
            return HttpDownloader.getInputStream(worker);
        else
            return null;
    }

    public final int getResponseCode()
    {
        if(worker != null && HttpDownloader.getState(worker) == 2)
            return HttpDownloader.getResponseCode(worker);
        else
            return -1;
    }

    // the total size named by Content-Range, -1 without it
    public final int getContentLength()
    {
        if(worker != null && HttpDownloader.getState(worker) == 2)
            return HttpDownloader.getContentLength(worker);
        else
            return -1;
    }

    public final void close()
    {
        if(worker != null)
        {
            HttpDownloader.closeConnection(worker);
            worker = null;
        }
        url = null;
        method = null;
        postData = null;
        if(headers != null)
        {
            headers.clear();
        }
        headers = null;
        // With the worker dropped, getState reports 4 from now on.
        state = 4;
    }

    protected final void finish()
    {
        state = 5;
        if(lastError != null)
        {
            // Finishing goes through onError, carrying the recorded failure's code or -1 when none
            // was recorded.
            notifyListener(lastError.getErrorCode());
        } else
        {
            notifyListener(-1);
        }
    }

    public final boolean hasRetriesLeft()
    {
        if(tryCount < maxTries)
        {
            return true;
        } else
        {
            return false;
        }
    }

    protected final boolean isTimedOut()
    {
        // A timeout of 0 disables the check.
        if(timeout == 0L)
        {
            return false;
        }
        // With timeout 30000, 31000 ms since the last stamp counts as timed out. Before the worker
        // stamps it, lastActivity is 0, so the whole clock value counts as elapsed.
        if(System.currentTimeMillis() - lastActivity > timeout)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void start()
    {
        // The old worker is only flagged closed, so its later completion fails the identity check
        // in onWorkerDone.
        abortWorker();
        tryCount++;
        worker = new HttpDownloader(this);
        worker.start();
    }

    private void abortWorker()
    {
        if(worker != null)
        {
            worker.closed = true;
            worker = null;
        }
    }

    public final boolean cancelIfConnecting()
    {
        if(worker == null)
            return true;
        // Returns false once the worker has left state 1; the request is then left running.
        if(HttpDownloader.getState(worker) != 1)
            return false;
        worker.closed = true;
        HttpDownloader.closeConnection(worker);
        worker = null;
        return true;
    }

    public final void fail(ErrorCodeException exception)
    {
        // Failures arriving when no worker exists or the worker is already closed are dropped.
        if(worker != null && !worker.closed)
        {
            abortWorker();
            // The listener hears of the failure only when ConnectionPool does not hold this
            // request. The error is kept either way, so finish can report it later.
            if(!ConnectionPool.getInstance().contains(this))
            {
                notifyListener(exception.getErrorCode());
            }
            lastError = exception;
            state = 3;
        }
    }

    public final void setListener(NetworkListener listener)
    {
        this.listener = listener;
    }

    private void notifyListener(int errorCode)
    {
        listener.onError(this, errorCode);
    }

    public static void setProxyMode(boolean flag)
    {
        proxyMode = flag;
    }

    static long setLastActivity(NetworkRequest request, long l)
    {
        request.lastActivity = l;
        return l;
    }

    static String getMethod(NetworkRequest request)
    {
        return request.method;
    }

    static boolean isProxyMode()
    {
        return proxyMode;
    }

    static String getUrl(NetworkRequest request)
    {
        return request.url;
    }

    // Keeps the path after the host and puts it behind the fixed proxy address
    static String buildProxyUrl(NetworkRequest request, String fullUrl)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("http://10.0.0.172:80/");
        // The slash search starts at index 10, beyond the scheme, so the first slash found ends
        // the host. A URL ending in host/a/b gives the proxy prefix followed by a/b; with no
        // slash, only the prefix is returned.
        int pathStart = fullUrl.indexOf("/", 10);
        sb.append(pathStart != -1 ? fullUrl.substring(pathStart + 1) : "");
        return sb.toString();
    }

    static String getHostWithPort(NetworkRequest request)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String host;
        int i = request.url.indexOf("http://");
        if(i == -1)
        {
            host = "";
        } else
        {
            int hostStart = i + "http://".length();
            // The host runs from after the scheme to the next slash, or to the end of the URL.
            // Without the scheme it is empty.
            int hostEnd = request.url.indexOf("/", hostStart + 1);
            if(hostEnd == -1)
            {
                hostEnd = request.url.length();
            }
            host = request.url.substring(hostStart, hostEnd);
        }
        stringbuffer.append(host);
        // Port 80 is added only when no port is given: host/x gives host:80, and host:8080/x stays
        // host:8080.
        if(stringbuffer.toString().indexOf(":") < 0)
        {
            stringbuffer.append(":80");
        }
        return stringbuffer.toString();
    }

    static Hashtable getHeaders(NetworkRequest request)
    {
        return request.headers;
    }

    static byte[] getPostData(NetworkRequest request)
    {
        return request.postData;
    }

    static void onWorkerDone(NetworkRequest request, HttpDownloader httpdownloader)
    {
        // Only the current worker's completion reaches the listener.
        if(request.worker == httpdownloader)
        {
            request.listener.onComplete(request);
        }
    }

    static 
    {
        // Proxy mode stays off until setProxyMode turns it on.
        log = TextBuilder.of("Connetion");
        proxyMode = false;
    }
}
