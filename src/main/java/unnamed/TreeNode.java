/*
 * Holds a row's data and an ordered child list that is created on the first insert. Children can
 * be inserted, removed and sorted in place. A node with no list counts as having no children.
 */
package unnamed;

import java.util.Vector;

/** A node of a TreeView: a row with children that may be expanded. */
public final class TreeNode extends ListItem {

	public Vector children;
	public boolean expanded;
	public int depth;

	public TreeNode(Object data) {
		this.data = data;
	}

	public int childCount() {
		return children == null ? 0 : children.size();
	}

	/**
	 * getChild and removeChildAt need a child list, which is null before the first insert.
	 */
	public TreeNode getChild(int index) {
		return (TreeNode) children.elementAt(index);
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void addChild(TreeNode child) {
		insertChild(child, childCount());
	}

	public void insertChild(TreeNode child, int index) {
		if (children == null) {
			children = new Vector();
		}
		children.insertElementAt(child, index);
	}

	public int indexOf(TreeNode child) {
		return children == null ? -1 : children.indexOf(child);
	}

	public void removeChildAt(int index) {
		children.removeElementAt(index);
	}

	/**
	 * Drops all children at once, so childCount goes back to 0.
	 */
	public void clear() {
		children = null;
	}

	/** Sorts the children with the lifecycle's compareItems (stable). */
	public void attach(Lifecycle lifecycle) {
		// Insertion sort that moves a node left only past strictly greater ones, so equal nodes
		// keep their order. For example, B1 A B2, where the B nodes compare equal, becomes A B1
		// B2.
		for (int i = 1; i < childCount(); i++) {
			TreeNode node = getChild(i);
			int j = i;
			for (; j > 0 && lifecycle.compareItems(getChild(j - 1), node) > 0; j--) {
				children.setElementAt(children.elementAt(j - 1), j);
			}
			children.setElementAt(node, j);
		}
	}
}
