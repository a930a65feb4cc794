/*
 * Background thread that scans a path for tracks matching a query and removes those already in the
 * given result list. It reports through the callback: event 1 with the remaining tracks on
 * success, or event 2 with null on any exception.
 */
package unnamed;

final class FileSearchThread extends Thread {

	private final String path;
	private final String query;
	private final ObjectList results;
	private final ValueListener callback;
	private final MediaFileScanner owner;

	FileSearchThread(MediaFileScanner scanner, String path, String query,
			ObjectList results, ValueListener callback) {
		this.owner = scanner;
		this.path = path;
		this.query = query;
		this.results = results;
		this.callback = callback;
	}

	public final void run() {

		try {
			TrackInfo[] songs = MediaFileScanner.scanPath(
					MediaFileScanner.peekInstance(), path, query);
			songs = MediaFileScanner.filterNewSongs(owner, songs, results);

			callback.onEvent((byte) 1, songs);
			return;
		} catch (Exception ex) {
			callback.onEvent((byte) 2, null);
		}

		return;
	}
}
