/*
 * Shows a list of strings inside a framed label, either as a horizontal strip that slides toward
 * the selected item or, in wrap mode, as vertically centred wrapped lines. selectItem sets a start
 * position and a per-paint step. Each paint of the strip then moves the selection left by that
 * step and clamps it, so repeated paints animate the scroll. Positions are kept doubled in
 * scaledSelectedX so the step can be finer than a pixel. With no items set, painting falls back to
 * the plain label.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollableTextList extends FramedLabel {
   private int offsetX = 0;
   private int offsetY = 0;
   public int rowHeight;
   private String[] items;
   private int selectedIndex;
   private int scrollStep;
   private int itemGap = 6;
   private int centerX;
   private int selectedX;
   private int scaledSelectedX;
   private int scrollFactor = 2;
   private int quarterWidth;
   private String[][] wrappedLines;
   private boolean wrapText = false;

   public ScrollableTextList(Font font) {
      super(font);
      this.offsetX = 0;
      this.offsetY = 0;
      this.rowHeight = font.getHeight() + super.frameHeight + super.shadowHeight;
   }

   public final void layoutText() {
      super.layoutText();
      // The centre and quarter width depend on the position and width just laid out, so they must
      // follow the superclass layout.
      this.centerX = super.posX + super.width / 2;
      this.quarterWidth = super.width / 4;
   }

   protected final void paint(Graphics g) {
      if (this.items == null) {
         super.paint(g);
      } else {
         this.paintFrame(g);
         g.setFont(super.font);
         if (this.wrapText) {
            int linesBefore = 0;

            for(int i = 0; i < this.selectedIndex && i < this.wrappedLines.length; ++i) {
               linesBefore += this.wrappedLines[i].length;
            }

            // Starts the first item high enough that the selected item's first line sits at the
            // vertical middle; for example, posY 0, height 100, font height 12 and 3 lines before
            // it give y = 14.
            int y = super.posY + super.height / 2 - linesBefore * super.font.getHeight();
            int x = super.posX + super.width / 2;
            // 17 is TOP | HCENTER, so each line is centred on x.
            int anchor = 17;
            g.setClip(super.posX, super.posY, super.width, super.height);
            int minY = -super.font.getHeight();
            int maxY = super.posY + super.height;

            for(int item = 0; item < this.wrappedLines.length; ++item) {
               if (this.selectedIndex == item) {
                  g.setColor(this.getTextColors()[1]);
               } else {
                  g.setColor(this.getTextColors()[0]);
               }

               int line = 0;

               // Stops once a line would start below the box; lines at or above minY are skipped
               // but still advance y.
               while(line < this.wrappedLines[item].length && y <= maxY) {
                  if (y > minY) {
                     g.drawString(this.wrappedLines[item][line], x, y, anchor);
                  }

                  y += super.font.getHeight();
                  ++line;
               }

               if (y > maxY) {
                  break;
               }
            }
         } else if (!this.isIndexInvalid(this.selectedIndex)) {
            g.setClip(super.posX, super.posY, super.width, super.height);
            int selectedWidth = super.font.stringWidth(this.items[this.selectedIndex]);
            int rightWidth = selectedWidth;
            int leftWidth = this.itemGap;
            // Anchor 20 is TOP | LEFT, used for the selected item and those to its right. Items to
            // the left use 24, TOP | RIGHT, so each ends at its x.
            this.drawItem(g, this.selectedIndex, true, this.selectedX, this.textY, 20);

            int itemX;
            for(int i = this.selectedIndex + 1; i < this.items.length && (itemX = this.selectedX + rightWidth + this.itemGap) < super.posX + super.width; ++i) {
               this.drawItem(g, i, false, itemX, this.textY, 20);
               rightWidth += this.itemGap + super.font.stringWidth(this.items[i]);
            }

            for(int i = this.selectedIndex - 1; i >= 0 && (itemX = this.selectedX - leftWidth) > super.posX; --i) {
               this.drawItem(g, i, false, itemX, this.textY, 24);
               leftWidth += this.itemGap + super.font.stringWidth(this.items[i]);
            }

            // Moves the strip one step per paint in doubled units, then halves back to pixels;
            // with a step of 10 the strip moves 5 pixels each frame.
            this.scaledSelectedX -= this.scrollStep;
            this.selectedX = this.scaledSelectedX / this.scrollFactor;
            // Keeps the selected item's right edge plus gap at or past the quarter mark; for
            // example, posX 0, width 200, item width 30 and gap 6 clamp selectedX to 14.
            if (this.selectedX + selectedWidth + this.itemGap < super.posX + this.quarterWidth) {
               this.selectedX = super.posX + this.quarterWidth - selectedWidth - this.itemGap;
            }
         }

      }
   }

   private boolean isIndexInvalid(int index) {
      return index < 0 || this.items == null || index >= this.items.length;
   }

   private void drawItem(Graphics g, int index, boolean selected, int x, int y, int anchor) {
      if (!this.isIndexInvalid(index)) {
         if (selected) {
            g.setColor(this.getTextColors()[1]);
         } else {
            g.setColor(this.getTextColors()[0]);
         }

         g.drawString(this.items[index], x, y, anchor);
      }
   }

   public final void setItems(String[] items) {
      this.items = null;
      this.items = items;
      this.selectedIndex = 0;
      this.wrappedLines = null;
      if (this.wrapText) {
         this.wrapItems();
      }

   }

   public final void selectItem(int index, int duration, long interval) {
      if (!this.isIndexInvalid(index) && index != this.selectedIndex) {
         // A forward jump of more than one restarts the selection at the centre. A one-step move,
         // or any move back, shifts it right by the old item's width plus gap, capped at three
         // quarters of the width.
         if (index - this.selectedIndex > 1) {
            this.selectedX = this.centerX;
         } else {
            this.selectedX += super.font.stringWidth(this.items[this.selectedIndex]) + this.itemGap;
            if (this.selectedX > super.posX + 3 * super.width / 4) {
               this.selectedX = super.posX + 3 * super.width / 4;
            }
         }

         this.scaledSelectedX = this.selectedX * this.scrollFactor;
         this.selectedIndex = index;
         if (duration > 0) {
            // Spreads the new item's width plus gap over duration*1000/interval paints, plus one;
            // for example, width 40, gap 6, duration 1 and interval 100 give 46/10 + 1 = 5.
            this.scrollStep = (int)((super.font.stringWidth(this.items[this.selectedIndex]) + this.itemGap) / (duration * 1000 / interval)) + 1;
         } else {
            this.scrollStep = super.font.stringWidth(this.items[this.selectedIndex]) + this.itemGap;
         }

         // Slows by one when the item sits left of centre and speeds up by one when it is more
         // than a quarter width right of centre. The step is then converted to doubled units with
         // a floor of 1.
         if (this.selectedX + this.itemGap < this.centerX) {
            --this.scrollStep;
         } else if (this.selectedX - this.quarterWidth > this.centerX) {
            ++this.scrollStep;
         }

         this.scrollStep *= this.scrollFactor;
         if (this.scrollStep < 1) {
            this.scrollStep = 1;
         }

      }
   }

   public final void reset() {
      this.items = null;
      this.scrollStep = 0;
      this.selectedIndex = 0;
   }

   public final void setWrapText(boolean wrapText) {
      this.wrapText = wrapText;
      if (wrapText && this.wrappedLines == null) {
         this.wrapItems();
      }

   }

   public final boolean isWrapText() {
      return this.wrapText;
   }

   private void wrapItems() {
      if (this.items == null) {
         this.wrappedLines = new String[0][0];
      } else {
         this.wrappedLines = new String[this.items.length][];

         for(int i = 0; i < this.wrappedLines.length; ++i) {
            // Wraps each item to the label width less 10 pixels, so the label needs its width
            // before wrapping.
            this.wrappedLines[i] = StringUtils.wrapText(this.items[i], super.font, super.width - 10, super.width - 10);
         }
      }

   }

   public final void setText(Object text) {
      if (super.text != text) {
         super.text = text;
      }

   }
}
