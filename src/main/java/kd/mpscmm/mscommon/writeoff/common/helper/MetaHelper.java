/*
 * Builds a JSON field tree for one bill, where the bill node holds one node per non-link entity
 * and each entity node holds its selectable fields. buildTree2JSON walks every entity and asks
 * isSelectable about each field. isSelectable applies the fixed exclusions, then the caller's
 * filter list, then the injected strategy, then the type list. Entities with no selectable field
 * are left out of the tree.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.cols.IColsSelectStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.PropertyDataType;

/**
 * 单据字段树构建：按字段选择策略、排除字段及字段类型筛选单据字段
 * <p>
 * 树的结构为：单据 -> 实体（单据头、分录、子分录） -> 字段；
 * 字段节点的标识单据头字段为字段名，分录字段为 "分录标识.字段名"
 */
public class MetaHelper {

    /** 字段选择策略 */
    private final IColsSelectStrategy strategy;

    /** 单据标识 */
    private final String entityNumber;

    public MetaHelper(IColsSelectStrategy strategy, String entityNumber) {
        this.strategy = strategy;
        this.entityNumber = entityNumber;
    }

    /**
     * 构建字段树的json
     *
     * @param filterFields 不展示的字段，可为空
     * @param dataTypes 可选的字段类型，为空时不限类型
     * @return 字段树json
     */
    public String buildTree2JSON(List<String> filterFields, PropertyDataType[] dataTypes) {
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(entityNumber);
        // The root node has an empty parent id and uses the bill's name as its id.
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);

        for (EntityType entityType : mainType.getAllEntities().values()) {
            // 连接类型的实体，直接跳过
            if (entityType instanceof LinkEntryType) {
                continue;
            }
            // Head fields keep their bare name while entry fields get the entity name and a dot,
            // e.g. billentry.qty, matching the keys ExcludeFieldStrategy builds.
            String keyPrefix = entityType instanceof MainEntityType ? "" : entityType.getName() + ".";
            TreeNode entityNode = new TreeNode(billNode.getId(), entityType.getName(),
                    entityType.getDisplayName().toString());
            entityNode.setIsOpened(true);

            for (IDataEntityProperty property : entityType.getProperties()) {
                String fieldKey = keyPrefix + property.getName();
                if (!isSelectable(property, fieldKey, filterFields, dataTypes)) {
                    continue;
                }
                TreeNode fldNode = new TreeNode(entityNode.getId(), fieldKey, property.getDisplayName().toString());
                entityNode.addChild(fldNode);
            }

            // An entity node is attached only if at least one of its fields passed, so entities
            // with nothing to select do not appear.
            if (entityNode.getChildren() != null && !entityNode.getChildren().isEmpty()) {
                billNode.addChild(entityNode);
            }
        }
        return SerializationUtils.toJsonString(billNode);
    }

    private boolean isSelectable(IDataEntityProperty property, String fieldKey, List<String> filterFields,
            PropertyDataType[] dataTypes) {
        // 分录本身、主键及序号不是可选字段
        if (property instanceof EntryProp || "id".equals(property.getName()) || "seq".equals(property.getName())) {
            return false;
        }
        // filterFields is matched against the prefixed key, so an entry field must be listed as
        // entity.field.
        if (filterFields != null && filterFields.contains(fieldKey)) {
            return false;
        }
        if (!strategy.filterPro(property)) {
            return false;
        }
        // With no type list, any field that got this far is accepted.
        if (dataTypes == null || dataTypes.length == 0) {
            return true;
        }
        // A field outside the three types maps to null, which never equals a listed type, so such
        // a field is rejected whenever types are given.
        PropertyDataType dataType = PropertyDataType.of(property);
        for (PropertyDataType type : dataTypes) {
            if (type == dataType) {
                return true;
            }
        }
        return false;
    }
}
