package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class StorageManager {

	private static TextBuilder log = TextBuilder.of("MemoryManager");

	public static String savePath;

	private int sizeMb;

	private long nowUsedSize;

	private long lastUsedSize;

	private int sessionCount;

	StorageManager() {
		nowUsedSize = loadLong("nowusedSize");
		lastUsedSize = loadLong("lastusedSize");
	}

	static void initStoragePath() throws ErrorCodeException {
		String usePath;
		if ((usePath = loadSavedPath()) != null) {
			if (isValidDir(usePath)) {
				savePath = usePath;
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

		String putPath = savePath;
		RecordStore store = new RecordStore("path", 1);
		ByteWriter writer = new ByteWriter();
		try {
			writer.writeUTF(putPath);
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
				Enumeration childrens = connection.list();
				while (childrens.hasMoreElements()) {
					String child = new StringBuffer().append(path)
							.append((String) childrens.nextElement())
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

	public static String[][] getRootSizes() {
		long[] temp;

		StringBuffer buf;
		ObjectList paths = new ObjectList(2);
		for (Enumeration roots = FileSystemRegistry.listRoots(); roots
				.hasMoreElements();) {
			String path = (String) roots.nextElement();

			temp = FileHandle.getStorageSpace("file:///" + path);
			buf = new StringBuffer();
			buf.append(formatMb(temp[0]));
			buf.append("MB");
			buf.append("/");
			buf.append(formatMb(temp[1]));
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

	public static String formatMb(long sizeByte) {
		if (sizeByte < 0) {
			sizeByte = 0;
		}

		long size = sizeByte >> 20;
		long remaind = sizeByte & 0xfffff;
		StringBuffer sb = new StringBuffer();
		long wk = remaind * 1000 >> 20;
		sb.append(wk / 100);
		sb.append(wk % 100 / 10);
		sb.append(wk % 100 % 10);
		StringBuffer sb2 = new StringBuffer(String.valueOf(size));
		if (remaind != 0) {
			sb2.append('.');
			sb2.append(sb.toString());
		}
		return sb2.toString();
	}

	public final void setSessionCount(int count) {
		sessionCount = count;
	}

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

	private void rollUsage(RecordStore store, int curSizeMB) throws Exception {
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
			bw.writeInt(curSizeMB);
			store.write("caculateData", bw.toByteArray());

			lastUsedSize = nowUsedSize;
			nowUsedSize = 0;

		} finally {
			if (bw != null) {
				bw.close();
			}
		}
	}

	public final String getUsedText() {
		return new StringBuffer().append(formatMb(lastUsedSize)).append("MB")
				.toString();
	}

	public final String getNowText() {
		return new StringBuffer().append(formatMb(nowUsedSize)).append("MB")
				.toString();
	}

	private static long loadLong(String key) {
		RecordStore slStore = new RecordStore("path", 1);
		ByteDataReader reader = null;
		try {
			byte[] data;
			if ((data = slStore.read(key)) != null) {
				reader = new ByteDataReader(data);
				return reader.readLong();
			}
		} catch (Exception e) {
		} finally {
			try {
				slStore.close();

				if (reader != null) {
					reader.close();
				}
			} catch (Exception e2) {
			}
		}

		return 0;
	}

	public final void readFrom(DataInputStream dis) {
		try {
			long readed = 0;
			int type = dis.readInt();
			switch (type) {
			case 100:
				readed = dis.readLong();
				sizeMb = (int) (readed / 10000);
				int oldSize = -1;
				RecordStore store = new RecordStore("path", 1);
				try {
					byte[] fileSizeMb;
					if ((fileSizeMb = store.read("caculateData")) == null) {
						ByteWriter writer = new ByteWriter();
						writer.writeInt(sizeMb);
						store.write("caculateData", writer.toByteArray());
					} else {
						ByteDataReader reader = new ByteDataReader(fileSizeMb);
						oldSize = reader.readInt();
						// roll over when the leading digits of the stored value advance
						boolean needRoll = false;
						if (sizeMb / 10000 > oldSize / 10000) {
							needRoll = true;
						} else {
							int oldVal2 = oldSize / 100 % 100;
							int newVal2 = sizeMb / 100 % 100;
							if (newVal2 <= oldVal2) {
							} else {
								needRoll = true;
							}
						}

						if (needRoll) {
							rollUsage(store, sizeMb);
						}
					}
				} catch (Exception e) {
				} finally {
					try {
						store.close();
					} catch (Exception e2) {
					}
				}
				TimeStamper.setServerTime(readed);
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
