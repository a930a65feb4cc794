package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A vertical bar, fixed at 5 px wide, with endcaps, a gradient groove and a 1-px fill showing the
 * scroll position. The groove repaints only on a full redraw, and the fill only when values
 * change.
 */
public final class ScrollBar extends Widget {
	private static int[] barColors    ={0xAFBDC0, 0x747B7A, 0x181717};
	private static int[] shadeColors  ={0x2A2829, 0x4A494A, 0x757474};
	private static int[] edgeColors   ={0xAFBDC0, 0xB1BEC1, 0xB2BFC2};
	private static int[] ridgeColors  ={0xB3BFC0, 0xBFC8CA, 0xCED5D6};
	private static int[] tickColors   ={0x818986, 0x949B99, 0xADB2B1};
	private static int[] markColors   ={0x808989, 0xD5D8D7, 0xCECECE};
	private static int[] accentColors ={0xFF6D00, 0xFFBF01, 0xFFDF01};

	private int barHeight;    // endcap height (top/bottom bars)
	private int trackHeight;  // inner groove height (between endcaps)
	private int knobHeight;
	private int trackTop;     // absolute y of groove top
	private int knobY;     // top of the fill track
	private int fillHeight;
	private int fillOffset;
	private int trackLength;  // total scrollable distance

	// Pre-computed layout offsets
	private int bottomPad;    // groove bottom = grooveTop + trackHeight - bottomPad
	private int midY;         // groove midpoint offset
	private int quarterSpan;  // quarter of groove height
	private int eighthSpan;   // eighth of groove height

	private boolean needsFullRedraw;
	private boolean needsFillRedraw;


	// Scroll values
	private int valueTotal;
	private int valueVisible;
	private int valuePosition;

	public final void layout() {
		barHeight =6;
		bottomPad =5;
		// The track excludes both endcaps and a 1-px gap. For a height of 100: trackHeight is 86,
		// trackTop is posY+7, knobY is trackTop+5, trackLength is 76, midY is 42, quarterSpan is
		// 21 and eighthSpan is 10.
		trackHeight =height -(barHeight <<1) -2;

		// Knob
		knobHeight =8;

		// Positions
		trackTop =posY +barHeight +1;
		knobY =trackTop +bottomPad;

		trackLength =trackHeight -(bottomPad <<1);

		// Pre-compute gradient section offsets within the groove
		midY =(trackHeight / 2)-1;
		quarterSpan =trackHeight / 4;          // cached height for quarter segments
		eighthSpan =trackHeight / 8;           // cached height for eighth segments
		needsFullRedraw =true;
	}

	public final void invalidate() {
		needsFullRedraw=true;
		needsFillRedraw =true;
	}

	public final void setProgress(int total, int visible, int position) {
		// Unchanged values return early, so repeated calls do not force a fill repaint.
		if (valueTotal == total && valueVisible == visible && valuePosition == position) return;
		valueTotal = total;
		valueVisible = visible;
		valuePosition = position;
		needsFillRedraw =true;
		if (total <= visible) {
			// Content fits on one page: full-length knob
			fillHeight = fillOffset = trackLength;
			fillOffset = 0;
			return;
		}

		// Proportional knob size, min 5px
		int fh = trackLength * visible / total;
		if (fh < 5) fh = 5;
		fillHeight = fh;

		// Offset: range = track minus knob  
		int range = trackLength - fh;
		int off = position > total - visible ? range : range * position / (total - visible);
		fillOffset = off;
	}

	protected final void paint(Graphics g) {
		// A full redraw paints the background, the endcaps and the groove. The fill block below
		// repaints only the 3-px centre column.
		if (needsFullRedraw) {
			// === TOP ENDCAP ===  
			g.setClip(posX, posY, width, height);
			g.setColor(0x393939);
			g.fillRect(posX, posY, width, height);
			g.setClip(posX, posY, width, height);
			g.setColor(barColors[0]);
			g.fillRect(posX, posY, width, barHeight);
			g.setColor(0);
			g.fillRect(posX + 2, posY + 2, 1, 1);
			g.setColor(0);
			g.fillRect(posX + 1, posY + 3, 3, 1);
			g.setColor(0);
			g.fillRect(posX, posY + 4, 5, 1);

			// === BOTTOM ENDCAP ===  
			g.setColor(barColors[2]);
			g.fillRect(posX, posY + height - barHeight, width, barHeight);
			g.setColor(accentColors[2]);
			g.fillRect(posX, posY + height - barHeight + 2, 5, 1);
			g.setColor(accentColors[2]);
			g.fillRect(posX + 1, posY + height - barHeight + 3, 3, 1);
			g.setColor(accentColors[2]);
			g.fillRect(posX + 2, posY + height - barHeight + 4, 1, 1);

			// === Groove background ===
			g.setClip(posX, trackTop, width, trackHeight);

			// Groove gradient down to the midpoint, solid below
			GradientFill.fillGradient(g, barColors[0], barColors[1], posX, trackTop, width, midY, 16);
			g.setColor(barColors[2]);
			g.fillRect(posX, trackTop + midY, width, trackHeight - midY);

			// Left + right edges: 3-section gradients  
			GradientFill.fillGradient(g, markColors[0], markColors[1], posX, trackTop + midY - eighthSpan, 1, quarterSpan, 16);
			GradientFill.fillGradient(g, markColors[1], markColors[2], posX, trackTop + midY + quarterSpan - eighthSpan, 1, eighthSpan, 16);
			GradientFill.fillGradient(g, markColors[2], barColors[2], posX, trackTop + midY + quarterSpan, 1, quarterSpan + bottomPad, 16);
			GradientFill.fillGradient(g, markColors[0], markColors[1], posX + width - 1, trackTop + midY - eighthSpan, 1, quarterSpan, 16);
			GradientFill.fillGradient(g, markColors[1], markColors[2], posX + width - 1, trackTop + midY + quarterSpan - eighthSpan, 1, eighthSpan, 16);
			GradientFill.fillGradient(g, markColors[2], barColors[2], posX + width - 1, trackTop + midY + quarterSpan, 1, quarterSpan + bottomPad, 16);

			// Edge gradients at the top of the fill track  
			int knobGradEnd = (midY - bottomPad);     // gradient end before body
			int knobHalfH = (knobHeight / 2) + 1;      // gradient half height

			GradientFill.fillGradient(g, edgeColors[1], ridgeColors[1], posX, knobY - 1, 1, knobHeight + 1, 16);
			GradientFill.fillGradient(g, edgeColors[1], ridgeColors[1], posX - 1 + width, knobY - 1, 1,
					knobHeight + 1, 16);

			// Edge gradients below them  
			GradientFill.fillGradient(g, ridgeColors[1], tickColors[1], posX, knobY + knobHeight, 1, knobGradEnd, 16);
			GradientFill.fillGradient(g, ridgeColors[1], tickColors[1], posX - 1 + width, knobY + knobHeight, 1,
					knobGradEnd, 16);

			// Solid edge verticals
			g.setColor(shadeColors[1]);
			g.fillRect(posX, trackTop + midY, 1, trackHeight - midY - bottomPad);
			g.fillRect(posX - 1 + width, trackTop + midY, 1, trackHeight - midY - bottomPad);

			// Edge gradients at the end of the groove  
			GradientFill.fillGradient(g, shadeColors[1], barColors[2], posX, trackTop + trackHeight - bottomPad, 1,
					knobHalfH, 16);
			GradientFill.fillGradient(g, shadeColors[1], barColors[2], posX - 1 + width,
					trackTop + trackHeight - bottomPad, 1, knobHalfH, 16);

			needsFullRedraw = false;
		}

		if (needsFillRedraw) {
			// The column is reset to the background colour before the fill is drawn at its new
			// offset. layout() sets only the full-redraw flag, while invalidate() sets both.
			g.setClip(posX + 1, knobY - 1, 3, trackLength + 2);
			g.setColor(0x393939);
			g.fillRect(posX +1, knobY, 3, trackLength);
			g.fillRect(posX + 2, knobY - 1, 1, trackLength + 2);

			g.setClip(posX + 2, knobY + fillOffset, 1, fillHeight);
			g.setColor(accentColors[0]);
			g.fillRect(posX+2, knobY +fillOffset, 1, fillHeight);
			needsFillRedraw=false;
		}
	}


	public final void setBounds(int x, int y, int w, int h) {
		// Width is fixed at 5px
		super.setBounds(x, y, 5, h);
	}
}
