package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class AudioPlayer2 {

	private ByteBuffer cache;

	private Player player;

	private final PlaybackOwner listener;

	public AudioPlayer2(PlaybackOwner listener, PlaybackCallbacks decoder) {
		this.listener = listener;
	}

	 
	public final void prepare() {
		try {
			player = Manager.createPlayer(cache.toInputStream(),
					"audio/mpeg");

			player.realize();
			player.prefetch();
		} catch (IOException e) {
			((PlaybackCallbacks) listener).notifyFinished();
		} catch (MediaException e) {
			((PlaybackCallbacks) listener).notifyFinished();
		}
	}

	 
	public final void play() {
		((PlaybackCallbacks) listener).startPlayback(player);
	}
     
	public final void release() {
		((PlaybackCallbacks) listener).accumulateElapsed();
		
		if (cache != null) {
			cache.start();

			cache = null;
		}
		
		if (player != null) {
			player.close();

			player = null;
		}
	}

}
