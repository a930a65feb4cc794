/*
 * Holds rows and an offset for a rectangle; with one row, right and bottom are left plus width and
 * top, otherwise offset plus width and top plus height minus PageStyle.lineHeight.
 */
package unnamed;

public final class GridSection extends Rectangle {

	private int[][] rows;

	private int offset;

	

	public final void setRows(int[][] rows) {
		this.rows = rows;
	}

	public final int[][] getRows() {
		return rows;
	}

	public final int getOffset() {
		return offset;
	}

	public final void setOffset(int offset) {
		this.offset = offset;
	}

	public final int getRight() {
		if (rows.length == 1) {
			return left + width;
		} else {
			return offset + width;
		}
	}

	public final int getBottom() {
		if (rows.length == 1) {
			return top;
		} else {
			return top + height - PageStyle.lineHeight;
		}
	}

	
}
