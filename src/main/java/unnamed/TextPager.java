/*
 * Wraps a string to a fixed width and shows one window of its lines inside a rectangle, moving the
 * window by line or by page from key codes. setBounds must come before setText, because setText
 * uses width and height to wrap the text and count the lines that fit. paint then draws lines
 * firstLine up to firstLine plus shownLines over a filled background.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {

	private int lineHeight;

	private int textColor;

	private String[] lines;

	private int lineCount;

	private int visibleLines;

	private int firstLine;

	private int shownLines;

	private Font font;

	private int top, left, width, height;
	private int backgroundColor;

	public TextPager(Font font) {
		this.font = font;
	}

	public final void setBounds(int x, int y, int width, int height) {
		this.left = x;
		this.top = y;
		this.width = width;
		this.height = height;
	}
	
	public final int getLineCount() {
		return lineCount;
	}

	public final int getVisibleLines() {
		return visibleLines;
	}

	public final int getFirstLine() {
		return firstLine;
	}

	public final void setText(String text) {
		if (text == null) {
			return;
		}
		lines = StringUtils.wrapText(text, font, width, width);
		lineCount = this.lines.length;
		this.firstLine = 0;
		lineHeight = font.getHeight();
		visibleLines = height / lineHeight;
		// Height 100 with a 20-pixel font fits 5 lines, so 12 wrapped lines show 5 and 3 lines
		// show 3.
		shownLines = lineCount >visibleLines ? visibleLines : lineCount;
	}

	public final void paint(Graphics g) {
		g.setClip(this.left, this.top, this.width, this.height);
		g.setColor(this.backgroundColor);
		g.fillRect(this.left, this.top, this.width, this.height);
		if (lines != null) {
			g.setColor(textColor);
			g.setFont(font);
			for (int i = 0; i < shownLines; i++) {
				g.drawString(lines[firstLine + i], left, top + i * lineHeight,
						Graphics.LEFT | Graphics.TOP);
			}
		}

	}

	public final void handleKey(int key) {
		switch (key) {
		// one line down
		case 4:
		case 18:

			if (lineCount > shownLines
					&& firstLine + shownLines < lineCount) {
				firstLine++;
			}

			break;
		// one page up
		case 5:
		case 14:

			if (lineCount > shownLines && firstLine > 0) {
				// Page up from 7 with 5 shown goes to 2, then to 0.
				firstLine = firstLine > shownLines ? firstLine - shownLines
						: 0;
			}
			break;
		// one page down
		case 6:
		case 16:

			if (lineCount > shownLines
					&& firstLine + shownLines < lineCount) {
				int remaining = lineCount - firstLine - shownLines;
				// Page down stops at the last full window: with 12 lines and 5 shown, 0 goes to 5
				// and then to 7.
				firstLine = remaining > shownLines ? firstLine + shownLines
						: firstLine + remaining;
			}
			break;
		// one line up
		case 3:
		case 12:
			if (lineCount > shownLines) {
				if (firstLine > 0) {
					
					firstLine--;
				} else {
					// When the text overflows, moving up at the top throws a checked Exception
					// through sneakyThrow; with short text nothing happens.
					throw TextPager.<RuntimeException>sneakyThrow(new Exception("on top"));
				}
			}
			break;

		}
	}

	public final void setTextColor(int backgroundColor, int textColor) {
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
	}

	public final void release() {
		font = null;
		lines = null;
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
