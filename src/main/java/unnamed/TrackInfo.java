package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TrackInfo extends BaseElement {
   private String performer = "";
   private byte sourceType = 1;
   private String location;
   private int size;
   private byte quality = 1;
   private TrackMeta extra;
   private byte count;
   private byte index2 = 0;
   private String[] names;
   private int[] lengths;
   private String[] sources;
   private int[] offsets;
   private short checksum;

   public TrackInfo() {
      super.kind = 2;
   }

   public final void readFrom(DataInputStream stream) {
      try {
         super.index = stream.readInt();
         this.sourceType = stream.readByte();
         stream.readBoolean();
         super.label = stream.readUTF();
         this.performer = stream.readUTF();
         boolean hasLocation;
         if (hasLocation = stream.readBoolean()) {
            this.location = stream.readUTF();
         }

         this.size = stream.readInt();
         this.quality = stream.readByte();
         boolean hasExtra;
         if (hasExtra = stream.readBoolean()) {
            this.extra = new TrackMeta();
            this.extra.read(stream);
         }

         this.count = stream.readByte();
         this.index2 = stream.readByte();
         this.names = new String[this.count];
         this.lengths = new int[this.count];
         this.sources = new String[this.count];
         this.offsets = new int[this.count];

         int i = 0;

         while(i < this.count) {
            this.names[i] = stream.readUTF();
            this.lengths[i] = stream.readInt();
            this.sources[i] = stream.readUTF();
            this.offsets[i] = stream.readInt();
            ++i;
         }

         this.checksum = stream.readShort();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final byte[] toBytes() {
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

         writer.writeInt(this.size);
         writer.writeByte(this.quality);
         boolean hasExtra = this.extra != null;

         writer.writeBoolean(hasExtra);
         if (hasExtra) {
            this.extra.write(writer);
         }

         writer.writeByte(this.count);
         writer.writeByte(this.index2);

         while(i < this.count) {
            writer.writeUTF(this.names[i]);
            writer.writeInt(this.lengths[i]);
            writer.writeUTF(this.sources[i]);
            writer.writeInt(this.offsets[i]);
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
      return this.names[this.index2];
   }

   public final int getCurrentOffset() {
      return this.offsets[this.index2];
   }

   public final byte getSourceType() {
      return this.sourceType;
   }

   public final void setExtra(TrackMeta extra) {
      this.extra = extra;
   }

   public final void setData(byte count, String[] names, String[] sources, int[] offsets, int[] lengths) {
      this.count = count;
      this.names = names;
      this.sources = sources;
      this.offsets = offsets;
      this.lengths = lengths;
   }

   public final void setSingle(String name, String source, int offset, int length) {
      String[] singleNames;
      (singleNames = new String[1])[0] = name;
      String[] singleSources;
      (singleSources = new String[1])[0] = source;
      int[] singleOffsets;
      (singleOffsets = new int[1])[0] = offset;
      int[] singleLengths;
      (singleLengths = new int[1])[0] = length;

      this.names = singleNames;
      this.sources = singleSources;
      this.offsets = singleOffsets;
      this.lengths = singleLengths;

      this.count = 1;
      this.index2 = 0;
   }

   public final byte getIndex2() {
      return this.index2;
   }

   public final void setIndex(byte index) {
      this.index2 = index;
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

   public final int getCurrentLength() {
      return this.lengths[this.index2];
   }

   public final void setCurrentLength(int length) {
      this.lengths[this.index2] = length;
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

   public final int getSize() {
      return this.size;
   }

   public final void setSize(int size) {
      this.size = size;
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
      buffer.append(StorageManager.formatMb(this.getCurrentLength()));
      buffer.append("M");
      buffer.append("\nРасположение файлов：");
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
         buffer.append(this.sources[this.index2]);
      }
      return buffer.toString();
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
