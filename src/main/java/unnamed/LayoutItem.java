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
	private int gapX;
	private int gapY;
	private byte dirty;
	private int paddingX;
	private int paddingY;
	private int cells[][];
	private int selectedIndex;
	private int limit;
	private Object content;
	public LayoutItem(short resourceId, int x, int y, int contentWidth, int contentHeight, int gapX, int gapY)
	{
		type = -1;
		dirty = 0;
		paddingX = 4;
		paddingY = 3;
		this.resourceId = resourceId;
		this.x = x;
		this.y = y;
		this.contentWidth = contentWidth;
		this.contentHeight = contentHeight;
		this.gapX = gapX;
		this.gapY = gapY;
		type = 0;
		width = this.contentWidth + paddingX;
		height = this.contentHeight + 2 * paddingY;
		focused = false;
	}

	public LayoutItem(String content, boolean focused)
	{
		type = -1;
		dirty = 0;
		paddingX = 4;
		paddingY = 3;
		this.content = content;
		type = 1;
		width = UiUtil.defaultFont.stringWidth(content) + paddingX;
		height = UiUtil.fontHeight + 2 * paddingY;
		this.focused = focused;
	}

	public LayoutItem(short resourceId, int cells[][])
	{
		type = -1;
		dirty = 0;
		paddingX = 4;
		paddingY = 3;
		this.resourceId = resourceId;
		this.cells = cells;
		type = 3;
		contentWidth = cells[0][2];
		contentHeight = cells[0][3];
		width = contentWidth + paddingX;
		height = contentHeight + 2 * paddingY;
		focused = false;
	}

	public LayoutItem(short resourceId, int x, int y, int contentWidth, int contentHeight, int gapX, int gapY, int capacity, int columnCount)
	{
		type = -1;
		dirty = 0;
		paddingX = 4;
		paddingY = 3;
		this.resourceId = resourceId;
		this.x = x;
		this.y = y;
		this.contentWidth = contentWidth;
		this.contentHeight = contentHeight;
		this.gapX = gapX;
		this.gapY = gapY;
		selectedIndex = 0;
		limit = columnCount;
		width = this.contentWidth * columnCount + paddingX;
		height = this.contentHeight + 2 * paddingY;
		focused = false;
		type = 2;
	}

	public final void markDirty(byte carry)
	{
		dirty = 1;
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

	public final byte getDirty()
	{
		return dirty;
	}

	public final Object getValue()
	{
		switch(type)
		{
		case 0: // '\0'
		case 2: // '\002'
		case 3: // '\003'
			return UiResources.getImage(resourceId);

		case 1: // '\001'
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

	public final int getGapX()
	{
		return gapX;
	}

	public final int getGapY()
	{
		return gapY;
	}

	public final void setText(String s)
	{
		switch(type)
		{
		case 1: // '\001'
			content = s;
			width = UiUtil.defaultFont.stringWidth(s) + paddingX;
			break;
		}
	}

	public final int[] getCell(int index)
	{
		if(index >= 0 && index < cells.length)
		{
			return cells[index];
		} else
		{
			return null;
		}
	}

	public final int getSelectedIndex()
	{
		return selectedIndex;
	}

	public final void setSelectedIndex(int index)
	{
		selectedIndex = index;
	}

	public final int getLimit()
	{
		return limit;
	}

	public final int getCellCount()
	{
		return cells.length;
	}
}
