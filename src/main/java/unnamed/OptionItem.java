/*
 * Holds one selectable option: a name, a value, and enabled and selected flags, all set through
 * setters. The enabled flag can be set but has no getter here.
 */
package unnamed;

public final class OptionItem
{
	private String name;
	private String value;
	private boolean enabled;
	private boolean selected;
	public OptionItem()
	{
	}

	public final String getName()
	{
		return name;
	}

	public final void setName(String s)
	{
		name = s;
	}

	public final void setEnabled(boolean flag)
	{
		enabled = flag;
	}

	public final String getValue()
	{
		return value;
	}

	public final void setValue(String s)
	{
		value = s;
	}

	public final boolean isSelected()
	{
		return selected;
	}

	public final void setSelected(boolean flag)
	{
		selected = flag;
	}
}
