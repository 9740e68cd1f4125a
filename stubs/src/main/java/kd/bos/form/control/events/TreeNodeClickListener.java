// Stand-in of the Cosmic host: kd.bos.form.control.events.TreeNodeClickListener, hears the nodes of a tree view clicked (no-ops until overridden).
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

	default void treeNodeClick(TreeNodeEvent e) {
	}

	default void treeNodeDoubleClick(TreeNodeEvent e) {
	}
}
