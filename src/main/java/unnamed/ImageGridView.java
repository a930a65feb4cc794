/*
 * Shows a scrolling two-column grid of icons from Controller.getNineGrid(), with a cursor image
 * drawn behind the selected cell. layoutContent must run before painting or key handling, because
 * it loads the icons, codes and labels and works out cell sizes, gaps and how many cells fit. Key
 * handling moves selected and shifts firstVisible one whole row at a time to keep the selection on
 * screen. paintContent then draws the cells from firstVisible onward.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageGridView extends View {

	private int columns = 2;

	private int visibleCount;

	private Image cursor;

	private int gapX;

	private int gapY;

	private int cellWidth;

	private int cellHeight;

	private int firstVisible;

	private int selected;

	private Image[] images;

	private int itemCount;

	private String[] labels;

	private int cursorOffsetX;

	private int cursorOffsetY;

	private short[] codes;

	private int rowsShown;

	

	public final void invalidate() {
	}

	/**
	 * Each action has two key codes. Moving left or right clamps at the ends. Moving down past the
	 * last item undoes the move, while moving up past the first row throws CodedRuntimeException
	 * with code 11.
	 */
	public final void handleKeyAction(int keyCode) {
		switch (keyCode) {
		// previous cell
		case 5:
		case 14:
			this.selected--;
			if (this.selected < 0) {
				this.selected = 0;
			} else {
				if (this.selected < this.firstVisible) {
					this.firstVisible -= columns;
				}
			}
			break;
		// next cell
		case 6:
		case 16:
			this.selected++;
			if (this.selected >= this.itemCount) {

				this.selected = itemCount - 1;

			} else {
				if (this.selected >= this.firstVisible + this.visibleCount) {
					this.firstVisible += columns;
				}
			}
			break;
		// row up
		case 3:
		case 12:
			this.selected -= columns;
			if (this.selected < 0) {

				throw new CodedRuntimeException((byte) 11, "UPOUTOF");
			} else {
				if (this.selected < this.firstVisible) {
					this.firstVisible -= columns;
				}
			}
			break;
		// row down
		case 4:
		case 18:
			this.selected += columns;
			if (this.selected >= this.itemCount) {

				this.selected -= columns;

			} else {
				if (this.selected >= this.firstVisible + this.visibleCount) {
					this.firstVisible += columns;
				}
			}

			break;
		// select
		case 7:
		case 15:
			if (labels != null) {
				// A selection is reported by throwing CodedRuntimeException with code 4 and the
				// selected label; with no labels the key does nothing.
				throw new CodedRuntimeException((byte) 4, labels[selected]);
			}
		}
	}

	protected final void paintContent(Graphics graphics) {
		graphics.setClip(0, 0, width, height);
		graphics.setColor(2763306);
		graphics.fillRect(0, 0, width, height);
		int j = this.firstVisible;
		for (int i = 0; i < visibleCount && j < itemCount; i++, j++) {
			// The column comes from the absolute index j and the row from the on-screen index i;
			// with 48-pixel cells and gapX 26, column 1 starts at 48 + 2*26 = 100.
			int x = j % columns;
			int offsetX = x * cellWidth + (x + 1) * gapX;
			x = i / columns;
			int offsetY = x * cellHeight + (x + 1) * gapY;
			graphics.setClip(0, 0, width, height);
			if (this.selected == j)
				graphics.drawImage(cursor, offsetX - cursorOffsetX, offsetY
						- cursorOffsetY, Graphics.LEFT | Graphics.TOP);
			graphics.drawImage(images[j], offsetX, offsetY, Graphics.LEFT
					| Graphics.TOP);

		}
	}

	protected final void layoutContent() {
		itemCount = Controller.getInstance().getNineGrid().getGridSize();
		cursor = Controller.getInstance().getNineGrid().getCursorFrame();
		images = Controller.getInstance().getNineGrid().getIcons();
		codes = Controller.getInstance().getNineGrid().getGridCodes();

		cellWidth = images[0].getWidth();
		cellHeight = images[0].getHeight();

		// Rows that fit are counted by cursor height, not cell height: height 200 and a 60-pixel
		// cursor give 3 rows, so 6 cells, cut down to itemCount if there are fewer items.
		visibleCount = height / cursor.getHeight();
		visibleCount *= columns;
		if (visibleCount > itemCount) {
			visibleCount = itemCount;
		}
		rowsShown = visibleCount % columns == 0 ? visibleCount / columns
				: visibleCount / columns + 1;
		// Free space is split into columns+1 equal gaps, e.g. width 176 and 48-pixel cells give
		// (176-96)/3 = 26.
		gapX = (width - cellWidth * columns) / (columns + 1);
		gapY = (height - rowsShown * cellHeight) / (rowsShown + 1);
		// Centres the larger cursor on the cell: a 60-pixel cursor over a 48-pixel cell is drawn 6
		// pixels up and left.
		cursorOffsetX = (cursor.getWidth() - cellWidth) / 2;
		cursorOffsetY = (cursor.getHeight() - cellHeight) / 2;
		labels = Controller.getInstance().getNineGrid().getLabels();
	}

	public final int getVisibleRows() {
		return visibleCount / columns;
	}

	public final int getTotalRows() {
		return (itemCount % columns == 0) ? (itemCount / columns)
				: ((itemCount / columns) + 1);

	}

	public final int getFirstRow() {
		return firstVisible / this.columns;
	}

	public final short getCurrentCode() {
		return codes[selected];
	}

	public final void selectNextRow() {
		this.selected += this.columns;
	}

	protected final void releaseResources() {

	}

}
