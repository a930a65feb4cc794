package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A page image (&lt;img&gt;, type 3). Without its image it shows a placeholder icon and its alt text.
 * As in the other page items, getWidth is the shown width and getHeight the shown height.
 */
public final class ImageItem extends AbstractElement {
    private Image image;
    /** -1 = no source, 0 = not loaded, 2 = loaded. */
    private byte state;
    private String alt;
    private int width;
    private int height;

    public ImageItem() {
        this.type = 3;
        this.active = true;
        this.selectable = false;
    }

    public final Image getImage() {
        return image;
    }

    public final void setImage(Image image) {
        this.image = image;
        // A null image leaves state unchanged, and a new image never sets state back to 0.
        if (image != null) {
            state = 2;
        }
    }

    public final byte getState() {
        return state;
    }

    public final void setState(byte state) {
        this.state = state;
    }

    public final String getText() {
        return alt;
    }

    public final void setAlt(String alt) {
        this.alt = alt;
    }

    /** The width attribute. */
    public final void setWidth(int width) {
        this.width = width;
    }

    /** The height attribute. */
    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getWidth() {
        // With an image, its own size is used and the width and height attributes are ignored.
        if (image != null) {
            return image.getWidth();
        }
        // Without an image: icon, 2-pixel gap, then alt text, but at least the width attribute.
        // Icon 14 and alt 40 give 56; a width attribute of 80 gives 80.
        int shown = PageStyle.iconImage.getWidth() + 2 + (alt == null ? 0 : PageStyle.font.stringWidth(alt));
        return shown > width ? shown : width;
    }

    public final int getHeight() {
        if (image != null) {
            return image.getHeight();
        }
        // At least one line high, or the height attribute when that is larger.
        return PageStyle.lineHeight > height ? PageStyle.lineHeight : height;
    }
}
