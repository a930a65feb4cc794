/*
 * Holds one track's metadata: title, performer, location, song id, quality, an optional TrackMeta
 * and parallel per-source arrays of name, file size, source and duration indexed by sourceIndex.
 * toBytes writes the kind byte followed by the same fields in the same order that readFrom reads
 * them, so the two must change together. The getters for the current name, duration and file size
 * read the arrays at sourceIndex, so that index must stay below sourceCount. describe builds a
 * labelled summary for display.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TrackInfo extends BaseElement {
   private String performer = "";
   private byte sourceType = 1;
   private String location;
   private int songId;
   private byte quality = 1;
   private TrackMeta extra;
   private byte sourceCount;
   private byte sourceIndex = 0;
   private String[] names;
   private int[] fileSizes;
   private String[] sources;
   private int[] durations;
   private short checksum;

   public TrackInfo() {
      // Kind 2 is the first byte toBytes writes.
      super.kind = 2;
   }

   /**
    * Starts at the index, so the kind byte that toBytes writes first must already have been
    * consumed. Any IOException escapes unchecked through sneakyThrow.
    */
   public final void readFrom(DataInputStream stream) {
      try {
         super.index = stream.readInt();
         this.sourceType = stream.readByte();
         // Matches the enabled flag that toBytes writes; the value is not kept, and the read only
         // keeps the stream aligned.
         stream.readBoolean();
         super.label = stream.readUTF();
         this.performer = stream.readUTF();
         // Presence flag: the location, and the TrackMeta block further down, follow only when
         // their flag is true.
         if (stream.readBoolean()) {
            this.location = stream.readUTF();
         }

         this.songId = stream.readInt();
         this.quality = stream.readByte();
         if (stream.readBoolean()) {
            this.extra = new TrackMeta();
            this.extra.read(stream);
         }

         // sourceCount sizes all four arrays, and each source is then read as name, file size,
         // source and duration in that order.
         this.sourceCount = stream.readByte();
         this.sourceIndex = stream.readByte();
         this.names = new String[this.sourceCount];
         this.fileSizes = new int[this.sourceCount];
         this.sources = new String[this.sourceCount];
         this.durations = new int[this.sourceCount];

         int i = 0;

         while(i < this.sourceCount) {
            this.names[i] = stream.readUTF();
            this.fileSizes[i] = stream.readInt();
            this.sources[i] = stream.readUTF();
            this.durations[i] = stream.readInt();
            ++i;
         }

         // Stored as read and written back unchanged by toBytes.
         this.checksum = stream.readShort();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final byte[] toBytes() {
      // A byte loop counter is enough because sourceCount is itself a byte.
      byte i = 0;
      ByteWriter writer = new ByteWriter();

      byte[] result;
      try {
         writer.writeByte(super.kind);
         writer.writeInt(super.index);
         writer.writeByte(this.sourceType);
         writer.writeBoolean(super.enabled);
         writer.writeUTF(super.label);
         writer.writeUTF(this.performer);
         boolean hasLocation = this.location != null;

         writer.writeBoolean(hasLocation);
         if (hasLocation) {
            writer.writeUTF(this.location);
         }

         writer.writeInt(this.songId);
         writer.writeByte(this.quality);
         boolean hasExtra = this.extra != null;

         writer.writeBoolean(hasExtra);
         if (hasExtra) {
            this.extra.write(writer);
         }

         writer.writeByte(this.sourceCount);
         writer.writeByte(this.sourceIndex);

         while(i < this.sourceCount) {
            writer.writeUTF(this.names[i]);
            writer.writeInt(this.fileSizes[i]);
            writer.writeUTF(this.sources[i]);
            writer.writeInt(this.durations[i]);
            ++i;
         }

         writer.writeShort(this.checksum);
         result = writer.toByteArray();
      } catch (IOException e) {
         return null;
      } finally {
         writer.close();
      }

      return result;
   }

   public final String getTitle() {
      return super.label;
   }

   public final String getCurrentName() {
      return this.names[this.sourceIndex];
   }

   public final int getDuration() {
      return this.durations[this.sourceIndex];
   }

   public final byte getSourceType() {
      return this.sourceType;
   }

   public final void setExtra(TrackMeta extra) {
      this.extra = extra;
   }

   /**
    * Replaces the arrays by reference without touching sourceIndex. toBytes then writes
    * sourceCount entries from each array, so every array needs at least that many.
    */
   public final void setData(byte sourceCount, String[] names, String[] sources, int[] durations, int[] fileSizes) {
      this.sourceCount = sourceCount;
      this.names = names;
      this.sources = sources;
      this.durations = durations;
      this.fileSizes = fileSizes;
   }

   /**
    * Wraps one source in single-element arrays and resets the index to 0, so the current-source
    * getters return these values.
    */
   public final void setSingle(String name, String source, int duration, int fileSize) {
      String[] singleNames;
      (singleNames = new String[1])[0] = name;
      String[] singleSources;
      (singleSources = new String[1])[0] = source;
      int[] singleDurations;
      (singleDurations = new int[1])[0] = duration;
      int[] singleFileSizes;
      (singleFileSizes = new int[1])[0] = fileSize;

      this.names = singleNames;
      this.sources = singleSources;
      this.durations = singleDurations;
      this.fileSizes = singleFileSizes;

      this.sourceCount = 1;
      this.sourceIndex = 0;
   }

   public final byte getSourceIndex() {
      return this.sourceIndex;
   }

   public final void setSourceIndex(byte index) {
      this.sourceIndex = index;
   }

   public final boolean hasExtra() {
      if (this.extra != null) {
         return true;
      } else {
         return false;
      }
   }

   public final String getPerformer() {
      return this.performer;
   }

   public final void setPerformer(String performer) {
      this.performer = performer;
   }

   public final int getFileSize() {
      return this.fileSizes[this.sourceIndex];
   }

   public final void setFileSize(int fileSize) {
      // Writes into the current source's slot, so it changes whichever array setData or setSingle
      // supplied.
      this.fileSizes[this.sourceIndex] = fileSize;
   }

   public final void setPerformerAndTitle(String performer, String title) {
      this.performer = performer;
      super.label = title;
   }

   public final void markSourceAsFile(byte type) {
      this.sourceType = 2;
   }

   public final String getLocation() {
      return this.location;
   }

   public final int getSongId() {
      return this.songId;
   }

   public final void setSongId(int songId) {
      this.songId = songId;
   }

   public final String[] getSources() {
      return this.sources;
   }

   public final byte getQuality() {
      return this.quality;
   }

   public final void markQualityHigh(byte quality) {
      this.quality = 2;
   }

   public final void setLocation(String location) {
      this.location = location;
   }

   public final TrackMeta getExtra() {
      return this.extra;
   }

   public final void setChecksum(short checksum) {
      this.checksum = checksum;
   }

   public final short getChecksum() {
      return this.checksum;
   }

   public final String describe() {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("Название：");
      buffer.append(super.label);
      buffer.append("\nИсполнитель：");
      buffer.append(this.performer);
      buffer.append("\nРазмер файла：");
      // The file size is formatted by StorageManager.formatMb and followed by M.
      buffer.append(StorageManager.formatMb(this.getFileSize()));
      buffer.append("M");
      buffer.append("\nРасположение файлов：");
      // Source type 2 shows the current name as a local path; any other type shows the network
      // source at sourceIndex.
      if (this.sourceType == 2) {
         String path;
         if ((path = this.getCurrentName()).startsWith("file:///")) {
            buffer.append(path.substring(8));
         } else if (path.startsWith("file://localhost/")) {
            buffer.append(path.substring(17));
         } else {
            buffer.append(path);
         }
      } else {
         buffer.append("Музыка сети - ");
         buffer.append(this.sources[this.sourceIndex]);
      }
      return buffer.toString();
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
