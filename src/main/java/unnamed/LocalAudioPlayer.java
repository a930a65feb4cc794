/*
 * Plays one local track through the MIDP media API: start() spawns a thread whose run() opens the
 * file connection, a data stream and an audio/mpeg Player, then starts playback. pause() records
 * the position in microseconds and picks one of three resume strategies in pauseMode, which
 * resume() later follows. If the Player was closed meanwhile, resume() reopens everything with
 * state 1 so run() seeks to the saved position. release() sets a flag that run() checks after
 * creating its Player. Failures reach the listener as task event 1 or as notifyFinished().
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class LocalAudioPlayer extends AudioPlayer implements Runnable {

	private static TextBuilder logger = TextBuilder.of("LocalPlayer");
	private Player filePlayer;
	private FileConnection fileConnection;
	private DataInputStream inputStream;
	private boolean running = false;
	private boolean released;

	public LocalAudioPlayer(PlayManager listener, TrackInfo song) {
		this.listener = listener;
		this.track = song;
	}

	@Override
	public final void release() {
		// Set first so that a run() still opening the file sees it after creating its Player and
		// releases again, closing that Player too.
		this.released = true;
		if (this.filePlayer != null) {
			this.filePlayer.close();
			this.filePlayer = null;
		}

		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}

			if (this.fileConnection != null) {
				((Connection) this.fileConnection).close();
				this.fileConnection = null;
			}
		} catch (IOException e) {
		}

		// State 4 marks release; playerUpdate reports end of media only in state 2.
		this.state = 4;
		this.resetPosition();
		this.player = null;
	}

	public final void pause() {
		// Media time is in microseconds; a non-positive reading falls back to the tracked position
		// in seconds, e.g. 42 s gives 42,000,000.
		this.pausedAt = this.filePlayer.getMediaTime();
		if (this.pausedAt <= 0L) {
			this.pausedAt = (long) this.getPositionSeconds() * 1000000L;
		}

		long duration = this.filePlayer.getDuration();
		this.stopPlayback(this.filePlayer);
		// Mode 3 when the saved time exceeds the duration (getDuration returns -1 when unknown,
		// which also lands here), mode 1 when stopping kept the position exactly, otherwise mode
		// 2, which seeks back to pausedAt on resume.
		if (duration < this.pausedAt) {
			this.pauseMode = 3;
		} else if (this.pausedAt == this.filePlayer.getMediaTime()) {
			this.pauseMode = 1;
		} else {
			this.pauseMode = 2;
		}

		new StringBuffer().append("pauseMode:").append(this.pauseMode).toString();
	}

	public final void start() {
		this.released = false;
		// Each call spawns a new thread running run(); resume() relies on this to reopen a closed
		// Player.
		new Thread(this).start();
	}

	public final void playerUpdate(Player player, String event, Object data) {
		if ("endOfMedia".equals(event) && player == this.filePlayer && this.state == 2) {
			this.notifyFinished();
		}

	}

	public final void resume() {
		if (filePlayer.getState() == Player.CLOSED) {
			// the host closes the player on stop: open the file anew (state 1), run() goes on from pausedAt
			try {
				inputStream.close();
				((Connection) this.fileConnection).close();
			} catch (IOException e) {
			}
			this.state = 1;
			this.start();
		} else if (this.pauseMode == 1) {
			this.startPlayback(filePlayer);
		} else if (this.pauseMode == 3) {
			if (this.startPlayback(filePlayer)) {
				// Media time divided by 1000 is passed on in milliseconds.
				this.resumeAt(filePlayer.getMediaTime() / 1000L);
			}

		} else {
			try {
				filePlayer.setMediaTime(this.pausedAt);
				this.startPlayback(filePlayer);
			} catch (MediaException e) {
				this.notifyFinished();
			}

		}
	}

	public final void run() {
		long start;
		try {
			start = System.currentTimeMillis();
			String url;
			if (!(url = this.track.getCurrentName()).startsWith("file:")) {
				url = new StringBuffer().append("file:///").append(url).toString();
			}

			// Mode 1 is Connector.READ; a missing file is reported as task event 1, the same as
			// open and security failures.
			this.fileConnection = (FileConnection) Connector.open(url, 1);
			if (!this.fileConnection.exists()) {
				this.listener.onTaskEvent(this, (byte) 1);
				return;
			}

			long fileOpened = System.currentTimeMillis();
			new StringBuffer().append("Waktu buka file: ").append(fileOpened - start).toString();
			this.inputStream = this.fileConnection.openDataInputStream();
			long streamOpened = System.currentTimeMillis();
			new StringBuffer().append("Waktu open stream：").append(streamOpened - fileOpened).toString();
			this.filePlayer = Manager.createPlayer(this.inputStream, "audio/mpeg");
			long playerCreated = System.currentTimeMillis();
			new StringBuffer().append("Buat waktu Player：").append(playerCreated - streamOpened).toString();
			this.filePlayer.addPlayerListener(this);
			// release() was called while opening; calling it again closes the Player just created.
			if (this.released) {
				this.release();
				return;
			}
			// resume() sets state 1 after the Player was closed, so playback continues from
			// pausedAt.
			if (this.state == 1) {
				this.filePlayer.setMediaTime(this.pausedAt);
			}
			this.startPlayback(filePlayer);
			streamOpened = System.currentTimeMillis();
			new StringBuffer().append("Waktu main：").append(streamOpened - playerCreated).toString();
			return;
		} catch (IOException e) {
			this.listener.onTaskEvent(this, (byte) 1);
			return;
		} catch (MediaException e2) {
			this.notifyFinished();
		} catch (SecurityException e) {
			this.listener.onTaskEvent(this, (byte) 1);
		} catch (Exception e) {
		} finally {
			this.running = false;
		}

	}
}
