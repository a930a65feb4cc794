package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileHandle {
    private static TextBuilder logger = TextBuilder.of("LocalFile");
    private String path;
    /**
     * Null until open; methods that need it open it on demand, and close sets it back to null so
     * the next call reopens it.
     */
    private FileConnection connection;

    public FileHandle(String path) {
        if (path.startsWith("file:")) {
            this.path = path;
        } else {
            this.path = "file:///" + path;
        }
    }

    public final void open(boolean createIfMissing) throws IOException {
        this.connection = (FileConnection) Connector.open(this.path, Connector.READ_WRITE);
        // With createIfMissing, the file and any missing parent directories are made through a
        // separate connection; this connection stays open on the same path.
        if (!this.connection.exists() && createIfMissing) {
            createFile(this.path);
        }
    }

    public final boolean exists() {
        // Opening without create means a missing file reports false, and an open that throws also
        // counts as missing.
        if (this.connection == null) {
            try {
                open(false);
            } catch (IOException e) {
                return false;
            }
        }
        return this.connection.exists();
    }

    public final long size() {
        // Returns -1 when the file is missing and 0 when the size query throws, so callers can
        // tell the two cases apart.
        if (this.exists()) {
            try {
                return this.connection.fileSize();
            } catch (IOException e) {
                return 0L;
            }
        }
        return -1L;
    }

    public final void write(byte[] data, long offset, int mode, int length) throws IOException {
        if (this.connection == null) {
            open(true);
        }
        // The stream starts at byte offset, so data overwrites or extends the file from there;
        // only the first length bytes of data are written, and the stream is closed after each
        // call.
        OutputStream out = this.connection.openOutputStream(offset);
        out.write(data, 0, length);
        out.flush();
        out.close();
    }

    public final void rename(String newName) throws IOException {
        // Does nothing unless a connection is already open; it does not open one.
        if (this.connection != null) {
            this.connection.rename(newName);
        }
    }

    public final void delete() throws IOException {
        if (this.connection == null) {
            this.open(false);
        }
        if (this.connection.exists()) {
            this.connection.delete();
        }
    }

    public final byte[] readAll() throws IOException {
        if (this.connection == null) {
            this.open(false);
        }
        if (!this.connection.exists()) {
            return null;
        }
        // The buffer is sized from fileSize cast to int, and readFully fills it exactly or throws
        // if the stream ends early; a missing file gives null rather than an empty array.
        byte[] readBuffer = new byte[(int) this.connection.fileSize()];
        InputStream in = null;
        try {
            in = this.connection.openInputStream();
            new DataInputStream(in).readFully(readBuffer);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return readBuffer;
    }

    public final void close() throws IOException {
        if (this.connection != null) {
            if (this.connection.isOpen()) {
                this.connection.close();
            }
            this.connection = null;
        }
    }

    // Returns the last root listed by the file system
    public static String getLastRoot() {
        String defaultPath = null;
        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            defaultPath = (String) roots.nextElement();
        }
        return defaultPath;
    }

    private static String parentPath(String fullPath) {
        if (fullPath == null) {
            return null;
        } else {
            int position = fullPath.length() - 2;
            while (position > 0 && (fullPath.charAt(position) != '/')) {
                position--;
            }
            return fullPath.substring(0, position + 1);
        }
    }

    public final void ensureCreated() throws IOException {
        createFile(this.path);
    }

    private static void createFile(String fullPath) throws IOException {
        if (fullPath != null && fullPath.length() > 0) {
            FileConnection tmpDir = null;
            tmpDir = (FileConnection) Connector.open(fullPath, Connector.READ_WRITE);
            // Parents are created first, since the file cannot be made in a directory that does
            // not yet exist.
            if (!tmpDir.exists()) {
                String parentPath = parentPath(fullPath);
                createDirectory(parentPath);
                tmpDir.create();
            }
            if (tmpDir != null) {
                tmpDir.close();
            }
        }
    }


    /**
     * Recurses toward the root until it meets a directory that exists, then makes each missing
     * level on the way back down.
     */
    public static void createDirectory(String fullPath) throws IOException {
        if (fullPath != null && fullPath.length() > 0) {
            FileConnection tmpDir = null;
            tmpDir = (FileConnection) Connector.open(fullPath, Connector.READ_WRITE);
            if (!tmpDir.exists()) {
                String parentPath = parentPath(fullPath);
                createDirectory(parentPath);
                tmpDir.mkdir();
            }
            if (tmpDir != null) {
                tmpDir.close();
            }
        }
    }

    public static long[] getStorageSpace(String path) {
        // Index 0 holds used bytes and index 1 total bytes; both stay 0 when the path is not a
        // directory or when any step throws.
        long[] result = {0, 0};
        try {
            FileConnection dir = (FileConnection) Connector.open(path, Connector.READ);
            if (dir.isDirectory()) {
                result[0] = dir.usedSize();
                result[1] = dir.totalSize();
            }
            dir.close();
        } catch (Exception e) {
        }
        return result;
    }

    // An existing file counts as success and a directory as failure; otherwise the
    // file is created, checked and removed again.
    public static boolean canCreateFile(String path) {
        FileConnection folder = null;
        FileConnection file = null;
        try {
            if (!path.startsWith("file:///")) {
                path = "file:///" + path;
            }
            folder = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            if (folder.exists()) {
                if (folder.isDirectory()) {
                    return false;
                }
                return true;
            }
            // A second, read-only connection confirms that the file really appeared; the file is
            // then deleted through the first connection, so the check leaves nothing behind.
            createFile(path);
            file = (FileConnection) Connector.open(path, Connector.READ);
            if (file.exists()) {
                folder.delete();
                return true;
            }
            folder.delete();
            return false;
        } catch (IOException e) {
        } catch (RuntimeException e) {
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
            if (folder != null) {
                try {
                    folder.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    public final boolean isDirectory() {
        // Needs an already open connection; unlike exists, it does not open one, so open or
        // another opening call must come first.
        return this.connection.isDirectory();
    }

    public static void deletePath(String path) throws IOException {
        FileHandle handle = new FileHandle(path);
        try {
            handle.delete();
        } finally {
            handle.close();
        }
    }

    public static boolean isWritable(String path) {
        FileConnection dir = null;
        if (!path.startsWith("file:")) {
            path = "file:///" + path;
        }
        // Probes with an entry named 1 inside the given directory; an existing entry counts as
        // writable, otherwise one is created and then removed.
        if (path.charAt(path.length() - 1) != '/') {
            path += "/1";
        } else {
            path += "1";
        }
        try {
            dir = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            if (dir.exists()) {
                return true;
            }
            dir.create();
            if (dir.exists()) {
                dir.delete();
                return true;
            }
            return false;
        } catch (java.io.IOException e) {
        } finally {
            if (dir != null) {
                try {
                    dir.close();
                } catch (java.io.IOException e) {
                }
            }
        }
        return false;
    }

}
