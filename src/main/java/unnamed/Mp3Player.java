package unnamed;

import javax.microedition.media.Player;

/**
 * Online play of a network track (source type 1): the file comes by HTTP range GETs through Transfers into
 * BufferPool blocks, and the filled blocks are played one after another, each by its own BlockPlayer.
 */
final class Mp3Player extends AudioPlayer implements Callback {
	private static TextBuilder logger = TextBuilder.of("Mp3Player");

	private String url;
	/** The block playing now (null while buffering), and the filled blocks after it. */
	private BlockPlayer block;
	private final ObjectList blocks = new ObjectList(2);
	/** File size in bytes, and the file position where the block being filled begins. */
	private int total;
	private int filled;
	private boolean loading;
	private boolean loaded;
	/** Started (not only pre-buffered): play each block as soon as it is there. */
	private boolean wanted;
	/** Start before the block is full: the transfer hands over what it has and goes on from there. */
	private boolean early;
	/** Played time (ms) when the current block began, to resume it at its place. */
	private long blockStart;

	public Mp3Player(PlayManager listener, TrackInfo track) {
		this.listener = listener;
		this.track = track;
		this.total = track.getFileSize();
	}

	/** Pre-buffers the next track: loads, plays nothing yet. */
	public final synchronized void preload() throws ErrorCodeException {
		load();
	}

	/** Starts: loads when not pre-buffered, plays the first block once it is there. */
	public final synchronized void start() throws ErrorCodeException {
		wanted = true;
		if (!loading && !loaded) {
			load();
		}
		// Blocks that arrived while pre-buffering were not prepared, because wanted was false;
		// prepare each one, stopping once state is 4.
		for (int i = 0; i < blocks.size() && state != 4; i++) {
			((BlockPlayer) blocks.get(i)).prepare();
		}
		if (state != 4) {
			playNext();
		}
	}

	/** Pause. */
	public final synchronized void pause() {
		if (state == 2) {
			stopPlayback(player);
		}
	}

	/** Resume; a player the host closed on stop is made anew from the block and set to where it stopped. */
	public final synchronized void resume() {
		if (state != 3) {
			return;
		}
		// The host closed the player on stop, so a new one is made from the same block.
		if (player.getState() == Player.CLOSED) {
			block.prepare();
			if (state == 4) {
				return;
			}
			// The seek target is the played time since the block began, in microseconds: played
			// 95000 ms and block start 90000 give 5,000,000.
			block.seek((playedMs - blockStart) * 1000L);
			block.play();
		} else {
			startPlayback(player);
		}
	}

	/** Start now, with the part of the block loaded so far. */
	public final synchronized void startEarly() {
		if (state == 1 && block == null && loading && !early) {
			early = true;
			wanted = true;
			// Pausing the transfer makes it hand over the partial block through onBlock.
			Transfers.getInstance().pause();
		}
	}

	/** Release: ends the transfer, gives the blocks back. */
	public final synchronized void release() {
		// state is set to 4 before anything is freed; the callbacks check it and return.
		state = 4;
		Transfers.getInstance().unregister(this);
		if (block != null) {
			block.release();
			block = null;
		}
		while (blocks.size() > 0) {
			((BlockPlayer) blocks.removeAt(0)).release();
		}
		resetPosition();
		player = null;
	}

	public final synchronized void playerUpdate(Player source, String event, Object data) {
		if ("endOfMedia".equals(event) && source == player && state == 2) {
			playNext();
		}
	}

	public final boolean isBuffering() {
		return state == 1;
	}

	public final boolean isReady() {
		return loaded;
	}

	/** Percent of the block being filled (of the rest of the file when that is shorter). */
	public final byte getLoadPercent() {
		if (loaded) {
			return 100;
		}
		int size = BufferPool.getInstance().getBlockSize();
		// The last block may be shorter: total 100000, filled 65536 and block size 65536 give
		// 34464.
		if (total > 0 && total - filled < size) {
			size = total - filled;
		}
		if (!loading || size <= 0) {
			return 0;
		}
		// Bytes received past filled over the block size: block 65536, filled 0 and received 16384
		// give 25, clamped to 0..100.
		int percent = (Transfers.getInstance().getReceivedBytes() - filled) * 100 / size;
		return (byte) (percent < 0 ? 0 : percent > 100 ? 100 : percent);
	}

	public final synchronized boolean onBlock(ByteBuffer buffer) {
		if (state == 4) {
			return false;
		}
		// filled counts the bytes handed over, so it is the file offset where the next request
		// starts.
		filled += buffer.size();
		BlockPlayer next = new BlockPlayer(this);
		next.setBuffer(buffer);
		blocks.add(next);
		if (early) {
			early = false;
			// After an early hand-over the transfer starts again from filled, unless the file is
			// already complete.
			if (total > 0 && filled >= total) {
				loading = false;
				loaded = true;
			} else {
				Transfers.getInstance().startRequest(url, total, filled, track.getChecksum(), track.getSongId(), this);
			}
		}
		if (wanted) {
			next.prepare();
			// A new block starts only when nothing is playing; otherwise it waits in blocks until
			// endOfMedia.
			if (block == null && state != 4) {
				playNext();
			}
		}
		return true;
	}

	/** The whole file is loaded: PlayManager may pre-buffer the next track. */
	public final synchronized void onFinished() {
		loading = false;
		loaded = true;
		if (state != 4) {
			listener.onTaskEvent(this, (byte) 3);
			// The whole file has arrived but no block is left while the track was started, so the
			// track ends.
			if (state == 1 && wanted && block == null && blocks.size() == 0) {
				notifyFinished();
			}
		}
	}

	/** The transfer failed. */
	public final synchronized void onFailed(int errorCode) {
		loading = false;
		if (state != 4) {
			listener.onTaskEvent(this, (byte) 1);
		}
	}

	/** The file size named by the server. */
	public final void onTotalSize(byte type, Object data) {
		// Not synchronized; updates both total and the size stored in the track.
		total = ((Integer) data).intValue();
		track.setFileSize(total);
	}

	private void load() throws ErrorCodeException {
		url = Controller.getInstance().getHostManager().getPlayUrl(track);
		loading = true;
		state = 1;
		Transfers.getInstance().startRequest(url, total, filled, track.getChecksum(), track.getSongId(), this);
	}

	/** Frees the block that ended and plays the next one; ends the track after the last. */
	private void playNext() {
		if (block != null) {
			block.release();
			block = null;
		}
		if (blocks.size() > 0) {
			block = (BlockPlayer) blocks.removeAt(0);
			// Recorded so that resume can seek within this block.
			blockStart = playedMs;
			block.play();
		} else if (loaded) {
			notifyFinished();
		} else {
			// No block is ready and the file is not loaded: back to buffering, and onBlock plays
			// the next block when it comes.
			state = 1;
		}
	}
}
