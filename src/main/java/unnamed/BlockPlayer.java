package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays one filled block through its own MMAPI Player; the owner receives the player's events.
 */
final class BlockPlayer {

	private ByteBuffer block;

	private Player player;

	private final AudioPlayer owner;

	public BlockPlayer(AudioPlayer owner) {
		this.owner = owner;
	}

	/** The filled block this player plays; it goes back to the pool on release(). */
	public final void setBuffer(ByteBuffer block) {
		this.block = block;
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
			player = Manager.createPlayer(block.toInputStream(),
					"audio/mpeg");
			// The owner listens from before realize, so it gets every event of this player,
			// including endOfMedia.
			player.addPlayerListener(owner);

			player.realize();
			player.prefetch();
		} catch (IOException e) {
			// On failure the owner is told the track finished, and player may stay null.
			owner.notifyFinished();
		} catch (MediaException e) {
			owner.notifyFinished();
		}
	}

	 
	public final void play() {
		owner.startPlayback(player);
	}
     
	public final void release() {
		// Play time is added to the owner before the player is closed.
		owner.accumulateElapsed();
		
		if (block != null) {
			block.release();

			// Nulled so that a second release does not give the block back twice.
			block = null;
		}
		
		if (player != null) {
			player.close();

			player = null;
		}
	}

}
