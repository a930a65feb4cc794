/*
 * Sends one batched POST carrying several commands and applies the reply. sendRequest() appends
 * each command to a DownloadProtocol packet, including one record per track that has extra data.
 * Those tracks are kept in tracksById so that the reply's command 1006 can attach new data to the
 * same objects. onComplete() reads a header, then blocks of short command, int size and payload,
 * handing each payload to a controller manager or to a screen it builds. Both completion paths
 * clear currentRequest and end the controller's session, except when a failed reply is queued for
 * retry.
 */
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
	private Hashtable tracksById;
	private UpdateScreen updateScreen;
	private AnnouncementScreen announcementScreen;

	public final void sendRequest() {
		DownloadProtocol protocol = new DownloadProtocol();
		protocol.requestHostList();
		protocol.requestUpdateCheck(Controller.deviceModel);
		protocol.requestHotWords();
		protocol.requestServerTime();
		protocol.requestAnnouncement();
		protocol.requestAd(Controller.getInstance().getAdManager().getStatus(), (short) MainCanvas.screenWidth, (short) MainCanvas.screenHeight, Controller.deviceModel);
		protocol.requestNineGrid(Controller.getInstance().getNineGrid().getGridVersion(), (short) MainCanvas.screenWidth, (short) MainCanvas.screenHeight);
		writeExtrasRequest(protocol);
		byte[] body = protocol.buildPacket();
		currentRequest = new NetworkRequest("http://music-host.example/service/request.aspx", "POST", body, 300000L, 1, (byte) 5);
		currentRequest.setListener(this);
		currentRequest.start();
	}

	private void writeExtrasRequest(DownloadProtocol protocol) {
		ObjectList items = Controller.getInstance().getMusicStore().getFiles();
		tracksById = new Hashtable();
		ByteWriter writer = new ByteWriter();
		// With no files, tracksById is null and no extras command is added; with files but no
		// extras, an extras command with count 0 is still sent.
		if (items != null && items.size() > 0) {
			try {
				for (int i = 0; i < items.size(); i++) {
					BaseElement element = (BaseElement) items.get(i);
					if (element.getKind() == 2) {
						TrackInfo track = (TrackInfo) element;
						boolean hasExtra = track.hasExtra();
						if (hasExtra) {
							TrackMeta extra = track.getExtra();
							int songId = track.getSongId();
							// Null strings are sent as the literal text "null".
							String title = track.getTitle() == null ? "null" : track.getTitle();
							String performer = track.getPerformer() == null ? "null" : track.getPerformer();
							String extraTitle = extra.getTitle() == null ? "null" : extra.getTitle();
							writer.writeInt(songId);
							writer.writeUTF(title);
							writer.writeUTF(performer);
							writer.writeUTF(extraTitle);
							// Keyed by the id as a string; a repeated id replaces the earlier
							// track, and the count sent is the map size.
							tracksById.put(String.valueOf(songId), track);
						}
					}
				}
				protocol.requestExtras(this.tracksById.size(), writer.toByteArray());
			} catch (IOException e) {
				return;
			} finally {
				writer.close();
			}
		} else {
			tracksById = null;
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
			int[] header = DownloadProtocol.readServerHeader(dataInput);
			// header[1] holds the number of command blocks that follow.
			byte cmdNum = (byte) header[1];
			for (int i = 0; i < cmdNum; i++) {
				short cmd = dataInput.readShort();
				int size = dataInput.readInt();
				// Each payload is copied out whole first, so a handler that reads too little or
				// fails leaves the outer stream at the next block header; unknown commands are
				// skipped this way.
				byte[] block = readBlock(dataInput, size);
				DataInputStream blockIn = new DataInputStream(new ByteArrayInputStream(block));
				switch (cmd) {
				case 1001:
					try {
						int status = blockIn.readInt();
						switch (status) {
						case 100:
							byte updateVariant = blockIn.readByte();
							if (updateVariant >= 1) {
								// Only status 100 with variant 1 or higher builds a page, laid out
								// for the screen width less 23 pixels, e.g. 217 on a 240-wide
								// screen.
								Resource page = RemoteDataLoader.parseDataStream(blockIn, MainCanvas.screenWidth - 8 - 4 - 3 - 8);
								this.updateScreen = new UpdateScreen(updateVariant, page);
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
							blockIn.close();
						} catch (IOException ex) {
						}
					}
					break;
				case 1002:
					HostManager hostManager = Controller.getInstance().getHostManager();
					hostManager.readFrom(blockIn);
					break;
				case 1004:
					MusicSearchClient searchClient = Controller.getInstance().getSearchClient();
					searchClient.readSuggestions(blockIn);
					break;
				case 1006:
					readExtras(blockIn);
					break;
				case 1008:
					StorageManager storageManager = Controller.getInstance().getStorageManager();
					storageManager.readFrom(blockIn);
					break;
				case 1011:
					AdManager adManager = Controller.getInstance().getAdManager();
					adManager.readFrom(blockIn);
					break;
				case 1012:
					NineGridModel nineGrid = Controller.getInstance().getNineGrid();
					nineGrid.load(blockIn);
					break;
				case 1013:
					try {
						int status = blockIn.readInt();
						switch (status) {
						case 100:
							byte flag = blockIn.readByte();
							if (flag > 0) {
								Resource resource = RemoteDataLoader.parseDataStream(blockIn, MainCanvas.screenWidth - 8 - 4 - 3 - 8);
								this.announcementScreen = new AnnouncementScreen(resource);
							}
							break;
						default:
							break;
						}
					} catch (IOException e) {

					} catch (Exception e) {
						this.announcementScreen = null;
					} finally {
						try {
							blockIn.close();
						} catch (IOException ex) {
						}
					}
					break;
				}
			}
		} catch (IOException e) {

		} catch (ErrorCodeException er) {
			// Header errors and readExtras' status error end the loop here; with retries left, the
			// response is queued again and the method returns without clearing currentRequest or
			// ending the session.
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
		if (this.announcementScreen != null) {
			ScreenManager.getInstance().enqueueScreen(this.announcementScreen);
		}
		if (this.updateScreen != null) {
			ScreenManager.getInstance().enqueueScreen(this.updateScreen);
		}
		Controller.getInstance().endSession();
	}

	private static byte[] readBlock(DataInputStream in, int size) throws IOException {
		// Rejects negative sizes; size 0 returns an empty array without reading.
		if (size < 0) {
			throw new IOException("size=" + size);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 4096));
		byte[] buf = new byte[Math.min(size, 4096)];
		int remaining = size;
		// read may return fewer bytes, so the loop reads in chunks of at most 4096: 10000 bytes
		// take at least three reads.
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

	private void readExtras(DataInputStream in) throws ErrorCodeException {
		try {
			int status = in.readInt();
			switch (status) {
			case 100:
				short count = in.readShort();
				// Each record is a song id, another int and action info; an id missing from
				// tracksById, or a null map, throws NullPointerException, which onComplete's
				// general catch takes, skipping later blocks.
				for (int i = 0; i < count; i++) {
					int songId = in.readInt();
					// this int is read and ignored
					in.readInt();
					TrackMeta extra = DownloadProtocol.readActionInfo(in);
					TrackInfo track = (TrackInfo) this.tracksById.get(String.valueOf(songId));
					track.setExtra(extra);
				}
				// The store is saved once, after all records are applied.
				if (count > 0) {
					Controller.getInstance().getMusicStore().saveFiles();
				}
				break;
			default:
				// Any status other than 100 escapes as error 205 to onComplete, which may retry
				// the whole request.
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
