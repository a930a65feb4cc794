/*
 * Base for display elements that carry a type code, a subtype, a name, selectable and active flags
 * and a line-break count, while each subclass reports its own width and height.
 */
package unnamed;

public abstract class AbstractElement {
   protected boolean active;
   protected boolean selectable;
   protected int lineBreaks = 0;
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

   public final int getLineBreaks() {
      return this.lineBreaks;
   }

   /**
    * Positive values replace the count, zero adds one and negative values clear it, so calling
    * with 0 twice on a fresh element leaves 2.
    */
   public void setLineBreaks(int lineBreaks) {
      if (lineBreaks > 0) {
         this.lineBreaks = lineBreaks;
      } else if (lineBreaks == 0) {
         ++this.lineBreaks;
      } else {
         this.lineBreaks = 0;
      }

   }

   public abstract int getWidth();

   public abstract int getHeight();

   /**
    * Alignment shares the subType field, so setAlign and setSubType overwrite each other.
    */
   public final void setAlign(byte align) {
      this.subType = align;
   }

   /**
    * The card id is kept in name, so it replaces whatever setName stored.
    */
   public final void setCardId(String cardId) {
      this.name = cardId;
   }

   public final boolean isActive() {
      return this.active;
   }
}
