/*
 * Runs paged music searches over HTTP and holds the parsed page for the UI. search either keeps
 * the loaded page or calls sendRequest, which queues a NetworkRequest with this object as its
 * listener. onComplete and onError then report back, but only the request held in activeRequest
 * may change state. Callers poll getState and then read getTracks, getActions, the page counters
 * or getSuggestions. The remaining methods pass tracks and playlists on to the controller's music
 * store and play manager.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Sends search requests over HTTP, parses the responses and keeps the
 * results and suggestions.
 */
public final class MusicSearchClient implements NetworkListener {
    /**
     * Parsed entries of the current page, as TrackInfo or TrackMeta objects. Slots that failed to
     * parse are left out.
     */
    private ObjectList items;
    private short currentPage;
    private byte queryType;
    private short queryPage;
    private short pageCount;
    private short resultCount;
    /**
     * Progress code read through getState. It is 1 once a request is queued, 2 when a page with
     * entries is loaded, 4 when the page loaded empty, and 3 after any failure.
     */
    private byte state;
    /**
     * Id of the last built packet. A response whose header carries another id is ignored.
     */
    private int packetId;
    private NetworkRequest activeRequest;
    private String[] suggestions;
    private String lastQuery;
    /**
     * Number of requests sent for the current query, used to limit retries in onComplete.
     */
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
        // The loaded page is reused only if the query, type and page all match, the last attempt
        // did not end in state 3, and it produced entries. In that case state 2 is set at once,
        // with no network call.
        if (query.equals(lastQuery) && type == queryType && page == queryPage &&
                state != 3 &&
                items.size() > 0) {
            state = 2;
        } else {
            queryType = type;
            lastQuery = query;
            queryPage = page;
            // Old entries and the retry count are cleared before sending, so a new query starts
            // from its first attempt.
            items.clear();
            retryCount = 0;
            sendRequest(query, type, page);
        }
    }

    /**
     * Builds the search request and queues it.
     */
    private void sendRequest(String query, byte type, short page) {
        DownloadProtocol protocol = new DownloadProtocol();

        try {
            protocol.requestSearch(query, type, page, pageSize);

            byte[] data = protocol.buildPacket();
            // The packet id is taken after building so onComplete can match the response to this
            // request.
            packetId = protocol.getPacketId();

            // The earlier request is closed first so an older response cannot replace this query's
            // results. releaseRequest also clears activeRequest.
            releaseRequest(activeRequest);

            activeRequest = new NetworkRequest("http://api.example/query/handler.aspx",
                                            "POST", data, 30000L, 2,
                                            (byte) 5);
            activeRequest.setListener(this);
            ConnectionPool.getInstance().add(activeRequest);
            // State 1 and the retry count change only after queuing succeeds. Any exception while
            // building or queuing sets state 3 instead.
            state = 1;
            ++retryCount;
        } catch (Exception e) {
            state = 3;
        }
    }

    /**
     * Closes the given request, accepting null, and forgets it if it is the active one.
     */
    private void releaseRequest(NetworkRequest request) {
        if (request != null) {
            request.close();
        }

        if (request == activeRequest) {
            activeRequest = null;
        }
    }

    public final void onError(NetworkRequest request,
                              int errorCode) {
        // Errors from a request that was replaced or released are ignored.
        if (request == activeRequest) {
            state = 3;
            releaseRequest(request);
        }
    }

    public final void onComplete(NetworkRequest request) {
        DataInputStream stream = request.getInputStream();

        try {
            // The header gives the packet id in its first slot and the number of command blocks in
            // its second.
            int header[] = DownloadProtocol.readServerHeader(stream);

            // Responses to superseded requests are dropped without touching state.
            if (packetId != header[0] || activeRequest != request) {
                return;
            }

            if (request.getState() == 4) {
                return;
            }

            if (header[1] > 0) {
                for (int i = 0; i < header[1]; ++i) {
                    // Each block starts with a short command and an int length. Only command 1005
                    // is parsed; any other block has its length in bytes skipped.
                    short cmd = stream.readShort();

                    if (cmd == 1005) {
                        int blockLen = stream.readInt();

                        int statusCode = stream.readInt();
                        // blockLen counts the status int, so a status other than 100 skips the
                        // remaining blockLen - 4 bytes. It marks state 3 and moves on to the next
                        // block.
                        if (statusCode != 100) {
                            state = 3;
                            stream.readFully(new byte[blockLen - 4]);
                            continue;
                        }

                        items.clear();

                        // These locals shadow the fields and are copied in only after the whole
                        // list parses, so an IOException mid-list keeps the old counters.
                        short currentPage = stream.readShort();
                        short pageCount = stream.readShort();
                        short resultCount = stream.readShort();
                        byte queryType = stream.readByte();

                        short itemCount = stream.readShort();

                        Object[] entries = new Object[itemCount];

                        for (int j = 0; j < entries.length; ++j) {
                            byte entryType = stream.readByte();
                            TrackInfo track;
                            TrackMeta action;

                            // Entry type 1 is a track with an optional action attached, 2 is a
                            // standalone action, and 3 is a track passed through markQualityHigh.
                            // Any other type leaves its slot null.
                            switch (entryType) {
                                case 1:
                                    // The leading int is read and discarded before the track
                                    // record.
                                    stream.readInt();
                                    track = DownloadProtocol.readMusicInfo(stream);

                                    // Check if extra action info follows
                                    byte hasExtra = stream.readByte();
                                    // A positive marker byte means an action record follows. It is
                                    // read even when the track is null, so later entries start at
                                    // the right place.
                                    if (hasExtra > 0) {
                                        action = readActionInfo(stream);
                                        if (track != null) {
                                            track.setExtra(action);
                                        }
                                    }

                                    if (track != null) {
                                        track.setChecksum((short) 1);
                                        entries[j] = track;
                                    }
                                    break;

                                case 2:
                                    action = readActionInfo(stream);
                                    if (action != null) {
                                        entries[j] = action;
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
                        // Null slots are dropped, and each one lowers resultCount. With 20 slots,
                        // 2 of them null and a reported count of 57, items gets 18 entries and
                        // resultCount becomes 55.
                        for (validCount = 0;
                                validCount < entries.length;
                                ++validCount) {
                            if (entries[validCount] != null) {
                                items.add(entries[validCount]);
                                continue;
                            }
                            --resultCount;
                        }

                        this.currentPage = currentPage;
                        this.pageCount = pageCount;
                        this.resultCount = resultCount;
                        this.queryType = queryType;
                        // queryPage takes the page the server returned, and that is what the reuse
                        // check in search compares against.
                        this.queryPage = currentPage;

                        // An empty list gives state 4 rather than 2.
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
            // Resends the same query while fewer than two requests have been sent. The first send
            // already counts as one, so a query gets at most one retry before state 3.
            if (retryCount < 2) {
                sendRequest(lastQuery, queryType, queryPage);
            } else {
                state = 3;
            }
        }
    }

    /**
     * Returns null when the leading int is zero or negative, reading nothing further. The strings
     * are read as title, artist, url, icon, desc but passed to TrackMeta as title, artist, url,
     * desc, icon.
     */
    private static TrackMeta readActionInfo(DataInputStream stream) throws IOException {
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

    /**
     * Casts every item to TrackMeta, so the page must hold only action entries. An empty page
     * gives null rather than an empty array.
     */
    public final TrackMeta[] getActions() {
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

    /**
     * Casts every item to TrackInfo, so the page must hold only track entries. An empty page gives
     * null.
     */
    public final TrackInfo[] getTracks() {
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

    /**
     * Only status 100 with a positive count replaces the stored suggestions. Any other status, a
     * zero count or an IOException keeps the previous array, and the stream is closed in every
     * case.
     */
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

    public final void addTrackToList(TrackInfo track, Playlist node) {
        app.getMusicStore().attachFile(track, node);
    }

    public final String[] getSuggestions() {
        return suggestions;
    }

    public final short getPageCount() {
        return pageCount;
    }

    public final short getResultCount() {
        return resultCount;
    }

    /**
     * Returns the store's playlists in their original order, except those whose id is
     * TYPE_DOWNLOADED, TYPE_LOCAL or TYPE_PLAYLIST.
     */
    public final Playlist[] getVisiblePages() {
        Playlist[] nodes = app.getMusicStore().getDocs();
        ObjectList filtered = new ObjectList(nodes.length);

        for (int i = 0; i < nodes.length; ++i) {
            int type = nodes[i].getId();

            if (type != Controller.TYPE_DOWNLOADED &&
                    type != Controller.TYPE_LOCAL &&
                    type != Controller.TYPE_PLAYLIST) {
                filtered.add(nodes[i]);
            }
        }

        return (Playlist[]) filtered.toArray(
            new Playlist[filtered.size()]);
    }

    public final short getPageSize() {
        return pageSize;
    }

    public final short getCurrentPage() {
        return currentPage;
    }

    /**
     * Closes the pending request and clears the query keys, so the next search always sends.
     * pageCount is zeroed; items, state, currentPage and resultCount keep their values.
     */
    public final void reset() {
        if (activeRequest != null) {
            activeRequest.close();
            activeRequest = null;
        }

        lastQuery = null;
        queryType = -1;
        queryPage = -1;
        pageCount = 0;
    }

    /**
     * playTrack, queueTrack, queueTracks and the list methods only forward to the controller's
     * play manager and music store.
     */
    public final void playTrack(TrackInfo track) {
        app.getPlayManager().playItem(track);
    }

    public final void queueTrack(TrackInfo track) {
        app.getPlayManager().queueItem(track);
    }

    public final void queueTracks(TrackInfo[] tracks) {
        app.getPlayManager().queueItems(tracks);
    }

    public final void addTracksToList(TrackInfo[] tracks, Playlist node) {
        app.getMusicStore().attachFiles(tracks, node);
    }
}
