/*
 * Background thread that scans all tracks, narrows them with MediaFileScanner.filterNewSongs
 * against the given list, and calls back on this same thread: event 1 with the result, or event 2
 * with null on any exception.
 */
package unnamed;

final class ItemLoaderThread extends Thread {

	private final ObjectList items;
	private final ValueListener callback;
	private final MediaFileScanner owner;

	ItemLoaderThread(MediaFileScanner owner, ObjectList items, ValueListener callback) {
		this.owner = owner;
		this.items = items;
		this.callback = callback;
	}

	public final void run() {
		try {
			TrackInfo[] tracks = MediaFileScanner.scanAll(MediaFileScanner.peekInstance());
			TrackInfo[] newSongs = MediaFileScanner.filterNewSongs(this.owner, tracks, this.items);
			this.callback.onEvent((byte) 1, newSongs);
			return;
		} catch (Exception e) {
			this.callback.onEvent((byte) 2, null);
		}

	}
}
