/*
 * Reverses earlier write-offs for a batch of reference bills when a configured operation runs on
 * them. The engine gets the write-off type configs whose scheme settings list this bill entity and
 * operation, and groups them by the record bill type they write into. For each record bill type it
 * queries matching record ids by template layout and loads those records. It then fills a
 * transaction holder, locks the records by sequence and runs the transaction. The bill array and
 * operation key are fixed at construction, and only the first bill's entity type is read, so the
 * array must be non-empty and hold bills of one type.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.unwf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.BillSelectFieldLoadHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffServerHelper;
import kd.mpscmm.mscommon.writeoff.common.lock.MutexLockUtils;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Flow-triggered reverse write-off engine; the base class supplies the logger, sequence, parameter
 * manager, field selection, holder creation and record loading used below.
 */
public class FlowBackWriteOffEngine extends AbstractUnWriteOffEngine {

    /**
     * Every element is treated as having the entity type of element 0, whose ids feed all record
     * queries.
     */
    private final DynamicObject[] billEntities;
    private final String operationKey;

    public FlowBackWriteOffEngine(DynamicObject[] billEntities, String operationKey) {
        this.billEntities = billEntities;
        this.operationKey = operationKey;
    }

    @Override
    protected UnWriteOffLog initUnWFLog() {
        UnWriteOffLog unWriteOffLog = new UnWriteOffLog();
        // Head log is filled with this engine's sequence and the triggering operation key.
        UnWriteOffLogHelper.fillHeadLog(unWriteOffLog, getSeq(), this.operationKey, "F");
        IDataEntityType entityType = this.billEntities[0].getDataEntityType();
        // The cast requires a bill entity; its bill-number field name is how the source bill
        // numbers are read into the log.
        UnWriteOffLogHelper.addSrcBillInfo(unWriteOffLog, this.billEntities, ((BillEntityType) entityType).getBillNo());
        return unWriteOffLog;
    }

    @Override
    protected void execute() {
        IDataEntityType entityType = this.billEntities[0].getDataEntityType();
        // Empty when no scheme setting ties this entity and operation to a type, which later leads
        // to the early return.
        List<WriteOffTypeConfig> typeConfigs = this.getGetWfTypes(entityType, this.operationKey);
        List<Object> billIds = Stream.of(this.billEntities).map((item) -> item.get("id"))
                .collect(Collectors.toList());

        UnWfPluginExtFactory unWfPluginExtFactory = new UnWfPluginExtFactory();
        unWfPluginExtFactory.setWriteOffParamManager(this.getWriteOffParamManager());

        // Groups configs by the record bill type they write into, so each record table is queried
        // and locked once.
        Map<String, List<WriteOffTypeConfig>> recordEntityToWFTypes = new HashMap(16);
        Set<Object> orgIdSet = WriteOffServerHelper.getWFPlanOrgSet(this.billEntities);
        // 倒序遍历核销类别
        for (int i = typeConfigs.size() - 1; i >= 0; i--) {
            WriteOffTypeConfig typeConfig = typeConfigs.get(i);
            // 对于未启用方案的基准单据，在反核销的时候默不参与
            if (WriteOffServerHelper.getAllWFPlanType().contains(typeConfig.getId())
                    && !orgIdSet.contains(0L)) {
                boolean isWfPlan = Stream.of(this.billEntities).anyMatch(
                        bill -> WriteOffServerHelper.isWriteOffPlan(orgIdSet, bill.getDynamicObject("org").getLong("id")));
                if (!isWfPlan) {
                    continue;
                }
            }
            String recordBillType = typeConfig.getRecordNum();
            // Configs with a blank record number never reach the map and so are never reversed.
            if (!StringUtils.isBlank(recordBillType)) {
                List<WriteOffTypeConfig> current = MapUtils.mapGetListValue(recordEntityToWFTypes, recordBillType);
                current.add(typeConfig);
            }
        }

        if (recordEntityToWFTypes.isEmpty()) {
            logger.info("没有符合条件的核销类别，无法进行流程反核销。");
            return;
        }
        // Custom select fields are loaded in one call for every record type before the loop.
        Map<String, Set<String>> customBillFieldMap = BillSelectFieldLoadHelper.loadFields(
                new ArrayList(recordEntityToWFTypes.keySet()));
        for (Map.Entry<String, List<WriteOffTypeConfig>> recordEntityToWFTypesEntry : recordEntityToWFTypes.entrySet()) {
            long start = System.currentTimeMillis();
            List<WriteOffTypeConfig> wfTypeConfigs = recordEntityToWFTypesEntry.getValue();
            List<Long> wfTypeIds = new ArrayList(16);
            for (WriteOffTypeConfig wfTypeConfig : wfTypeConfigs) {
                wfTypeIds.add(wfTypeConfig.getId());
            }
            String recordEntity = recordEntityToWFTypesEntry.getKey();
            //取第一个wfTypeConfig中核销生成的单据
            WriteOffTypeConfig writeOffTypeConfig = wfTypeConfigs.get(0);
            WriteoffTemplateTypeEnum wfRecordTemplateEnum = writeOffTypeConfig.getWfRecordTemplateEnum();
            //1:通过核销类别和引用单据找到核销记录的id
            List<Object> wfRecordIds = null;
            // A template outside these three leaves the ids null; the filter is still built and
            // logged as unmatched, and the group is skipped.
            if (WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfRecordTemplateEnum) {
                wfRecordIds = queryLeftRightWfRecordIds(recordEntity, wfTypeIds, billIds);
            } else if (WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfRecordTemplateEnum) {
                wfRecordIds = queryUpDownWfRecordIds(recordEntity, wfTypeIds, billIds);
            } else if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfRecordTemplateEnum) {
                wfRecordIds = queryMainAssistWfRecordIds(recordEntity, wfTypeIds, billIds);
            }
            // Built before the emptiness check so the match condition is logged even when nothing
            // matched, with the flag showing whether ids were found.
            QFilter recordFilter = new QFilter("id", "in", wfRecordIds);
            UnWriteOffLogHelper.addMatchCondition(getUnWriteOffLog(), recordEntity,
                    recordFilter.toString(), CollectionUtils.isNotEmpty(wfRecordIds));
            if (wfRecordIds == null || wfRecordIds.isEmpty()) {
                continue;
            }
            String selectProperties = getSelectFields(customBillFieldMap, wfTypeConfigs, recordEntity, wfRecordTemplateEnum);
            //2:通过核销记录的id集合来加载明细数据
            Collection<DynamicObject> recordEntities = this.loadRecordsFromDB(recordEntity, selectProperties, recordFilter);
            //3:创建 kdtx 参数
            BackWfKdtxParamHolder holder = createHolder(wfRecordTemplateEnum);
            holder.setSelectFields(selectProperties);
            //4:填充kdtx参数
            handleUnWfKDTXHolder(holder, recordEntities, wfRecordTemplateEnum);

            // Locks are taken after the holder is filled and before the transaction, and are also
            // handed to the holder.
            Set<String> wfSeqLockSet = this.buildLockByWfSeq(recordEntity, recordEntities);
            holder.setWfRecordSeqLocks(wfSeqLockSet);
            // 获取流水记录的锁
            if (CollectionUtils.isNotEmpty(wfSeqLockSet)) {
                try {
                    // Any locking failure, whatever its cause, surfaces as the same business
                    // message; groups handled earlier in this loop have already run their
                    // transactions.
                    MutexLockUtils.doLock(wfSeqLockSet, true);
                } catch (Exception e) {
                    //_0=当前单据正在执行反核销后台事务，请勿重复执行或稍后再试。
                    String errMsg = ResManager.loadKDString("当前单据正在执行反核销后台事务，请勿重复执行或稍后再试。",
                            "FlowBackWriteOffEngine_0", "mpscmm-mscommon-writeoff", new Object[0]);
                    throw new KDBizException(errMsg);
                }
            }
            //5:执行kdtx
            holder.doKdtx();
            long end = System.currentTimeMillis();
            // Elapsed time covers query, load, locking and the transaction for this one group.
            logger.info("{}:流程反核销耗时 {} ms", String.valueOf(wfTypeIds), (end - start));
        }
    }


    /**
     * 按流水号构建流水记录的锁集合
     *
     * @param recordType
     * @param recordEntities
     */
    private Set<String> buildLockByWfSeq(String recordType, Collection<DynamicObject> recordEntities) {
        // Duplicate sequences collapse in the set, so one lock covers all records sharing a
        // sequence.
        Set<String> lockSet = new HashSet(4);
        for (DynamicObject recordEntity : recordEntities) {
            String wfSeq = recordEntity.getString("wfseq");
            // Key form is type&&seq&&isNotReEntry, e.g. "R&&001&&isNotReEntry"; commons-lang joins
            // a null sequence as empty text, giving "R&&&&isNotReEntry".
            lockSet.add(StringUtils.joinWith("&&", recordType, wfSeq, "isNotReEntry"));
        }
        return lockSet;
    }

    /**
     * Resolves type ids for this entity and operation, then turns them into configs; an empty id
     * list short-circuits to an immutable empty list.
     */
    protected final List<WriteOffTypeConfig> getGetWfTypes(IDataEntityType entityType, String operationKey) {
        List<Long> wfTypeList = this.getWfTypeList(operationKey, entityType.getName());
        if (wfTypeList.isEmpty()) {
            logger.info("核销类别为空");
            return Collections.emptyList();
        } else {
            return this.getTypeConfig(wfTypeList);
        }
    }

    private List<Long> getWfTypeList(String operationKey, String reqbillEntity) {
        // Only scheme settings whose bill entries name this entity and whose write-off type has
        // type code "A" are loaded.
        QFilter billFilter = new QFilter("msmod_scheme_bill.writeoffbill.wfbill", "=", reqbillEntity);
        billFilter.and("writeofftype.writeofftype", "=", "A");
        Map<Object, DynamicObject> schemeSetObjs = BusinessDataServiceHelper.loadFromCache("msmod_schemeset",
                billFilter.toArray());
        // 查询所有供需的核销方案，有可能存在同一个核销类别配置了多个同一类型的供需方案

        // 针对每一个核销方案进行判断是否包含此较核销数据，是的话，取这条核销方案的核销类别
        List<Long> wfTypeIdList = new ArrayList(8);
        for (DynamicObject schemeObj : schemeSetObjs.values()) {
            boolean isContainOp = false;
            //核销单据分录集合
            DynamicObjectCollection schemeBills = schemeObj.getDynamicObjectCollection("msmod_scheme_bill");
            for (DynamicObject schemeBill : schemeBills) {
                // 判断本基准单据需要参与这个方案的何种操作，如果是在反核销：需要判断此操作是否是当前操作
                String op = schemeBill.getString("rewriteoffop");
                DynamicObject writeOffBill = schemeBill.getDynamicObject("writeoffbill");
                String billEntity = writeOffBill.getDynamicObject("wfbill").getString("number");
                // Operations are stored comma-separated and compared exactly as split, so spaces
                // around commas stay part of each key.
                String[] ops = op.split(",");
                Set<String> opSet = new HashSet(Arrays.asList(ops));
                // The loop does not stop at the first hit; a scheme qualifies if any one of its
                // bill entries matches both entity and operation.
                if (reqbillEntity.equals(billEntity) && opSet.contains(operationKey)) {
                    isContainOp = true;
                }
            }
            // 符合条件则取此供需方案的核销类别
            if (isContainOp) {
                // Two matching schemes with the same type add that id twice.
                Long wfTypeId = (Long) schemeObj.getDynamicObject("writeofftype").getPkValue();
                wfTypeIdList.add(wfTypeId);
            }
        }
        return wfTypeIdList;
    }

    /**
     * 读取左右结构的流水记录id
     *
     * @param recordBillType 流水单据
     * @param wfTypeIds
     * @param billIds        基准单据
     * @return
     */
    protected static List<Object> queryLeftRightWfRecordIds(String recordBillType, List<Long> wfTypeIds, List<Object> billIds) {
        // Left-right records match when a reference bill appears in an entry either as the bill or
        // as the associated bill.
        QFilter qFilter = new QFilter("entry.billid", "in", billIds);
        qFilter.or("entry.assbillid", "in", billIds);
        qFilter.and("writeofftypeid", "in", wfTypeIds);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(recordBillType, qFilter.toArray(), null, -1);
        return ids;
    }

    /**
     * 读取上下的流水记录id
     *
     * @param recordBillType 流水单据
     * @param wfTypeIds
     * @param billIds        基准单据
     * @return
     */
    protected static List<Object> queryUpDownWfRecordIds(String recordBillType, List<Long> wfTypeIds, List<Object> billIds) {
        // Up-down records are matched only through the entry bill id.
        QFilter qFilter = new QFilter("entry.billid", "in", billIds);
        qFilter.and("writeofftypeid", "in", wfTypeIds);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(recordBillType, qFilter.toArray(), null, -1);
        return ids;
    }

    /**
     * 读取主辅的流水记录id
     *
     * @param recordBillType 流水单据
     * @param wfTypeIds
     * @param billIds        基准单据
     * @return
     */
    protected List<Object> queryMainAssistWfRecordIds(String recordBillType, List<Long> wfTypeIds, List<Object> billIds) {
        // The type filter is reused by both queries below, one on the header bill id and one on
        // the entry bill id.
        QFilter qFilterType = new QFilter("writeofftypeid", "in", wfTypeIds);
        List<Object> ids = new ArrayList(billIds.size());
        QFilter qFilter = new QFilter("billid", "in", billIds);
        List<Object> idsById = QueryServiceHelper.queryPrimaryKeys(recordBillType,
                qFilter.and(qFilterType).toArray(), null, -1);
        ids.addAll(idsById);
        QFilter qFilterEntryId = new QFilter("entry.e_billid", "in", billIds);
        List<Object> idsByEntryId = QueryServiceHelper.queryPrimaryKeys(recordBillType,
                qFilterEntryId.and(qFilterType).toArray(), null, -1);
        // Results are concatenated without de-duplication, so a record matching on both header and
        // entry appears twice.
        ids.addAll(idsByEntryId);
        return ids;
    }

    /**
     * Lets subclasses read the batch this engine was built with.
     */
    protected final DynamicObject[] getBillEntities() {
        return this.billEntities;
    }

    /**
     * Lets subclasses read the operation that triggered the reversal.
     */
    protected final String getOperationKey() {
        return this.operationKey;
    }
}
