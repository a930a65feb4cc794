package unnamed;

public final class TreeNode extends Element2 {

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

	public final byte getLevel() {
		return level;
	}

	public final void setLevel(byte level) {
		this.level = level;
	}

	public final ObjectList getChildren() {
		return children;
	}
}
