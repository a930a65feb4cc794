/*
 * Downloads one track into a local file, driven by callbacks from the shared Transfers service.
 * The constructor prepares the file: a fresh download gets a unique "(n).mp3" name if the target
 * is taken and is written to a ".tmp" sibling. A resumed download requires an existing file at
 * least as long as the bytes already recorded. After start() registers this object with Transfers,
 * onBlock appends each chunk at the task's downloaded-byte offset, and onFinished renames the .tmp
 * file back to .mp3. Progress, completion and errors reach the DownloadQueue as byte event codes;
 * cleanup() unregisters and closes the file.
 */
package unnamed;

import java.io.IOException;

public final class Downloader implements Callback {

  private static TextBuilder log = TextBuilder.of("Downloader");

  
  // State constants
  static final byte STATE_DOWNLOADING = 1;
  static final byte STATE_PAUSED      = 2;
  static final byte STATE_COMPLETE    = 3;
  static final byte STATE_FAILED      = 4;


  /**
   * Holds one of the STATE_ constants; it stays 0 until start() runs.
   */
  private byte state;

  public final byte getPercent() {
    long total = task.getTotalBytes();
    // A non-positive total yields 0 rather than dividing by zero; e.g. 512 received of 2048 gives
    // 25, and overshoot is clamped to 100.
    long pct = total <= 0 ? 0 : Transfers.getInstance().getReceivedBytes() * 100L / total;
    if (pct > 100) pct = 100;
    return (byte) pct;
  }

  // Returns the bytes received by the current transfer
  public static int getCurrentBytes() {
    // Static, so it reports the Transfers singleton's count rather than anything kept per
    // Downloader.
    return Transfers.getInstance().getReceivedBytes();
  }

  private DownloadQueue listener;
  private TrackFile task;

  /**
   * Set only while onBlock writes a chunk and released in its finally block; cleanup releases it
   * if one is still held.
   */
  private ByteBuffer pendingChunk;

  // Storage
  private FileHandle file;

  /**
   * Gates onBlock: chunks arriving while this is false are not written.
   */
  private volatile boolean running;

  // === Constructor ===
  public Downloader(TrackFile task, DownloadQueue listener) throws ErrorCodeException  {
    this.task = task;
    this.listener = listener;
    try {
      // If preparation throws, cleanup closes any handle already opened before the exception is
      // rethrown.
      prepareFile();
    } catch (ErrorCodeException e) {
      cleanup();
      throw e;
    }
  }

  // === prepareFile ===
  private void prepareFile() throws ErrorCodeException {
    try {
    // When the path cannot be created, the file name falls back to "<songId>.mp3".
    boolean usable = FileHandle.canCreateFile(task.getMp3Path());
    if (!usable) {
      String name = new StringBuffer().append(task.getSongId())
        .append(".mp3").toString();
      task.setFileName(name);
    }
    file = new FileHandle(task.getMp3Path());

    // Zero downloaded bytes marks a fresh download; anything else is a resume at that offset.
    if (task.getDownloadedBytes() == 0) {
      // First download: if a non-empty file or directory exists, make a unique name
      file.open(false);
      // Deleting an empty file sends control to the else branch, which then creates the .tmp file.
      if (file.exists() && !file.isDirectory() && file.size() == 0) file.delete(); // an empty one is replaced through .tmp
      if (file.exists()) {
        if (file.isDirectory() || file.size() != 0) {
          String path = task.getMp3Path();
          // E.g. "music/song.mp3" becomes "music/song", and names "music/song(1).mp3", "(2)" and
          // so on are tried until one does not exist.
          int pos = path.indexOf(".mp3");
          if (pos < 0) pos = path.length();
          path = path.substring(0, pos);
          int counter = 1;
          do {
            String trimmed = new StringBuffer().append(path).append("(")
              .append(counter).append(").mp3").toString();
            task.setMp3Path(trimmed);
            file.close();
            file = new FileHandle(task.getMp3Path());
            ++counter;
          } while (file.exists());

          // Write to .tmp, rename to .mp3 at end  
          String tmpPath = task.getMp3Path();
          // Drops only the "mp3" letters and keeps the dot, so "song(1).mp3" becomes
          // "song(1).tmp".
          String trimmed = tmpPath.substring(0, tmpPath.length() - 3);
          String tmpFile = new StringBuffer().append(trimmed).append("tmp").toString();
          task.setMp3Path(tmpFile);
          file.close();
          file = new FileHandle(task.getMp3Path());
          file.ensureCreated();
        }
      }
      else {
        // Write to .tmp file, rename to .mp3 at end
        String tmpPath = task.getMp3Path();
        String nameWithoutExt = tmpPath.substring(0, tmpPath.length() - 3);
        String tempName = new StringBuffer().append(nameWithoutExt).append("tmp").toString();
        task.setMp3Path(tempName);
        file.close();
        file = new FileHandle(task.getMp3Path());
        file.ensureCreated();
      }
    }
    else {
      // Resume: file SHOULD exist
      file.open(false);
      if (!file.exists()) {
        // A resume without its partial file cannot continue, so it fails with code 401.
        throw new ErrorCodeException(401);
      }
    }

    // Writing resumes at the recorded offset, so a file shorter than that offset is rejected with
    // 402.
    if( file.size()  < task.getDownloadedBytes())
    {
        throw new ErrorCodeException(402);
    }

    } catch (IOException e) {
      throw new ErrorCodeException(403, e);
    }
  }

  public final void start() throws ErrorCodeException {
    // Passes the resume offset and flags so the request continues where the file ends; running is
    // set only after the request has been issued.
    String url = Controller.getInstance().getHostManager().getDownloadUrl(task);
    Transfers.getInstance().startRequest(url, task.getTotalBytes(), task.getDownloadedBytes(),task.getFlags(),
                                         task.getSongId(),this);
    running = true;
    state = STATE_DOWNLOADING;
  }



    @Override
    public final void onFailed(int errCode) {
      new StringBuffer().append("errorCode:").append(errCode).toString();
      // Reports event 3 to the queue, then marks the download failed.
      listener.onDownloaderEvent((byte) 3);
      state = STATE_FAILED;
    }



  @Override
  public final void onFinished()
  {
    try {
      // Rename .tmp to .mp3
      String path = task.getMp3Path();
      // Scans backward from just before the extension to the last '/' or '\'; for "dir/x.tmp" it
      // stops at index 3, and the substring (4, 6) plus "mp3" gives "x.mp3".
      int slashIdx = path.length() - 4;
      while (slashIdx >= 0) {
        char c = path.charAt(slashIdx);
        if (c == '/' || c == '\\') break;
        --slashIdx;
      }

      String tmpName = new StringBuffer().append(path.substring(slashIdx + 1, path.length() - 3)).append("mp3").toString();
      path = task.getMp3Path();
      path = path.substring(0, path.length() - 3);
      path = new StringBuffer().append(path).append("mp3").toString();
      // rename receives just the new file name, while the task keeps the full path with .mp3.
      file.rename(tmpName);
      task.setMp3Path(path);
      listener.onDownloaderEvent((byte) 1);
      state = STATE_COMPLETE;
      cleanup();
    } catch (IOException ioe) {
      // A failed rename reports event 2 and leaves the .tmp file and the task path unchanged.
      listener.onDownloaderEvent((byte) 2);
      state = STATE_FAILED;
    }
  }


  private volatile boolean writing;
    private volatile boolean chunkReceived;

    @Override
  public final boolean onBlock(ByteBuffer chunk)  {
    if (!running) return false; // if is not running then return false;
    pendingChunk = chunk;
    writing = true;

    if (pendingChunk != null) {
      try {
        // Write the chunk at the current offset
        if (file != null) {
          // The task's downloaded-byte count is both the write offset and the resume point, so it
          // advances only after a successful write.
          file.write(pendingChunk.data,task.getDownloadedBytes(),0,pendingChunk.size());
          task.setDownloadedBytes(task.getDownloadedBytes() + pendingChunk.size());
          // Post progress after write
          listener.onDownloaderEvent((byte) 5);
        }
      } catch (Exception e) {
        // A write error reports event 2 but still returns true; the finally block releases the
        // chunk either way.
        listener.onDownloaderEvent((byte) 2);
      } finally {
        pendingChunk.release();
        pendingChunk = null;
      }
    }
    // pause() polls these two flags to learn when an in-flight chunk has been handled.
    chunkReceived = true;
    writing = false;
    return true; // continue reading
  }





  /**
   * Keeps running true so a chunk already arriving is still written. It asks Transfers to pause,
   * then polls every 200 ms until a chunk completes. Polling ends after six sleeps (about 1.2 s)
   * unless a write is still under way. Only then does it stop accepting chunks and mark itself
   * paused.
   */
  public final void pause() {
    // Only pause if currently downloading
    if (state != STATE_DOWNLOADING) return;

    chunkReceived = false;
    // Keep accepting chunks while the pause is in progress
    running = true;

    // Tell transfers system to pause the current download
    Transfers.getInstance().pause();

    // Wait for a chunk to finish, or while one is still being written
    int retries = 0;
    while (!chunkReceived && (retries <= 5 || writing)) {
      try { Thread.sleep(200); } catch (InterruptedException ignored) {}
      retries++;
    }

    running = false;
    state = STATE_PAUSED;
  }



  // Getters
  public final TrackFile getTask()
  {
    return task;
  }


  public final byte getState()
  {
    return state;
  }

  /**
   * Runs when the constructor fails and after a successful finish, stopping chunk writes,
   * unregistering from Transfers and releasing the file and any held chunk.
   */
  public final void cleanup()
  { // unregister from transfers
    running = false;
    Transfers.getInstance().unregister(this);
    if (file != null) {
      try { file.close(); } catch (IOException ignored) {}
      file = null;
    }
    if (pendingChunk != null) {
      pendingChunk.release();
      pendingChunk = null;
    }
  }




  //Call back from Transfers
  public final void onTotalSize(byte type,Object param) {

      boolean needsReconnection = false;

      // 1. Check size change
      int newTotal = ((Integer) param).intValue();
      if (newTotal != task.getTotalBytes()) {
        task.setTotalBytes(newTotal);
        needsReconnection = true;
      }

      // 2. Clear any set flags
      if (task.getFlags() != 0) {
        // Any set flags are cleared; together with a size change, this is what triggers the event
        // 5 refresh.
        task.clearFlags((byte) 0);
        needsReconnection = true;
      }



      // notifyChanged to UI
      if (needsReconnection) {
          listener.onDownloaderEvent((byte) 5);
      }
  }

}
