package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class AudioPlayer2 {

	private ByteBuffer cache;

	private Player player;

	private final AudioPlayer listener;

	public AudioPlayer2(AudioPlayer listener, AudioPlayer decoder) {
		this.listener = listener;
	}

	/** The filled block this player plays; it goes back to the pool on release(). */
	public final void setBuffer(ByteBuffer block) {
		cache = block;
	}

	/** Moves the prepared player to us microseconds into the block (resume after a pause). */
	public final void seek(long us) {
		try {
			player.setMediaTime(us);
		} catch (MediaException e) {
		}
	}

	 
	public final void prepare() {
		try {
			player = Manager.createPlayer(cache.toInputStream(),
					"audio/mpeg");
			player.addPlayerListener(listener);

			player.realize();
			player.prefetch();
		} catch (IOException e) {
			((AudioPlayer) listener).notifyFinished();
		} catch (MediaException e) {
			((AudioPlayer) listener).notifyFinished();
		}
	}

	 
	public final void play() {
		((AudioPlayer) listener).startPlayback(player);
	}
     
	public final void release() {
		((AudioPlayer) listener).accumulateElapsed();
		
		if (cache != null) {
			cache.release();

			cache = null;
		}
		
		if (player != null) {
			player.close();

			player = null;
		}
	}

}
