/*
 * Holds a single ObjectList, created empty in the constructor and exposed publicly.
 */
package unnamed;

public class DataHolder
{
	public ObjectList data = null;
	
	public DataHolder()
	{
		super();
		data=new ObjectList();
	}
}
