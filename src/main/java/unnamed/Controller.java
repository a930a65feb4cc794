/*
 * Builds and holds, as a lazily created singleton, every app-wide service: two document stores,
 * settings, playback, search, hosts, storage, page loading, the grid model, ads and, only when
 * storage works, the download queue. Construction runs in a fixed order: storage is probed first,
 * then the stores are opened and seeded, then the services are created, and last a device id is
 * loaded or generated and persisted. The static fields storageAvailable, storagePath and imei are
 * shared with other code. A single network session can be started once per instance and is marked
 * ended when sending fails.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public final class Controller {
    private static final TextBuilder T = TextBuilder.of("controler");
    // Counter that hands out the ids of the built-in lists
    private static byte typeCounter = (byte) 1;

    public static final short TYPE_PLAYLIST = (short) 1;
    /**
     * Static initializers run in textual order from typeCounter = 1, so each constant
     * pre-increments it: DOWNLOAD_LIST gets 2, DOWNLOADED 3, LOCAL 4 and DEFAULT 5, all distinct
     * from PLAYLIST's 1.
     */
    public static final short TYPE_DOWNLOAD_LIST = (short) (typeCounter = (byte) (typeCounter + 1));
    public static final short TYPE_DOWNLOADED = (short) (typeCounter = (byte) (typeCounter + 1));
    public static final short TYPE_LOCAL = (short) (typeCounter = (byte) (typeCounter + 1));
    public static final short TYPE_DEFAULT = (short) (typeCounter = (byte) (typeCounter + 1));

    static {
        // Moves the counter on to 6 once DEFAULT has taken 5.
        typeCounter++;
    }

    /**
     * Created once by getInstance under the lock; null until the first call.
     */
    private static Controller controller = null;
    private DocumentManager musicStore;
    private DocumentManager downloadStore;
    private Settings settings;
    private PlayManager playManager;
    private DownloadQueue downloadManager;
    private HostManager hostManager;
    private DocumentIndexManager playlistIndex;
    private MusicSearchClient searchClient;
    private StorageManager storageManager;
    private RemoteDataLoader pageLoader;
    /**
     * Written by checkStorage; false after any failure while probing the storage path or root
     * sizes.
     */
    static boolean storageAvailable = false;
    static String storagePath;
    private NineGridModel nineGrid;
    private AdManager adManager;
    /**
     * Filled by loadImei during construction; it is empty only before the singleton exists.
     */
    public static String imei = "";
    public static String deviceModel = "MIDP2.0_NOKIA208_NK208-03.00.00";
    private MusicRequest session;
    private boolean started = false;
    private static final String[] musicFileNames = new String[]{"musicFiles.ggmusic", "musicDocs.ggmusic"};
    private static final String[] downloadFileNames = new String[]{"downloadFiles.ggmusic", "downloadDocs.ggmusic"};
    private boolean musicAvailable = true;
    private boolean downloadAvailable = true;
    private boolean sessionEnded = false;
    /**
     * True when no stored id could be read, so a new one was generated during this run.
     */
    private boolean imeiGenerated;
    private static Object lock = new Object();

    /**
     * Both DocumentManagers take the storage path and availability flags, so checkStorage must run
     * before they are created.
     */
    private Controller() {
        System.gc();
        checkStorage();
        this.musicStore = new DocumentManager(this.musicAvailable, storagePath, "docfile", musicFileNames);
        this.downloadStore = new DocumentManager(this.downloadAvailable, storagePath, "downloadDocFile", downloadFileNames);
        // A store that is not ready after opening gets its built-in lists; the music store gets
        // four, and only the DEFAULT list is created with the true flag.
        if (!this.musicStore.ready) {
            this.musicStore.addDocs(new Playlist[]{new Playlist("Плейлист", TYPE_PLAYLIST, false), new Playlist("Список загрузок ", TYPE_DOWNLOADED, false), new Playlist("Файл из ФС", TYPE_LOCAL, false), new Playlist("Список по умолчанию", TYPE_DEFAULT, true)});
        }
        if (!this.downloadStore.ready) {
            this.downloadStore.addDoc(new Playlist("Список загрузок ", TYPE_DOWNLOAD_LIST, false));
        }
        this.settings = new Settings();
        this.playManager = new PlayManager(this);
        this.playlistIndex = new DocumentIndexManager(this);
        this.searchClient = new MusicSearchClient(this);
        this.hostManager = new HostManager();
        this.storageManager = new StorageManager();
        this.pageLoader = new RemoteDataLoader();
        this.nineGrid = new NineGridModel();
        this.adManager = new AdManager();
        // Without storage no queue exists, and getDownloadManager returns null for the life of the
        // singleton.
        if (storageAvailable) {
            this.downloadManager = new DownloadQueue(this);
        }
        loadImei();
    }

    /**
     * Double-checked creation: the unsynchronized test skips the lock once the instance exists,
     * and the second test inside the lock stops two threads from both constructing one.
     */
    public static Controller getInstance() {
        if (controller == null) {
            synchronized (lock) {
                if (controller == null) {
                    controller = new Controller();
                }
            }
        }
        return controller;
    }

    /**
     * Assumes storage works, then clears the flag on any failure except SecurityException, which
     * propagates out of the constructor and getInstance.
     */
    private void checkStorage() {
        storageAvailable = true;
        try {
            StorageManager.initStoragePath();
            storagePath = StorageManager.savePath;
            StorageManager.getRootSizes();
        } catch (ErrorCodeException e) {
            storageAvailable = false;
        } catch (SecurityException e2) {
            throw e2;
        } catch (Exception e3) {
            storageAvailable = false;
        }
        // The per-store flags can only be narrowed here: a store stays available only if it was
        // and storage is too.
        this.musicAvailable = storageAvailable && this.musicAvailable;
        this.downloadAvailable = storageAvailable && this.downloadAvailable;
    }

    /**
     * A stored id is reused as read; otherwise a new one is generated, flagged through
     * imeiGenerated and written back to the "totalInfoDb" record store.
     */
    private void loadImei() {
        RecordStore recordStore = new RecordStore("totalInfoDb", 1);
        byte[] data = null;
        boolean needsSave = false;
        try {
            data = recordStore.read("imei");
        } catch (Exception e) {
            // data stays null after a failed read, so the else branch below also runs, generating
            // again and saving that value.
            imei = generateFallbackImei();
        }
        if (data != null) {
            this.imeiGenerated = false;
            try {
                imei = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e2) {
                imei = generateFallbackImei();
                needsSave = true;
            }
        } else {
            this.imeiGenerated = true;
            imei = generateFallbackImei();
            needsSave = true;
        }
        if (needsSave) {
            // Only ids about to be saved get spaces replaced by dashes; an id read from the store
            // is used exactly as stored.
            imei = StringUtils.replaceAll(imei, " ", "-");
            byte[] bytes;
            try {
                bytes = imei.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e3) {
                bytes = imei.getBytes();
            }
            try {
                // A failed write is ignored, so the id still serves this run but a new one is
                // generated on the next start.
                recordStore.write("imei", bytes);
            } catch (Exception e4) {
            }
        }
        try {
            recordStore.close();
        } catch (Exception e5) {
        }
    }

    // Uses the device IMEI if a system property exposes it, otherwise a time-based random id
    private String generateFallbackImei() {
        String propertyImei = readImeiProperty();
        if (propertyImei != null) {
            return propertyImei;
        }
        // Without a property the id looks like "<current millis>_<0..99999>", where the suffix is
        // the absolute random long modulo 100000.
        String tag = new StringBuffer().append(System.currentTimeMillis()).append("_").toString();
        return new StringBuffer().append(tag).append(Math.abs(new Random().nextLong()) % 100000L).toString();
    }

    /**
     * Tries the keys in order and returns the first non-null value; a key whose lookup throws is
     * skipped, and null comes back when none match.
     */
    private static String readImeiProperty() {
        String[] keys = {"IMEI", "phone.IMEI", "com.siemens.IMEI", "com.nokia.mid.imei", "com.sonyericsson.imei"};
        String value = null;
        for (int i = 0; i < keys.length; i++) {
            try {
                value = System.getProperty(keys[i]);
                if (value != null) {
                    return value;
                }
            } catch (Exception e) {
            }
        }
        return value;
    }

    public final DocumentManager getMusicStore() {
        return this.musicStore;
    }

    public final Settings getSettings() {
        return this.settings;
    }

    public final PlayManager getPlayManager() {
        return this.playManager;
    }

    /**
     * Null when storage was unavailable at construction.
     */
    public final DownloadQueue getDownloadManager() {
        return this.downloadManager;
    }

    public final HostManager getHostManager() {
        return this.hostManager;
    }

    public final DocumentIndexManager getPlaylistIndex() {
        return this.playlistIndex;
    }

    public final MusicSearchClient getSearchClient() {
        return this.searchClient;
    }

    final DocumentManager getDownloadStore() {
        return this.downloadStore;
    }

    public static boolean isStorageAvailable() {
        return storageAvailable;
    }

    public final StorageManager getStorageManager() {
        return this.storageManager;
    }

    public final RemoteDataLoader getPageLoader() {
        return this.pageLoader;
    }

    public final NineGridModel getNineGrid() {
        return this.nineGrid;
    }

    public final AdManager getAdManager() {
        return this.adManager;
    }

    public final boolean isSessionEnded() {
        return this.sessionEnded;
    }

    /**
     * The started flag makes this run at most once per instance, even if the request later fails;
     * the argument is ignored.
     */
    public final void startSession(boolean unused) {
        if (this.started) {
            return;
        }
        this.started = true;
        // The sync screen wraps the currently active screen and is queued before the request is
        // created, so it is shown even when sending fails.
        ScreenManager.getInstance().enqueueScreen(new SyncScreen(ScreenManager.getInstance().getActiveScreen()));
        try {
            this.session = new MusicRequest();
            this.sessionEnded = false;
            this.session.sendRequest();
        } catch (Exception e) {
            // Any exception while creating or sending the request marks the session ended and
            // drops it.
            endSession();
        }
    }

    /**
     * Callers learn of the end through isSessionEnded; nothing here restarts a session.
     */
    final void endSession() {
        this.sessionEnded = true;
        this.session = null;
    }

    /**
     * Persists playback state first, then the storage usage record.
     */
    public final void saveState() {
        this.playManager.saveState();
        this.storageManager.saveNowUsed();
    }

    public final boolean isImeiGenerated() {
        return this.imeiGenerated;
    }
}
