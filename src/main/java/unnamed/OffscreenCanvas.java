/*
 * Pairs a mutable image of the given size with a Graphics drawing into it, so content drawn
 * offscreen can be fetched through getImage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OffscreenCanvas {
    private Image image;
    private Graphics graphics;

    public OffscreenCanvas(int width, int height) {
        this.image = Image.createImage(width, height);
        this.graphics = this.image.getGraphics();
    }

    public final Image getImage() {
        return this.image;
    }

    public final Graphics getGraphics() {
        return this.graphics;
    }

    /**
     * Afterwards both getters return null.
     */
    public final void dispose() {
        this.graphics = null;
        this.image = null;
    }
}
