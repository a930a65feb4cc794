package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class HostManager implements NetworkListener {

	private int threshold;

	private String[][] hosts = null;

	private int retryCount;

	HostManager() {
	}

	public final void readFrom(DataInputStream dis) {
		try {
			int hostCount;
			int type = dis.readInt();
			switch (type) {
			case 100:
				threshold = dis.readInt();
				byte hostType;
				String[][] read = new String[hostCount = dis.readByte()][];
				for (int i = 0; i < hostCount; i++) {
					String[] infos = null;
					hostType = dis.readByte();
					byte infoCount = dis.readByte();
					if (infoCount > 0) {
						infos = new String[infoCount];
						for (int j = 0; j < infoCount; j++) {
							infos[j] = dis.readUTF();
						}
					}

					read[hostType - 1] = infos;
				}
				hosts = read;

				// persist the host lists to the record store
				RecordStore store = new RecordStore("totalInfoDb", 1);
				ByteWriter bw = new ByteWriter();
				try {
					if (hosts == null) {
						return;
					}
					bw.writeInt(threshold);
					bw.writeInt(hosts.length);
					for (int i = 0; i < hosts.length; i++) {
						String[] hostGroup;
						boolean serverListExists = (hostGroup = hosts[i]) != null;
						bw.writeBoolean(serverListExists);
						if (serverListExists) {
							bw.writeInt(hostGroup.length);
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
				dis.close();
			} catch (IOException e) {
			}
		}
	}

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

	public final String getHost(TrackFile sms) throws ErrorCodeException {
		ensureHosts();

		return buildUrl(sms.getQuality(), sms.getGenre(), sms.getSize());
	}

	private void ensureHosts() throws ErrorCodeException {
		if (hosts == null && !loadHosts()) {
			retryCount = 0;
			requestHostList();
			throw new ErrorCodeException(701);
		}
	}

	public final String getMmsHost(TrackInfo mms) throws ErrorCodeException {
		ensureHosts();

		return buildUrl(mms.getQuality(), mms.getCurrentName(), mms.getSize());
	}

	private String buildUrl(byte quality, String name, int size) {
		StringBuffer buf = new StringBuffer();
		Random ran = new Random();
		int offset;
		if ((offset = ran.nextInt()) < 0) {
			offset = 0 - offset;
		}

		if (quality == 1) {
			if (size >= threshold) {
				offset %= hosts[0].length;
				buf.append(hosts[0][offset]);
			} else if (size < threshold) {
				offset %= hosts[1].length;
				buf.append(hosts[1][offset]);
			}
		} else if (quality == 2) {
			offset %= hosts[2].length;
			buf.append(hosts[2][offset]);
		}

		buf.append(name);
		String finalUrl = buf.toString();
		return finalUrl;
	}

	private void requestHostList() {
		DownloadProtocol pw = new DownloadProtocol();
		try {
			pw.requestHostList();

			byte[] sendData = pw.buildPacket();
			NetworkRequest request = new NetworkRequest("http://music.example/kjava/request.aspx", "POST", sendData,
					300000L, 2,(byte)5);

			request.setListener(this);
			ConnectionPool.getInstance().add(request);
			retryCount++;
		} catch (Exception e) {
			TextBuilder.of("HostManager");
		}
	}
	

	public final void onError(NetworkRequest event, int error) {
		event.close();
	}

	public final void onComplete(NetworkRequest event) {
		DataInputStream dis = event.getInputStream();
		try {
			int[] headers = null;
			byte count = 0;
			try {
				headers = DownloadProtocol.readServerHeader(dis);
				count = (byte) headers[1];
			} catch (IOException ioe) {
			} catch (ErrorCodeException dzae) {
				if (retryCount < 2) {
					requestHostList();
				}
				return;
			}

			for (int i = 0; i < count; i++) {
				short tmp = dis.readShort();
				switch (tmp) {
				case 1002: {
					byte[] block = new byte[dis.readInt()];
					dis.readFully(block);
					readFrom(new DataInputStream(new ByteArrayInputStream(block)));

					break;
				}
				default:
					break;
				}
			}
		} catch (Exception e) {
		} finally {
			event.close();
		}
	}

}
