/*
 * Plays tracks from the music store's playlist through AudioPlayer objects, keeping a current
 * player and at most one preloaded pending player. Play mode, volume and current index are
 * restored from the record store on construction and written back by saveState; playMode, volume,
 * muted and autoLyrics are static, so every instance shares them. Navigation goes through
 * findNextIndex or playPreviousTrack, which pick an enabled track by play mode, then through
 * startTrack and switchCurrent, which release old players, start the new one and may request
 * lyrics. Player callbacks arrive in onTaskEvent and lyrics replies in onComplete and onError, and
 * both update lyricsState.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class PlayManager implements NetworkListener {

	private TextBuilder logger = TextBuilder.of("PlayManager");

	private Playlist playlist;

	private static byte playMode =1;

	private int currentIndex;

	private AudioPlayer currentTask;

	private AudioPlayer pendingTask;

	private static int volume = 80;

	private static boolean muted = false;

	private NetworkRequest lyricsRequest;

	/**
	 * Lyrics progress: 1 after a request is queued, 2 when non-empty text arrives, 3 on any
	 * failure, 4 after the current player is released or stopped, and 5 once getLyrics has handed
	 * out text or when a start fails.
	 */
	private byte lyricsState = 4;

	private String lyrics;

	private long timeout =  30000;

	private Controller context;

	private boolean trackChanged;

	private static boolean autoLyrics;

	private boolean lyricsRequested = true;

	private boolean trackFailed;
	
	/**
	 * The stored record holds a byte play mode, an int volume and an int index, in the order
	 * saveState writes them. A saved index past the end is reset, e.g. 5 with three tracks becomes
	 * 0, or -1 for an empty playlist; a read error puts mode and volume back to 1 and 80.
	 */
	PlayManager(Controller c) {
		this.context = c;
		this.playlist = c.getMusicStore().findDocById(Controller.TYPE_PLAYLIST);
		RecordStore st = new RecordStore("totalInfoDb", 1);
		try {
			byte[] data;
			if ((data = st.readRecord("volume_key")) != null) {
				ByteDataReader bd = new ByteDataReader(data);
				playMode = bd.readByte();
				volume = bd.readInt();
				this.currentIndex = bd.readInt();
				
				if(currentIndex>=playlist.getChildCount()){
					currentIndex=(playlist.getChildCount()==0?-1:0);
				}
			}

		} catch (Exception e) {
			playMode = 1;
			volume = 80;
		} finally {
			try {
				st.close();
			} catch (Exception ex) {
				;
			}
		}
	}

	/**
	 * Both players are released first, so any preloaded pending track is dropped. A null child
	 * list, an index out of range and a disabled track surface as NullPointerException,
	 * ArrayIndexOutOfBoundsException and IllegalArgumentException for callers to catch; a source
	 * type 1 track pauses downloads, and any other type resumes them.
	 */
	private void startTrack(int i) {
		releaseTask(currentTask);
		releaseTask(pendingTask);
		BaseElement[] playable;
		if ((playable = playlist.getChildren()) == null) {
			throw new NullPointerException("NO MFILE");
		}
		if (i < 0 || i >= playable.length) {
			throw new ArrayIndexOutOfBoundsException();
		}

		TrackInfo info = (TrackInfo) playable[i];
		if (!info.isEnabled()) {
			throw new IllegalArgumentException();
		}
		int type = info.getSourceType();
		if (type == 1) {
			pauseDownloads();
		} else {
			resumeDownloads();
		}
		this.switchCurrent(AudioPlayer.create(this, info));
	}

	public final void pause() throws ErrorCodeException {
		if (this.currentTask != null) {
			this.currentTask.pause();
		} else {
			throw new ErrorCodeException(301, new NullPointerException());
		}
	}

	/**
	 * Picking the index the current player already holds resumes it in state 3, ignores the call
	 * in state 2 and restarts it otherwise; picking the pending player's index promotes it without
	 * reloading. currentIndex is set before startTrack, so a disabled pick is skipped forward from
	 * there by playNextTrack, while a bad index or missing list is ignored.
	 */
	public final void selectIndex(int index) {
		
		boolean launch =false;
		if (this.currentTask != null) {
			if(playlist.indexOfChild(currentTask.getTrack()) == index)
			{
				byte state = this.currentTask.getState();
				if(state == 3)
				{
					currentTask.resume();
				}else if(state == 2)
				{
					return;
				}else
				{
					launch = true;
				}
			}else 
			{
				launch = true;
			}
		}else if(pendingTask!=null){
			if(playlist.indexOfChild(pendingTask.getTrack()) == index){
				switchCurrent(pendingTask);
				pendingTask =null;
			}else
			{
				releaseTask(pendingTask);
				launch = true;
			}
		}else 
		{
			launch = true;
		}
		if(launch)
		{
			try {
				currentIndex = index;
				startTrack(index);
			} catch (ArrayIndexOutOfBoundsException e) {
				;
			} catch (NullPointerException e) {
				;
			} catch (IllegalArgumentException e) {
				this.playNextTrack();
			}
		}
		
	}

	/**
	 * Mode 1 steps back without wrapping, 4 steps back with wrap-around, 3 repeats the current
	 * index and 2 picks at random; -1 leaves playback as it is. Unlike selectIndex, exceptions
	 * from startTrack are not caught here.
	 */
	public final void playPreviousTrack() {
		int i = currentIndex;
		int next = -1;
		if (playlist.getChildren() == null) {
			next = -1;
		} else {
			switch (playMode) {
			case 1:
				next = findAdjacentPlayable(i, false);
				break;
			case 4:
				next = findPlayable(i, false);
				break;
			case 3:
				next = checkPlayable(i);
				break;
			case 2:
				if (playlist.getChildren() != null) {
					next = this.randomPlayable();
				}
				break;
			}
		}
		if (next != -1) {
			this.startTrack(next);
		}
	}

	public final void skip() {
		this.playNextTrack();
	}

	/**
	 * Also resets lyricsState and may resume downloads; error 301 means nothing was playing.
	 */
	public final void stop() throws ErrorCodeException {
		if (this.currentTask != null) {
			this.releaseTask(currentTask);
			this.releaseTask(pendingTask);
			lyricsState = 4;
			resumeDownloads();

		} else {
			throw new ErrorCodeException(301, new NullPointerException());
		}
	}

	/**
	 * Values outside 0 to 100 are ignored; otherwise the live player gets the value and the stored
	 * volume used for later players is updated.
	 */
	public final void setVolume(int x) {
		if (x < 0 || x > 100) {
			return;
		}
		if (currentTask != null) {
			currentTask.setVolume(x);
		}
		volume = x;

	}

	private int findNextIndex(int i) {
		int index = -1;
		if (playlist.getChildren() == null) {
			return -1;
		} else {
			switch (playMode) {
			case 1:
				index = findAdjacentPlayable(i, true);
				break;
			case 4:
				index = findPlayable(i, true);
				break;
			case 3:
				index = checkPlayable(i);
				break;
			case 2:
				if (playlist.getChildren() != null) {
					index = this.randomPlayable();
				}
				break;
			}
		}
		return index;
	}

	/**
	 * Wraps around and checks no more than getChildCount positions: with four tracks and i = 3
	 * going forward it checks 0, 1, 2 and then 3, and returns -1 if none is enabled.
	 */
	private int findPlayable(int i, boolean forward) {
		int next = i;
		int limit = 0;
		while (limit++ < playlist.getChildCount()) {
			if (forward) {
				next++;
			} else {
				next--;
			}

			if (next >= playlist.getChildCount()) {
				next = 0;
			}
			if (next < 0) {
				next = playlist.getChildCount() - 1;
			}

			TrackInfo info = (TrackInfo) playlist.getChildren()[next];
			if (info.isEnabled()) {

				return next;
			}
		}
		return -1;
	}

	/**
	 * Recurses in one direction past disabled tracks without wrapping, so going forward from index
	 * 2 of three tracks gives -1.
	 */
	private int findAdjacentPlayable(int i, boolean forward) {
		int next = 0;

		if (forward) {
			next = i + 1;
		} else {
			next = i - 1;
		}

		if (next < playlist.getChildCount() && next >= 0) {

			TrackInfo info = (TrackInfo) playlist.getChildren()[next];
			if (info.isEnabled()) {

				return next;
			} else {
				return this.findAdjacentPlayable(next, forward);
			}
		}
		return -1;

	}

	private int checkPlayable(int i) {
		if (i >= 0 && i < playlist.getChildCount()) {
			TrackInfo info = (TrackInfo) playlist.getChildren()[i];
			if (info.isEnabled()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Collects the enabled indices and picks one of them; a negative remainder is negated, e.g. -7
	 * % 3 = -1 becomes 1, so the pick stays below size.
	 */
	private int randomPlayable() {
		int size = 0;
		int[] avaIndex = new int[playlist.getChildCount()];
		BaseElement[] audios = playlist.getChildren();
		for (int index = 0; index < audios.length; index++) {
			TrackInfo info = (TrackInfo) audios[index];
			if (info.isEnabled()) {
				avaIndex[size++] = index;
			}
		}
		if (size > 0) {
			int next = new Random().nextInt() % size;
			if (next < 0) {
				next = 0 - next;
			}
			return avaIndex[next];
		} else {
			return -1;
		}

	}

	public static byte getPlayMode() {
		return playMode;
	}

	public final void setPlayMode(byte b) {
		playMode = b;
		this.saveState();
	}

	public final int getTrackLength() {
		if (currentTask != null) {
			return currentTask.getTrack().getDuration();
		}
		return 0;
	}

	public final int getTrackPosition() {
		if (currentTask != null) {
			return currentTask.getPositionSeconds();
		} else {
			return 0;
		}
	}

	public final int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Reading lyrics turns state 2 into 5, so state 2 marks text that has not yet been read.
	 */
	public final String getLyrics() {
		if (lyricsState == 2) {
			lyricsState = 5;
		}
		return this.lyrics;
	}

	/**
	 * A pending player takes over without a new search; otherwise the next index comes from
	 * currentIndex and the play mode. A disabled pick leads to another attempt, and when no track
	 * starts, downloads may resume.
	 */
	public final void playNextTrack() {
		this.releaseTask(currentTask);
		if (this.pendingTask != null) {
			switchCurrent(pendingTask);
			pendingTask = null;
		} else {
			int nextIndex = findNextIndex(currentIndex);
			if (nextIndex != -1) {
				try {
					this.startTrack(nextIndex);
					return;
				} catch (ArrayIndexOutOfBoundsException e) {
					;
				} catch (NullPointerException e) {
					;
				} catch (IllegalArgumentException e) {
					this.playNextTrack();
					return;
				}
			}
			this.resumeDownloads();
		}
	}

	private void pauseDownloads() {
		if (context.getDownloadManager() != null) {
			context.getDownloadManager().pauseCurrent();
		}
	}

	/**
	 * Downloads resume only when there is a manager, the autoDownload setting is 0 and the session
	 * has ended.
	 */
	private void resumeDownloads() {
		if (context.getDownloadManager() != null
				&& context.getSettings().getAutoDownload() == 0
				&& context.isSessionEnded()) {
			context.getDownloadManager().resumePending();
		}
	}

	/**
	 * Matches by object identity, not equality, and returns -1 if the track is no longer in the
	 * playlist.
	 */
	private int indexOf(AudioPlayer task) {
		TrackInfo info = task.getTrack();
		BaseElement[] audios;
		if ((audios = playlist.getChildren()) != null) {
			for (int i = 0; i < playlist.getChildCount(); i++) {
				if (audios[i] == info) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The stored volume and mute are applied before start, and trackChanged is raised for
	 * takeTrackChanged. If start fails, lyricsState becomes 5 and no lyrics are requested;
	 * otherwise lyrics are fetched automatically only when autoLyrics is on and the track has
	 * source type 1 or the session has ended.
	 */
	private void switchCurrent(AudioPlayer task) {
		releaseTask(currentTask);
		currentTask = task;
		currentTask.setVolume(volume);
		currentTask.setMuted(muted);
		currentIndex = indexOf(task);
		trackChanged = true;
		try {
			currentTask.start();
		} catch (ErrorCodeException e) {
			lyricsState = 5;
			return;
		}
		lyricsRequested = false;
		if (autoLyrics
				&& (task.getTrack().getSourceType() == 1 || Controller
						.getInstance().isSessionEnded())) {
			requestLyrics(currentTask);
		}

	}

	/**
	 * Error 3412 means a lyrics request is still open; 301 means nothing is playing.
	 */
	public final void requestCurrentLyrics() throws ErrorCodeException {
		if (currentTask != null) {
			if (lyricsRequest == null) {
				this.requestLyrics(currentTask);
			} else {
				throw new ErrorCodeException(3412);
			}
		} else {
			throw new ErrorCodeException(301);
		}
	}

	/**
	 * Any open lyrics request is closed before a new one is built from the track's location, title
	 * and performer and posted through ConnectionPool with this object as listener; a build
	 * failure sets state 3.
	 */
	private void requestLyrics(AudioPlayer task) {
		lyricsRequested = true;
		TrackInfo info = task.getTrack();
		String s = info.getTitle();
		String artist = info.getPerformer();
		String id = info.getLocation();
		DownloadProtocol p = new DownloadProtocol();
		if (lyricsRequest != null) {
			lyricsRequest.close();
			lyricsRequest = null;
		}
		try {
			p.requestLyrics(id, s, artist);
			byte[] data = p.buildPacket();
			lyricsRequest = new NetworkRequest(
					"http://music.example/service/player.aspx", "POST",
					data, timeout, 1, (byte) 5);
			lyricsRequest.setListener(this);
			ConnectionPool.getInstance().add(lyricsRequest);
			lyricsState = 1;
		} catch (Exception e) {
			lyricsState = 3;
		}

	}

	/**
	 * Event 1 is a player failure: source type 2 tracks are disabled so later navigation skips
	 * them, trackFailed is raised, and playback moves on or the pending slot is refilled. Event 3
	 * from the current player starts preloading the next track.
	 */
	public final void onTaskEvent(AudioPlayer task, byte event) {
		switch (event) {
		case 1:
			TrackInfo info = task.getTrack();
			if (info.getSourceType() == 2) {

				info.setEnabled(false);
			}
			trackFailed=true;
			if (task == currentTask) {
				this.playNextTrack();
			} else if (task == pendingTask) {
				this.playPending();
			}
			break;
		case 3:
			if (task == currentTask) {
				this.playPending();
			}
			break;
		}
	}

	/**
	 * Only tracks whose source is not type 2 are preloaded, and downloads pause while one loads; a
	 * preload error releases it again. A disabled pick moves the search start one place on and
	 * retries.
	 */
	private void playPending() {
		int next = currentIndex;
		while (next < playlist.getChildCount()) {
			int nextIndex = findNextIndex(next);
			try {
				BaseElement[] audios = playlist.getChildren();
				if (audios != null && nextIndex >= 0
						&& nextIndex < audios.length) {
					TrackInfo info = (TrackInfo) audios[nextIndex];
					if (!info.isEnabled()) {
						throw new IllegalArgumentException();
					}
					if (info.getSourceType() == 2) {
						return;
					}
					pauseDownloads();
					pendingTask = AudioPlayer.create(this, info);
					try {
						this.pendingTask.preload();
					} catch (ErrorCodeException e) {
						this.releaseTask(pendingTask);
					}
					return;
				} else {
					return;
				}
			} catch (IllegalArgumentException e) {
				;
			}
			next++;
		}
	}

	/**
	 * The matching slot is cleared before release, so later checks do not see a released player;
	 * releasing the current one also resets lyricsState to 4.
	 */
	private void releaseTask(AudioPlayer task) {
		if (task != null) {
			if (task == currentTask) {
				lyricsState = 4;
				currentTask = null;
			} else if (task == pendingTask) {
				pendingTask = null;
			}
			task.release();

			System.gc();
		}
	}

	public final void onError(NetworkRequest r, int code) {
		lyricsState = 3;
		lyricsRequest = null;
	}

	/**
	 * The reply has a server header whose second value is a packet count. Each packet starts with
	 * a short id, and id 1007 carries a service int, a status int and, on status 100, the lyrics
	 * text. The request is closed and lyricsRequest cleared whatever the outcome.
	 */
	public final void onComplete(NetworkRequest r) {
		if (r == lyricsRequest) {
			DataInputStream input;
			if ((input = lyricsRequest.getInputStream()) != null) {
				try {
					int[] header = DownloadProtocol.readServerHeader(input);
					int size = header[1];
					for (int i = 0; i < size; i++) {
						short packet = input.readShort();
						if (packet == 1007) {
							int service = input.readInt();
							int status = input.readInt();
							if (status == 100) {
								String text = input.readUTF();
								this.lyrics = text;
								if (!text.equals("")) {
									lyricsState = 2;
								} else {
									lyricsState = 3;
								}
							} else {
								lyricsState = 3;
							}
						}
					}
				} catch (IOException e) {
					lyricsState = 3;
				} catch (ErrorCodeException e) {
					lyricsState = 3;
				}
			} else {
				lyricsState = 3;
			}
		}
		r.close();
		lyricsRequest = null;
	}

	

	public final byte getLyricsState() {
		return lyricsState;
	}

	

	public static int getVolume() {
		return volume;
	}

	public final BaseElement[] getItems() {
		return playlist.getChildren();
	}

	/**
	 * Returns 6 when no player exists.
	 */
	public final byte getPlayerState() {
		if (currentTask != null) {
			return currentTask.getState();
		}
		return 6;
	}

	/**
	 * Reordering shifts positions, so the current index is looked up again by identity.
	 */
	public final void moveItem(byte direction, int index) {
		context.getMusicStore().moveFile(direction, playlist, playlist.getChildren()[index]);
		if (currentTask != null) {
			currentIndex = indexOf(currentTask);
		}
		if (pendingTask != null) {
			indexOf(pendingTask);
		}
	}

	public final int getItemCount() {
		return playlist.getChildCount();
	}

	/**
	 * A failed detach is ignored, and a pending player whose track is gone is released.
	 */
	public final void removeItem(int index) {
		try {
			context.getMusicStore().detachFile(playlist.getChildren()[index], playlist, false);
		} catch (IOException e) {
		}
		if (currentTask != null) {
			currentIndex = indexOf(currentTask);
		}
		if (pendingTask != null && indexOf(pendingTask) == -1) {
			releaseTask(pendingTask);
		}
	}

	public final void playItem(TrackInfo info) {
		context.getMusicStore().addItem(info, playlist);
		this.selectIndex(playlist.indexOfChild(info));
	}

	public final byte getLoadPercent() {
		if (currentTask != null) {
			return currentTask.getLoadPercent();
		}
		return 0;
	}

	/**
	 * Empty or childless lists are ignored; playback starts at the first added item.
	 */
	public final void loadPlaylist(Playlist list) {
		BaseElement[] items;
		if ((items = list.getChildren()) != null && items.length > 0) {
			context.getMusicStore().addItems(items, playlist);
			this.selectIndex(playlist.indexOfChild(items[0]));
		}
	}

	/**
	 * Writes the layout the constructor reads, then saves the music store's files; any error is
	 * swallowed.
	 */
	final void saveState() {
		RecordStore st = new RecordStore("totalInfoDb", 1);
		ByteWriter writer = new ByteWriter();
		try {
			writer.writeByte(playMode);
			writer.writeInt(volume);
			writer.writeInt(currentIndex);
			st.writeRecord("volume_key", writer.toByteArray());
			flushStore();
		} catch (Exception e) {
			;
		} finally {
			writer.close();
			try {
				st.close();
			} catch (Exception ex) {
				;
			}
		}
	}

	/**
	 * Leaves out the three built-in ids TYPE_DOWNLOADED, TYPE_LOCAL and TYPE_PLAYLIST.
	 */
	public final Playlist[] getPlaylists() {
		Playlist[] lists = context.getMusicStore().getDocs();
		ObjectList set = new ObjectList(lists.length);
		for (int i = 0; i < lists.length; i++) {
			int type = lists[i].getId();
			if (type != Controller.TYPE_DOWNLOADED
					&& type != Controller.TYPE_LOCAL
					&& type != Controller.TYPE_PLAYLIST) {
				set.add(lists[i]);
			}
		}
		return (Playlist[]) set.toArray(new Playlist[set.size()]);
	}

	public final void unloadPlaylist() {

		this.releaseTask(pendingTask);
		context.getMusicStore().detachAllFiles(playlist);
	}

	public final void queueItem(TrackInfo info) {
		context.getMusicStore().addItem(info, playlist);
	}

	public final void playItems(TrackInfo[] infos) {
		if (infos != null) {
			context.getMusicStore().addItems(infos, playlist);
			this.selectIndex(playlist.indexOfChild(infos[0]));
		}
	}

	public final void queueItems(TrackInfo[] infos) {
		Controller.getInstance().getMusicStore().addItems(infos, playlist);
	}

	public final boolean isBuffering() {
		if (currentTask == null) {
			return false;
		}
		return this.currentTask.isBuffering();

	}

	public final void addItemTo(TrackInfo info, Playlist list) {
		context.getMusicStore().addItem(info, list);
	}

	public final void addItemsTo(TrackInfo[] infos, Playlist list) {
		context.getMusicStore().addItems(infos, list);
	}

	/**
	 * Read-and-clear, so each change is reported once.
	 */
	public final boolean takeTrackChanged() {
		boolean f = trackChanged;
		trackChanged = false;
		return f;
	}

	public final void startEarly() {
		if (currentTask != null) {
			currentTask.startEarly();
		}
	}

	/**
	 * Drops the pending player, and also a current source type 1 player that is not ready yet.
	 */
	void cleanup() {
		if (pendingTask != null) {
			this.releaseTask(pendingTask);
		}
		if (currentTask != null
				&& (currentTask.getTrack().getSourceType() == 1)
				&& !currentTask.isReady()) {
			this.releaseTask(currentTask);
		}
	}

	public final void flushStore() {
		context.getMusicStore().saveFiles();
	}

	public final boolean isStreaming() {
		boolean current = false;
		boolean pending = false;
		if (currentTask != null) {
			current = isNetworkTask(currentTask);
		}
		if (pendingTask != null) {
			pending = isNetworkTask(pendingTask);
		}
		if (current || pending) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean isNetworkTask(AudioPlayer task) {
		TrackInfo info = task.getTrack();
		byte source = info.getSourceType();
		if (source == 1) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isMuted() {
		return muted;
	}

	public final void setMuted(boolean b) {
		muted = b;
		if (this.currentTask != null) {
			currentTask.setMuted(muted);
		}
	}

	public static void setAutoLyrics(boolean enabled) {
		autoLyrics = enabled;
	}

	public final boolean isLyricsRequested() {
		return lyricsRequested;
	}

	/**
	 * Reports a failure from onTaskEvent once, then clears it.
	 */
	public final boolean takeTrackFailed() {
		if(trackFailed)
		{
			trackFailed=false;
			return true;
		}
		return false;
	}

	

}
