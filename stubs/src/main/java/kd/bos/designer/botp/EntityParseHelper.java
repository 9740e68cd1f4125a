// Stand-in of the Cosmic host: kd.bos.designer.botp.EntityParseHelper, builds the field tree of an entity for the designer dialogs.
package kd.bos.designer.botp;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {

	public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
		throw new UnsupportedOperationException("EntityParseHelper.buildBillTreeNodes");
	}

	/**
	 * The node of a field under its entity's node (or under the node of the basedata field it is read through): its id
	 * the field key with its prefix (entry, or basedata field path), its text the field's name (after the basedata
	 * field's text when read through one); null for a property that is not a field, the primary key (its node is
	 * buildPKFldTreeNode's) or not of the matched class.
	 */
	public static TreeNode buildFldTreeNode(IDataEntityProperty property, IDataEntityProperty matchedProperty,
			Class<?> matchedClassType, TreeNode parentNode, String proKeyPrefix, boolean isDynamicText) {
		if (matchedProperty != null) {
			throw new UnsupportedOperationException("EntityParseHelper.buildFldTreeNode of a matched property");
		}
		if (!(property instanceof FieldProp) || property.getDisplayName() == null
				|| property.getParent() != null && property == property.getParent().getPrimaryKey()
				|| matchedClassType != null && !matchedClassType.isInstance(property)) {
			return null;
		}
		boolean prefixed = proKeyPrefix != null && !proKeyPrefix.isEmpty();
		String key = prefixed ? proKeyPrefix + "." + property.getName() : property.getName();
		String text = property.getDisplayName().getLocaleValue();
		if (prefixed && proKeyPrefix.equals(parentNode.getId())) {
			text = parentNode.getText() + "." + text;
		}
		return new TreeNode(parentNode.getId(), key, text);
	}

	public static void buildPKFldTreeNode(EntityType entityType, TreeNode entityNode, List<TreeNode> entityFldNodes,
			BillTreeBuildParameter parameter) {
		throw new UnsupportedOperationException("EntityParseHelper.buildPKFldTreeNode");
	}

	public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
		throw new UnsupportedOperationException("EntityParseHelper.findPropertys");
	}
}
