package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Sends search requests over HTTP, parses the responses and keeps the
 * results and suggestions.
 */
public final class MusicSearchClient implements NetworkListener {
    private ObjectList items;
    private short cursor;
    private byte queryType;
    private short queryArg;
    private short totalCount;
    private short remaining;
    private byte state;
    private int sessionId;
    private NetworkRequest connection;
    private String[] suggestions;
    private String lastQuery;
    private byte retryCount;
    private short pageSize = 20;
    private Controller app;

    MusicSearchClient(Controller app) {
        this.app = app;
        items = new ObjectList();
    }

    /**
     * Starts a search, reusing the current results when the same query is
     * already loaded.
     */
    public final void search(String query, byte type, short page) {
        if (query.equals(lastQuery) && type == queryType && page == queryArg &&
                state != 3 &&
                items.size() > 0) {
            state = 2;
        } else {
            queryType = type;
            lastQuery = query;
            queryArg = page;
            items.clear();
            retryCount = 0;
            sendRequest(query, type, page);
        }
    }

    /**
     * Builds the search request and queues it.
     */
    private void sendRequest(String query, byte type, short page) {
        DownloadProtocol conn = new DownloadProtocol();

        try {
            conn.requestConfig(query, type, page, pageSize);

            byte[] data = conn.readQueuedPacket();
            sessionId = conn.getPacketId();

            releaseConnection(connection);

            connection = new NetworkRequest("http://api.example/query/handler.aspx",
                                            "POST", data, 30000L, 2,
                                            (byte) 5);
            connection.setListener(this);
            ConnectionPool.getInstance().add(connection);
            state = 1;
            ++retryCount;
        } catch (Exception e) {
            state = 3;
        }
    }

    private void releaseConnection(NetworkRequest request) {
        if (request != null) {
            request.close();
        }

        if (request == connection) {
            connection = null;
        }
    }

    public final void onError(NetworkRequest request,
                              int errorCode) {
        if (request == connection) {
            state = 3;
            releaseConnection(request);
        }
    }

    public final void onComplete(NetworkRequest request) {
        DataInputStream stream = request.getInputStream();

        try {
            int sessionAndCount[] = DownloadProtocol.readServerHeader(stream);

            if (sessionId != sessionAndCount[0] || connection != request) {
                return;
            }

            if (request.getState() == 4) {
                return;
            }

            if (sessionAndCount[1] > 0) {
                for (int i = 0; i < sessionAndCount[1]; ++i) {
                    short type = stream.readShort();

                    if (type == 1005) {
                        int blockLen = stream.readInt();

                        int statusCode = stream.readInt();
                        if (statusCode != 100) {
                            state = 3;
                            stream.readFully(new byte[blockLen - 4]);
                            continue;
                        }

                        items.clear();

                        short cursor = stream.readShort();
                        short totalCount = stream.readShort();
                        short remaining = stream.readShort();
                        byte queryType = stream.readByte();

                        short itemCount = stream.readShort();

                        Object[] entries = new Object[itemCount];

                        for (int j = 0; j < entries.length; ++j) {
                            byte entryType = stream.readByte();
                            TrackInfo track;
                            TrackMeta suggestion;

                            switch (entryType) {
                                case 1:
                                    stream.readInt();
                                    track = DownloadProtocol.readMusicInfo(stream);

                                    // Check if extra suggestion info follows
                                    byte hasExtra = stream.readByte();
                                    if (hasExtra > 0) {
                                        suggestion = readItem(stream);
                                        if (track != null) {
                                            track.setExtra(suggestion);
                                        }
                                    }

                                    if (track != null) {
                                        track.setChecksum((short) 1);
                                        entries[j] = track;
                                    }
                                    break;

                                case 2:
                                    suggestion = readItem(stream);
                                    if (suggestion != null) {
                                        entries[j] = suggestion;
                                    }
                                    break;

                                case 3:
                                    stream.readInt();
                                    track = DownloadProtocol.readMusicInfo(stream);
                                    if (track != null) {
                                        track.markQualityHigh((byte) 2);
                                        track.setChecksum((short) 1);
                                        entries[j] = track;
                                    }
                                    break;
                            }
                        }

                        items.clear();
                        int validCount;
                        for (validCount = 0;
                                validCount < entries.length;
                                ++validCount) {
                            if (entries[validCount] != null) {
                                items.add(entries[validCount]);
                                continue;
                            }
                            --remaining;
                        }

                        this.cursor = cursor;
                        this.totalCount = totalCount;
                        this.remaining = remaining;
                        this.queryType = queryType;
                        this.queryArg = cursor;

                        if (items.size() > 0) {
                            state = 2;
                        } else {
                            state = 4;
                        }
                        continue;
                    }

                    int skipLen = stream.readInt();
                    byte[] skipBuf = new byte[skipLen];
                    stream.readFully(skipBuf);
                }
            }
        } catch (IOException e) {
            state = 3;
        } catch (ErrorCodeException retryable) {
            if (retryCount < 2) {
                sendRequest(lastQuery, queryType, queryArg);
            } else {
                state = 3;
            }
        }
    }

    private static TrackMeta readItem(DataInputStream stream) throws IOException {
        int flag = stream.readInt();
        if (flag <= 0) {
            return null;
        }

        byte type = stream.readByte();
        String title = stream.readUTF();
        String artist = stream.readUTF();
        String url = stream.readUTF();
        String icon = stream.readUTF();
        String desc = stream.readUTF();

        return new TrackMeta(type, title, artist, url, desc, icon);
    }

    public final byte getState() {
        return state;
    }

    public final TrackMeta[] getItems() {
        TrackMeta[] result;

        if (items.size() != 0) {
            result = new TrackMeta[items.size()];

            for (int i = 0; i < result.length; ++i) {
                result[i] = (TrackMeta) items.get(i);
            }
        } else {
            result = null;
        }

        return result;
    }

    public final TrackInfo[] getEntries() {
        TrackInfo[] result;

        if (items.size() != 0) {
            result = new TrackInfo[items.size()];

            for (int i = 0; i < result.length; ++i) {
                result[i] = (TrackInfo) items.get(i);
            }
        } else {
            result = null;
        }

        return result;
    }

    public final void readSuggestions(DataInputStream stream) {
        try {
            int statusCode = stream.readInt();

            switch (statusCode) {
                case 100:

                    String[] result = null;
                    short count = stream.readShort();

                    if (count > 0) {
                        result = new String[count];

                        for (int i = 0; i < result.length; ++i) {
                            result[i] = stream.readUTF();
                        }

                        suggestions = result;
                    }
                    break;
            }
        } catch (IOException e) {
            // no-op
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
                // no-op
            }
        }
    }

    public final void assignEntry(TrackInfo track, TreeNode2 node) {
        app.getMusicStore().attachFile(track, node);
    }

    public final String[] getSuggestions() {
        return suggestions;
    }

    public final short getTotalCount() {
        return totalCount;
    }

    public final short getRemaining() {
        return remaining;
    }

    public final TreeNode2[] getVisiblePages() {
        TreeNode2[] nodes = app.getMusicStore().getDocs();
        ObjectList filtered = new ObjectList(nodes.length);

        for (int i = 0; i < nodes.length; ++i) {
            int type = nodes[i].getId();

            if (type != Controller.TYPE_DOWNLOADED &&
                    type != Controller.TYPE_LOCAL &&
                    type != Controller.TYPE_PLAYLIST) {
                filtered.add(nodes[i]);
            }
        }

        return (TreeNode2[]) filtered.toArray(
            new TreeNode2[filtered.size()]);
    }

    public final short getPageSize() {
        return pageSize;
    }

    public final short getCursor() {
        return cursor;
    }

    public final void reset() {
        if (connection != null) {
            connection.close();
            connection = null;
        }

        lastQuery = null;
        queryType = -1;
        queryArg = -1;
        totalCount = 0;
    }

    public final void addItem(TrackInfo track) {
        app.getPlayManager().playItem(track);
    }

    public final void removeItem(TrackInfo track) {
        app.getPlayManager().queueItem(track);
    }

    public final void removeItems(TrackInfo[] tracks) {
        app.getPlayManager().queueItemsGlobal(tracks);
    }

    public final void assignEntries(TrackInfo[] tracks, TreeNode2 node) {
        app.getMusicStore().attachFiles(tracks, node);
    }
}
