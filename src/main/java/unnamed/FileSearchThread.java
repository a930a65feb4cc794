package unnamed;

final class FileSearchThread extends Thread {

	private final String query;
	private final String directory;
	private final ObjectList results;
	private final ValueListener callback;
	private final MediaFileScanner owner;

	FileSearchThread(MediaFileScanner scanner, String group, String path,
			ObjectList results, ValueListener callback) {
		this.owner = scanner;
		this.query = group;
		this.directory = path;
		this.results = results;
		this.callback = callback;
	}

	public final void run() {

		try {
			TrackInfo[] songs = MediaFileScanner.scanPath(
					MediaFileScanner.peekInstance(), query, directory);
			songs = MediaFileScanner.filterNewSongs(owner, songs, results);

			callback.onEvent((byte) 1, songs);
			return;
		} catch (Exception ex) {
			callback.onEvent((byte) 2, null);
			String detail = "---error in find file---\n" + ex;
		}

		return;
	}
}
