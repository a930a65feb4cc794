package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MarqueeLabel {

	private int x;
	private int y;
	private int width;
	private int height;
	private int[] frameColumnIds;
	private int[] frameRowIds;
	private int[] frameCornerIds;
	private String leftText;
	private String rightText;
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
	private int leftFrameWidth;
	private int rightFrameWidth;
	private int frameTopHeight = 1;
	private int frameBottomHeight = 1;
	private int marqueeIndex;
	private int currentTextWidth;
	private int marqueeStep = 4;
	private int scrollOffset;
	private int textPadding = 2;
	private static Image background;
	private static boolean showPlaceholder;
	private boolean selected;
	private long marqueeStartTime = 0L;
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

	public final void setFrameIds(int[] column, int colorColumn, int[] row, int colorRow, int[] corner) {
		this.frameColumnIds = column;
		this.frameRowIds = row;
		this.frameCornerIds = corner;
		this.leftFrameWidth = this.width / 100 * 55 / 2;
		this.rightFrameWidth = this.width / 100 * 45 / 2;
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
		this.currentTextWidth = this.font.stringWidth(this.marqueeTexts[this.marqueeIndex]);
	}

	private void layoutTexts() {
		this.leftTextX = this.x + this.textPadding;
		this.leftTextY = this.y + (this.height - this.font.getHeight()) / 2;
		this.rightTextY = this.leftTextY;
		if (this.rightText != null) {
			this.rightTextX = this.x + this.width - this.font.stringWidth(this.rightText) - this.textPadding;
		}
	}

	private void layoutBackground() {
		int leftTextWidth;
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

		int centralWidth = (this.width - rightTextWidth - leftTextWidth) / 10 * 8;
		int centerPadding = (this.width - rightTextWidth - leftTextWidth - centralWidth) / 2;
		this.centerTextX = this.leftTextX + leftTextWidth + centerPadding;
		this.centerTextY = this.leftTextY;
		this.centerWidth = centralWidth;
		this.fontHeight = this.font.getHeight();
		if (background == null && this.width > 0 && this.height > 0) {
			background = Image.createImage(this.width, this.height);
			Graphics graphics = background.getGraphics();
			GradientFill.fillGradient(graphics, this.frameColumnIds[0], this.frameColumnIds[1],
					0, 0, this.leftFrameWidth, this.frameTopHeight, 256);
			graphics = background.getGraphics();
			GradientFill.fillGradient(graphics, this.frameColumnIds[1], this.frameColumnIds[2],
					this.leftFrameWidth, 0, this.leftFrameWidth, this.frameTopHeight, 256);
			graphics = background.getGraphics();
			fillColorRect(this.leftFrameWidth * 2, 0, this.width - this.leftFrameWidth * 2, this.frameTopHeight,
					graphics, this.frameColumnIds[2]);
			graphics = background.getGraphics();
			GradientFill.fillGradient(graphics, this.frameRowIds[0], this.frameRowIds[1], 0, this.frameTopHeight,
					this.rightFrameWidth, this.frameBottomHeight, 256);
			graphics = background.getGraphics();
			GradientFill.fillGradient(graphics, this.frameRowIds[1], this.frameRowIds[2], this.rightFrameWidth,
					this.frameTopHeight, this.rightFrameWidth, this.frameBottomHeight, 256);
			graphics = background.getGraphics();
			fillColorRect(this.rightFrameWidth * 2, this.frameTopHeight,
					this.width - this.rightFrameWidth * 2, this.frameBottomHeight, graphics, this.frameRowIds[2]);
			graphics = background.getGraphics();
			GradientFill.fillGradient(graphics, this.frameCornerIds[0], this.frameCornerIds[1], 0,
					this.frameTopHeight + this.frameBottomHeight, this.width,
					this.height - (this.frameTopHeight + this.frameBottomHeight), 16);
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

		if (!showPlaceholder && !this.selected) {
			graphics.setColor(this.dimTextColor);
			graphics.drawString(TimeStamper.timeText, this.centerTextX + this.centerWidth / 2, this.centerTextY, 17);
		} else if (this.marqueeTexts != null) {
			graphics.setClip(this.centerTextX, this.centerTextY, this.centerWidth, this.fontHeight);
			graphics.setColor(this.dimTextColor);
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

	public static void setShowPlaceholder(boolean b) {
		showPlaceholder = b;
	}

	public final void markSelected(boolean b) {
		this.selected = b;
	}

	public final boolean isSelected() {
		return this.selected;
	}

}
