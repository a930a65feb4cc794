/*
 * Keeps lists of download hosts grouped by type and builds song URLs from them. The lists come
 * from memory, else from the "serverHost" record; failing both, a host-list request is posted and
 * the caller gets error 701 at once. The reply reaches onComplete, which passes each 1002 block to
 * readFrom, and readFrom stores and persists the lists. threshold, hosts and retryCount are shared
 * between these paths.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class HostManager implements NetworkListener {

	/**
	 * For quality 1, song ids at or above this value use group 0 and lower ids use group 1.
	 */
	private int threshold;

	private String[][] hosts = null;

	private int retryCount;

	HostManager() {
	}

	/**
	 * Parses only status 100: a threshold int, a group-count byte, then for each group a type
	 * byte, a size byte and that many UTF strings. The stream is closed on every path.
	 */
	public final void readFrom(DataInputStream in) {
		try {
			int groupCount;
			int type = in.readInt();
			switch (type) {
			case 100:
				threshold = in.readInt();
				byte hostType;
				String[][] groups = new String[groupCount = in.readByte()][];
				for (int i = 0; i < groupCount; i++) {
					String[] group = null;
					hostType = in.readByte();
					byte groupSize = in.readByte();
					if (groupSize > 0) {
						group = new String[groupSize];
						for (int j = 0; j < groupSize; j++) {
							group[j] = in.readUTF();
						}
					}

					// Groups are placed by type, not by read order: type 1 goes to index 0. A
					// group with size zero or less stays null. A type outside 1..groupCount throws
					// ArrayIndexOutOfBoundsException, which propagates to the caller.
					groups[hostType - 1] = group;
				}
				hosts = groups;

				// persist the host lists to the record store
				RecordStore store = new RecordStore("totalInfoDb", 1);
				ByteWriter bw = new ByteWriter();
				try {
					if (hosts == null) {
						return;
					}
					// Record layout is threshold, group count, then for each group a presence flag
					// and, if present, a count and the hosts. loadHosts reads the fields back in
					// the same order.
					bw.writeInt(threshold);
					bw.writeInt(hosts.length);
					for (int i = 0; i < hosts.length; i++) {
						String[] hostGroup;
						boolean serverListExists = (hostGroup = hosts[i]) != null;
						bw.writeBoolean(serverListExists);
						if (serverListExists) {
							bw.writeInt(hostGroup.length);
							// hostType is reused here as the index over one group.
							for (hostType = 0; hostType < hostGroup.length; hostType++) {
								String host = hostGroup[hostType];
								bw.writeUTF(host);
							}
						}
					}

					store.write("serverHost", bw.toByteArray());
				} catch (Exception e) {
				} finally {
					try {
						store.close();
					} catch (Exception e2) {
					}
				}
				break;
			default:
				break;
			}
		} catch (IOException e) {
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns false when the record is absent or any read fails. hosts is assigned only after
	 * every group is parsed, so a failed read leaves it unchanged.
	 */
	private boolean loadHosts() {
		RecordStore store = new RecordStore("totalInfoDb", 1);
		try {
			byte[] serverInfo;
			if ((serverInfo = store.read("serverHost")) == null) {
				return false;
			}

			ByteDataReader reader = new ByteDataReader(serverInfo);
			threshold = reader.readInt();
			int groupSize = reader.readInt();
			String[][] hostGroups = new String[groupSize][];
			for (int i = 0; i < groupSize; i++) {
				boolean serverListExists;
				if (!(serverListExists = reader.readBoolean())) {
					continue;
				}
				String[] hostGroup = new String[reader.readInt()];
				for (int j = 0; j < hostGroup.length; j++) {
					hostGroup[j] = reader.readUtf();
				}

				hostGroups[i] = hostGroup;
			}

			hosts = hostGroups;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				store.close();
			} catch (Exception e) {
			}
		}

		return true;
	}

	public final String getDownloadUrl(TrackFile file) throws ErrorCodeException {
		ensureHosts();

		return buildUrl(file.getQuality(), file.getServerPath(), file.getSongId());
	}

	private void ensureHosts() throws ErrorCodeException {
		if (hosts == null && !loadHosts()) {
			// Resetting the count lets onComplete send one more request if this one gets an error
			// header.
			retryCount = 0;
			requestHostList();
			throw new ErrorCodeException(701);
		}
	}

	public final String getPlayUrl(TrackInfo track) throws ErrorCodeException {
		ensureHosts();

		return buildUrl(track.getQuality(), track.getCurrentName(), track.getSongId());
	}

	/**
	 * A random non-negative number picks one host from the group. For example, with 3 hosts and
	 * pick 7, 7 % 3 = 1 selects the second host. For a quality other than 1 or 2, the result is
	 * the name alone.
	 */
	private String buildUrl(byte quality, String name, int songId) {
		StringBuffer buf = new StringBuffer();
		Random random = new Random();
		int pick;
		if ((pick = random.nextInt()) < 0) {
			pick = 0 - pick;
		}

		if (quality == 1) {
			if (songId >= threshold) {
				pick %= hosts[0].length;
				buf.append(hosts[0][pick]);
			} else if (songId < threshold) {
				pick %= hosts[1].length;
				buf.append(hosts[1][pick]);
			}
		} else if (quality == 2) {
			pick %= hosts[2].length;
			buf.append(hosts[2][pick]);
		}

		buf.append(name);
		return buf.toString();
	}

	private void requestHostList() {
		DownloadProtocol protocol = new DownloadProtocol();
		try {
			protocol.requestHostList();

			byte[] body = protocol.buildPacket();
			NetworkRequest request = new NetworkRequest("http://music.example/kjava/request.aspx", "POST", body,
					300000L, 2,(byte)5);

			request.setListener(this);
			ConnectionPool.getInstance().add(request);
			retryCount++;
		} catch (Exception e) {
			TextBuilder.of("HostManager");
		}
	}
	

	/**
	 * The request is closed without a retry.
	 */
	public final void onError(NetworkRequest request, int error) {
		request.close();
	}

	public final void onComplete(NetworkRequest request) {
		DataInputStream in = request.getInputStream();
		try {
			int[] headers = null;
			byte count = 0;
			try {
				headers = DownloadProtocol.readServerHeader(in);
				// headers[1] is taken as the number of commands that follow. After an IOException,
				// count stays 0 and no command is read.
				count = (byte) headers[1];
			} catch (IOException ioe) {
			} catch (ErrorCodeException e) {
				// A retry is sent only while fewer than two requests have gone out since
				// ensureHosts reset the count.
				if (retryCount < 2) {
					requestHostList();
				}
				return;
			}

			for (int i = 0; i < count; i++) {
				short cmd = in.readShort();
				switch (cmd) {
				case 1002: {
					// Each 1002 command carries a length-prefixed block that readFrom parses from
					// its own stream.
					byte[] block = new byte[in.readInt()];
					in.readFully(block);
					readFrom(new DataInputStream(new ByteArrayInputStream(block)));

					break;
				}
				default:
					break;
				}
			}
		} catch (Exception e) {
		} finally {
			// Runs on every path, including the early return after a retry.
			request.close();
		}
	}

}
