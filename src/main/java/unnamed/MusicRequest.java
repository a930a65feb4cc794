package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

public final class MusicRequest implements NetworkListener {

	private TextBuilder logger = TextBuilder.of("initManager");
	private static NetworkRequest currentRequest;
	private Hashtable pendingItems;
	private UpdateScreen playlistState;
	private AnnouncementScreen settingsData;

	public final void sendRequest() {
		DownloadProtocol protocol = new DownloadProtocol();
		protocol.requestHostList();
		protocol.requestUpdateCheck(Controller.deviceModel);
		protocol.requestHotWords();
		protocol.requestServerTime();
		protocol.requestAnnouncement();
		protocol.requestAd(Controller.getInstance().getAdManager().getStatus(), (short) MainCanvas.screenWidth, (short) MainCanvas.screenHeight, Controller.deviceModel);
		protocol.requestNineGrid(Controller.getInstance().getNineGrid().getGridVersion(), (short) MainCanvas.screenWidth, (short) MainCanvas.screenHeight);
		writeSelectedItems(protocol);
		byte[] body = protocol.buildPacket();
		currentRequest = new NetworkRequest("http://music-host.example/service/request.aspx", "POST", body, 300000L, 1, (byte) 5);
		currentRequest.setListener(this);
		currentRequest.start();
	}

	private void writeSelectedItems(DownloadProtocol protocol) {
		ObjectList items = Controller.getInstance().getMusicStore().getFiles();
		pendingItems = new Hashtable();
		ByteWriter writer = new ByteWriter();
		if (items != null && items.size() > 0) {
			try {
				for (int i = 0; i < items.size(); i++) {
					BaseElement element = (BaseElement) items.get(i);
					if (element.getKind() == 2) {
						TrackInfo songItem = (TrackInfo) element;
						boolean hasExtra = songItem.hasExtra();
						if (hasExtra) {
							TrackMeta remoteInfo = songItem.getExtra();
							int songId = songItem.getSize();
							String album = songItem.getTitle() == null ? "null" : songItem.getTitle();
							String singer = songItem.getPerformer() == null ? "null" : songItem.getPerformer();
							String picPath = remoteInfo.getTitle() == null ? "null" : remoteInfo.getTitle();
							writer.writeInt(songId);
							writer.writeUTF(album);
							writer.writeUTF(singer);
							writer.writeUTF(picPath);
							pendingItems.put(String.valueOf(songId), songItem);
						}
					}
				}
				protocol.requestExtras(this.pendingItems.size(), writer.toByteArray());
			} catch (IOException e) {
				return;
			} finally {
				writer.close();
			}
		} else {
			pendingItems = null;
		}

	}

	@Override
	public final void onError(NetworkRequest response, int errorCode) {
		currentRequest = null;
		Controller.getInstance().endSession();
	}

	@Override
	public final void onComplete(NetworkRequest response) {
		DataInputStream dataInput = response.getInputStream();
		try {
			int[] serverHead = DownloadProtocol.readServerHeader(dataInput);
			byte cmdNum = (byte) serverHead[1];
			new StringBuffer().append("cmdNum=").append(cmdNum).toString();
			for (int i = 0; i < cmdNum; i++) {
				short cmd = dataInput.readShort();
				new StringBuffer().append("cmd=").append(cmd).toString();
				int size = dataInput.readInt();
				byte[] by = readBlock(dataInput, size);
				DataInputStream dataInputTemp = new DataInputStream(new ByteArrayInputStream(by));
				switch (cmd) {
				case 1001:
					DataInputStream in = dataInputTemp;
					try {
						int cmdType = in.readInt();
						switch (cmdType) {
						case 100:
							byte bytePlayCode = in.readByte();
							if (bytePlayCode >= 1) {
								Resource pl = RemoteDataLoader.parseDataStream(in, MainCanvas.screenWidth - 8 - 4 - 3 - 8);
								this.playlistState = new UpdateScreen(bytePlayCode, pl);
								break;
							}
							break;
						default:
							break;
						}
					} catch (IOException e) {

					} catch (Exception e) {

					} finally {
						try {
							in.close();
						} catch (IOException ex) {
						}
					}
					break;
				case 1002:
					HostManager settingsItemList = Controller.getInstance().getHostManager();
					settingsItemList.readFrom(dataInputTemp);
					break;
				case 1004:
					MusicSearchClient ss = Controller.getInstance().getSearchClient();
					ss.readSuggestions(dataInputTemp);
					break;
				case 1006:
					handleUpdateResponse(dataInputTemp);
					break;
				case 1008:
					StorageManager sys = Controller.getInstance().getStorageManager();
					sys.readFrom(dataInputTemp);
					break;
				case 1011:
					AdManager favList = Controller.getInstance().getAdManager();
					favList.readFrom(dataInputTemp);
					break;
				case 1012:
					NineGridModel nineGrid = Controller.getInstance().getNineGrid();
					nineGrid.load(dataInputTemp);
					break;
				case 1013:
					DataInputStream in1 = dataInputTemp;
					try {
						int cmdType = in1.readInt();
						switch (cmdType) {
						case 100:
							byte flag = in1.readByte();
							if (flag > 0) {
								Resource resource = RemoteDataLoader.parseDataStream(in1, MainCanvas.screenWidth - 8 - 4 - 3 - 8);
								this.settingsData = new AnnouncementScreen(resource);
							}
							break;
						default:
							break;
						}
					} catch (IOException e) {

					} catch (Exception e) {
						this.settingsData = null;
					} finally {
						try {
							in1.close();
						} catch (IOException ex) {
						}
					}
					break;
				}
			}
		} catch (IOException e) {

		} catch (ErrorCodeException er) {
			if (response.hasRetriesLeft()) {
				try {
					ConnectionPool.getInstance().add(response);
					return;
				} catch (ErrorCodeException e) {
					return;
				}
			}
		} catch (Exception e) {

		} finally {
			response.close();
		}
		currentRequest = null;
		if (this.settingsData != null) {
			ScreenManager.getInstance().enqueueScreen(this.settingsData);
		}
		if (this.playlistState != null) {
			ScreenManager.getInstance().enqueueScreen(this.playlistState);
		}
		Controller.getInstance().endSession();
	}

	private static byte[] readBlock(DataInputStream in, int size) throws IOException {
		if (size < 0) {
			throw new IOException("size=" + size);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 4096));
		byte[] buf = new byte[Math.min(size, 4096)];
		int remaining = size;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private void handleUpdateResponse(DataInputStream in) throws ErrorCodeException {
		try {
			int updateType = in.readInt();
			switch (updateType) {
			case 100:
				short remoteInfoListLen = in.readShort();
				for (int i = 0; i < remoteInfoListLen; i++) {
					int songId = in.readInt();
					// this int is read and ignored
					in.readInt();
					TrackMeta remoteInfo = DownloadProtocol.readActionInfo(in);
					TrackInfo song = (TrackInfo) this.pendingItems.get(String.valueOf(songId));
					song.setExtra(remoteInfo);
				}
				if (remoteInfoListLen > 0) {
					Controller.getInstance().getMusicStore().saveFiles();
				}
				break;
			default:
				throw new ErrorCodeException(205);
			}
		} catch (IOException e) {

		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

}
