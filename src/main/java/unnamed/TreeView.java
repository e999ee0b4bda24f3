/*
 * Shows a tree of nodes as a scrolling list by keeping visibleNodes, a flat copy of every node
 * whose ancestors below the root are all expanded, each tagged with its depth. Most changes only
 * mark the copy dirty, and it is rebuilt lazily on the next count, paint or item query, so a run
 * of changes costs one rebuild. The listener fills each row's text, font, colour and images into
 * sharedInfo and hears activations; paintItem lays these out after the depth indent and an
 * optional expand box. Structural changes save the selected node and reselect it afterwards,
 * expanding its ancestors if it has become hidden.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mip.MIP;

/**
 * A hierarchical tree view built on top of {@link ItemView}. It flattens
 * the visible hierarchy into a linear list via
 * {@link #rebuildVisible()} so the base list-view machinery still works.
 */
public final class TreeView extends ItemView {

    private TreeNode rootNode = new TreeNode(null);
    private Vector visibleNodes;
    /**
     * True when visibleNodes no longer matches the tree; a null visibleNodes is treated the same
     * way.
     */
    private boolean dirty = false;

    private int indent = 6;
    private boolean showCheckboxes = false;
    private boolean checkable = true;
    public Lifecycle listener;
    /**
     * Node to reselect after a change; kept while the base view is batching and applied by
     * restoreSelection or onHide.
     */
    private TreeNode pendingSelection;

    public TreeView(String title, boolean interactive) {
        super(title);
        rootNode.expanded = true;
        pendingSelection = null;
        this.checkable = interactive;
    }

    private TreeNode nodeAt(int index) {
        return (TreeNode) visibleNodes.elementAt(index);
    }

    private void refreshIfDirty() {
        if (dirty || visibleNodes == null) {
            rebuildVisible();
        }
    }

    /** Sets horizontal indentation per nesting level, in pixels. */
    public final void setIndent(int pixels) {
        indent = pixels;
        redraw();
    }

    public final void setShowCheckboxes(boolean show) {
        if (show == showCheckboxes) return;
        showCheckboxes = show;
        redraw();
    }

    public final TreeNode getSelectedNode() {
        // Null when nothing is selected or the index lies past the flat list; reads visibleNodes
        // without rebuilding, so a prior build is needed.
        if (getSelectedIndex() < 0 || getSelectedIndex() >= visibleNodes.size()) return null;
        return nodeAt(getSelectedIndex());
    }

    public final void setSelectedNode(TreeNode node) {
        // While batching the request is only remembered, and restoreSelection applies it later.
        if (isBatching()) {
            pendingSelection = node;
            return;
        }
        refreshIfDirty();
        // A node already selected, including null while nothing is selected, needs no work.
        if (getSelectedNode() == node) return;
        int count = visibleNodes.size();
        for (int i = 0; i < count; i++) {
            if (nodeAt(i) == node) {
                setSelectedIndex(i);
                return;
            }
        }
        // Not visible — expand the ancestors first, then retry.
        Vector ancestors = new Vector();
        // An empty result means the node was not found below any child of the root, and the call
        // ends without changing the selection.
        collectAncestors(ancestors, rootNode, node);
        int depth = ancestors.size();
        if (depth == 0) return;
        for (int i = 0; i < depth; i++) {
            ((TreeNode) ancestors.elementAt(i)).expanded = true;
        }
        rebuildVisible();
        // The retry finds the node in the rebuilt list because all its ancestors are now expanded,
        // so the recursion goes one level deep.
        setSelectedNode(node);
        dirty = true;
        redraw();
    }

    /**
     * Depth-first search from search; on a hit each enclosing child is appended as the recursion
     * unwinds, so for root, a, b, target the list ends as b, a, and the root itself is never
     * added.
     */
    private boolean collectAncestors(Vector out, TreeNode search, TreeNode target) {
        int count = search.childCount();
        for (int i = 0; i < count; i++) {
            TreeNode child = search.getChild(i);
            if (child == target) return true;
            if (collectAncestors(out, child, target)) {
                out.addElement(child);
                return true;
            }
        }
        return false;
    }

    public final TreeNode getRoot() {
        return rootNode;
    }

    public final void previewSelected() {
        try {
            TreeNode selected = getSelectedNode();
            if (selected == null) return;
            Object data = selected.data;
            if (data instanceof Contact) {
                Contact contact = (Contact) data;
                // Only contact data changes the shared selected value; other data and any
                // exception leave it untouched.
                MIP.selectedValue = contact.getId(0);
            }
        } catch (Exception error) {
        }
    }

    protected final void activateSelected() {
        TreeNode selected = getSelectedNode();
        if (selected == null) return;
        // Expanding or collapsing happens only when checkable is true; the constructor takes it
        // from interactive.
        if (checkable && selected.childCount() != 0) {
            selected.expanded = !selected.expanded;
            rebuildVisible();
            redraw();
        }
        // The listener hears every activation, whether or not the node toggled.
        listener.onItemSelected(selected);
    }

    protected final boolean handlePointerClick(int x) {
        TreeNode selected = getSelectedNode();
        if (selected == null) return false;
        // A click hits the expand area when the node has children and x lies left of one and a
        // half view heights plus its indent; with view height 10, depth 2 and indent 6 the bound
        // is 15 + 12 = 27.
        if (selected.childCount() > 0 && x < (3 * getViewHeight()) / 2 + selected.depth * indent) {
            activateSelected();
            return true;
        }
        return false;
    }

    protected final int getItemCount() {
        refreshIfDirty();
        return visibleNodes.size();
    }

    /** Flattens the visible part of the tree into {@code visibleNodes}. */
    private void rebuildVisible() {
        // dirty is cleared before the walk, and invalidateItems afterwards tells the base view its
        // rows changed.
        dirty = false;
        if (visibleNodes == null) visibleNodes = new Vector();
        visibleNodes.removeAllElements();
        int count = rootNode.childCount();
        for (int i = 0; i < count; i++) {
            addVisible(rootNode.getChild(i), 0);
        }
        invalidateItems();
    }

    private void addVisible(TreeNode node, int depth) {
        visibleNodes.addElement(node);
        // Depth is rewritten on every rebuild, so a moved node takes its new indent on the next
        // one.
        node.depth = depth;
        if (node.isExpanded()) {
            int childCount = node.childCount();
            for (int i = 0; i < childCount; i++) {
                addVisible(node.getChild(i), depth + 1);
            }
        }
    }

    protected final void notifyItem(int index, ItemInfo target) {
        refreshIfDirty();
        listener.fillItem(nodeAt(index), target);
    }

    /**
     * Fills sharedInfo from the listener, then draws left to right: the depth indent, the optional
     * expand box, the chosen image, the left icon, the listener's icon and the text, plus a badge
     * placed 23 pixels in from the display's right edge.
     */
    protected final void paintItem(Graphics graphics, boolean active, int index,
            int x, int y, int width, int height, int rowH) {
        refreshIfDirty();
        listener.fillItem((TreeNode) visibleNodes.elementAt(index), sharedInfo);
        graphics.setFont(getFont(sharedInfo.font));
        graphics.setColor(sharedInfo.color);
        int cursor = x;
        TreeNode node = nodeAt(index);
        cursor += node.depth * indent;

        int iconOffset = 0;
        if (showCheckboxes) {
            // Box side is two thirds of the row height, at least 7, and made odd so the centre
            // line lands on a pixel: row height 12 gives 8, then 7; 15 gives 10, then 9.
            int size = (rowH * 2) / 3;
            if (size < 7) size = 7;
            if (size % 2 == 0) size--;
            if (node.childCount() != 0) {
                int top = (y + height - size) / 2;
                int color = graphics.getColor();
                graphics.setColor(0x808080);
                graphics.drawRect(cursor, top, size - 1, size - 1);
                int midX = cursor + size / 2;
                int midY = top + size / 2;
                // A horizontal bar always, plus a vertical one only when collapsed, draws a minus
                // for open nodes and a plus for closed ones.
                graphics.drawLine(cursor + 2, midY, cursor + size - 3, midY);
                if (!node.isExpanded()) {
                    graphics.drawLine(midX, top + 2, midX, top + size - 3);
                }
                graphics.setColor(color);
            }
            // Rows without children still reserve the box width, so sibling rows line up.
            iconOffset = size + 1;
        }

        int iconsWidth = 0;
        try {
            Image icon;
            int source = sharedInfo.imageSource;
            // imageSource picks the image set: 1 to 4 select shared resource sets, and 0 or any
            // other value uses the view's own images. A missing image is printed and leaves
            // iconsWidth at 0.
            switch (source) {
                case (byte) 2: icon = MIP.resources.iconImages.get(sharedInfo.imageIndex); break;
                case (byte) 1: icon = MIP.resources.avatarImages.get(sharedInfo.imageIndex); break;
                case (byte) 3: icon = MIP.resources.flagImages.get(sharedInfo.imageIndex); break;
                case (byte) 4: icon = MIP.resources.statusImages.get(sharedInfo.imageIndex); break;
                case (byte) 0: icon = getImages().get(sharedInfo.imageIndex); break;
                default: icon = getImages().get(sharedInfo.imageIndex); break;
            }
            iconsWidth = icon.getWidth() + 2;
            graphics.drawImage(icon, cursor + iconOffset, (y + height - icon.getHeight()) / 2,
                    Graphics.LEFT | Graphics.TOP);
        } catch (Exception error) {
            System.out.println(error.toString());
        }
        if (MIP.resources.iconImages != null
                && sharedInfo.leftIndex >= 0
                && sharedInfo.leftIndex < MIP.resources.iconImages.images.size()) {
            // This icon is placed from x plus the width so far; anchor 20 is Graphics.TOP |
            // Graphics.LEFT.
            graphics.drawImage(MIP.resources.iconImages.get(sharedInfo.leftIndex), x + iconsWidth,
                    (y + height - MIP.resources.iconImages.height) / 2, 20);
            iconsWidth += MIP.resources.iconImages.width + 3;
        }

        if (sharedInfo.iconImage != null) {
            graphics.drawImage(sharedInfo.iconImage, x + iconsWidth + iconOffset,
                    (y + height - sharedInfo.iconImage.getHeight()) / 2,
                    20);
            iconsWidth += sharedInfo.iconImage.getWidth() + 3;
        }

        if (sharedInfo.text != null) {
            graphics.drawString(sharedInfo.text, cursor + iconOffset + iconsWidth, (y + height - rowH) / 2,
                    Graphics.LEFT | Graphics.TOP);
        }

        if (ProfileStore.badgeImages != null
                && sharedInfo.rightIndex >= 0
                && sharedInfo.rightIndex < ProfileStore.badgeImages.images.size()) {
            graphics.drawImage(ProfileStore.badgeImages.get(sharedInfo.rightIndex),
                    MIP.display.getCurrent().getWidth() - 23,
                    (y + height - ProfileStore.badgeImages.height) / 2, 20);
        }
    }

    /** Adds a new child to {@code parent} (or to the root). Returns the node. */
    public final TreeNode addChild(TreeNode parent, Object data) {
        if (parent == null) parent = rootNode;
        TreeNode child = new TreeNode(data);
        parent.addChild(child);
        // Only marks the list dirty; the new node appears once every ancestor below the root is
        // expanded.
        dirty = true;
        redraw();
        return child;
    }

    private TreeNode findNode(TreeNode search, TreeNode target) {
        // Returns the node whose children hold target, checking search itself before descending;
        // null when target is nowhere below it.
        if (search.indexOf(target) != -1) return search;
        int count = search.childCount();
        for (int i = 0; i < count; i++) {
            TreeNode found = findNode(search.getChild(i), target);
            if (found != null) return found;
        }
        return null;
    }

    /** Removes {@code node} from whatever parent owns it. */
    public final boolean removeNode(TreeNode node) {
        // If the removed node was the selection it cannot be found again when restoring, so the
        // selected index is left as it was.
        saveSelection();
        TreeNode parent = findNode(rootNode, node);
        if (parent == null) return false;
        int index = parent.indexOf(node);
        if (index == -1) return false;
        parent.removeChildAt(index);
        invalidateItems();
        dirty = true;
        redraw();
        restoreSelection();
        return true;
    }

    public final void attachNode(TreeNode parent) {
        saveSelection();
        if (parent == null) parent = rootNode;
        parent.attach(listener);
        // The flat list is marked dirty only when the parent's children are on show; under a
        // collapsed parent the change appears when it is next expanded, since activation rebuilds
        // and setExpanded marks dirty.
        if (parent.isExpanded()) {
            dirty = true;
            redraw();
        }
        restoreSelection();
    }

    public final void insertNode(TreeNode parent, TreeNode child, int index) {
        if (parent == null) parent = rootNode;
        saveSelection();
        parent.insertChild(child, index);
        if (parent.isExpanded()) {
            dirty = true;
            redraw();
        }
        restoreSelection();
    }

    public final void removeChild(TreeNode parent, int index) {
        if (parent == null) parent = rootNode;
        saveSelection();
        // Indexes the child vector directly; an out-of-range index throws
        // ArrayIndexOutOfBoundsException.
        parent.children.removeElementAt(index);
        if (parent.isExpanded()) {
            dirty = true;
            redraw();
        }
        restoreSelection();
    }

    public final void setExpanded(TreeNode node, boolean expanded) {
        node.expanded = expanded;
        invalidateItems();
        dirty = true;
        redraw();
    }

    public static int indexOfChild(TreeNode parent, TreeNode child) {
        // A parent with no child vector yet has no children, so -1.
        if (parent.children == null) return -1;
        return parent.children.indexOf(child);
    }

    public final void clear() {
        // Rebuilds at once instead of marking dirty, leaving an empty flat list before the view is
        // reset.
        rootNode.clear();
        rebuildVisible();
        invalidateItems();
        resetView();
        redraw();
    }

    private void saveSelection() {
        pendingSelection = getSelectedNode();
    }

    protected final void onHide() {
        restoreSelection();
    }

    private void restoreSelection() {
        // During a batch the saved node stays pending until onHide or a later restore outside the
        // batch.
        if (isBatching()) return;
        setSelectedNode(pendingSelection);
        pendingSelection = null;
    }
}
