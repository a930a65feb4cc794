/*
 * Selectable, active wrapper item of type 6 that holds a method byte and child pairs. The child
 * list is created on the first non-null addChild, so getChildren returns null before then.
 */
package unnamed;

public final class TreeNode extends WrapperItem {

	private ObjectList children;

	public TreeNode() {
		type = 6;
		active = true;
		selectable = true;
	}

	public final void addChild(StringPair node) {
		if (node == null) {
			return;
		}

		if (children == null) {
			children = new ObjectList();
		}

		children.add(node);
	}

	private byte method;

	public final byte getMethod() {
		return method;
	}

	public final void setMethod(byte method) {
		this.method = method;
	}

	public final ObjectList getChildren() {
		return children;
	}
}
