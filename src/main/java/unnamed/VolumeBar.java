/*
 * Vertical volume slider drawn with gradients, holding a level from 0 to VOLUME_MAX that is shown
 * outside as a multiple of five. layout derives the track geometry from height and must run before
 * paint, which repaints the static body only when redrawAll is set and the fill and knob only when
 * dirty is set. knobActive picks the knob image; it is set on mute and, in layout, setVolume and
 * volumeDown, at level zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class VolumeBar extends Widget {

	private final static int bodyColors[] = new int[] {
		0xAFBDC0, 0x747B7A, 0x181717
	};
	private final static int edgeColors[] = new int[] {
		0x2A2829, 0x4A494A, 0x757474
	};
	private final static int highlightColors[] = new int[] {
		0xAFBDC0, 0xB1BEC1, 0xB2BFC2
	};
	private final static int shadeColors[] = new int[] {
		0xB3BFC0, 0xBFC8CA, 0xCED5D6
	};
	private final static int darkColors[] = new int[] {
		0x818986, 0x949B99, 0xADB2B1
	};
	private final static int knobColors[] = new int[] {
		0x2D4718, 0x00BF01
	};
	private final static int knobHighlightColors[] = new int[] {
		0xFF6D00, 0xFFC001, 0xFFDF01
	};
	private final static int tickColors[] = new int[] {
		0x98A4A4, 0xD5D8D7, 0xCECECE
	};

	/**
	 * Source rectangles {x, y, width, height} inside the iconSmall image: row 0 is drawn when
	 * knobActive is set, row 1 otherwise.
	 */
	private int knobRects[][] = new int[][] {
		{
			22, 13, 9, 7
		}, {
			31, 13, 9, 7
		}
	};

	private int frameHeight;
	private int knobX;
	private int knobY;
	private int tickInset;
	private int knobGap;
	private int tickStep;
	private int trackBottom;
	private int trackLength;
	private int fillHeight;
	private int trackTop;

	public final void layout() {
		// For height 100: frameHeight 9, trackLength 90, tickStep 86 / 20 = 4, tickInset 86 % 20 /
		// 2 + 2 = 5, fillHeight 80, trackTop posY + 5, trackBottom posY + 85 and knobY posY + 92,
		// below the track.
		frameHeight = knobRects[0][3] + 2;
		trackLength = height - frameHeight - 1;
		tickInset = ((trackLength - 4) % VOLUME_MAX) / 2 + 2;
		knobGap = 8;
		tickStep = (trackLength - 4) / VOLUME_MAX;
		midY = height / 2;
		quarterY = height / 4;
		eighthY = height / 8;
		threeEighthY = height * 3 / 8;
		// These track-based fractions are the ones paint uses for the body gradients; trackLength
		// 90 gives 45, 22, 11 and 33.
		midY = trackLength / 2;
		quarterY = trackLength / 4;
		eighthY = trackLength / 8;
		threeEighthY = trackLength * 3 / 8;
		trackTop = this.posY + tickInset;
		fillHeight = VOLUME_MAX * tickStep;
		trackBottom = this.posY + trackLength - tickInset;
		knobX = this.posX + (width - knobRects[0][2]) / 2;
		knobY = this.posY + trackLength + 2;
		// Only the body is flagged here; the fill and knob wait for dirty, set by invalidate or a
		// volume or mute change.
		redrawAll = true;
		
		if(volume > 0) {
			knobActive = false;
		}else {
			knobActive = true;
		}
		
		// make sure the controller exists before querying the play state
		Controller.getInstance();
		if (PlayManager.isMuted()) {
			isMuted = true;
			knobActive = true;
		}
	}

	public final void invalidate() {
		redrawAll = true;
		dirty = true;
	}

	public final int getVolume() {
		// Internal level times five, so level 20 reads as 100.
		return volume*5;
	}

	public final void setVolume(final int volume) {
		// Integer division drops the remainder: setVolume(57) stores 11, which getVolume reports
		// as 55.
		this.volume = volume/5;
		
		if(this.volume <= 0) {
			knobActive = true;
		} else {
			knobActive = false;
		}
		
		if(isMuted) {
			knobActive = true;
		}
		
		dirty = true;
	}

	public final void setMuted(final boolean isMuted) {
		this.isMuted = isMuted;
		// Unmuting always selects the second knob rectangle, even at level zero.
		if(this.isMuted) {
			knobActive = true;
		} else {
			knobActive = false;
		}
		dirty = true;
	}

	public final void volumeDown() {
		--volume;
		
		if (volume <= 0) {
			volume = 0;
			knobActive = true;
		}
		
		if(isMuted) {
			knobActive = true;
		}
		
		dirty = true;
	}

	public final void volumeUp() {
		++volume;
		
		if (volume > VOLUME_MAX) {
			volume = VOLUME_MAX;
		}
		
		knobActive = false;
		
		if(isMuted) {
			knobActive = true;
		}
		
		dirty = true;
	}

	protected final void paint(final Graphics g) {
		if (redrawAll) {
			// Static body: background, a gradient top half and a solid bottom from midY, then
			// two-pixel bevel columns on both edges fading from highlight through shade to dark.
			g.setClip(posX, posY, width, height);
			g.setColor(0x393939);
			g.fillRect(posX, posY, width, height);
			g.setClip(posX, posY, width, trackLength);
			
			GradientFill.fillGradient(g, bodyColors[0], bodyColors[1], posX, posY, width, midY, 16);
			g.setColor(bodyColors[2]);
			g.fillRect(posX, posY + midY, width, trackLength - midY);
			
			GradientFill.fillGradient(g, tickColors[0], tickColors[1], posX, posY + midY - quarterY, 1, quarterY, 16);
			GradientFill.fillGradient(g, tickColors[1], tickColors[2], posX, posY + midY, 1, eighthY, 16);
			GradientFill.fillGradient(g, tickColors[2], bodyColors[2], posX, posY + midY
					+ eighthY, 1, threeEighthY, 16);
			
			GradientFill.fillGradient(g, tickColors[0], tickColors[1], posX + width - 1, posY + midY - quarterY, 1,
					quarterY, 16);
			GradientFill.fillGradient(g, tickColors[1], tickColors[2], posX + width - 1, posY + midY, 1, eighthY, 16);
			GradientFill.fillGradient(g, tickColors[2], bodyColors[2], posX + width - 1, posY + midY
					+ eighthY, 1, threeEighthY, 16);
			
			// k2 is the fade height below trackBottom, 5 for knobGap 8; k1 is the height of the
			// shaded run starting at trackTop + knobGap.
			final int k2 = knobGap / 2 + 1;
			final int k1 = midY - tickInset;
			
			GradientFill.fillGradient(g, highlightColors[1], shadeColors[1], posX, posY + 2, 1, knobGap + trackTop
					- posY - 2, 16);
			GradientFill.fillGradient(g, highlightColors[1], shadeColors[1], posX - 1 + width, posY + 2, 1, knobGap
					+ trackTop - posY - 2, 16);
			
			GradientFill.fillGradient(g, shadeColors[1], darkColors[1], posX, trackTop + knobGap, 1, k1, 16);
			GradientFill.fillGradient(g, shadeColors[1], darkColors[1], posX - 1 + width, trackTop + knobGap, 1, k1, 16);
			
			g.setColor(edgeColors[1]);
			g.fillRect(posX, posY + midY, 1, trackLength - midY - tickInset);
			g.fillRect(posX - 1 + width, posY + midY, 1, trackLength - trackLength / 2 - tickInset);
			
			GradientFill.fillGradient(g, edgeColors[1], bodyColors[2], posX, trackBottom, 1, k2, 16);
			GradientFill.fillGradient(g, edgeColors[1], bodyColors[2], posX - 1 + width, trackBottom, 1, k2, 16);
			
			GradientFill.fillGradient(g, highlightColors[2], shadeColors[2], posX + 1, posY + 2, 1, knobGap + trackTop
					- posY - 2, 16);
			GradientFill.fillGradient(g, highlightColors[2], shadeColors[2], posX - 2 + width, posY + 2, 1, knobGap
					+ trackTop - posY - 2, 16);
			
			GradientFill.fillGradient(g, shadeColors[2], darkColors[2], posX + 1, trackTop + knobGap, 1, k1, 16);
			GradientFill.fillGradient(g, shadeColors[2], darkColors[2], posX - 2 + width, trackTop + knobGap, 1, k1, 16);
			
			g.setColor(edgeColors[2]);
			g.fillRect(posX + 1, posY + midY, 1, trackLength - midY - tickInset);
			g.fillRect(posX - 2 + width, posY + midY, 1, trackLength - trackLength / 2 - tickInset);
			
			GradientFill.fillGradient(g, edgeColors[2], bodyColors[2], posX + 1, trackBottom, 1, k2, 16);
			GradientFill.fillGradient(g, edgeColors[2], bodyColors[2], posX - 2 + width, trackBottom, 1, k2, 16);
			GradientFill.fillGradient(g, edgeColors[2], bodyColors[2], posX + 2, trackBottom, 4, k2, 16);
			redrawAll = false;
		}
		
		if (dirty) {
			// Clears the 3-pixel fill column and one-pixel caps above and below before the new
			// level is drawn.
			g.setClip(posX + 2, trackTop - 1, 3, fillHeight + 2);
			g.setColor(0x393939);
			g.fillRect(posX + 2, trackTop, 3, fillHeight);
			g.fillRect(posX + 3, trackTop - 1, 1, 1);
			
			g.fillRect(posX + 3, trackTop - 1 + fillHeight, 1, 1);
			
			// value is the empty height above the fill: with tickStep 4, tickInset 5, trackLength
			// 90 and level 5, value is 60 and the clip is 90 - 10 - 60 = 20 pixels, five steps.
			final int value = (VOLUME_MAX - volume) * tickStep;
			g.setClip(posX + 3, trackTop + value, 2, trackLength - (tickInset << 1) - value);
			// The gradient always spans fillHeight from trackTop and the clip shows only its lower
			// part, so colours stay in place as the level changes.
			GradientFill.fillGradient(g, knobColors[1], knobHighlightColors[1], posX + 3, trackTop, 1, fillHeight, 16);
			
			g.setClip(posX, knobY - 1, width, frameHeight);
			g.setColor(bodyColors[2]);
			g.fillRect(posX, knobY - 1, width, frameHeight);
			
			// Clipping to the knob size and shifting the image by the rectangle's origin shows
			// only that part of iconSmall.
			g.setClip(knobX, knobY, knobRects[0][2], knobRects[0][3]);
			if(knobActive) {
				g.drawImage(UiResources.getImage(UiResources.iconSmall), knobX - knobRects[0][0], knobY - knobRects[0][1], Graphics.TOP | Graphics.LEFT);
			}else {
				g.drawImage(UiResources.getImage(UiResources.iconSmall), knobX - knobRects[1][0], knobY - knobRects[1][1], Graphics.TOP | Graphics.LEFT);
			}

			dirty = false;
		}
	}

	/** volume */
	private int volume = 0;
	/**
	 * Twenty steps; with the factor five in getVolume and setVolume they map to 0 to 100.
	 */
	private static final int VOLUME_MAX = 20;
	/** is muted */
	private boolean isMuted; 
	private int midY;
	private int quarterY;
	private int eighthY;
	private int threeEighthY;
	/**
	 * knobActive picks knob rectangle 0; dirty asks for the fill and knob, redrawAll for the
	 * static body.
	 */
	private boolean knobActive;
	private boolean dirty;
	private boolean redrawAll;
}
