package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.IBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteSql;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * 反核销-核销记录回写抽象
 *
 */
public abstract class AbstractBackWfStrategy implements IBackWfStrategy {

    private static final Log log = LogFactory.getLog(AbstractBackWfStrategy.class);

    /**
     * Passed only to the plugin check in backWriteOff; false unless setCa is called.
     */
    private boolean isCa = false;

    /**
     * Shared collector that receives the plugin factory, the auto bills to delete, the record and
     * every queued SQL row; null until setHolder is called.
     */
    private BackWfKdtxParamHolder holder;

    /**
     * 提升实体获取效率 entityKey : MainEntityType
     */
    private Map<String, MainEntityType> entityTypeCache = new HashMap<>(4);

    /**
     * 字段对应的内部实体(头或分录) entityKey & field : IDataEntityType
     */
    private MultiKeyMap<String, IDataEntityType> fieldEntityTypeCache = new MultiKeyMap<>();

    /**
     * Caches RowDataModel.findProperty results by entity key and field. A null result is stored
     * too, but since a null get counts as a miss, an unknown field is looked up again on every
     * call.
     */
    private MultiKeyMap<String, IDataEntityProperty> propertyCache = new MultiKeyMap<>();

    /**
     * entityKey & field : tableName
     */
    private MultiKeyMap<String, String> tableCache = new MultiKeyMap<>();

    /**
     * 反核销记录回写
     *
     * @param typeConfig 核销方案
     * @param record     核销记录
     */
    @Override
    public final void backWriteOff(WriteOffTypeConfig typeConfig, DynamicObject record) {

        // 反核销删除的生成单据列表
        DeleteAutoBill deleteAutoBill = this.wfRecordHeadBackWf(record);

        // 反核销插件检查
        holder.getUnWfPluginExtFactory().check(record, typeConfig, isCa);

        // 反核销回写前插件回调
        holder.getUnWfPluginExtFactory().beforeBackWriteOff(record, typeConfig);
        //反核销方法入口
        wfRecordBackWf(record, deleteAutoBill, typeConfig);

        // 处理生成单据列表
        holder.addAutoBill(deleteAutoBill);
        // 添加核销记录
        holder.addWfRecord(record, typeConfig);
    }

    /**
     * 反核销记录回写
     *
     * @param record         核销记录
     * @param deleteAutoBill 反核销删除的生成单据列表
     * @param conf           核销方案
     */
    abstract void wfRecordBackWf(DynamicObject record, DeleteAutoBill deleteAutoBill, WriteOffTypeConfig conf);

    /**
     * 收集核销记录头中的生成单据
     *
     * @param record 核销记录
     * @return 反核销删除的生成单据列表
     */
    private DeleteAutoBill wfRecordHeadBackWf(DynamicObject record) {

        DeleteAutoBill deleteAutoBillList = new DeleteAutoBill();

        // 核销方案
        DynamicObject wfType = record.getDynamicObject("writeofftypeid");
        // The write-off type must be present and its primary key a Long; this id is stored with
        // every auto bill added below.
        long wfTypeId = (Long) wfType.getPkValue();

        BackWriteOffDetail backWriteOffDetail = WriteOffRecordHelper.getWfInfo(record);
        // A null detail means nothing was generated, so no bill is marked for deletion.
        if (null == backWriteOffDetail) {
            return deleteAutoBillList;
        }
        // 生成单据
        List<BackWriteOffDetail.AutoGeneration> autoGenBillList = backWriteOffDetail.getAutoList();
        if (CollectionUtils.isNotEmpty(autoGenBillList)) {
            // Each auto bill is added with its type, id, number and the write-off type id;
            // subclasses later read getAllAutoBilId so these bills get no field write-back.
            for (BackWriteOffDetail.AutoGeneration autoGenBill : autoGenBillList) {
                // 添加待处理单据
                deleteAutoBillList.add(autoGenBill.getBillType(), autoGenBill.getBillId(), wfTypeId, autoGenBill.getBillNo());
            }
        }

        return deleteAutoBillList;
    }

    /**
     * Flag read by backWriteOff and passed to the plugin check.
     */
    public boolean isCa() {
        return isCa;
    }

    public void setCa(boolean ca) {
        isCa = ca;
    }

    /**
     * Subclasses read the holder through this getter to queue SQL and other-bill write-backs.
     */
    public BackWfKdtxParamHolder getHolder() {
        return holder;
    }

    public void setHolder(BackWfKdtxParamHolder holder) {
        this.holder = holder;
    }

    /**
     * Memoizes EntityMetadataCache lookups for the life of this strategy instance; a null result
     * is stored but, being read as a miss, is fetched again next time.
     */
    private MainEntityType getDataEntityType(String entityKey) {
        // 根据实体编码，获取主实体类型
        MainEntityType mainEntityType = entityTypeCache.get(entityKey);
        if (null == mainEntityType) {
            mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
            entityTypeCache.put(entityKey, mainEntityType);
        }
        return mainEntityType;
    }

    /**
     * Returns the type that owns the field: the property's parent when it has one, otherwise the
     * main entity type. An unknown field returns null, and that outcome is not cached.
     */
    private IDataEntityType getDataEntityType(String entityKey, String field) {
        IDataEntityType entityType = fieldEntityTypeCache.get(entityKey, field);
        if (null == entityType) {
            entityType = getDataEntityType(entityKey);
            DynamicProperty entryProp = RowDataModel.findProperty((MainEntityType) entityType, field);
            if (null == entryProp) {
                return null;
            }
            // A property with no parent falls back to the main type, so its rows are keyed by the
            // bill id in buildRouteSqlMap.
            entityType = null == entryProp.getParent() ? entityType : entryProp.getParent();
            fieldEntityTypeCache.put(entityKey, field, entityType);
        }
        return entityType;
    }

    /**
     * 查询属性
     * @param entityKey
     * @param field
     * @return
     */
    private IDataEntityProperty findProperty(String entityKey, String field) {
        IDataEntityProperty property = propertyCache.get(entityKey, field);
        // The main type must resolve, since RowDataModel.findProperty receives it directly.
        if (null == property) {
            MainEntityType mainEntityType = getDataEntityType(entityKey);
            property = RowDataModel.findProperty(mainEntityType, field);
            propertyCache.put(entityKey, field, property);
        }

        return property;
    }

    /**
     * 获取数据表名
     *
     * @param entityKey 实体编码
     * @param field
     * @return
     */
    private String getTableName(String entityKey, String field) {
        // Table name is the owning type's alias, plus "_" and the property's table group when that
        // group is not blank. For example, alias "t_x" with group "a" gives "t_x_a". The property
        // must exist, as its table group is read without a null check; buildRouteSqlMap only calls
        // this after findProperty succeeded.
        String tableName = tableCache.get(entityKey, field);
        if (StringUtils.isNotBlank(tableName)) {
            return tableName;
        }

        IDataEntityProperty property = findProperty(entityKey, field);
        IDataEntityType entityType = getDataEntityType(entityKey, field);
        if (null == entityType) {
            log.info("无法找到实体[{}]", entityKey);
            // A blank result is never cached, so an unresolved entity is looked up and logged
            // again on each call.
            return "";
        }
        String tableGroup = property.getTableGroup();
        tableName = entityType.getAlias();
        if (StringUtils.isNotBlank(tableGroup)) {
            tableName = tableName + "_" + tableGroup;
        }
        tableCache.put(entityKey, field, tableName);

        return tableName;
    }


    /**
     * 输出回写字段sql
     *
     * @param backWriteBillId     回写单据id
     * @param backWriteEntryId    回写单据分录id
     * @param backWriteDetailList 回写字段详情
     */
    private Map<String, Map<String, List<Object[]>>> buildRouteSqlMap(String entityKey, Long backWriteBillId, Long backWriteEntryId, List<EntryBackWriteOffDetail.BackWriteDetail> backWriteDetailList) {

        // Groups field updates by a key of route, table, primary-key column and row id.
        // BackWriteSql then turns them into a map of route to SQL text to parameter rows.
        BackWriteSql backWriteSql = new BackWriteSql();
        for (EntryBackWriteOffDetail.BackWriteDetail backWriteDetail : backWriteDetailList) {

            String field = backWriteDetail.getBillField();
            IDataEntityProperty property = this.findProperty(entityKey, field);
            // A field missing from metadata is logged and skipped; the remaining fields in the
            // list are still processed.
            if (null == property) {
                log.info("无法找到实体[{}]对应字段[{}],", entityKey, field);
                continue;
            }

            IDataEntityType entityType = getDataEntityType(entityKey, field);
            if (null == entityType) {
                log.info("无法找到字段[{}]对应实体[{}],", field, entityKey);
                continue;
            }

            String dbRouteKey = entityType.getDBRouteKey();
            String tableName = this.getTableName(entityKey, field);
            String pkField = entityType.getPrimaryKey().getAlias();
            String tableField = property.getAlias();

            // Chooses the row to update. When the owning type's name equals the entity key, the
            // field belongs to the main entity and the bill id is used; otherwise the entry id is
            // used. For example, a field whose parent is an entry type named differently from
            // entityKey gets backWriteEntryId.
            Long bwPkId = backWriteEntryId;
            if (entityType.getName().equals(entityKey)) {
                bwPkId = backWriteBillId;
            }
            BackWriteSql.BackWriteSqlKey key = new BackWriteSql.BackWriteSqlKey(dbRouteKey, tableName, pkField, bwPkId);

            // 获取回写方式
            String writeBackType = backWriteDetail.getWriteBackType();
            // Types "0" and "1" write the detail's value and "2" writes its cover-old value; any
            // other type adds nothing for that field.
            if ("0".equals(writeBackType)) {
                backWriteSql.addUpdateField(key, new BackWriteSql.BackWriteSqlVal(writeBackType, tableField, backWriteDetail.getValue()));
            } else if ("1".equals(writeBackType)) {
                backWriteSql.addUpdateField(key, new BackWriteSql.BackWriteSqlVal(writeBackType, tableField, backWriteDetail.getValue()));
            } else if ("2".equals(writeBackType)) {
                backWriteSql.addUpdateField(key, new BackWriteSql.BackWriteSqlVal(writeBackType, tableField, backWriteDetail.getCoverOldValue()));
            }
        }

        return backWriteSql.buildRouteSqlMap();
    }


    /**
     * Queues one holder.addSql call per parameter row, tagged with its route key and SQL text.
     * Nothing is queued when the detail list is null or empty or when no field resolved. Callers
     * pass getHolder() as the holder.
     */
    protected void addSql(BackWfKdtxParamHolder holder, String entityKey, Long backWriteBillId, Long backWriteEntryId, List<EntryBackWriteOffDetail.BackWriteDetail> backWriteDetailList) {

        // 回写字段为空
        if (null == backWriteDetailList || backWriteDetailList.isEmpty()) {
            return;
        }

        Map<String, Map<String, List<Object[]>>> routeMap = this.buildRouteSqlMap(entityKey, backWriteBillId, backWriteEntryId, backWriteDetailList);
        if (routeMap.isEmpty()) {
            return;
        }

        // 遍历路由
        for (Map.Entry<String, Map<String, List<Object[]>>> routeEntry : routeMap.entrySet()) {

            Map<String, List<Object[]>> sqlMap = routeEntry.getValue();
            // Routes or SQL entries with no parameter rows add nothing to the holder.
            if (sqlMap.isEmpty()) {
                continue;
            }

            // 遍历sql
            for (Map.Entry<String, List<Object[]>> sqlEntry : sqlMap.entrySet()) {
                // params
                if (sqlEntry.getValue().isEmpty()) {
                    continue;
                }
                for (Object[] values : sqlEntry.getValue()) {
                    holder.addSql(routeEntry.getKey(), sqlEntry.getKey(), values);
                }
            }
        }
    }
}
