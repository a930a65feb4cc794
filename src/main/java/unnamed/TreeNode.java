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

	private byte level;

	public final byte getMethod() {
		return level;
	}

	public final void setMethod(byte level) {
		this.level = level;
	}

	public final ObjectList getChildren() {
		return children;
	}
}
