package unnamed;

import java.io.IOException;

public final class Downloader implements Callback {

  private static TextBuilder log = TextBuilder.of("Downloader");

  
  // State constants
  static final byte STATE_DOWNLOADING = 1;
  static final byte STATE_PAUSED      = 2;
  static final byte STATE_COMPLETE    = 3;
  static final byte STATE_FAILED      = 4;


  private byte state;

  public final byte getProgress() {
    long total = request.getBitrate();
    long pct = total <= 0 ? 0 : Transfers.getInstance().getReceivedBytes() * 100L / total;
    if (pct > 100) pct = 100;
    return (byte) pct;
  }

  // Returns the bytes received by the current transfer
  public static int getCurrentBytes() {
    return Transfers.getInstance().getReceivedBytes();
  }

  private DownloadQueue listener;
  private TrackFile request;

  private ByteBuffer pendingChunk;

  // Storage
  private FileHandle file;

  private volatile boolean running;

  // === Constructor ===
  public Downloader(TrackFile task, DownloadQueue listener) throws ErrorCodeException  {
    this.request = task;
    this.listener = listener;
    try {
      prepareFile();
    } catch (ErrorCodeException e) {
      cleanup();
      throw e;
    }
  }

  // === prepareFile ===
  private void prepareFile() throws ErrorCodeException {
    try {
    boolean deleted = FileHandle.deleteFile(request.getMp3Path());
    if (!deleted) {
      String name = new StringBuffer().append(request.getSize())
        .append(".mp3").toString();
      request.setFileName(name);
    }
    file = new FileHandle(request.getMp3Path());

    if (request.getTrackId() == 0) {
      // First download: if a non-empty file or directory exists, make a unique name
      file.open(false);
      if (file.exists2() && !file.isDirectory2() && file.size() == 0) file.delete(); // an empty one is replaced through .tmp
      if (file.exists2()) {
        if (file.isDirectory2() || file.size() != 0) {
          String path = request.getMp3Path();
          int pos = path.indexOf(".mp3");
          if (pos < 0) pos = path.length();
          path = path.substring(0, pos);
          int counter = 1;
          do {
            String trimmed = new StringBuffer().append(path).append("(")
              .append(counter).append(").mp3").toString();
            request.setMp3Path(trimmed);
            file.close2();
            file = new FileHandle(request.getMp3Path());
            ++counter;
          } while (file.exists2());

          // Write to .tmp, rename to .mp3 at end  
          String tmpPath = request.getMp3Path();
          String trimmed = tmpPath.substring(0, tmpPath.length() - 3);
          String tmpFile = new StringBuffer().append(trimmed).append("tmp").toString();
          request.setMp3Path(tmpFile);
          file.close2();
          file = new FileHandle(request.getMp3Path());
          file.ensureCreated();
        }
      }
      else {
        // Write to .tmp file, rename to .mp3 at end
        String tmpPath = request.getMp3Path();
        String nameWithoutExt = tmpPath.substring(0, tmpPath.length() - 3);
        String tempName = new StringBuffer().append(nameWithoutExt).append("tmp").toString();
        request.setMp3Path(tempName);
        file.close2();
        file = new FileHandle(request.getMp3Path());
        file.ensureCreated();
      }
    }
    else {
      // Resume: file SHOULD exist
      file.open(false);
      if (!file.exists2()) {
        throw new ErrorCodeException(401);
      }
    }

    if( file.size()  < request.getTrackId())
    {
        throw new ErrorCodeException(402);
    }

    } catch (IOException e) {
      throw new ErrorCodeException(403, e);
    }
  }

  public final void start() throws ErrorCodeException {
    String url = Controller.getInstance().getHostManager().getDownloadUrl(request);
    Transfers.getInstance().startRequest(url, request.getBitrate(), request.getTrackId(),request.getFlags(),
                                         request.getSize(),this);
    running = true;
    state = STATE_DOWNLOADING;
  }



    @Override
    public final void setProgress(int errCode) {
      new StringBuffer().append("errorCode:").append(errCode).toString();
      listener.handleCommand((byte) 3);
      state = STATE_FAILED;
    }



  @Override
  public final void onUpdate()
  {
    try {
      // Rename .tmp to .mp3
      String path = request.getMp3Path();
      int slashIdx = path.length() - 4;
      while (slashIdx >= 0) {
        char c = path.charAt(slashIdx);
        if (c == '/' || c == '\\') break;
        --slashIdx;
      }

      String tmpName = new StringBuffer().append(path.substring(slashIdx + 1, path.length() - 3)).append("mp3").toString();
      path = request.getMp3Path();
      path = path.substring(0, path.length() - 3);
      path = new StringBuffer().append(path).append("mp3").toString();
      file.rename(tmpName);
      request.setMp3Path(path);
      listener.handleCommand((byte) 1);
      state = STATE_COMPLETE;
      cleanup();
    } catch (IOException ioe) {
      listener.handleCommand((byte) 2);
      state = STATE_FAILED;
    }
  }


  private volatile boolean writing;
    private volatile boolean chunkReceived;

    @Override
  public final boolean handleEvent(ByteBuffer chunk)  {
    if (!running) return false; // if is not running then return false;
    pendingChunk = chunk;
    writing = true;

    if (pendingChunk != null) {
      try {
        // Write the chunk at the current offset
        if (file != null) {
          file.write2(pendingChunk.data,request.getTrackId(),0,pendingChunk.size());
          request.setTrackId(request.getTrackId() + pendingChunk.size());
          // Post progress after write
          listener.handleCommand((byte) 5);
        }
      } catch (Exception e) {
        listener.handleCommand((byte) 2);
      } finally {
        pendingChunk.start();
        pendingChunk = null;
      }
    }
    chunkReceived = true;
    writing = false;
    return true; // continue reading
  }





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
  public final TrackFile getRequest()
  {
    return request;
  }


  public final byte getState()
  {
    return state;
  }

  public final void cleanup()
  { // unregister from transfers
    running = false;
    Transfers.getInstance().unregister(this);
    if (file != null) {
      try { file.close2(); } catch (IOException ignored) {}
      file = null;
    }
    if (pendingChunk != null) {
      pendingChunk.start();
      pendingChunk = null;
    }
  }




  //Call back from Transfers
  public final void onMessage(byte type,Object param) {

      boolean needsReconnection = false;

      // 1. Check kbps change
      int newKbps = ((Integer) param).intValue();
      if (newKbps != request.getKbps()) {
        request.setBitrate(newKbps);
        needsReconnection = true;
      }

      // 2. Clear any set flags
      if (request.getFlags() != 0) {
        request.clearFlags((byte) 0);
        needsReconnection = true;
      }



      // notifyChanged to UI
      if (needsReconnection) {
          listener.handleCommand((byte) 5);
      }
  }

}
