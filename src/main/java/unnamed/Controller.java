package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Random;

public final class Controller {
    private static final TextBuilder T = TextBuilder.of("controler");
    // Counter that hands out the ids of the built-in lists
    private static byte typeCounter = (byte) 1;

    public static final short TYPE_PLAYLIST = (short) 1;
    public static final short TYPE_DOWNLOAD_LIST = (short) (typeCounter = (byte) (typeCounter + 1));
    public static final short TYPE_DOWNLOADED = (short) (typeCounter = (byte) (typeCounter + 1));
    public static final short TYPE_LOCAL = (short) (typeCounter = (byte) (typeCounter + 1));
    public static final short TYPE_DEFAULT = (short) (typeCounter = (byte) (typeCounter + 1));

    static {
        typeCounter++;
    }

    private static Controller controller = null;
    private DocumentManager musicStore;
    private DocumentManager downloadStore;
    private Settings player;
    private PlayManager cache;
    private DownloadQueue downloadManager;
    private HostManager settings;
    private DocumentIndexManager browser;
    private MusicSearchClient navigator;
    private StorageManager sysInfo;
    private RemoteDataLoader screenRouter;
    static boolean available = false;
    static String deviceId;
    private NineGridModel nineGrid;
    private AdManager favorites;
    public static String imei = "";
    public static String deviceModel = "MIDP2.0_NOKIA208_NK208-03.00.00";
    private MusicRequest session;
    private boolean started = false;
    private static final String[] musicFileNames = new String[]{"musicFiles.ggmusic", "musicDocs.ggmusic"};
    private static final String[] downloadFileNames = new String[]{"downloadFiles.ggmusic", "downloadDocs.ggmusic"};
    private boolean musicAvailable = true;
    private boolean downloadAvailable = true;
    private boolean sessionEnded = false;
    private boolean imeiGenerated;
    private static Object lock = new Object();

    private Controller() {
        long startTime = System.currentTimeMillis();
        System.gc();
        new StringBuffer().append("free memory=").append(Runtime.getRuntime().freeMemory()).toString();
        checkEnvironment();
        this.musicStore = new DocumentManager(this.musicAvailable, deviceId, "docfile", musicFileNames);
        this.downloadStore = new DocumentManager(this.downloadAvailable, deviceId, "downloadDocFile", downloadFileNames);
        if (!this.musicStore.ready) {
            this.musicStore.addDocs(new TreeNode2[]{new TreeNode2("Плейлист", TYPE_PLAYLIST, false), new TreeNode2("Список загрузок ", TYPE_DOWNLOADED, false), new TreeNode2("Файл из ФС", TYPE_LOCAL, false), new TreeNode2("Список по умолчанию", TYPE_DEFAULT, true)});
        }
        if (!this.downloadStore.ready) {
            this.downloadStore.addDoc(new TreeNode2("Список загрузок ", TYPE_DOWNLOAD_LIST, false));
        }
        this.player = new Settings();
        this.cache = new PlayManager(this);
        this.browser = new DocumentIndexManager(this);
        this.navigator = new MusicSearchClient(this);
        this.settings = new HostManager();
        this.sysInfo = new StorageManager();
        this.screenRouter = new RemoteDataLoader();
        this.nineGrid = new NineGridModel();
        this.favorites = new AdManager();
        if (available) {
            this.downloadManager = new DownloadQueue(this);
        }
        loadImei();
        new StringBuffer().append("При инициализации контроллера: ").append(System.currentTimeMillis() - startTime).append(" ms").toString();
    }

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

    private void checkEnvironment() {
        available = true;
        if (true != false) {
            try {
                StorageManager.initStoragePath();
                deviceId = StorageManager.savePath;
                StorageManager.getRootSizes();
            } catch (ErrorCodeException e) {
                available = false;
            } catch (SecurityException e2) {
                throw e2;
            } catch (Exception e3) {
                available = false;
            }
        }
        this.musicAvailable = available && this.musicAvailable;
        this.downloadAvailable = available && this.downloadAvailable;
    }

    private void loadImei() {
        RecordStore recordStore = new RecordStore("totalInfoDb", 1);
        byte[] data = null;
        boolean needsSave = false;
        try {
            data = recordStore.read("imei");
        } catch (Exception e) {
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
            imei = StringUtils.replaceAll(imei, " ", "-");
            byte[] bytes;
            try {
                bytes = imei.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e3) {
                bytes = imei.getBytes();
            }
            try {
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
        String imei2 = readImeiProperty();
        if (imei2 != null) {
            return imei2;
        }
        String tag = new StringBuffer().append(System.currentTimeMillis()).append("_").toString();
        return new StringBuffer().append(tag).append(Math.abs(new Random().nextLong()) % 100000L).toString();
    }

    private static String readImeiProperty() {
        String[] strArr = {"IMEI", "phone.IMEI", "com.siemens.IMEI", "com.nokia.mid.imei", "com.sonyericsson.imei"};
        String str = null;
        for (int i = 0; i < strArr.length; i++) {
            try {
                str = System.getProperty(strArr[i]);
                if (str != null) {
                    return str;
                }
            } catch (Exception e) {
            }
        }
        return str;
    }

    public final DocumentManager getMusicStore() {
        return this.musicStore;
    }

    public final Settings getPlayer() {
        return this.player;
    }

    public final PlayManager getCache() {
        return this.cache;
    }

    public final DownloadQueue getDownloadManager() {
        return this.downloadManager;
    }

    public final HostManager getSettings() {
        return this.settings;
    }

    public final DocumentIndexManager getBrowser() {
        return this.browser;
    }

    public final MusicSearchClient getNavigator() {
        return this.navigator;
    }

    final DocumentManager getDownloadStore() {
        return this.downloadStore;
    }

    public static boolean isAvailable() {
        return available;
    }

    public final StorageManager getSysInfo() {
        return this.sysInfo;
    }

    public final RemoteDataLoader getScreenRouter() {
        return this.screenRouter;
    }

    public final NineGridModel getNineGrid() {
        return this.nineGrid;
    }

    public final AdManager getFavorites() {
        return this.favorites;
    }

    public final boolean isSessionEnded() {
        return this.sessionEnded;
    }

    public final void startSession(boolean paramBoolean) {
        if (this.started) {
            return;
        }
        this.started = true;
        ScreenManager.getInstance().enqueueScreen(new SyncScreen(ScreenManager.getInstance().getActiveScreen()));
        try {
            this.session = new MusicRequest();
            this.sessionEnded = false;
            this.session.sendRequest();
        } catch (Exception localException) {
            endSession();
        }
    }

    final void endSession() {
        this.sessionEnded = true;
        this.session = null;
    }

    public final void refreshViews() {
        this.cache.saveState();
        this.sysInfo.saveNowUsed();
    }

    public final boolean hasImei() {
        return this.imeiGenerated;
    }
}
