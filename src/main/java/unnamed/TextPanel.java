/*
 * Draws wrapped text centred inside a two-layer border over a vertical gradient. setText stores
 * the text and immediately calls layout(), which wraps it to the widget width. layout() then
 * centres the block vertically and works out how many lines fit. paint draws that many lines,
 * starting at scrollIndex.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel extends Widget {
    private Font font;
    private String text;
    private String[] lines;
    private int scrollIndex;
    private int visibleLines;
    private int padTop;
    private int textX, textY; // center-aligned text position
    /**
     * Only the first two entries are used by paint: the outer and inner border colours.
     */
    private int[] borderColors =
    {
    0x666666,
    000000,
    0x2A2A2A,
    };
    
    private static int[] bgColors = {
            (125 << 16) | (126 << 8) | 125,  // gradient start
            (30 << 16) | (30 << 8) | 30,     // gradient end
    };
    

    private int textColor = (158 << 16) | (158 << 8) | 158;
    
    public TextPanel(Font f) {
        this.font = f;
    }

    protected final void paint(Graphics g) {
        int w = width;
        int h = height;

        // 2-layer border
        g.setClip(posX - 2, posY - 2, w + 4, h + 4);
        g.setColor(borderColors[0]);
        // The two fills form a 2 px outer ring and a 1 px inner ring, and the gradient then covers
        // the content area.
        g.fillRoundRect(posX-2, posY-2, w + 4, h + 4,0,0);
        g.setColor(borderColors[1]);
        g.fillRoundRect(posX-1, posY-1, w + 2, h + 2,0,0);

        // Gradient bg
        GradientFill.fillGradient(g, bgColors[0], bgColors[1], posX, posY, width, height, 16);

        // Text lines
        g.setFont(font);
        g.setColor(textColor);
        g.setClip(posX - 2, posY - 2, w + 4, h + 4);
        int ty = textY;
        int idx = scrollIndex;
        for (int i = 0; i < visibleLines; i++) {
            g.drawString(lines[idx], textX, ty, Graphics.HCENTER | Graphics.TOP);
            ty += font.getHeight();
            idx++;
        }
    }

    public final void layout() {
        // Empty or null text leaves the previous wrapped lines and positions in place.
        if (text == null || text.equals("")) return;
        lines = StringUtils.wrapText(text, font, width, width);
        // Center-aligned text position
        textX = posX + width / 2;
        // Vertical centring; e.g. height 60 with three 14 px lines gives (60 - 42) >> 1 = 9.
        padTop = (height - lines.length * UiUtil.fontHeight) >> 1;
        if (padTop < 0) padTop = 0;
        textY = posY + padTop;
        int lc = lines.length;
        // With that padding, (60 - 18) / 14 = 3 lines fit, so at most 3 are drawn.
        int maxVis = (height - (padTop << 1)) / font.getHeight();
        visibleLines = lc > maxVis ? maxVis : lc;
        scrollIndex = 0;
    }

    /**
     * Layout runs right away, so the bounds must already be set when this is called.
     */
    public final void setText(String t) {
        text = t;
        layout();
    }
}
