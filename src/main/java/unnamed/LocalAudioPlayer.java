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
	private Player player2;
	private FileConnection fileConnection;
	private DataInputStream inputStream;
	private boolean running = false;
	private boolean stopped;

	public LocalAudioPlayer(PlayManager listener, TrackInfo song) {
		this.listener = listener;
		this.track = song;
	}

	@Override
	public final void onError() {
		this.stopped = true;
		if (this.player2 != null) {
			this.player2.close();
			this.player2 = null;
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

		this.state = 4;
		this.resetPosition();
		this.player = null;
	}

	public final void onStop() {
		Player theePlayer = this.player2;
		this.length = theePlayer.getMediaTime();
		if (this.length <= 0L) {
			this.length = (long) this.getPositionSeconds() * 1000000L;
		}

		long duration = theePlayer.getDuration();
		this.stopPlayback(theePlayer);
		if (duration < this.length) {
			this.kind = 3;
		} else if (this.length == theePlayer.getMediaTime()) {
			this.kind = 1;
		} else {
			this.kind = 2;
		}

		new StringBuffer().append("pauseMode:").append(this.kind).toString();
	}

	public final void onPause() {
		this.stopped = false;
		new Thread(this).start();
	}

	public final void playerUpdate(Player player, String event, Object data) {
		if ("endOfMedia".equals(event) && player == this.player2 && this.state == 2) {
			this.notifyFinished();
		}

	}

	public final void onPlay() {
		if (player2.getState() == Player.CLOSED) {
			// the host closes the player on stop: open the file anew (state 1), run() goes on from length
			try {
				inputStream.close();
				((Connection) this.fileConnection).close();
			} catch (IOException e) {
			}
			this.state = 1;
			this.onPause();
		} else if (this.kind == 1) {
			this.startPlayback(player2);
		} else if (this.kind == 3) {
			boolean started;
			if (started = this.startPlayback(player2)) {
				this.resumeAt(player2.getMediaTime() / 1000L);
			}

		} else {
			try {
				player2.setMediaTime(this.length);
				this.startPlayback(player2);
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
			this.player2 = Manager.createPlayer(this.inputStream, "audio/mpeg");
			long playerCreated = System.currentTimeMillis();
			new StringBuffer().append("Buat waktu Player：").append(playerCreated - streamOpened).toString();
			this.player2.addPlayerListener(this);
			if (this.stopped) {
				this.onError();
				return;
			}
			if (this.state == 1) {
				this.player2.setMediaTime(this.length);
			}
			this.startPlayback(player2);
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
