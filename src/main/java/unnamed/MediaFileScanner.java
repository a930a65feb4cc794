/*
 * Browses the device file system through FileConnection and gathers MP3 track data. collectFiles
 * fills one reused list with either the file-system roots or a folder's entries, headed by its
 * parent folder. scanFolder walks a folder recursively and turns each MP3 file into a TrackInfo
 * via Mp3FileUtil, skipping names already seen from sub-folders. The search threads started here
 * reach it through the static helpers scanPath, filterNewSongs and scanAll, which take the scanner
 * as an argument. One lazily created instance serves all callers.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class MediaFileScanner {
    private static MediaFileScanner instance;
    private TextBuilder logger = TextBuilder.of("FileSearchEngine");
    /**
     * Cleared and refilled by every collectFiles call, so a list returned earlier changes under
     * whoever holds it.
     */
    private ObjectList results = new ObjectList();
    private FileConnection connection;

    public static MediaFileScanner getInstance() {
        if (instance == null) {
            instance = new MediaFileScanner();
        }

        return instance;
    }

    private MediaFileScanner() {
    }

    /**
     * path is expected to end with '/', because entry names are appended to it directly and the
     * parent lookup skips its last character.
     */
    public final ObjectList collectFiles(String path, boolean directoriesOnly) throws IOException {
        this.results.clear();
        if (isBlank(path)) {
            Enumeration roots = FileSystemRegistry.listRoots();

            while (roots.hasMoreElements()) {
                String root = (String) roots.nextElement();
                this.results.add(root);
            }
        } else {
            this.connection = (FileConnection) Connector.open(toFileUrl(path), Connector.READ);
            Enumeration entries = this.connection.list();

            while (entries.hasMoreElements()) {
                String entry = (String) entries.nextElement();
                // && binds tighter than ||, so folders are always listed and MP3 files only when
                // directoriesOnly is false. Each entry opens a separate connection in isDirectory.
                if (isMp3(entry) && !directoriesOnly || this.isDirectory(toFileUrl(new StringBuffer().append(path).append(entry).toString()))) {
                    this.results.add(new StringBuffer().append(path).append(entry).toString());
                }
            }
            this.connection.close();

            // the parent folder goes first
            int lastSlash;
            // The parent of E:/Music/ is found by searching for '/' before the trailing one; that
            // finds index 2, giving E:/. A root such as E:/ has no earlier slash, so the empty
            // string is inserted, which collectFiles treats as a request for the roots.
            this.results.insert(0, isBlank(path) ? path : (lastSlash = path.lastIndexOf('/', path.length() - 2)) < 0 ? "" : path.substring(0, lastSlash + 1));
        }

        return this.results;
    }

    private static String toFileUrl(String path) {
        return new StringBuffer().append("file:///").append(path).toString();
    }

    public static boolean isMp3(String path) {
        // Matches .mp3 anywhere after the first character, ignoring case, so a.MP3 and a.mp3.bak
        // both count while .mp3 alone does not.
        if (path.toLowerCase().indexOf(".mp3") > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    private static boolean isBlank(String value) {
        if (value == null || value.equals("")) {
            return true;
        }
        else {
            return false;
        }
    }

    private boolean isDirectory(String url) {
        // Any failure to open or query the URL counts as not a folder, and the connection is
        // closed either way.
        if (isBlank(url)) {
            return false;
        }
        else {
            FileConnection fileConnection = null;
            try {
                return (fileConnection = (FileConnection) Connector.open(url)).isDirectory();
            } catch (Exception e) {
                return false;
            } finally {
                if (fileConnection != null) {
                    try {
                        fileConnection.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Returns the tracks under a path, or null when none are found. An MP3 path yields a
     * one-element array; any other entry is treated as a folder and scanned recursively. If
     * opening or listing it throws, that entry adds nothing. An exception at this level discards
     * what was gathered and returns null.
     */
    private TrackInfo[] scanFolder(String folderPath) {
        TrackInfo[] tracks;
        FileConnection folder = null;
        try {
            new StringBuffer().append("filePath=").append(folderPath).toString();

            if (isMp3(folderPath)) {
                (tracks = new TrackInfo[1])[0] = Mp3FileUtil.readTrackInfo(folderPath);
                return tracks[0] == null ? null : tracks;
            } else {
                folder = (FileConnection) Connector.open(toFileUrl(folderPath), Connector.READ);
                Enumeration files = folder.list();
                ObjectList songList = new ObjectList();

                while (files.hasMoreElements()) {
                    String entry = (String) files.nextElement();
                    String entryPath;
                    // Tracks found directly in this folder are added without the duplicate check
                    // applied to sub-folder results.
                    if (isMp3(entryPath = new StringBuffer().append(folderPath).append(entry).toString())) {
                        TrackInfo track;
                        if ((track = Mp3FileUtil.readTrackInfo(new StringBuffer().append(folderPath).append(entry).toString())) != null) {
                            songList.add(track);
                        }
                    } else {
                        // Handle nested directories
                        TrackInfo[] subResult = this.scanFolder(entryPath);
                        if (subResult != null) {
                            for (int i = 0; i < subResult.length; i++) {
                                if (!containsSong(subResult[i], songList)) {
                                    songList.add(subResult[i]);
                                }
                            }
                        }
                    }
                }

                int songCount;
                // An empty result is reported as null, like the failure paths, rather than as an
                // empty array.
                if ((songCount = songList.size()) <= 0) {
                    return null;
                } else {
                    tracks = new TrackInfo[songCount];
                    songList.toArray(tracks);
                    songList.clear();
                    return tracks;
                }
            }
        } catch (Exception e) {
            tracks = null;
            return tracks;
        } finally {
            if (folder != null) {
                try {
                    folder.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public final void startSearch(ValueListener listener, ObjectList songList, String path, String query) {
        FileSearchThread searchTask = new FileSearchThread(this, path, query, songList, listener);
        searchTask.start();
    }

    public final void startMultiSearch(ValueListener listener, ObjectList songList, String[] paths, String query) {
        AdFetcher multiTask = new AdFetcher(this, paths, query, listener, songList);
        multiTask.start();
    }

    /**
     * Matches only elements whose getKind() is 2 and whose getSourceType() is 2 with an equal
     * current name. Every element must be a BaseElement, or the cast fails.
     */
    private static boolean containsSong(TrackInfo target, ObjectList inputList) {
        boolean found = false;
        String name = target.getCurrentName();

        for (int i = 0; i < inputList.size(); ++i) {
            BaseElement elem;
            if ((elem = (BaseElement) inputList.get(i)).getKind() == 2) {
                TrackInfo item = (TrackInfo) elem;
                if (item.getSourceType() == 2 && name.equals(item.getCurrentName())) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    public final void startLoad(ValueListener listener, ObjectList songList) {
        ItemLoaderThread loaderTask = new ItemLoaderThread(this, songList, listener);
        loaderTask.start();
    }

    static MediaFileScanner peekInstance() {
        return instance;
    }

    /**
     * Entry point used by the search threads; it delegates to scanFolder.
     */
    static TrackInfo[] scanPath(MediaFileScanner scanner, String path, String query) {
        return scanner.scanFolder(path);
    }

    /**
     * Keeps the scanned songs that containsSong does not find among the existing ones. Returns
     * null when either input is null or nothing new remains.
     */
    static TrackInfo[] filterNewSongs(MediaFileScanner scanner, TrackInfo[] scannedSongs, ObjectList existingSongs) {
        if (scannedSongs != null && existingSongs != null) {
            ObjectList newSongs = new ObjectList();

            for (int i = 0; i < scannedSongs.length; i++) {
                if (!containsSong(scannedSongs[i], existingSongs)) {
                    newSongs.add(scannedSongs[i]);
                }
            }

            if (newSongs.size() > 0) {
                TrackInfo[] result = new TrackInfo[newSongs.size()];
                newSongs.toArray(result);
                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Scans every root except those whose name contains Penyimpanan after the first character.
     * Tracks from all roots are merged without duplicate names, and the result is null when
     * nothing is found.
     */
    static TrackInfo[] scanAll(MediaFileScanner scanner) throws IOException {
        ObjectList paths;

        int i;
        // Removal walks from the end so removeAt does not shift entries that have not been checked
        // yet.
        for (i = (paths = scanner.collectFiles(null, true)).size() - 1; i >= 0; i--) {
            if (((String)paths.get(i)).indexOf("Penyimpanan") > 0) {
                paths.removeAt(i);
            }
        }

        TrackInfo[] result;
        ObjectList allSongs = new ObjectList();

        for (i = 0; i < paths.size(); ++i) {
            if ((result = scanner.scanFolder((String) paths.get(i))) != null) {
                for (int j = 0; j < result.length; j++) {
                    if (!containsSong(result[j], allSongs)) {
                        allSongs.add(result[j]);
                    }
                }
            }
        }

        if (allSongs.size() > 0) {
            result = new TrackInfo[allSongs.size()];
            allSongs.toArray(result);
        } else {
            result = null;
        }

        return result;
    }
}
