// Stand-in of the Cosmic host: kd.bos.form.control.TreeView, a tree control: its nodes and the listeners of their clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

	private final List<TreeNode> nodes = new ArrayList<>();
	private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

	public void addNode(TreeNode node) {
		nodes.add(node);
	}

	public List<TreeNode> getNodes() {
		return nodes;
	}

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		treeNodeClickListeners.add(listener);
	}

	public List<TreeNodeClickListener> getTreeNodeClickListeners() {
		return treeNodeClickListeners;
	}
}
