/*
 * Loads the given bills and gathers the primary keys of their entry rows, grouped by entry name.
 * handleIdInfo first gives each entry type an empty list, so entries without rows still appear. It
 * then loads all bills in one call and passes each to collectEntryIds. That method walks every
 * entry property and recurses into each row to reach nested entries.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计算单据的分录主键
 * <p>
 * 按单据主键加载单据，收集各分录（含子分录）的分录主键，用于按分录主键生成分录表的数据条件。
 */
public class EntityIdCalculator {

    /**
     * 单据实体
     */
    private final MainEntityType entityType;

    /**
     * 单据主键
     */
    private final List<Object> pkIds;

    public EntityIdCalculator(MainEntityType entityType, List<Object> pkIds) {
        this.entityType = entityType;
        this.pkIds = pkIds;
    }

    /**
     * 计算各分录的分录主键
     *
     * @return 分录标识 -> 该分录在所选单据中的分录主键
     */
    public Map<String, List<Object>> handleIdInfo() {
        Map<String, List<Object>> entryIds = new HashMap<>(16);
        for (EntityType entity : entityType.getAllEntities().values()) {
            // Only entry types get a key; the main entity does not.
            if (entity instanceof EntryType) {
                entryIds.put(entity.getName(), new ArrayList<>(16));
            }
        }
        // With no keys to load, or a bill type without entries, the map of empty lists is returned
        // without calling load.
        if (pkIds == null || pkIds.isEmpty() || entryIds.isEmpty()) {
            return entryIds;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(pkIds.toArray(), entityType);
        for (DynamicObject bill : bills) {
            collectEntryIds(bill, entryIds);
        }
        return entryIds;
    }

    /**
     * 收集数据包下各分录行的主键，子分录递归处理
     *
     * @param dataEntity 单据或分录行
     * @param entryIds 分录标识 -> 分录主键
     */
    private void collectEntryIds(DynamicObject dataEntity, Map<String, List<Object>> entryIds) {
        IDataEntityType dataEntityType = dataEntity.getDataEntityType();
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            // Rows are grouped by the entry's item type name; computeIfAbsent adds a list for any
            // name not seeded in handleIdInfo.
            String entryKey = ((EntryProp)property).getItemType().getName();
            List<Object> ids = entryIds.computeIfAbsent(entryKey, key -> new ArrayList<>(16));
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(property.getName());
            for (DynamicObject row : rows) {
                // Each row key is recorded, then the row is searched for its own entries, so
                // nesting of any depth is covered; two bills with three rows each put six keys in
                // that entry's list.
                ids.add(row.getPkValue());
                collectEntryIds(row, entryIds);
            }
        }
    }
}
