/*
 * Fetches pages from a remote service and turns each reply into a parsed Resource. Requests are
 * wrapped through DownloadProtocol, and one NetworkRequest at a time is queued on the connection
 * pool. The previous page's title is pushed onto a history stack for back navigation. onComplete
 * parses the reply, stores it as lastResult and sets a ready flag that the caller polls with
 * consumeReadyFlag. Failures reach the listener as event 1. Only the latest request counts;
 * replies and errors from a replaced request are ignored.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class RemoteDataLoader implements NetworkListener {

    /**
     * The only request whose callbacks are acted on; startRequest closes and replaces it.
     */
    private NetworkRequest currentRequest;
    private Resource lastResult;
    /**
     * Set by onComplete and cleared by consumeReadyFlag, so each parsed result is reported once.
     */
    private boolean resultReady;
    private int layoutWidth;

    /**
     * Stack of earlier pages, pushed in startRequest and popped by loadPrevious.
     */
    private ObjectList history = new ObjectList();

    private ValueListener listener;

    public final void cancelRequest() {
        if (currentRequest != null) {
            currentRequest.close();
            currentRequest = null;
        }
    }

    public final void reset() {
        cancelRequest();
        history.clear();
        if (lastResult != null) {
            lastResult.clearAll();
            lastResult = null;
        }
    }

    public final void setListener(ValueListener newListener) {
        listener = newListener;
    }

    /**
     * Pops the newest history entry and requests it without pushing, so going back does not grow
     * the stack. Returns false when the stack is empty.
     */
    public final boolean loadPrevious() throws IOException, ErrorCodeException {
        if (history.size() >= 1) {
            NamedData previous = (NamedData) history.removeAt(history.size() - 1);
            startRequest(previous.getName(), previous.getData(), true);
            return true;

        }
        return false;
    }


    public final void resendRequest(Resource pageInfo) throws IOException, ErrorCodeException {
        startRequest(pageInfo.getTitle(), null, true);
    }

    public final void sendRequest(String url, byte[] data) throws IOException, ErrorCodeException {
        startRequest(url, data, false);
    }

    /**
     * skipHistory is true for back and reload requests, so they don't push the current page. The
     * push happens only after the new request is built, so an exception while building leaves
     * history unchanged.
     */
    private void startRequest(String url, byte[] data, boolean skipHistory) throws IOException, ErrorCodeException {
        if (currentRequest != null) {
            currentRequest.close();
        }
        currentRequest = null;

        DownloadProtocol protocol = new DownloadProtocol();
        protocol.requestPage(url, data);
        byte[] body = protocol.buildPacket();
        // A null packet means there is no body, so GET is used; otherwise POST.
        String method = body == null ? "GET" : "POST";

        currentRequest = new NetworkRequest("http://musicserver.example/app/service.aspx",
                method,
                body,
                30000L,
                2,
                (byte) 1);
        currentRequest.setListener(this);

        if (lastResult != null && !skipHistory) {
            NamedData record = new NamedData(
                    lastResult.getTitle(),
                    null);
            history.add(record);
        }
        ConnectionPool.getInstance().add(currentRequest);
    }

    public final void onError(NetworkRequest request, int error) {
        if (listener != null && request == currentRequest) {
            listener.onEvent((byte) 1, null);
        }
    }

    /**
     * Ignores requests in state 4 and replies to a replaced request. The reply's server header, a
     * short and an int are read and discarded. A status int follows: 100 parses the payload, 101
     * reports failure, and any other value does nothing.
     */
    public final void onComplete(NetworkRequest request) {
        if (request.getState() == 4) {
            return;
        }
        if (request != currentRequest) {
            return;
        }

        DataInputStream input = request.getInputStream();
        try {
            DownloadProtocol.readServerHeader(input);
            input.readShort();
            input.readInt();
            switch (input.readInt()) {
                case 100: {
                    lastResult = RemoteDataLoader.parseDataStream(input, layoutWidth);
                    resultReady = true;
                    break;
                }
                case 101: {
                    notifyFailure();
                    break;
                }
            }

        } catch (ErrorCodeException ex) {
            if (request.hasRetriesLeft()) {
                try {
                    ConnectionPool.getInstance().add(request);
                    return;
                } catch (ErrorCodeException ecx) {
                }
            }
            notifyFailure();
        } catch (Exception ex) {
            notifyFailure();
        }
        return;
    }

    /**
     * Parses a raw stream directly through WmlParser at the given width, without the title,
     * objects and images header that parseDataStream reads first.
     */
    public static Resource parseStream(InputStream in, int layoutWidth) {
        try {
            Resource content = new Resource();
            content.setWidth(layoutWidth);
            content.setStream(in);

            WmlParser.create().parseDeck(content);
            return content;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Payload order is: title, markup text, a byte count of keyed objects (type 2 actions, and
     * type 1 tracks with an optional extra action), a byte count of keyed images, then a byte
     * count of text lines. Each object carries an int length; a zero-length entry consumes only
     * its key, type and length.
     */
    public static Resource parseDataStream(DataInputStream in, int layoutWidth) throws IOException, ErrorCodeException {
        try {
            Resource content = new Resource();
            content.setWidth(layoutWidth);
            content.setTitle(in.readUTF());
            String data = in.readUTF();

            int k, imageLength, length;
            byte type, hasExtra;

            byte count = in.readByte();
            for (k = 0; k < count; k++) {
                String key = in.readUTF();

                type = in.readByte();
                length = in.readInt();
                if (length > 0) {
                    switch (type) {
                        case 2: {
                            TrackMeta action = DownloadProtocol.readActionInfo(in);
                            content.putObject(String.valueOf(key), action);
                            in.readByte();
                            break;
                        }
                        case 1: {
                            TrackInfo track = DownloadProtocol.readMusicInfo(in);
                            hasExtra = in.readByte();
                            if (hasExtra > 0) {
                                in.readInt();
                                TrackMeta extra = DownloadProtocol.readActionInfo(in);
                                if (track != null) {
                                    track.setExtra(extra);
                                }
                            }
                            if (track != null) {
                                track.setChecksum((short) 2);
                                content.putObject(String.valueOf(key), track);
                            }
                            break;
                        }
                    }
                }
            }

            // images gets one slot per declared image; slots with zero length stay null and are
            // not added to content.
            int imageCount = in.readByte();
            Image[] images = new Image[imageCount];
            for (k = 0; k < imageCount; k++) {
                String imageKey = in.readUTF();
                imageLength = in.readInt();
                if (imageLength > 0) {
                    byte[] bytes = readBytes(in, imageLength);
                    images[k] = Image.createImage(bytes, 0, bytes.length);
                    content.putImage(imageKey, images[k]);
                }
            }

            String[] lines = new String[in.readByte()];
            for (k = 0; k < lines.length; k++) {
                lines[k] = in.readUTF();
            }

            // The markup is re-encoded as UTF-8 and parsed last, after the objects and images are
            // already stored in content.
            ByteArrayInputStream input = new ByteArrayInputStream(data.getBytes("UTF-8"));
            content.setStream(input);

            WmlParser.create().parseDeck(content);
            return content;
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Reads exactly length bytes in chunks of at most 4096, because one read may return fewer; end
     * of stream first throws EOFException. For example, length 10000 needs at least three reads:
     * 4096, 4096 and 1808.
     */
    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private void notifyFailure() {
        if (listener != null) {
            listener.onEvent((byte) 1, null);
        }
    }

    /**
     * Returns true once per ready result and clears the flag; returns false otherwise.
     */
    public final boolean consumeReadyFlag() {
        if (resultReady) {
            resultReady = false;
            return true;
        }
        return resultReady;
    }

    public final Resource getLastResult() {
        return lastResult;
    }

    /**
     * Applies only to results parsed after this call.
     */
    public final void setLayoutWidth(int width) {
        layoutWidth = width;
    }
}
