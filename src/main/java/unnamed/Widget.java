/*
 * Base for drawable components: setBounds records a rectangle, and draw clips the Graphics to it
 * before handing it to the subclass's paint, so nothing a subclass paints lands outside its
 * bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    protected int posX;
    protected int posY;
    protected int width;
    protected int height;
    private Graphics graphics;

    public void setBounds(int x, int y, int w, int h) {
        this.posX = x;
        this.posY = y;
        this.width = w;
        this.height = h;
    }

    protected abstract void paint(Graphics g);

    public final void draw(Graphics g) {
        this.graphics = g;
        this.graphics.setClip(this.posX, this.posY, this.width, this.height);
        this.paint(this.graphics);
    }
}
