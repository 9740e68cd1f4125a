// Stand-in of the Cosmic host: kd.bos.metadata.treebuilder.FormTreeBuilder, builds the field tree of an entity for the designer dialogs.
package kd.bos.metadata.treebuilder;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

	public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
		throw new UnsupportedOperationException("FormTreeBuilder.buildDynamicPropertyTree");
	}
}
