// Stand-in of the Cosmic host: kd.bos.metadata.treebuilder.FormTreeBuilder, builds the field tree of an entity for the designer dialogs.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;

import org.apache.commons.lang3.StringUtils;

public class FormTreeBuilder {

	/**
	 * The entity (root) with one node per header and entry, each holding its fields: id the field key ("entry.key" with
	 * the entry prefix), text its name.
	 */
	public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
		TreeNode root = new TreeNode("", type.getName(), text(type.getDisplayName(), type.getName()));
		root.setIsOpened(true);
		for (EntityType entity : type.getAllEntities().values()) {
			if (entity instanceof LinkEntryType) {
				continue;
			}
			String prefix = entity instanceof MainEntityType || !option.isIncludeEntryEntityAsKeyPrefix() ? "" : entity.getName() + ".";
			TreeNode entityNode = new TreeNode(root.getId(), entity.getName(), text(entity.getDisplayName(), entity.getName()));
			entityNode.setIsOpened(true);
			for (IDataEntityProperty prop : entity.getProperties()) {
				boolean pk = prop == entity.getPrimaryKey();
				if (!(prop instanceof FieldProp) || prop instanceof EntryProp || (pk && !option.isIncludePKField())
						|| (option.isOnlyPhysicsField() && StringUtils.isEmpty(prop.getAlias())) || !matches(prop, option.getMatchedProperty())) {
					continue;
				}
				entityNode.addChild(new TreeNode(entityNode.getId(), prefix + prop.getName(), text(prop.getDisplayName(), prop.getName())));
			}
			if (entityNode.getChildren() != null) {
				root.addChild(entityNode);
			}
		}
		return root;
	}

	/** A field like the matched one: the same base data, or a value of the same type. */
	private static boolean matches(IDataEntityProperty prop, IDataEntityProperty matched) {
		if (matched == null) {
			return true;
		}
		if (matched instanceof BasedataProp || prop instanceof BasedataProp) {
			return matched instanceof BasedataProp && prop instanceof BasedataProp
					&& StringUtils.equals(((BasedataProp) matched).getBaseEntityId(), ((BasedataProp) prop).getBaseEntityId());
		}
		return prop.getPropertyType() == matched.getPropertyType();
	}

	private static String text(LocaleString name, String key) {
		return name != null && StringUtils.isNotEmpty(name.toString()) ? name.toString() : key;
	}
}
