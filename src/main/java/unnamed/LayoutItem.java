/*
 * Describes one laid-out item whose kind the constructor sets. Type 0 is an image region with a
 * position, content size and highlight point. Type 1 is a text string. Type 2 is an image region
 * repeated across a number of columns, with a filled-segment count. Type 3 takes its size from the
 * first row of a frame table. Width adds paddingX once and height adds paddingY twice. getValue
 * returns the resource image for image kinds and the string for text.
 */
package unnamed;

public final class LayoutItem
{
	private byte type;
	private int width;
	private int height;
	private boolean focused;
	private short resourceId;
	private int x;
	private int y;
	private int contentWidth;
	private int contentHeight;
	private int highlightX;
	private int highlightY;
	private byte align;
	private int paddingX;
	private int paddingY;
	private int frames[][];
	private int filledSegments;
	private int segmentCount;
	private Object content;
	public LayoutItem(short resourceId, int x, int y, int contentWidth, int contentHeight, int highlightX, int highlightY)
	{
		type = -1;
		align = 0;
		paddingX = 4;
		paddingY = 3;
		this.resourceId = resourceId;
		this.x = x;
		this.y = y;
		this.contentWidth = contentWidth;
		this.contentHeight = contentHeight;
		this.highlightX = highlightX;
		this.highlightY = highlightY;
		type = 0;
		// Example: content 30x10 gives a 34x16 item.
		width = this.contentWidth + paddingX;
		height = this.contentHeight + 2 * paddingY;
		focused = false;
	}

	public LayoutItem(String content, boolean focused)
	{
		type = -1;
		align = 0;
		paddingX = 4;
		paddingY = 3;
		this.content = content;
		type = 1;
		// Text width comes from UiUtil.defaultFont and height from one font line, so a text item
		// is always one line tall.
		width = UiUtil.defaultFont.stringWidth(content) + paddingX;
		height = UiUtil.fontHeight + 2 * paddingY;
		this.focused = focused;
	}

	public LayoutItem(short resourceId, int frames[][])
	{
		type = -1;
		align = 0;
		paddingX = 4;
		paddingY = 3;
		this.resourceId = resourceId;
		this.frames = frames;
		type = 3;
		// Entries 2 and 3 of the first frame give the size, so the table must have at least one
		// frame of four or more entries.
		contentWidth = frames[0][2];
		contentHeight = frames[0][3];
		width = contentWidth + paddingX;
		height = contentHeight + 2 * paddingY;
		focused = false;
	}

	public LayoutItem(short resourceId, int x, int y, int contentWidth, int contentHeight, int highlightX, int highlightY, int capacity, int columnCount)
	{
		type = -1;
		align = 0;
		paddingX = 4;
		paddingY = 3;
		this.resourceId = resourceId;
		this.x = x;
		this.y = y;
		this.contentWidth = contentWidth;
		this.contentHeight = contentHeight;
		this.highlightX = highlightX;
		this.highlightY = highlightY;
		filledSegments = 0;
		segmentCount = columnCount;
		// The width spans every column: content width 8 across 5 columns plus padding gives 44.
		// The segment count is taken from columnCount.
		width = this.contentWidth * columnCount + paddingX;
		height = this.contentHeight + 2 * paddingY;
		focused = false;
		type = 2;
	}

	public final void alignRight(byte unused)
	{
		// Alignment becomes 1 whatever the argument is.
		align = 1;
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	public final boolean isFocused()
	{
		return focused;
	}

	public final byte getType()
	{
		return type;
	}

	public final byte getAlign()
	{
		return align;
	}

	public final Object getValue()
	{
		switch(type)
		{
		case 0:
		case 2:
		case 3:
			return UiResources.getImage(resourceId);

		case 1:
			return content;
		}
		return content;
	}

	public final int getPaddingX()
	{
		return paddingX;
	}

	public final int getPaddingY()
	{
		return paddingY;
	}

	public final void setPaddingX(int paddingX)
	{
		if(paddingX < 0)
		{
			return;
		} else
		{
			// Applies only the difference so width stays content plus padding: changing padding
			// from 4 to 10 adds 6. Negative values are ignored.
			width += paddingX - this.paddingX;
			this.paddingX = paddingX;
			return;
		}
	}

	public final int getX()
	{
		return x;
	}

	public final int getY()
	{
		return y;
	}

	public final int getContentWidth()
	{
		return contentWidth;
	}

	public final int getContentHeight()
	{
		return contentHeight;
	}

	public final int getHighlightX()
	{
		return highlightX;
	}

	public final int getHighlightY()
	{
		return highlightY;
	}

	public final void setText(String s)
	{
		// Only text items change. The width is measured again so layout sees the new size, while
		// the height stays one line.
		switch(type)
		{
		case 1:
			content = s;
			width = UiUtil.defaultFont.stringWidth(s) + paddingX;
			break;
		}
	}

	public final int[] getFrame(int index)
	{
		// An out-of-range index gives null. Only type 3 items have a frame table.
		if(index >= 0 && index < frames.length)
		{
			return frames[index];
		} else
		{
			return null;
		}
	}

	public final int getFilledSegments()
	{
		return filledSegments;
	}

	public final void setFilledSegments(int index)
	{
		filledSegments = index;
	}

	public final int getSegmentCount()
	{
		return segmentCount;
	}

	public final int getFrameCount()
	{
		return frames.length;
	}
}
