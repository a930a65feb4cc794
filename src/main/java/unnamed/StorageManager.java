/*
 * Finds and remembers the directory where music is saved, reports the space on each file root, and
 * tracks bytes used this month and last month. The save path and the usage counters live in the
 * "path" record store, and initStoragePath must run before savePath is read. readFrom takes the
 * server time from a status-100 reply, moves this month's usage into last month's when the month
 * advances, then passes the time to TimeStamper.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class StorageManager {

	private static TextBuilder log = TextBuilder.of("MemoryManager");

	/**
	 * A file URL ending in "ggmusic/", or null until initStoragePath succeeds.
	 */
	public static String savePath;

	/**
	 * Server time divided by 10000. readFrom splits it as year = value / 10000 and month = value /
	 * 100 % 100.
	 */
	private int serverDate;

	private long nowUsedSize;

	private long lastUsedSize;

	private int sessionCount;

	/**
	 * Counters with no stored record start at 0.
	 */
	StorageManager() {
		nowUsedSize = loadLong("nowusedSize");
		lastUsedSize = loadLong("lastusedSize");
	}

	/**
	 * Reuses the stored path if a directory can still be made there. Otherwise it searches from
	 * the last root, saves what it finds, and throws 702 when there is no root or nothing is
	 * found.
	 */
	static void initStoragePath() throws ErrorCodeException {
		String storedPath;
		if ((storedPath = loadSavedPath()) != null) {
			if (isValidDir(storedPath)) {
				savePath = storedPath;
				return;
			}
		}

		String rootPath = FileHandle.getLastRoot();
		new StringBuffer().append("rootPath:").append(rootPath).toString();
		if (rootPath == null) {
			throw new ErrorCodeException(702);
		}

		findMusicRoot(rootPath);

		if (savePath == null) {
			throw new ErrorCodeException(702);
		}

		RecordStore store = new RecordStore("path", 1);
		ByteWriter writer = new ByteWriter();
		try {
			writer.writeUTF(savePath);
			store.write("savePath", writer.toByteArray());
		} catch (Exception e) {
		} finally {
			writer.close();

			try {
				store.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Breadth-first search: each directory's children are queued in list order, and each path
	 * taken is tested by creating ggmusic/ under it; the first success ends the search. The root
	 * is taken first, so it is tested before its children.
	 */
	private static boolean findMusicRoot(String rootPath) {
		if (rootPath == null) {
			return false;
		}

		if (!rootPath.startsWith("file:")) {
			rootPath = new StringBuffer().append("file:///").append(rootPath)
					.toString();
		}

		ObjectList pathList = new ObjectList();
		pathList.add(rootPath);
		boolean success = false;
		FileConnection connection = null;
		while (!success && pathList.size() > 0) {
			String path = (String) pathList.removeAt(0);
			try {
				connection = (FileConnection) Connector.open(path,
						Connector.READ);
				// plain files are skipped without looking for the music folder
				if (!connection.isDirectory()) {
					continue;
				}
				Enumeration children = connection.list();
				while (children.hasMoreElements()) {
					// FileConnection.list names subdirectories with a trailing "/", so the joined
					// child path is itself a directory URL.
					String child = new StringBuffer().append(path)
							.append((String) children.nextElement())
							.toString();
					pathList.add(child);
				}
			} catch (IOException e) {
			} finally {
				try {
					if (connection != null) {
						connection.close();
					}
				} catch (IOException e) {
				}
			}

			String toCheck = new StringBuffer().append(path).append("ggmusic/")
					.toString();
			if (isValidDir(toCheck)) {
				savePath = new StringBuffer().append(path).append("ggmusic/")
						.toString();
				success = true;
			}
		}

		return success;
	}

	public static String toFileUrl(String path) {
		return new StringBuffer().append("file:///").append(path).toString();
	}

	public static String stripFilePrefix(String fullUrl) {
		if (fullUrl == null || fullUrl.equals("")) {
			return fullUrl;
		}

		int used;
		if ((used = fullUrl.indexOf("file:///")) >= 0) {
			fullUrl = fullUrl.substring(used + "file:///".length());
		}
		return fullUrl;
	}


	/**
	 * Accepts only paths that end in "/" and are not "/" itself. The directory counts as usable
	 * when FileHandle.createDirectory returns without throwing.
	 */
	private static boolean isValidDir(String path) {
		if (path == null || path.equals("/") || !path.endsWith("/")) {
			return false;
		}

		try {
			FileHandle.createDirectory(path);
			return true;
		} catch (Exception e) {
		}

		return false;
	}
	

	private static String loadSavedPath() {
		String value = null;
		RecordStore store = new RecordStore("path", 1);
		ByteDataReader reader = null;
		try {
			byte[] valueData = store.read("savePath");
			if (valueData == null) {
				return null;
			}
			value = (reader = new ByteDataReader(valueData)).readUtf();
		} catch (Exception e) {
			value = null;
		} finally {
			if (reader != null) {
				reader.close();
			}

			try {
				store.close();
			} catch (Exception e) {
			}
		}

		return value;
	}

	/**
	 * Gives one row per root: its name and "usedMB/totalMB" text built from elements 0 and 1 of
	 * getStorageSpace. paths alternates name and text, so the second loop advances i twice per
	 * row; two roots give 4 entries and 2 rows.
	 */
	public static String[][] getRootSizes() {
		long[] space;

		StringBuffer buf;
		ObjectList paths = new ObjectList(2);
		for (Enumeration roots = FileSystemRegistry.listRoots(); roots
				.hasMoreElements();) {
			String path = (String) roots.nextElement();

			space = FileHandle.getStorageSpace("file:///" + path);
			buf = new StringBuffer();
			buf.append(formatMb(space[0]));
			buf.append("MB");
			buf.append("/");
			buf.append(formatMb(space[1]));
			buf.append("MB");

			paths.add(path);
			paths.add(buf.toString());
		}

		String[][] sizePath = new String[paths.size() / 2][2];
		int k = 0;
		for (int i = 0; i < paths.size(); i++, k++) {
			sizePath[k][0] = (String) paths.get(i);
			sizePath[k][1] = (String) paths.get(++i);
			new StringBuffer().append("sizepath=").append(sizePath[k][0])
					.append(" size=").append(sizePath[k][1]).toString();
		}

		return sizePath;
	}

	/**
	 * Whole megabytes plus three truncated decimal digits of the remainder. For example, 1,572,864
	 * bytes gives size 1 and remainder 524,288; 524,288,000 >> 20 = 500, so the result is "1.500".
	 * An exact 2,097,152 gives "2", a tiny remainder gives ".000", and a negative size gives "0".
	 */
	public static String formatMb(long sizeByte) {
		if (sizeByte < 0) {
			sizeByte = 0;
		}

		long size = sizeByte >> 20;
		long remaind = sizeByte & 0xfffff;
		StringBuffer fraction = new StringBuffer();
		long wk = remaind * 1000 >> 20;
		// wk is 0..999 and is printed as three digits with leading zeros, so 5 becomes "005".
		fraction.append(wk / 100);
		fraction.append(wk % 100 / 10);
		fraction.append(wk % 100 % 10);
		StringBuffer text = new StringBuffer(String.valueOf(size));
		if (remaind != 0) {
			text.append('.');
			text.append(fraction.toString());
		}
		return text.toString();
	}

	public final void setSessionCount(int count) {
		sessionCount = count;
	}

	/**
	 * The sum changes only in memory until saveNowUsed writes it.
	 */
	public final void addUsed(long add) {
		nowUsedSize += add;
	}

	final void saveNowUsed() {
		RecordStore store = new RecordStore("path", 1);
		ByteWriter bw = null;
		try {
			(bw = new ByteWriter()).writeLong(nowUsedSize);
			store.write("nowusedSize", bw.toByteArray());
		} catch (Exception e) {
		} finally {
			try {
				store.close();

				if (bw != null) {
					bw.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Copies the stored nowusedSize bytes to lastusedSize, stores zero, and records date as the
	 * last roll. Without a nowusedSize record, nothing changes.
	 */
	private void rollUsage(RecordStore store, int date) throws Exception {
		ByteWriter bw = null;
		try {
			byte[] oldValue;
			if ((oldValue = store.read("nowusedSize")) == null) {
				return;
			}

			store.write("lastusedSize", oldValue);

			bw = new ByteWriter();
			bw.writeLong(0);
			store.write("nowusedSize", bw.toByteArray());

			bw = new ByteWriter();
			bw.writeInt(date);
			store.write("caculateData", bw.toByteArray());

			lastUsedSize = nowUsedSize;
			nowUsedSize = 0;

		} finally {
			if (bw != null) {
				bw.close();
			}
		}
	}

	public final String getLastMonthText() {
		return new StringBuffer().append(formatMb(lastUsedSize)).append("MB")
				.toString();
	}

	public final String getThisMonthText() {
		return new StringBuffer().append(formatMb(nowUsedSize)).append("MB")
				.toString();
	}

	/**
	 * Returns 0 when the record is missing or cannot be read.
	 */
	private static long loadLong(String key) {
		RecordStore store = new RecordStore("path", 1);
		ByteDataReader reader = null;
		try {
			byte[] data;
			if ((data = store.read(key)) != null) {
				reader = new ByteDataReader(data);
				return reader.readLong();
			}
		} catch (Exception e) {
		} finally {
			try {
				store.close();

				if (reader != null) {
					reader.close();
				}
			} catch (Exception e2) {
			}
		}

		return 0;
	}

	/**
	 * Handles only status 100. On the first reply there is no roll date yet, so the server date is
	 * only recorded.
	 */
	public final void readFrom(DataInputStream dis) {
		try {
			long serverTime = 0;
			int status = dis.readInt();
			switch (status) {
			case 100:
				serverTime = dis.readLong();
				serverDate = (int) (serverTime / 10000);
				int lastRollDate = -1;
				RecordStore store = new RecordStore("path", 1);
				try {
					byte[] dateData;
					if ((dateData = store.read("caculateData")) == null) {
						ByteWriter writer = new ByteWriter();
						writer.writeInt(serverDate);
						store.write("caculateData", writer.toByteArray());
					} else {
						ByteDataReader reader = new ByteDataReader(dateData);
						lastRollDate = reader.readInt();
						// roll over when the server date has a later year or a later month than the last roll
						boolean needRoll = false;
						if (serverDate / 10000 > lastRollDate / 10000) {
							needRoll = true;
						} else {
							// For example, a last roll of 50412 and a server date of 50512 have
							// equal year parts 5 and months 4 and 5, so usage rolls. 60101 against
							// 51212 rolls on year alone, because 6 > 5.
							int lastRollMonth = lastRollDate / 100 % 100;
							int serverMonth = serverDate / 100 % 100;
							if (serverMonth <= lastRollMonth) {
							} else {
								needRoll = true;
							}
						}

						if (needRoll) {
							rollUsage(store, serverDate);
						}
					}
				} catch (Exception e) {
				} finally {
					try {
						store.close();
					} catch (Exception e2) {
					}
				}
				// The server time is passed on even if the record-store steps failed.
				TimeStamper.setServerTime(serverTime);
				break;
			default:
				break;
			}
		} catch (IOException e) {
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
	}

}
