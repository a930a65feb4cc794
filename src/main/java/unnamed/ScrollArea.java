/*
 * Rectangle whose right edge is left plus width and whose bottom is reported as top.
 */
package unnamed;

public final class ScrollArea extends Rectangle {
	
	public final int getRight() {
		return left + width;
	}

	public final int getBottom() {
		return top;
	}

}
