package unnamed;

import java.io.DataInputStream;

/**
 * The HTTP range download engine of songs (downloads and online play): one transfer at a time,
 * GET with "Range: bytes=<done>-" through the ConnectionPool, the body read into BufferPool blocks,
 * each filled block handed to the transfer's Callback.
 */
public final class Transfers implements NetworkListener {
	private static TextBuilder log = TextBuilder.of("Transfers");

	private static Transfers instance;

	/** The current transfer, null when none runs */
	private NetworkRequest request;
	private Callback callback;
	/** Absolute position in the file: the start offset plus the bytes read so far */
	private int received;
	private boolean paused;

	private Transfers() {
	}

	public static synchronized Transfers getInstance() {
		if (instance == null) {
			instance = new Transfers();
		}
		return instance;
	}

	/**
	 * Starts fetching url from byte offset for callback, in place of the current transfer.
	 * total, flags and songId are the task's own record, not used here: the size that counts is the
	 * answer's Content-Range total (event onTotalSize).
	 */
	public final void startRequest(String url, int total, int offset, short flags, int songId, Callback callback) {
		NetworkRequest req = new NetworkRequest(url, "GET", null, 30000L, 2, (byte) 0);
		// An open-ended range asks for everything from offset to the end of the file; offset 10000
		// sends "bytes=10000-".
		req.putHeader("Range", new StringBuffer().append("bytes=").append(offset).append("-").toString());
		req.setListener(this);
		NetworkRequest old;
		// The swap happens under the lock, so events still arriving from the old request see it is
		// no longer current and are dropped.
		synchronized (this) {
			old = request;
			request = req;
			this.callback = callback;
			received = offset;
			paused = false;
		}
		// The old request is closed outside the lock so that closing it never waits while holding
		// this object.
		if (old != null) {
			old.close();
		}
		try {
			ConnectionPool.getInstance().add(req);
		} catch (ErrorCodeException e) {
			// A request that could not be queued is still the current one, so onError releases it
			// and its callback gets onFailed.
			onError(req, e.getErrorCode());
		}
	}

	public final int getReceivedBytes() {
		return received;
	}

	/** Stops the current transfer after handing on the bytes already read (one more onBlock). */
	public final void pause() {
		paused = true;
	}

	/** Detaches callback: its transfer is dropped and it gets no more events. */
	public final void unregister(Callback callback) {
		NetworkRequest old = null;
		synchronized (this) {
			if (this.callback == callback) {
				old = request;
				request = null;
				this.callback = null;
			}
		}
		if (old != null) {
			old.close();
		}
	}

	/** The callback of req while req is the current transfer, else null. */
	private synchronized Callback owner(NetworkRequest req) {
		return req == request ? callback : null;
	}

	/** Ends req as the current transfer; returns its callback, null if it was no longer current. */
	private synchronized Callback release(NetworkRequest req) {
		if (req != request) {
			return null;
		}
		Callback cb = callback;
		request = null;
		callback = null;
		return cb;
	}

	public final void onError(NetworkRequest req, int errorCode) {
		req.close();
		Callback cb = release(req);
		if (cb != null) {
			cb.onFailed(errorCode);
		}
	}

	/** Runs on the connection's worker thread: reads the whole body. */
	public final void onComplete(NetworkRequest req) {
		ByteBuffer block = null;
		int errorCode = 0;
		try {
			Callback cb = owner(req);
			// A paused or replaced transfer reads nothing; the finally block drops it with error
			// code 0, so no onFailed is sent.
			if (cb == null || paused) {
				return;
			}
			// the total size named by Content-Range, -1 without it
			int length = req.getContentLength();
			if (length >= 0) {
				cb.onTotalSize((byte) 0, new Integer(length));
			}
			DataInputStream in = req.getInputStream();
			byte[] buf = new byte[4096];
			while (true) {
				if (block == null) {
					block = acquireBlock(req);
					if (block == null) {
						return;
					}
				}
				// This reads no more than the block's free room, so a block is never overfilled;
				// with 1000 bytes free it reads 1000, not 4096.
				int n = in.read(buf, 0, Math.min(buf.length, block.capacity() - block.size()));
				if (n < 0) {
					break;
				}
				for (int i = 0; i < n; i++) {
					block.write(buf[i]);
				}
				// This is checked before the bytes are counted, so a transfer that was replaced
				// meanwhile never adds to the new transfer's received.
				if (owner(req) == null) {
					return;
				}
				received += n;
				Controller.getInstance().getStorageManager().addUsed(n);
				// On a pause the partly filled block is handed on too, so the bytes already read
				// are not lost.
				if (block.size() == block.capacity() || paused) {
					ByteBuffer full = block;
					block = null;
					if (!deliver(req, full) || paused) {
						return;
					}
				}
			}
			if (block != null && block.size() > 0) {
				ByteBuffer last = block;
				block = null;
				if (!deliver(req, last)) {
					return;
				}
			}
			// length is the file's total and received is an absolute position; a body cut at 10000
			// of a larger total ends as error 203.
			if (length >= 0 && received < length) {
				errorCode = 203;
				return;
			}
			// Releasing before onFinished leaves nothing for the finally block to release, so no
			// onFailed follows.
			cb = release(req);
			if (cb != null) {
				cb.onFinished();
			}
		} catch (Exception e) {
			// IOException: the connection broke while reading
			errorCode = 203;
		} finally {
			// A block that was never handed on goes back to the pool on every exit path.
			if (block != null) {
				block.release();
			}
			req.close();
			Callback cb = release(req);
			if (cb != null && errorCode != 0) {
				cb.onFailed(errorCode);
			}
		}
	}

	/** A free block of the pool, waiting while all are taken; null once req is no longer wanted. */
	private ByteBuffer acquireBlock(NetworkRequest req) {
		// This polls the pool every 100 ms and gives up once the transfer is paused, replaced or
		// unregistered.
		while (owner(req) != null && !paused) {
			ByteBuffer block = BufferPool.getInstance().acquireBlock();
			if (block != null) {
				return block;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		return null;
	}

	/** Hands block to req's callback; a block the callback does not take (false) goes back to the pool. */
	private boolean deliver(NetworkRequest req, ByteBuffer block) {
		Callback cb = owner(req);
		if (cb == null || !cb.onBlock(block)) {
			block.release();
			return false;
		}
		return true;
	}
}
