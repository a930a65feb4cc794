/*
 * Draws a one-line bar with a left label, a right label and a centre area that shows either
 * TimeStamper.timeText or, when the marquee is on globally or this label is selected, a cycling
 * list of texts. The bar's background image is static: the first layoutBackground call with a
 * positive size builds it, and every instance shares it. Callers set bounds, then setFrameColors,
 * then texts or refresh(). Each paint() call advances the marquee scroll or its timer, so scroll
 * speed follows the repaint rate.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MarqueeLabel {

	private int x;
	private int y;
	private int width;
	private int height;
	private int[] frameColors;
	private int[] shadowColors;
	private int[] backgroundColors;
	private String leftText;
	private String rightText;
	/**
	 * Side labels are white (0xFFFFFF); the centre text uses dimTextColor, grey 0xA0A0A0.
	 */
	private int textColor = 16777215;
	private int dimTextColor = 10526880;
	private String[] marqueeTexts;
	private Font font;
	private int centerTextX;
	private int centerTextY;
	private int centerWidth;
	private int fontHeight;
	private int leftTextX;
	private int leftTextY;
	private int rightTextX;
	private int rightTextY;
	private int frameGradientWidth;
	private int shadowGradientWidth;
	private int frameHeight = 1;
	private int shadowHeight = 1;
	private int marqueeIndex;
	private int currentTextWidth;
	/**
	 * Pixels a long marquee text moves per paint() call.
	 */
	private int marqueeStep = 4;
	private int scrollOffset;
	private int textPadding = 2;
	private static Image background;
	private static boolean showMarquee;
	private boolean selected;
	private long marqueeStartTime = 0L;
	/**
	 * Milliseconds a short marquee text stays before the next one; shared by all instances.
	 */
	private static long marqueeDelay = 5000L;

	public MarqueeLabel(Font font) {
		this.font = font;
	}

	public MarqueeLabel(int x, int y, int width, int height, Font font) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.font = font;
	}

	public final void setBounds(int x, int y, int width, int height, Font font) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.font = font;
	}

	public final void refresh() {
		layoutTexts();
		layoutBackground();
	}

	public final void setFrameColors(int[] frameColors, int framePercent, int[] shadowColors, int shadowPercent, int[] backgroundColors) {
		this.frameColors = frameColors;
		this.shadowColors = shadowColors;
		this.backgroundColors = backgroundColors;
		// Integer division comes first: width 240 gives 240/100*55/2 = 55, so two 55-pixel
		// gradient segments span 110 pixels; widths under 100 give 0. Shadow uses 45, giving 45
		// for width 240.
		this.frameGradientWidth = this.width / 100 * 55 / 2;
		this.shadowGradientWidth = this.width / 100 * 45 / 2;
	}

	public final void setRightText(String text) {
		this.rightText = text;
		layoutTexts();
		layoutBackground();
	}

	public final void setTexts(String leftText, String rightText) {
		this.leftText = leftText;
		this.rightText = rightText;

		layoutTexts();
		layoutBackground();
	}

	public final void setMarqueeTexts(String[] texts) {
		this.marqueeTexts = texts;
		this.scrollOffset = 0;
		this.marqueeIndex = 0;
		// Expects a non-empty array, since the first text is measured at once.
		this.currentTextWidth = this.font.stringWidth(this.marqueeTexts[this.marqueeIndex]);
	}

	private void layoutTexts() {
		this.leftTextX = this.x + this.textPadding;
		// Vertically centres the text, e.g. height 20 and font height 14 put it 3 pixels below y.
		this.leftTextY = this.y + (this.height - this.font.getHeight()) / 2;
		this.rightTextY = this.leftTextY;
		// Without right text, rightTextX keeps its earlier value.
		if (this.rightText != null) {
			this.rightTextX = this.x + this.width - this.font.stringWidth(this.rightText) - this.textPadding;
		}
	}

	private void layoutBackground() {
		int leftTextWidth;
		// A missing label is measured as a fixed placeholder word, so the centre area is sized as
		// if text were there.
		if (this.leftText == null) {
			leftTextWidth = this.font.stringWidth("Выбрать");
		} else {
			leftTextWidth = this.font.stringWidth(this.leftText);
		}

		int rightTextWidth;
		if (this.rightText == null) {
			rightTextWidth = this.font.stringWidth("Выбрать");
		} else {
			rightTextWidth = this.font.stringWidth(this.rightText);
		}

		// Centre takes 8/10 of the width left by the labels, counted in tens: width 240 with
		// labels of 40 and 40 leaves 160, giving 128 and padding 16, so centerTextX is x+2+40+16.
		int centralWidth = (this.width - rightTextWidth - leftTextWidth) / 10 * 8;
		int centerPadding = (this.width - rightTextWidth - leftTextWidth - centralWidth) / 2;
		this.centerTextX = this.leftTextX + leftTextWidth + centerPadding;
		this.centerTextY = this.leftTextY;
		this.centerWidth = centralWidth;
		this.fontHeight = this.font.getHeight();
		// Built once for all instances, so later labels reuse the first one's size and colours;
		// setFrameColors must have run, with at least three frame and shadow colours and two
		// background colours.
		if (background == null && this.width > 0 && this.height > 0) {
			background = Image.createImage(this.width, this.height);
			Graphics graphics = background.getGraphics();
			// Row 0 (frame) and row 1 (shadow) each get two gradient segments and a solid rest;
			// the remaining rows get one background gradient across the full width.
			GradientFill.fillGradient(graphics, this.frameColors[0], this.frameColors[1],
					0, 0, this.frameGradientWidth, this.frameHeight, 256);
			graphics = background.getGraphics();
			GradientFill.fillGradient(graphics, this.frameColors[1], this.frameColors[2],
					this.frameGradientWidth, 0, this.frameGradientWidth, this.frameHeight, 256);
			graphics = background.getGraphics();
			fillColorRect(this.frameGradientWidth * 2, 0, this.width - this.frameGradientWidth * 2, this.frameHeight,
					graphics, this.frameColors[2]);
			graphics = background.getGraphics();
			GradientFill.fillGradient(graphics, this.shadowColors[0], this.shadowColors[1], 0, this.frameHeight,
					this.shadowGradientWidth, this.shadowHeight, 256);
			graphics = background.getGraphics();
			GradientFill.fillGradient(graphics, this.shadowColors[1], this.shadowColors[2], this.shadowGradientWidth,
					this.frameHeight, this.shadowGradientWidth, this.shadowHeight, 256);
			graphics = background.getGraphics();
			fillColorRect(this.shadowGradientWidth * 2, this.frameHeight,
					this.width - this.shadowGradientWidth * 2, this.shadowHeight, graphics, this.shadowColors[2]);
			graphics = background.getGraphics();
			GradientFill.fillGradient(graphics, this.backgroundColors[0], this.backgroundColors[1], 0,
					this.frameHeight + this.shadowHeight, this.width,
					this.height - (this.frameHeight + this.shadowHeight), 16);
		}
	}

	private static void fillColorRect(int x, int y, int w, int h, Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}

	public final void paint(Graphics graphics) {
		graphics.setClip(this.x, this.y, this.width, this.height);
		graphics.setFont(this.font);
		graphics.drawImage(background, this.x, this.y, 20);
		if (this.leftText != null) {
			graphics.setColor(this.textColor);
			graphics.drawString(this.leftText, this.leftTextX, this.leftTextY, 20);
		}

		if (this.rightText != null) {
			graphics.setColor(this.textColor);
			graphics.drawString(this.rightText, this.rightTextX, this.rightTextY, 20);
		}

		if (!showMarquee && !this.selected) {
			graphics.setColor(this.dimTextColor);
			// Anchor 17 is TOP|HCENTER, centring the time text in the centre area; 20 is TOP|LEFT.
			graphics.drawString(TimeStamper.timeText, this.centerTextX + this.centerWidth / 2, this.centerTextY, 17);
		} else if (this.marqueeTexts != null) {
			graphics.setClip(this.centerTextX, this.centerTextY, this.centerWidth, this.fontHeight);
			graphics.setColor(this.dimTextColor);
			// Text wider than the area scrolls in from its right edge; it is done when the offset
			// reaches text width plus area width, e.g. 200+128 = 328 pixels, 82 paints at 4.
			if (this.font.stringWidth(this.marqueeTexts[this.marqueeIndex]) > this.centerWidth) {
				graphics.drawString(this.marqueeTexts[this.marqueeIndex],
						this.centerTextX + this.centerWidth - this.scrollOffset, this.centerTextY, 20);
				this.scrollOffset += this.marqueeStep;
				if (this.scrollOffset >= this.currentTextWidth + this.centerWidth) {
					this.advanceMarquee();
				}
			} else {
				graphics.drawString(this.marqueeTexts[this.marqueeIndex], this.centerTextX + this.centerWidth / 2,
						this.centerTextY, 17);
				// For short texts, the first paint only records the start time; a later paint more
				// than marqueeDelay after it moves on and clears the timer.
				if (this.marqueeStartTime <= 0L) {
					this.marqueeStartTime = System.currentTimeMillis();
					return;
				}

				if (System.currentTimeMillis() - this.marqueeStartTime > marqueeDelay) {
					this.advanceMarquee();
					this.marqueeStartTime = 0L;
				}
			}
		}

	}

	private void advanceMarquee() {
		// Wraps to the first text after the last, then remeasures for scrolling.
		if (this.marqueeIndex >= this.marqueeTexts.length - 1) {
			this.marqueeIndex = 0;
		} else {
			++this.marqueeIndex;
		}

		this.scrollOffset = 0;
		this.currentTextWidth = this.font.stringWidth(this.marqueeTexts[this.marqueeIndex]);
	}

	public final String getRightText() {
		return this.rightText;
	}

	/**
	 * Static: switches the centre area of every label between time text and marquee.
	 */
	public static void setShowMarquee(boolean b) {
		showMarquee = b;
	}

	public final void markSelected(boolean b) {
		this.selected = b;
	}

	public final boolean isSelected() {
		return this.selected;
	}

}
