package kd.mpscmm.mscommon.writeoff.business.engine.unwf;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.BackWfStrategyFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl.AbstractBackWfStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.AutoGenBillHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.BillFieldParseHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.UnWfPluginFactory;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractUnWriteOffEngine {

    protected static final Log logger = LogFactory.getLog(AbstractUnWriteOffEngine.class);

    /** 本次核销流水号（核销，反核销，自动生成单据等） */
    private String seq = null;

    /** 参数管理器 */
    private WriteOffParamManager writeOffParamManager = null;

    /** 核销类型配置缓存，key：核销类型Id */
    private Map<Long, WriteOffTypeConfig> typeConfigs = new HashMap<>(16);

    /** 日志 */
    private UnWriteOffLog unWriteOffLog = null;

    /**
     * 自动生成核销顺序号
     *
     * @return 核销顺序号
     */
    protected String getSeq() {
        // The sequence number is generated on first use and then reused, so the log head and every
        // later step in the same run share it.
        if (seq == null) {
            seq = WriteSeqHelper.getSeq();
        }
        return seq;
    }

    /**
     * 初始化反核销日志
     *
     * @return 核销日志对象
     */
    protected abstract UnWriteOffLog initUnWFLog();

    protected final UnWriteOffLog getUnWriteOffLog() {
        return unWriteOffLog;
    }

    /**
     * 反核销执行逻辑
     */
    protected abstract void execute();

    /**
     * 执行
     */
    public void doExecute() {
        try {
            // The log has to exist before execute runs, because createHolder hands this field to
            // the holder.
            unWriteOffLog = initUnWFLog();
            execute();
            if (unWriteOffLog != null) {
                UnWriteOffLogHelper.saveLog(unWriteOffLog);
            }
        } catch (Exception e) {
            // 记录日志
            if (unWriteOffLog != null) {
                UnWriteOffLogHelper.saveFailLog(unWriteOffLog,e);
            }
            // The stack trace goes only to the logger. The rethrown KDBizException carries just
            // the original message.
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(e.getMessage());
        }
    }

    protected final WriteOffParamManager getWriteOffParamManager() {
        // One manager is created lazily per engine, and the same instance is placed on every
        // holder.
        if (writeOffParamManager == null) {
            writeOffParamManager = WriteOffParamManager.create();
        }
        return writeOffParamManager;
    }

    /**
     * 核销记录排序
     *
     * @param records 排序的核销记录
     * @return 排序后的核销记录
     */
    protected final List<DynamicObject> wfRecordSort(Collection<DynamicObject> records) {
        // The records are copied into a new list, so the caller's collection stays unsorted. The
        // comparator compares record2 to record1, which puts the newest createtime first.
        // ObjectUtils.compare ranks null below any date, and with the reversed order that puts
        // records without a createtime last.
        List<DynamicObject> recordSortList = new ArrayList<>(records);
        Collections.sort(recordSortList, (record1, record2) -> ObjectUtils.compare(
            record2.getDate("createtime"), record1.getDate("createtime")));
        return recordSortList;
    }

    /**
     * 主辅表----补充反核销wfseq 与 verifyseq 相同的记录数据
     */
    private Map<Object, DynamicObject> getSeqRecords(List<DynamicObject> recordList,
        WriteoffTemplateTypeEnum wfTemplateType) {
        // Only main/assist templates widen the record set; any other type gets an empty map.
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST != wfTemplateType) {
            return new HashMap<>(1);
        }
        // 所有核销记录id
        Set<Object> ids = recordList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // The entity type is read from the first record, so recordList must not be empty.
        MainEntityType mainEntityType = (MainEntityType)recordList.get(0).getDataEntityType();
        Set<String> paramKeys = new HashSet<>(8);
        Set<String> wfSeqs = new HashSet<>(16);
        Set<Long> verifySeqs = new HashSet<>(16);
        for (DynamicObject record : recordList) {
            String wfSeq = record.getString("wfseq");
            String verifySeq = record.getString("verifyseq");
            if (!StringUtils.isEmpty(wfSeq)) {
                wfSeqs.add(wfSeq);
            }
            if (!StringUtils.isEmpty(verifySeq)) {
                // verifyseq must parse as a long here, otherwise Long.valueOf throws
                // NumberFormatException.
                verifySeqs.add(Long.valueOf(verifySeq));
            }
            // The pair key keeps each record's exact wfseq/verifyseq combination. A null side is
            // concatenated as the text null.
            String key = wfSeq + "&&" + verifySeq;
            paramKeys.add(key);
        }
        if (wfSeqs.isEmpty() && verifySeqs.isEmpty()) {
            return Collections.emptyMap();
        }
        // The query excludes records already in the batch and narrows by both sequence sets.
        // Because the IN conditions apply column by column, cross combinations can still come
        // back.
        QFilter filter = new QFilter("id", "not in", ids);
        if (!wfSeqs.isEmpty()) {
            filter.and("wfseq", "in", wfSeqs);
        }
        if (!verifySeqs.isEmpty()) {
            filter.and("verifyseq", "in", verifySeqs);
        }
        // 需要补充的核销记录(wfseq与verifyseq都相同的核销记录)
        Map<Object, DynamicObject> recordsWithSameSeq = new HashMap<>(16);
        DynamicObject[] recordsFromDB = loadRecordsFromDB(mainEntityType, filter);
        for (DynamicObject record : recordsFromDB) {
            String wfSeq = record.getString("wfseq");
            String verifySeq = record.getString("verifyseq");
            String key = wfSeq + "&&" + verifySeq;
            // This check drops those cross combinations. With input pairs (W1,1) and (W2,2), a
            // stored record (W1,2) passes the query, but its key W1&&2 is not in paramKeys, so it
            // is not added.
            if (paramKeys.contains(key)) {
                recordsWithSameSeq.put(record.get("id"), record);
            }
        }
        return recordsWithSameSeq;
    }

    private DynamicObject[] loadRecordsFromDB(MainEntityType mainEntityType, QFilter filter) {
        // Primary keys are queried first and full objects loaded afterwards. When nothing matches,
        // an empty array is returned without calling load.
        List<Object> ids =
            QueryServiceHelper.queryPrimaryKeys(mainEntityType.getName(), filter.toArray(), null, -1);
        if (CollectionUtils.isEmpty(ids)) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ids.toArray(), mainEntityType);
    }

    private void checkRecord(List<DynamicObject> records, WriteoffTemplateTypeEnum wfTemplateType) {
        // 仅上下游存在自动生成单据引用情况
        if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN != wfTemplateType) {
            return;
        }
        Set<Object> recordIds = records.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        Set<Object> genBillIds = new HashSet<>(16);
        Set<String> genRecordWfNumbers = new HashSet<>(16);  // 自动生成单据的核销记录
        for (DynamicObject record : records) {
            BackWriteOffDetail backWriteOffDetail = WriteOffRecordHelper.getWfInfo(record);
            List<BackWriteOffDetail.AutoGeneration> autoList = backWriteOffDetail.getAutoList();
            if (autoList == null || autoList.isEmpty()) {
                continue;
            }
            List<Long> collect = autoList.stream().map(BackWriteOffDetail.AutoGeneration::getBillId).collect(Collectors.toList());
            genBillIds.addAll(collect);

            String wfNumber = record.getString("wfnumber");
            genRecordWfNumbers.add(wfNumber);
        }
        if (genBillIds.isEmpty()) {
            return;
        }
        // 查询自动生成单据可以被哪些核销记录所引用.  可以引用自己
        QFilter qFilter = new QFilter("entry.billId", "in", genBillIds);
        String recordEntity = records.get(0).getDataEntityType().getName();
        // Finds every record in the entity whose entry references any of those generated bills.
        // The records in the current batch are expected in this result too.
        List<Object> allContainRecords = QueryServiceHelper.queryPrimaryKeys(recordEntity, qFilter.toArray(), null, -1);

        // Reversal stops if any referencing record lies outside the current batch. For example,
        // reversing R1, whose generated bill B is also referenced by R2, fails unless R2 is in the
        // same batch. The message lists the generating wfnumbers and the ids of all referencing
        // records.
        if (!recordIds.containsAll(allContainRecords)) {
            Set<Object> useBills = new HashSet<>(allContainRecords);
            throw new KDBizException(
                    String.format(ResManager.loadKDString("核销记录(%1$s)的自动生成单据被核销记录（%2$s）所引用，请先处理引用的核销记录。", "ReverseWriteOffEngine_0", "mpscmm-mscommon-writeoff", new Object[0]),
                            String.valueOf(genRecordWfNumbers),
                            JSONObject.toJSONString(useBills))
            );
        }
    }


    /**
     * 通过核销记录子实体查询核销记录
     *
     * @param recordEntity 核销记录子实体entityKey(辅表或两段式)
     * @param selectProperties 核销记录字段子集
     * @param recordFilter 查询条件
     * @return 核销记录集合
     */
    protected final Collection<DynamicObject> loadRecordsFromDB(String recordEntity, String selectProperties,
        QFilter recordFilter) {
        DynamicObject[] records;
        // A blank field list loads whole objects by primary key; otherwise only the listed
        // properties are loaded through the filter.
        if (StringUtils.isBlank(selectProperties)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(recordEntity);
            List<Object> ids =
                QueryServiceHelper.queryPrimaryKeys(recordEntity, recordFilter.toArray(), null, -1);
            records = BusinessDataServiceHelper.load(ids.toArray(), mainEntityType);
        } else {
            records = BusinessDataServiceHelper.load(recordEntity, selectProperties, recordFilter.toArray());
        }
        if (ArrayUtils.isEmpty(records)) {
            return Collections.emptyList();
        }
        // Arrays.asList returns a fixed-size list, so a caller that needs to add records must copy
        // it first.
        return Arrays.asList(records);
    }

    /**
     * 创建核销上下文
     *
     * @param wfRecordTemplateEnum 核销记录对象类型
     * @return 核销上下文
     */
    protected final BackWfKdtxParamHolder createHolder(WriteoffTemplateTypeEnum wfRecordTemplateEnum) {
        // The holder shares this engine's type config cache and log field. Call this from execute,
        // after doExecute has set the log, or the holder receives a null log.
        BackWfKdtxParamHolder holder = new BackWfKdtxParamHolder(wfRecordTemplateEnum);
        holder.setWriteOffParamManager(getWriteOffParamManager());
        holder.setWfTypeMap(typeConfigs);
        holder.setUnWriteOffLog(unWriteOffLog);
        return holder;
    }

    /**
     * 处理反核销事务（核销，自动生成单据，核销记录）
     *
     * @param holder 核销上下文
     * @param recordEntities 被反核销的核销记录
     * @param wfTemplateType 核销记录模板类型
     */
    protected final void handleUnWfKDTXHolder(BackWfKdtxParamHolder holder, Collection<DynamicObject> recordEntities,
            WriteoffTemplateTypeEnum wfTemplateType) {
        handleUnWfKDTXHolder(holder, recordEntities, wfTemplateType, false);
    }


    /**
     * 处理反核销事务（核销,自动生成单据,核销记录）
     * @param isChargeAgainst 是否冲销重记
     */
    protected final void handleUnWfKDTXHolder(BackWfKdtxParamHolder holder, Collection<DynamicObject> recordEntities,
        WriteoffTemplateTypeEnum wfTemplateType, boolean isChargeAgainst) {
        holder.setWriteOffParamManager(getWriteOffParamManager());
        // The records are copied into an ArrayList because the main/assist branch appends to them
        // and the input may be fixed-size, as the Arrays.asList list from the charge-against
        // engine is.
        List<DynamicObject> records = new ArrayList<>(recordEntities);
        if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfTemplateType) {
            //排序（按核销时间倒序）
            checkRecord(records, wfTemplateType);
            records = wfRecordSort(records);
        } else if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfTemplateType) {
            // 主辅表 查询核销记录wfseq与verifyseq相同的核销记录处理
            Map<Object, DynamicObject> resultMap = getSeqRecords(records, wfTemplateType);
            // The extra same-sequence records join this batch and go through the same checks and
            // reversal.
            records.addAll(resultMap.values());
        }

        // 批量检查可以反核销
        batchCheck(holder, records, isChargeAgainst);

        // ---  判断自动是否可以删除   ---
        canDeleteAutoBill(records);

        // 创建核销事务
        AbstractBackWfStrategy backWfStrategy = BackWfStrategyFactory.create(wfTemplateType, holder);
        backWfStrategy.setCa(isChargeAgainst);
        for (DynamicObject recordEntity : records) {
            DynamicObject wfTypeObj = recordEntity.getDynamicObject("writeofftypeid");
            // Records without a write-off type are skipped here, as they are in batchCheck and
            // canDeleteAutoBill.
            if (wfTypeObj == null) {
                continue;
            }
            long wfTypeId = wfTypeObj.getLong("id");

            // For ids already loaded by batchCheck, the config comes from the engine cache without
            // another query.
            WriteOffTypeConfig typeConfig = getTypeConfig(Long.valueOf(wfTypeId));
            backWfStrategy.backWriteOff(typeConfig, recordEntity);
        }
    }

    /***
     * 判断自动生成单据是否可以删除
     * @param records 反核销的核销记录
     */
    protected void canDeleteAutoBill(Collection<DynamicObject> records) {

        Map<String, Set<Long>> allAutoBillMap = new HashMap<>(16);

        Map<Long, List<DynamicObject>> wfTypeToRecords = new LinkedHashMap<>(16);
        for (DynamicObject recordEntity : records) {
            DynamicObject wfTypeObj = recordEntity.getDynamicObject("writeofftypeid");
            if (wfTypeObj == null) {
                continue;
            }
            long wfTypeId = wfTypeObj.getLong("id");
            // 收集反核销核销类型
            MapUtils.mapGetListValue(wfTypeToRecords, wfTypeId).add(recordEntity);

            // 自动生成单据
            Map<String, Set<Long>> autoBillMap = AutoGenBillHelper.collectAutoGenBillSet(recordEntity);
            if (autoBillMap.isEmpty()){
                continue;
            }
            MapUtils.addSet(allAutoBillMap, autoBillMap);
        }
        if (allAutoBillMap.isEmpty()) {
            return;
        }
        List<WriteOffTypeConfig> typeConfigList = getTypeConfig(wfTypeToRecords.keySet());
        for (WriteOffTypeConfig writeOffTypeConfig : typeConfigList) {
            Long wfTypeId = writeOffTypeConfig.getId();
            List<WriteOffBillConfig> autoBillCfgs = writeOffTypeConfig.getBillConfigs();
            if (CollectionUtils.isEmpty(autoBillCfgs)) {
                continue;
            }
            for (WriteOffBillConfig autoBillCfg : autoBillCfgs) {
                if (CollectionUtils.isEmpty(autoBillCfg.getBillBotpConfigs())) {
                    continue;
                }
                for (BillBotpConfig billBotpConfig : autoBillCfg.getBillBotpConfigs()) {
                    String ruleId = billBotpConfig.getBotpRule();
                    // Bills are looked up per pair of type id and BOTP rule id. A pair with no
                    // collected bills is skipped.
                    String key = AutoGenBillHelper.buildKey(wfTypeId, ruleId);
                    Set<Long> autoBillIds = allAutoBillMap.get(key);
                    if (CollectionUtils.isEmpty(autoBillIds)) {
                        continue;
                    }
                    String targetBillEntity = billBotpConfig.getTargetBillType();
                    String filterString = billBotpConfig.getFilterString();
                    // A single rule whose bills cannot be deleted aborts the whole reversal with a
                    // business exception.
                    boolean canDelete =
                            AutoGenBillHelper.canDelete(targetBillEntity, filterString, autoBillIds);
                    if (!canDelete) {
                        throw new KDBizException(
                                ResManager.loadKDString("自动生成单据不满足删除条件,不允许反核销。",
                                        "AbstractBackWfStrategy_1",
                                        "mpscmm-mscommon-writeoff", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 批量检查反核销数据校验器
     *
     * @param holder 核销上下文
     * @param recordEntities 校验核销记录
     * @param isChargeAgainst 是否冲销重记
     */
    private void batchCheck(BackWfKdtxParamHolder holder, List<DynamicObject> recordEntities, boolean isChargeAgainst) {
        // LinkedHashMap keeps the order in which types first appear in the records, so the plugin
        // checks run per type in that order.
        Map<Long, List<DynamicObject>> wfTypeToRecords = new LinkedHashMap<>(16);
        for (DynamicObject recordEntity : recordEntities) {
            DynamicObject wfTypeObj = recordEntity.getDynamicObject("writeofftypeid");
            if (wfTypeObj == null) {
                continue;
            }
            long wfTypeId = wfTypeObj.getLong("id");
            MapUtils.mapGetListValue(wfTypeToRecords, wfTypeId).add(recordEntity);
        }

        Map<Long, WriteOffTypeConfig> typeConfigMap = getTypeConfigMap(wfTypeToRecords.keySet());
        for (Map.Entry<Long, List<DynamicObject>> wfTypeToRecordsEntry : wfTypeToRecords.entrySet()) {
            Long wfTypeId = wfTypeToRecordsEntry.getKey();
            WriteOffTypeConfig typeConfig = typeConfigMap.get(wfTypeId);
            // Types with no stored config are not checked.
            if (typeConfig == null) {
                continue;
            }
            List<DynamicObject> typeToRecords = wfTypeToRecordsEntry.getValue();
            // All records of one type go to the plugin factory in a single call, with the
            // charge-against flag passed through.
            holder.getUnWfPluginExtFactory().batchCheck(typeToRecords, typeConfig, isChargeAgainst);
        }

    }

    protected final WriteOffTypeConfig getTypeConfig(Long wfTypeId) {
        // Returns null when the id has no stored type.
        List<WriteOffTypeConfig> typeConfigs = getTypeConfig(Collections.singletonList(wfTypeId));
        if (typeConfigs == null || typeConfigs.isEmpty()) {
            return null;
        }
        return typeConfigs.get(0);
    }

    protected final Map<Long, WriteOffTypeConfig> getTypeConfigMap(Collection<Long> wfTypeList) {
        List<WriteOffTypeConfig> typeConfig = getTypeConfig(wfTypeList);
        Map<Long, WriteOffTypeConfig> result = new HashMap<>(16);
        // Ids with no stored type are simply absent from the map.
        for (WriteOffTypeConfig config : typeConfig) {
            result.put(config.getId(), config);
        }
        return result;
    }

    protected final List<WriteOffTypeConfig> getTypeConfig(Collection<Long> wfTypeList) {
        List<WriteOffTypeConfig> resultConfigs = new ArrayList<>(16);
        List<Long> needQueryWFTIds = new ArrayList<>(16);
        // 筛选缓存存在的核销类型
        for (Long wfTypeId : wfTypeList) {
            // Hits from this engine's cache are returned without a query.
            WriteOffTypeConfig typeConfig = typeConfigs.get(wfTypeId);
            if (typeConfig != null) {
                resultConfigs.add(typeConfig);
                continue;
            }
            needQueryWFTIds.add(wfTypeId);
        }
        // 查询缓存没有的核销类型信息，并放入缓存
        if (!needQueryWFTIds.isEmpty()) {
            QFilter typeFilter = new QFilter("id", "in", needQueryWFTIds);
            // The missing ids are loaded in one query, and each built config is cached so later
            // calls on the same engine reuse it. The result lists cache hits first and then the
            // loaded configs, not the order of wfTypeList.
            Map<Object, DynamicObject> wfTypeObjs = BusinessDataServiceHelper.loadFromCache(
                    "msmod_writeofftype", typeFilter.toArray());
            for (DynamicObject wfTypeObj : wfTypeObjs.values()) {
                WriteOffTypeConfig writeOffTypeConfig = WriteOffTypeConfig.build(wfTypeObj);
                typeConfigs.put(writeOffTypeConfig.getId(), writeOffTypeConfig);
                resultConfigs.add(writeOffTypeConfig);
            }
        }
        return resultConfigs;
    }

    /**
     * 获取反核销插件需要查询的所有字段集合
     *
     * @param wfTypeIds 反核销类型
     * @param isCa 是否冲销重记的
     * @return 反核销插件 实体1 字段1,字段2;实体2 字段1,字段2
     */
    protected Map<String, Set<String>> getAllProperty(List<Long> wfTypeIds, boolean isCa) {
        Map<String, Set<String>> allFieldMap = new HashMap<>(4);
        // Merges per-entity field sets across all types. The first set seen for an entity is
        // stored, and fields from later types are added to it.
        for(Long wfTypeId : wfTypeIds) {
            Map<String, Set<String>> fieldMap = UnWfPluginFactory.getAllPluginPrepareKeys(wfTypeId, isCa);
            for (Map.Entry<String, Set<String>> entry : fieldMap.entrySet()) {
                String entityKey = entry.getKey();
                Set<String> fields = allFieldMap.get(entityKey);
                if (null == fields){
                    allFieldMap.put(entityKey, entry.getValue());
                } else {
                    fields.addAll(entry.getValue());
                }
            }
        }
        return allFieldMap;
    }

    /**
     * 获取核销记录需要查询的字段
     * @param customBillFieldMap 核销单插件需要查询的字段集合
     * @param wfTypeConfigs 核销类型配置
     * @param recordEntity 核销记录实体
     * @param wfRecordTemplateEnum 核销记录模板类型
     * @return 查询字段
     */
    protected String getSelectFields(Map<String, Set<String>> customBillFieldMap, List<WriteOffTypeConfig> wfTypeConfigs,
                                   String recordEntity, WriteoffTemplateTypeEnum wfRecordTemplateEnum) {
        List<Long> typeIds = wfTypeConfigs.stream().map(item -> item.getId()).collect(Collectors.toList());
        // The non charge-against plugin fields are always requested here, since isCa is passed as
        // false.
        Map<String, Set<String>> allFieldMap = getAllProperty(typeIds, false);
        // 插件需要查询的字段
        Set<String> pluginFields = allFieldMap.get(recordEntity);
        // 核销记录由模板决定 (模板上携带的字段)
        Set<String> fields = BillFieldParseHelper.getBaseFieldsByTpl(wfRecordTemplateEnum);
        // The select list is made of the template's base fields, plus this entity's plugin fields
        // and custom bill fields when they exist.
        if(null != pluginFields) {
            fields.addAll(pluginFields);
        }
        // 自定义单据插件中需要查询的字段
        Set<String> customBillFields = customBillFieldMap.get(recordEntity);
        if (null != customBillFields) {
            fields.addAll(customBillFields);
        }
        // 构造查询核销记录时的查询字段
        String selectProperties = BillFieldParseHelper.buildSelectProperties(recordEntity, fields);
        return selectProperties;
    }
}
