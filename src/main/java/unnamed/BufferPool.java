/*
 * Hands out byte blocks from one shared pool that holds at most two blocks, each sized once from
 * the buffer-size setting. A free block is reused first, and a new one is allocated only while the
 * pool has room.
 */
package unnamed;

public final class BufferPool {
   private static TextBuilder log = TextBuilder.of("BufferPool");
   /**
    * Built when the class initializes, so Controller must already have its settings by the first
    * getInstance call.
    */
   private static final BufferPool instance = new BufferPool();
   private ObjectList blocks;
   private int maxBlocks = 2;
   private int blockSize;

   private BufferPool() {
      this.blocks = new ObjectList();
      Settings settings;
      // Setting 0 gives 600000-byte blocks, setting 1 gives 200000, and any other value gives
      // 100000.
      if ((settings = Controller.getInstance().getSettings()).getBufferSize() == 0) {
         this.blockSize = 600000;
      } else if (settings.getBufferSize() == 1) {
         this.blockSize = 200000;
      } else {
         this.blockSize = 100000;
      }

   }

   public static BufferPool getInstance() {
      return instance;
   }

   public final int getBlockSize() {
      return this.blockSize;
   }

   /**
    * Returns null when both blocks are in use or allocation runs out of memory; any block returned
    * is already claimed.
    */
   public final ByteBuffer acquireBlock() {
      for(int i = 0; i < this.blocks.size(); ++i) {
         ByteBuffer block;
         if ((block = (ByteBuffer)this.blocks.get(i)).isFree()) {
            block.claim();
            // Debug message is built but never output.
            (new StringBuffer()).append("allocate one free block:").append(i + 1).toString();
            return block;
         }
      }

      if (this.blocks.size() >= this.maxBlocks) {
         return null;
      } else {
         try {
            ByteBuffer block;
            (block = new ByteBuffer()).data = new byte[this.blockSize];
            block.claim();
            // The block joins the list only after its array is allocated, so a failed allocation
            // leaves the pool size unchanged.
            this.blocks.add(block);
            return block;
         } catch (OutOfMemoryError e) {
            System.gc();
         }

         return null;
      }
   }
}
