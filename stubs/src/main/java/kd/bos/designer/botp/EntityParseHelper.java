// Stand-in of the Cosmic host: kd.bos.designer.botp.EntityParseHelper, builds the field tree of an entity for the designer dialogs.
package kd.bos.designer.botp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {

	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
		throw new UnsupportedOperationException("EntityParseHelper.buildBillTreeNodes");
	}

	public static TreeNode buildFldTreeNode(IDataEntityProperty property, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType, TreeNode parentNode, String proKeyPrefix, boolean isDynamicText) {
		throw new UnsupportedOperationException("EntityParseHelper.buildFldTreeNode");
	}

	public static void buildPKFldTreeNode(EntityType entityType, TreeNode entityNode, List<TreeNode> entityFldNodes,
			BillTreeBuildParameter parameter) {
		throw new UnsupportedOperationException("EntityParseHelper.buildPKFldTreeNode");
	}

	public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
		throw new UnsupportedOperationException("EntityParseHelper.findPropertys");
	}
}
