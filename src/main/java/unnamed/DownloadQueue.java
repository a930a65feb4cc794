/*
 * Runs the download queue held as the TYPE_DOWNLOAD_LIST list of the download store, with at most
 * one active Downloader at a time. The Downloader reports back through onDownloaderEvent; a
 * finished task becomes a saved track in the music store's DOWNLOADED and LOCAL lists, and the
 * next queue head is started. currentIndex mirrors the active task's position in the queue and is
 * pushed to the listener as event 4 on every recompute. Adding tasks can auto-start the queue when
 * nothing is streaming and the auto-download setting is 0, and the remaining methods pass
 * music-store edits and playback through to the Controller's services.
 */
package unnamed;

public final class DownloadQueue {
    private TextBuilder log = TextBuilder.of("DownloadManager");
    /**
     * Queue of pending TrackFile tasks, persisted by the download store.
     */
    private Playlist queueList;
    /**
     * Music-store list that receives each finished download.
     */
    private Playlist downloadedList;
    private Downloader activeTask;
    /**
     * Position of activeTask in queueList, or -1 when nothing is running or it is not found.
     */
    private int currentIndex = -1;
    private Controller controller;
    private DownloadScreen listener;

    /**
     * Requires the Controller's stores to already exist; the Controller builds them before
     * creating this queue.
     */
    DownloadQueue(Controller controller) {
        this.controller = controller;
        this.queueList = this.controller.getDownloadStore().findDocById(Controller.TYPE_DOWNLOAD_LIST);
        this.downloadedList = this.controller.getMusicStore().findDocById(Controller.TYPE_DOWNLOADED);
    }

    /**
     * Returns null rather than an empty array when the queue list reports no children.
     */
    public final TrackFile[] getQueued() {
        BaseElement[] children = this.queueList.getChildren();
        if (children != null) {
            TrackFile[] tracks = new TrackFile[children.length];
            for (int i = 0; i < tracks.length; i++) {
                tracks[i] = (TrackFile) children[i];
            }
            return tracks;
        }
        return null;
    }

    public final TrackInfo[] getDownloaded() {
        BaseElement[] children = this.downloadedList.getChildren();
        if (children != null) {
            TrackInfo[] infos = new TrackInfo[children.length];
            for (int i = 0; i < infos.length; i++) {
                infos[i] = (TrackInfo) children[i];
            }
            return infos;
        }
        return null;
    }

    /**
     * The index is recomputed after starting so the listener sees where the running task sits.
     */
    public final void startDownloadAt(int i) throws ErrorCodeException {
        TrackFile task = (TrackFile) this.queueList.getChild(i);
        startDownloadFor(task);
        updateIndex();
    }

    /**
     * A null task is ignored; otherwise any active download of a different task, or of the same
     * task in a state other than 2, is stopped with the queue saved and replaced by a new
     * Downloader.
     */
    private void startDownloadFor(TrackFile task) throws ErrorCodeException {
        if (task != null) {
            // Playback is cleaned up before any download starts.
            controller.getPlayManager().cleanup();
            if (activeTask != null) {
                if (task != activeTask.getTask()) {
                    stopTask(activeTask, true);
                } else if (activeTask.getState() == 2) {
                    activeTask.start();
                    return;
                } else {
                    stopTask(activeTask, true);
                }
            }
            activeTask = new Downloader(task, this);
            activeTask.start();
        }
    }

    /**
     * Null is accepted; the active slot and index change only when the stopped downloader is the
     * active one.
     */
    private void stopTask(Downloader downloader, boolean saveQueue) {
        if (downloader != null) {
            downloader.cleanup();
            if (saveQueue) {
                persistQueue();
            }
            if (activeTask == downloader) {
                activeTask = null;
                updateIndex();
            }
        }
    }

    private void persistQueue() {
        controller.getDownloadStore().saveFiles();
    }

    public final void deleteAt(int i) {
        TrackFile task = (TrackFile) this.queueList.getChild(i);
        if (activeTask != null) {
            TrackFile running = activeTask.getTask();
            if (running == task) {
                // The queue is not saved here because the task is detached from the list right
                // after.
                stopTask(activeTask, false);
            }
        }
        try { controller.getDownloadStore().detachFile(task, this.queueList, false); } catch (java.io.IOException e) { } // list only: no file I/O
        updateIndex();
    }

    /**
     * Stops any running download without saving the queue, then empties the queue list.
     */
    public final void clearQueue() {
        stopTask(activeTask, false);
        controller.getDownloadStore().detachAllFiles(queueList);
    }

    /**
     * Codes handled: 1 means the active task finished, 2 and 3 stop it after notifying the
     * listener, 5 only saves the queue; any other code is ignored.
     */
    public final void onDownloaderEvent(byte cmd) {
        switch (cmd) {
            case 1:
                if (this.activeTask != null) {
                    Downloader finished = this.activeTask;
                    TrackFile done = finished.getTask();
                    // Turn the finished download into a saved track of the music store
                    TrackInfo saved = Controller.getInstance().getMusicStore().createFile();
                    saved.setEnabled(true);
                    saved.setPerformerAndTitle(done.getArtist(), done.getTitle());
                    saved.setSingle(done.getMp3Path(), done.getQualityLabel(), done.getSeconds(), done.getTotalBytes());
                    saved.setExtra(done.getExtra());
                    saved.setLocation(done.getLocation());
                    saved.markSourceAsFile((byte) 2);
                    this.controller.getMusicStore().attachFile(saved, this.downloadedList);
                    // The listener gets event 1 with the old index before the task leaves the
                    // queue, so that index still names the finished row; the index is then
                    // cleared.
                    if (this.listener != null) {
                        this.listener.onEvent((byte) 1, this.currentIndex);
                        this.currentIndex = -1;
                    }
                    try { this.controller.getDownloadStore().detachFile(done, this.queueList, false); } catch (java.io.IOException e) { } // list only: no file I/O
                    this.controller.getMusicStore().attachFile(saved, this.controller.getMusicStore().findDocById(Controller.TYPE_LOCAL));
                    stopTask(finished, false);
                    // After the finished task is detached, the head of the queue is the next
                    // pending task; a failure to start it is ignored.
                    if (this.queueList.getChildCount() > 0) {
                        try {
                            startDownloadFor((TrackFile) this.queueList.getChildren()[0]);
                        } catch (Exception e2) {
                        }
                    }
                    updateIndex();
                    return;
                }
                return;
            // The listener gets the raw code and current index; the active task is then stopped
            // and the queue saved.
            case 2:
            case 3:
                if (this.listener != null) {
                    this.listener.onEvent(cmd, this.currentIndex);
                }
                stopTask(this.activeTask, true);
                return;
            case 5:
                persistQueue();
                return;
            default:
                return;
        }
    }

    /**
     * Sends event 6 with the old index, then stops the task; stopTask's updateIndex follows with
     * event 4 carrying -1.
     */
    public final void pauseCurrent() {
        if (activeTask != null) {
            activeTask.pause();
            if (listener != null) {
                listener.onEvent((byte) 6, currentIndex);
            }
            currentIndex = -1;
            stopTask(activeTask, true);
        }
    }

    public final byte getCurrentPercent() {
        if (activeTask != null) {
            return activeTask.getPercent();
        }
        return (byte) 0;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Identity search for the running task in the queue, then always notifies the listener with
     * event 4, even when the index is unchanged.
     */
    private void updateIndex() {
        int i = -1;
        if (activeTask != null) {
            TrackFile running = this.activeTask.getTask();
            BaseElement[] children = this.queueList.getChildren();
            for (int j = 0; j < this.queueList.getChildCount(); j++) {
                if (children[j] == running) {
                    i = j;
                    break;
                }
            }
        }
        this.currentIndex = i;
        if (this.listener != null) {
            this.listener.onEvent((byte) 4, this.currentIndex);
        }
    }

    public final void addSong(TrackInfo node, Playlist parent) {
        controller.getMusicStore().attachFile(node, parent);
    }

    public final void addSongs(TrackInfo[] nodes, Playlist parent) {
        controller.getMusicStore().attachFiles(nodes, parent);
    }

    public final void playSongs(TrackInfo[] nodes) {
        controller.getPlayManager().playItems(nodes);
    }

    /**
     * Tracks toTask maps to null are dropped; the survivors go to the queue in one call.
     */
    public final void downloadAll(TrackInfo[] nodes) {
        ObjectList objectList = new ObjectList(nodes.length);
        for (int i = 0; i < nodes.length; i++) {
            TrackFile toTask = toTask(nodes[i]);
            if (toTask != null) {
                objectList.add(toTask);
            }
        }
        if (objectList.size() > 0) {
            TrackFile[] tasks = new TrackFile[objectList.size()];
            objectList.toArray(tasks);
            controller.getDownloadStore().attachFiles(tasks, queueList);
        }
        // Auto-start happens only when nothing is streaming and the auto-download setting is 0.
        if (!Controller.getInstance().getPlayManager().isStreaming()) {
            if (controller.getSettings().getAutoDownload() == 0) {
                Controller.getInstance().getDownloadManager().resumePending();
            }
        }
    }

    public final void download(TrackInfo source) {
        TrackFile toTask = toTask(source);
        if (toTask != null) {
            controller.getDownloadStore().attachFile(toTask, queueList);
        }
        if (!Controller.getInstance().getPlayManager().isStreaming()) {
            if (controller.getSettings().getAutoDownload() == 0) {
                Controller.getInstance().getDownloadManager().resumePending();
            }
        }
    }

    // Returns the queued task for a remote track, creating one if none is queued yet
    private TrackFile toTask(TrackInfo track) {
        TrackFile trackFile = null;
        // Only source type 1 yields a task; any other source returns null and is not queued.
        if (track.getSourceType() == 1) {
            BaseElement[] children = this.queueList.getChildren();
            TrackFile queued = null;
            int i = 0;
            while (i < this.queueList.getChildCount()) {
                TrackFile candidate = (TrackFile) children[i];
                // A queued task matches when its server path equals the track's current name.
                if (candidate.getServerPath().equals(track.getCurrentName())) {
                    queued = candidate;
                    break;
                }
                i++;
            }
            trackFile = queued;
            if (queued == null) {
                return new TrackFile(track, controller.getSettings().getDownloadDir());
            }
        }
        return trackFile;
    }

    /**
     * With deleteFile the track and its data go through the music store by current name; otherwise
     * it is only removed from the downloaded list.
     */
    public final void removeDownloaded(TrackInfo track, boolean deleteFile) throws java.io.IOException {
        if (deleteFile) {
            controller.getMusicStore().deleteFileWithData(track, track.getCurrentName());
        } else {
            controller.getMusicStore().detachFile(track, downloadedList, false);
        }
    }

    /**
     * The names array is parallel to infos, so names[i] belongs to infos[i].
     */
    public final void removeAllDownloaded(TrackInfo[] infos, boolean deleteFile) throws java.io.IOException {
        if (deleteFile) {
            String[] strArr = new String[infos.length];
            for (int i = 0; i < infos.length; i++) {
                strArr[i] = infos[i].getCurrentName();
            }
            controller.getMusicStore().deleteFilesWithData(infos, strArr);
            return;
        }
        controller.getMusicStore().detachFiles(infos, downloadedList, false);
    }

    public final void updateTags(TrackInfo song, String title, String artist) {
        song.setTitle(title);
        song.setPerformer(artist);
        controller.getMusicStore().saveFiles();
    }

    /**
     * 5 stands for no active download; other values come from the Downloader.
     */
    public final byte getState() {
        if (activeTask == null) {
            return 5;
        }
        return activeTask.getState();
    }

    /**
     * Drops the PLAYLIST, DOWNLOADED and LOCAL lists (ids 1, 3 and 4), so DEFAULT (id 5) and any
     * other list are kept.
     */
    public final Playlist[] getUserLists() {
        Playlist[] docs = controller.getMusicStore().getDocs();
        ObjectList objectList = new ObjectList(docs.length);
        for (int i = 0; i < docs.length; i++) {
            int id = docs[i].getId();
            if (!(id == Controller.TYPE_DOWNLOADED || id == Controller.TYPE_LOCAL || id == Controller.TYPE_PLAYLIST)) {
                objectList.add(docs[i]);
            }
        }
        return (Playlist[]) objectList.toArray(new Playlist[objectList.size()]);
    }

    /**
     * Bytes are read from Downloader's static counter, and only while a task is active; otherwise
     * 0.
     */
    public final int getCurrentBytes() {
        if (activeTask != null) {
            return Downloader.getCurrentBytes();
        }
        return 0;
    }

    public final void setListener(DownloadScreen downloadScreen) {
        this.listener = downloadScreen;
    }

    /**
     * Does nothing when the queue is empty or a task already runs; it resumes at currentIndex when
     * that is within the queue, else at index 0, and ignores start errors.
     */
    public final void resumePending() {
        if (queueList.getChildCount() > 0) {
            if (activeTask == null) {
                try {
                    if (currentIndex < 0 || currentIndex >= queueList.getChildCount()) {
                        startDownloadAt(0);
                    } else {
                        startDownloadAt(currentIndex);
                    }
                } catch (ErrorCodeException e) {
                }
            }
        }
    }
}
