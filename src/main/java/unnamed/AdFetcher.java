package unnamed;

/** Scans several marked folders or MP3 files for songs not yet in a list (the multi-path twin of FileSearchThread). */
final class AdFetcher extends Thread {

	private final MediaFileScanner owner;
	private final String[] paths;
	private final String query;
	private final ValueListener callback;
	private final ObjectList results;

	AdFetcher(MediaFileScanner scanner, String[] paths, String query,
			ValueListener callback, ObjectList results) {
		this.owner = scanner;
		this.paths = paths;
		this.query = query;
		this.callback = callback;
		this.results = results;
	}

	public final void run() {
		try {
			ObjectList found = new ObjectList();
			for (int i = 0; i < paths.length; i++) {
				TrackInfo[] songs = MediaFileScanner.scanPath(owner, paths[i], query);
				// keep only songs whose file is not already found under another marked path
				songs = MediaFileScanner.filterNewSongs(owner, songs, found);
				for (int j = 0; songs != null && j < songs.length; j++) {
					found.add(songs[j]);
				}
			}
			TrackInfo[] merged = null;
			if (found.size() > 0) {
				merged = new TrackInfo[found.size()];
				found.toArray(merged);
			}
			merged = MediaFileScanner.filterNewSongs(owner, merged, results);

			callback.onEvent((byte) 1, merged);
		} catch (Exception ex) {
			callback.onEvent((byte) 2, null);
		}
	}
}
