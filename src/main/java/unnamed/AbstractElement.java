package unnamed;

public abstract class AbstractElement {
   protected boolean active;
   protected boolean selectable;
   protected int level = 0;
   protected byte type;
   protected byte subType;
   protected String name;

   public final byte getType() {
      return this.type;
   }

   public final String getName() {
      return this.name;
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final byte getSubType() {
      return this.subType;
   }

   public final void setSubType(byte subType) {
      this.subType = subType;
   }

   public final boolean isSelectable() {
      return this.selectable;
   }

   public final void setSelectable(boolean selectable) {
      this.selectable = selectable;
   }

   public final int getLevel() {
      return this.level;
   }

   public void setLevel(int level) {
      if (level > 0) {
         this.level = level;
      } else if (level == 0) {
         ++this.level;
      } else {
         this.level = 0;
      }

   }

   public abstract int getWidth();

   public abstract int getHeight();

   public final void setAlign(byte align) {
      this.subType = align;
   }

   public final void setCardId(String cardId) {
      this.name = cardId;
   }

   public final boolean isActive() {
      return this.active;
   }
}
