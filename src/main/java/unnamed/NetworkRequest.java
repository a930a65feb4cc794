package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.io.ContentConnection;

public final class NetworkRequest
{
    public static TextBuilder log;
    private byte state;
    private static boolean debugMode;
    private String url;
    private String title;
    private Hashtable headers;
    private byte postData[];
    private long lastActivity;
    private long timeout;
    private int retryCount;
    private int maxRetries;
    private ErrorCodeException pendingResponse;
    private HttpDownloader worker;
    private NetworkListener listener;

    public NetworkRequest(String url, String title, boolean debug, long timeout, int maxRetry, byte state)
    {
        this(url, title, null, timeout, maxRetry, state);
    }

    public NetworkRequest(String url, String title, byte postData[], long timeout, int maxRetry, byte state)
    {
        lastActivity = 0L;
        this.timeout = 30000L;
        pendingResponse = null;
        worker = null;
        this.url = url;
        this.title = title;
        this.postData = postData;
        this.timeout = timeout;
        maxRetries = maxRetry;
        lastActivity = 0L;
        this.state = 0;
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
        title = null;
        postData = null;
        if(headers != null)
        {
            headers.clear();
        }
        headers = null;
        state = 4;
    }

    protected final void finish()
    {
        state = 5;
        if(pendingResponse != null)
        {
            notifyListener(pendingResponse.getErrorCode());
        } else
        {
            notifyListener(-1);
        }
    }

    public final boolean hasRetriesLeft()
    {
        if(retryCount < maxRetries)
        {
            return true;
        } else
        {
            return false;
        }
    }

    protected final boolean isTimedOut()
    {
        if(timeout == 0L)
        {
            return false;
        }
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
        abortWorker();
        retryCount++;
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

    public final boolean cancelIfDone()
    {
        if(worker == null)
            return true;
        if(HttpDownloader.getState(worker) != 1)
            return false;
        worker.closed = true;
        HttpDownloader.closeConnection(worker);
        worker = null;
        return true;
    }

    public final void handleResponse(ErrorCodeException exception)
    {
        if(worker != null && !worker.closed)
        {
            abortWorker();
            if(!ConnectionPool.getInstance().contains(this))
            {
                notifyListener(exception.getErrorCode());
            }
            pendingResponse = exception;
            state = 3;
        }
    }

    public final void setListener(NetworkListener networklistener)
    {
        listener = networklistener;
    }

    private void notifyListener(int errorCode)
    {
        listener.onError(this, errorCode);
    }

    public static void setDebugMode(boolean flag)
    {
        debugMode = flag;
    }

    static long setLastActivity(NetworkRequest connection, long l)
    {
        connection.lastActivity = l;
        return l;
    }

    static String getTitle(NetworkRequest connection)
    {
        return connection.title;
    }

    static boolean isDebugMode()
    {
        return debugMode;
    }

    static String getUrl(NetworkRequest connection)
    {
        return connection.url;
    }

    // Keeps the path after the host and puts it behind the fixed proxy address
    static String buildUrl(NetworkRequest connection, String fullUrl)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("http://10.0.0.172:80/");
        int pathStart = fullUrl.indexOf("/", 10);
        sb.append(pathStart != -1 ? fullUrl.substring(pathStart + 1) : "");
        return sb.toString();
    }

    static String getHostWithPort(NetworkRequest connection)
    {
        StringBuffer stringbuffer = new StringBuffer();
        String host;
        int i = connection.url.indexOf("http://");
        if(i == -1)
        {
            host = "";
        } else
        {
            int hostStart = i + "http://".length();
            int hostEnd = connection.url.indexOf("/", hostStart + 1);
            if(hostEnd == -1)
            {
                hostEnd = connection.url.length();
            }
            host = connection.url.substring(hostStart, hostEnd);
        }
        stringbuffer.append(host);
        if(stringbuffer.toString().indexOf(":") < 0)
        {
            stringbuffer.append(":80");
        }
        return stringbuffer.toString();
    }

    static Hashtable getHeaders(NetworkRequest connection)
    {
        return connection.headers;
    }

    static byte[] getPostData(NetworkRequest connection)
    {
        return connection.postData;
    }

    static void onWorkerDone(NetworkRequest connection, HttpDownloader httpdownloader)
    {
        if(connection.worker == httpdownloader)
        {
            connection.listener.onComplete(connection);
        } else
        {
            new StringBuffer().append("connThread=").append(connection.worker).append("  |  thread=").append(httpdownloader).toString();
        }
    }

    static 
    {
        log = TextBuilder.of("Connetion");
        debugMode = false;
    }
}
