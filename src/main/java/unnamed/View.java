/*
 * Base for screens that have a position and size. setBounds triggers layout when the size changes
 * and invalidation on any change. paint shifts the origin so subclasses draw in local coordinates.
 * Key dispatch lets the global player keys act before the subclass sees the key, and dispose drops
 * the cached image and asks the subclass to release its parts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class View {
   private int x;
   private int y;
   protected int width;
   protected int height;
   private boolean resizeNeeded = false;
   private Image cachedImage;
   private boolean visible = false;

   protected View(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   protected View() {
   }

   public final void setBounds(int x, int y, int width, int height) {
      // Checked before the fields change. The fields are then set before layoutContent, so the
      // subclass lays out against the new size.
      boolean layoutNeeded = this.hasSizeChanged(width, height);
      boolean changed;
      changed = this.width != width || this.height != height || this.x != x || this.y != y;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      if (layoutNeeded) {
         this.layoutContent();
      }

      if (changed) {
         this.invalidate();
      }
   }

   protected boolean hasSizeChanged(int width, int height) {
      return this.width != width || this.height != height;
   }

   public abstract void handleKeyAction(int key);

   public final void dispatchKey(int key) {
      if (!this.handleSystemKey(key)) {
         this.handleKeyAction(key);
      }
   }

   /**
    * Keys 10, 11, 12, 17, 18 and 20 stop playback, raise the volume by 5, go to the previous
    * track, lower the volume by 5, skip and toggle mute. Any other key returns false and reaches
    * handleKeyAction.
    */
   protected boolean handleSystemKey(int key) {
      PlayManager player = Controller.getInstance().getPlayManager();
      switch(key) {
      case 10:
         try {
            // A stop failure is ignored, and the key state is reset either way.
            player.stop();
         } catch (ErrorCodeException e) {
         }

         MainCanvas.getInstance().resetKeys();
         break;
      case 11:
         player.setVolume(PlayManager.getVolume() + 5);
         break;
      case 12:
         player.playPreviousTrack();
         MainCanvas.getInstance().resetKeys();
         break;
      case 17:
         player.setVolume(PlayManager.getVolume() - 5);
         break;
      case 18:
         player.skip();
         MainCanvas.getInstance().resetKeys();
         break;
      case 20:
         if (PlayManager.isMuted()) {
            player.setMuted(false);
         } else {
            player.setMuted(true);
         }

         MainCanvas.getInstance().resetKeys();
         break;
      default:
         return false;
      }

      return true;
   }

   protected abstract void paintContent(Graphics g);

   public final void paint(Graphics g) {
      // Translates back after painting so the caller's origin is restored.
      g.translate(this.x, this.y);
      this.paintContent(g);
      g.translate(-this.x, -this.y);
   }

   public void dispose() {
      if (this.cachedImage != null) {
         this.cachedImage = null;
      }

      this.releaseResources();
   }

   protected abstract void releaseResources();

   public void onShow() {
   }

   public void onHide() {
   }

   public void onResume() {
   }

   protected abstract void layoutContent();

   public abstract void invalidate();

   public final boolean isVisible() {
      return this.visible;
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }
}
