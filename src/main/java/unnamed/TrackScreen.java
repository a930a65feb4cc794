/*
 * Full-screen page that shows a block of text in a framed list box between a header and a footer,
 * with a scroll bar on the right. layoutContent creates the parts on first use and re-derives
 * their bounds from the view size each time. paintContent redraws the frame only after invalidate,
 * but it clears and repaints the text area and scroll bar on every paint. Keys other than back go
 * to the TextPager, and the scroll bar is then synced to its line position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TrackScreen extends View {
   private TextPager renderer;
   private String text;
   private int padding = 5;
   private FramedLabel header;
   private BorderFrame listBox;
   private int headerHeight;
   private int listX;
   private int listY;
   private int listWidth;
   private int listHeight;
   private int inset;
   private int footerHeight;
   private int scrollBarWidth;
   private boolean redrawNeeded;
   private MarqueeLabel footer;
   private ScrollBar scrollBar;
   private int highlightColor;

   public TrackScreen() {
      // The header and footer are each one font line plus 6 pixels tall.
      this.headerHeight = UiUtil.fontHeight + 6;
      this.inset = 2;
      this.footerHeight = UiUtil.fontHeight + 6;
      this.scrollBarWidth = 8;
      this.redrawNeeded = true;
      this.highlightColor = 16777215;
   }

   public final void invalidate() {
      this.redrawNeeded = true;
   }

   protected final void releaseResources() {
      this.renderer = null;
      this.text = null;
      this.header = null;
      this.listBox = null;
      this.footer = null;
      this.scrollBar = null;
   }

   public final void handleKeyAction(int key) {
      switch(key) {
      case 1:
         ScreenManager.getInstance().goBack();
         return;
      default:
         try {
            // Any exception from the pager or the scroll-bar update is dropped, and the key is
            // ignored.
            this.renderer.handleKey(key);
            this.updateScrollBar();
         } catch (Exception e) {
         }

      }
   }

   protected final void paintContent(Graphics g) {
      if (this.redrawNeeded) {
         g.setClip(0, 0, super.width, super.height);
         g.setColor(0);
         g.fillRect(0, 0, super.width, super.height);
         this.header.draw(g);
         this.listBox.paint(g);
         this.footer.paint(g);
         this.redrawNeeded = false;
      }

      g.setClip(0, 0, super.width, super.height);
      g.setColor(0);
      // Clears only the inside of the list box, leaving the border drawn by the full redraw.
      g.fillRect(this.listX + this.inset, this.listY + this.inset, this.listWidth - 2 * this.inset, this.listHeight - 2 * this.inset);
      g.setColor(this.highlightColor);
      this.renderer.paint(g);
      this.scrollBar.draw(g);
   }

   protected final void layoutContent() {
      if (this.listBox == null) {
         this.listBox = new BorderFrame();
      }

      this.listX = 1;
      this.listY = 0 + this.headerHeight + 1;
      // The list box leaves room for the scroll bar plus 3 pixels; for example, a width of 176
      // gives 165.
      this.listWidth = super.width - this.scrollBarWidth - 3;
      this.listHeight = super.height - this.footerHeight - this.headerHeight - 2;
      this.listBox.setBounds(this.listX, this.listY, this.listWidth, this.listHeight);
      if (this.renderer == null) {
         this.renderer = new TextPager(UiUtil.defaultFont);
         this.renderer.setTextColor(0, 16777215);
      }

      // The text sits inside the box by inset plus padding, 7 pixels per side, so a box width of
      // 165 gives 151 for the text.
      this.renderer.setBounds(this.listX + this.inset + this.padding, this.listY + this.inset + this.padding, this.listWidth - 2 * (this.inset + this.padding), super.height - this.footerHeight - this.headerHeight - 2 * (this.inset + this.padding));
      this.renderer.setText(this.text);
      if (this.header == null) {
         this.header = new FramedLabel(UiUtil.defaultFont);
      }

      this.header.setBounds(0, 0, super.width, this.headerHeight);
      this.header.layoutText();
      this.header.setText("Инфо о песне   ");
      if (this.footer == null) {
         // The footer position is fixed when it is created, so a later height change does not move
         // it.
         this.footer = new MarqueeLabel(0, 0 + super.height - this.footerHeight, super.width, this.footerHeight, UiUtil.defaultFont);
         this.footer.setTexts("OK", "");
      }

      if (this.scrollBar == null) {
         this.scrollBar = new ScrollBar();
      }

      this.scrollBar.setBounds(0 + super.width - this.scrollBarWidth - this.inset / 2, 0 + this.headerHeight + this.inset / 2, this.scrollBarWidth, super.height - this.headerHeight - this.footerHeight - 2 * (this.inset / 2));
      this.scrollBar.layout();
      // Needs both the renderer and the scroll bar, which exist only once layout has run.
      this.updateScrollBar();
   }

   private void updateScrollBar() {
      this.scrollBar.setProgress(this.renderer.getLineCount(), this.renderer.getVisibleLines(), this.renderer.getFirstLine());
   }

   /**
    * Text set before layout is kept and applied when layoutContent creates the pager.
    */
   public final void setText(String text) {
      this.text = text;
      if (this.renderer != null) {
         this.renderer.setText(this.text);
      }

   }
}
