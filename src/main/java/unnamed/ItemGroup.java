/*
 * Groups TextLayout children under a group name and keeps a selection cursor over them. Its
 * reported width and height are 0, and the real height comes from laying out or summing the
 * children. The child list is created on the first addChild, so the measuring methods need a child
 * added first. Selection starts at -1 and moves one step at a time.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class ItemGroup extends AbstractElement {
   private ObjectList children;
   private String groupName;
   private int selectedIndex = -1;

   public ItemGroup() {
      super.type = 11;
      super.active = true;
      super.selectable = true;
   }

   public final int getHeight() {
      return 0;
   }

   /**
    * Lays out every child at the given width and font and adds up the values each layoutText
    * returns.
    */
   public final int measureHeight(int width, Font font) {
      int total = 0;

      for(int i = 0; i < this.children.size(); ++i) {
         total += ((TextLayout)this.children.get(i)).layoutText(width, font);
      }

      return total;
   }

   public final int getWidth() {
      return 0;
   }

   public final void addChild(TextLayout child) {
      if (this.children == null) {
         this.children = new ObjectList(5);
      }

      this.children.add(child);
   }

   public final ObjectList getChildren() {
      return this.children;
   }

   public final void setGroupName(String groupName) {
      this.groupName = groupName;
   }

   public final String getGroupName() {
      return this.groupName;
   }

   public final ObjectList getItems() {
      return this.children;
   }

   /**
    * Throws at the last child instead of wrapping. From the initial -1 the first call selects 0,
    * but with no children the bound is -1 and the call throws.
    */
   public final void selectNext() {
      try {
         if (this.selectedIndex == this.getChildCount() - 1) {
            throw new Exception();
         }

         ++this.selectedIndex;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Throws at index 0 rather than wrapping to the end.
    */
   public final void selectPrevious() {
      try {
         if (this.selectedIndex == 0) {
            throw new Exception();
         }

         --this.selectedIndex;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final int getChildCount() {
      return this.children == null ? 0 : this.children.size();
   }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }

   /**
    * Sums the stored heights of the first min(count, size) children without laying them out again;
    * for example, count 10 with 3 children sums all 3.
    */
   public final int measureHeightUpTo(int count) {
      int total = 0;
      int limit = count > this.children.size() ? this.children.size() : count;

      for(int i = 0; i < limit; ++i) {
         total += ((TextLayout)this.children.get(i)).getHeight();
      }

      return total;
   }

   /**
    * Gives the font height of the first child, or 0 when the list is empty.
    */
   public final int getFirstChildHeight() {
      return this.children.size() > 0 ? ((TextLayout)this.children.get(0)).getFontHeight() : 0;
   }

   public final void setSelectedIndex(int selectedIndex) {
      this.selectedIndex = selectedIndex;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
