package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;

import midlet.Midlet;

/**
 * Keeps the current ad (command 1011 of the start-up sync), asks for it again every 10 minutes
 * (RefreshTask) and runs it when the user selects it in an AdBanner.
 */
public final class AdManager implements NetworkListener {
	private static TextBuilder log = TextBuilder.of("AdManager");

	private static final long REFRESH_PERIOD = 600000L;

	/** Ad status of the server, sent back with the next 1011 */
	private byte status;
	/** The current ad, null when there is none */
	private AdItem ad;
	private NetworkRequest request;

	// built inside Controller's constructor: must not call Controller.getInstance() here
	AdManager() {
		// The first refresh runs 10 minutes after construction, then every 10 minutes; this class
		// never cancels the timer.
		new Timer().schedule(new RefreshTask(this), REFRESH_PERIOD, REFRESH_PERIOD);
	}

	public final byte getStatus() {
		return status;
	}

	public final AdItem getAd() {
		return ad;
	}

	/** Reads a 1011 answer block: int status(100); byte adStatus; byte hasAd; [UTF text; byte kind; UTF url]. */
	public final void readFrom(DataInputStream in) {
		try {
			// Only a result of 100 changes status and ad; any other result leaves both as they
			// were.
			if (in.readInt() == 100) {
				status = in.readByte();
				if (in.readByte() == 1) {
					String text = in.readUTF();
					byte kind = in.readByte();
					// Arguments are read in stream order: text, then kind, then url.
					ad = new AdItem(text, kind, in.readUTF());
				} else {
					ad = null;
				}
			}
		} catch (IOException e) {
		} finally {
			// The stream is closed even when a read fails; a failure after the status byte keeps
			// the new status and the old ad.
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/** Asks the server for the current ad again (1011 alone, to the start-up sync URL). */
	public final void requestAds() {
		// At most one request is in flight; request is cleared on completion, on error, and when
		// the pool refuses it.
		if (request != null) {
			return;
		}
		DownloadProtocol protocol = new DownloadProtocol();
		protocol.requestAd(status, (short) MainCanvas.screenWidth, (short) MainCanvas.screenHeight, Controller.deviceModel);
		NetworkRequest req = new NetworkRequest("http://music-host.example/service/request.aspx", "POST", protocol.buildPacket(), 30000L, 2, (byte) 5);
		req.setListener(this);
		request = req;
		try {
			ConnectionPool.getInstance().add(req);
		} catch (ErrorCodeException e) {
			// The pool refused the request; clearing it lets the next refresh try again.
			request = null;
		}
	}

	public final void onComplete(NetworkRequest req) {
		DataInputStream in = req.getInputStream();
		try {
			int[] head = DownloadProtocol.readServerHeader(in);
			// head[1] is the number of command blocks, each a short command, an int length and
			// that many bytes; blocks other than 1011 are read and skipped.
			for (int i = 0; i < head[1]; i++) {
				short cmd = in.readShort();
				byte[] block = new byte[in.readInt()];
				in.readFully(block);
				if (cmd == 1011) {
					readFrom(new DataInputStream(new ByteArrayInputStream(block)));
				}
			}
		} catch (IOException e) {
		} catch (ErrorCodeException e) {
		} finally {
			req.close();
			// Cleared in finally even when parsing fails, or requestAds would never send again.
			request = null;
		}
	}

	public final void onError(NetworkRequest req, int errorCode) {
		req.close();
		request = null;
	}

	/** Runs the selected ad: kind 0 opens its url on the phone, kind 1 shows it as a page. */
	public final void openAd(AdItem item) throws ConnectionNotFoundException, ErrorCodeException {
		if (item == null) {
			throw new ErrorCodeException(801);
		}
		// Kinds other than 0 and 1 do nothing.
		if (item.getKind() == 0) {
			Midlet.getInstance().platformRequest(item.getUrl());
		} else if (item.getKind() == 1) {
			ScreenManager.getInstance().enqueueScreen(new AdBannerForm(item.getUrl()));
		}
	}
}
