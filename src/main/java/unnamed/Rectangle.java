/*
 * Abstract box holding left, top, width and height with plain getters and setters, leaving
 * getRight and getBottom to subclasses. The six-argument setBounds stores only the first four
 * values and does nothing with the two row arguments.
 */
package unnamed;

public abstract class Rectangle {
	protected int left;
	protected int top;
	protected int width;
	protected int height;

	public final void setBounds(int left, int top, int width, int height, int rowStart, int rowEnd) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public abstract int getRight();	
	public abstract int getBottom();
	
	public final int getLeft() {
		return left;
	}

	public final void setLeft(int left) {
		this.left = left;
	}

	public final int getTop() {
		return top;
	}

	public final void setTop(int top) {
		this.top = top;
	}

	public final int getWidth() {
		return width;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	public final int getHeight() {
		return height;
	}

	public final void setHeight(int height) {
		this.height = height;
	}

}
