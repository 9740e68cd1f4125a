/*
 * Matches export customs declarations against purchase VAT invoices for tax-refund write-off and
 * turns each accepted pairing into a record bill on the snapshot holder. execute either writes
 * whole bills directly, or resolves the declaration's unit column and calls executeFirstSameUnit.
 * That method buckets both queues by unit name, pairs same-unit buckets first and then pools the
 * leftovers for a mixed-unit pass. executeMulUnit takes one declaration at a time and asks
 * pickDiffUnitWriteOffObjects and pollQueue to convert invoice quantities into the declaration's
 * unit and cut them to fit. Queue 0 is assumed to hold declarations and queue 1 invoices, and the
 * instance fields carry the unit column and failure flags between these calls.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 出口退税核销策略（生产企业）
 */
public class CktsScqyWriteOffStrategy extends AbstractWriteOffStrategy {
    private final static Log logger = LogFactory.getLog(CktsScqyWriteOffStrategy.class);
    /**
     * Both executeMulUnit and the same-unit loop in executeFirstSameUnit stop once their running
     * record count reaches this value, so one execute call can still exceed it by up to one
     * group's worth of records.
     */
    private final static int LIMIT_COUNT = 300;
    private final static String COUNT = "count";
    /**
     * Positions in the split list and in the mixed-unit queue list: declarations sit at index 0
     * and invoices at index 1, following the order of the candidate queues.
     */
    private final static int exportIndex = 0;
    private final static int simIndex = 1;
    /**
     * Source field path from the field mapping whose target is entry.unit. It is set on each
     * non-whole execute call.
     */
    private String sourceUnitCol = "";
    /**
     * Last dot-separated segment of sourceUnitCol. It is read as a property key on declaration
     * objects, and its ".name" suffix gives the unit name, so it must be set before
     * splitDataByUnit runs.
     */
    private String entrySourceUnitCol = "";
    /**
     * Set to TRUE as soon as any pairing is produced in executeMulUnit. No shown code resets it,
     * so it stays TRUE for the rest of this instance's life, including later execute calls from
     * batchExecute.
     */
    private Boolean isMatch = Boolean.FALSE;
    /**
     * Set when pollExportEntry runs out of declarations without finding one with a positive mylaj
     * and positive quantity. It is never cleared in the shown code.
     */
    private Boolean isMylajZero = Boolean.FALSE;

    /**
     * Restricts this strategy to the write-off type ids built from WriteOffTypeIdConst.HXLB_SCQY.
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SCQY);
    }


    /**
     * Runs execute once per group on that group's candidate queues. The instance fields are shared
     * across these runs, so the flags set by one group are still set for the next.
     */
    @Override
    public void batchExecute(SchemeContextConfig schemeContextConfig, List<WriteOffQueueGroup> queueGroups) {
        for (WriteOffQueueGroup queue : queueGroups) {
            execute(schemeContextConfig, queue.getCandidateQueues());
        }
    }

    /**
     * When the scheme resolves to whole mode, records are written per bill group without any unit
     * conversion. Otherwise, at least one matched record must come out of executeFirstSameUnit, or
     * a KDBizException explains why none was produced.
     */
    @Override
    public void execute(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        logger.info("logflag:开始出口退税核销（生产企业）核销,整体执行");
        long startTime = System.currentTimeMillis();
        // Every candidate queue must be non-empty; isWhole and queueIsWhole later peek at each
        // queue's head and rely on this.
        if (isCompleted(candidateQueues))
            throw new KDBizException(ResManager.loadKDString("没有可以核销的数据。", "CktsScqyWriteOffStrategy_0", "mpscmm-mscommon-writeoff", new Object[0]));

        for (int i = 0; i < candidateQueues.size(); i++) {
            if (candidateQueues.get(i) != null) {
                if (logger.isDebugEnabled()) {
                    List<Object> collect = candidateQueues.get(i).peekAll().stream().map(WriteOffObjectBase::getWriteOffObjectPk).collect(Collectors.toList());
                    logger.debug("logflag:核销队列数据:" + JSONObject.toJSONString(collect));
                }
                logger.info("logflag:出口退税核销（生产企业）核销,第{}个队列的数据长度为{}", i, candidateQueues.get(i).size());
            }
        }
        boolean isWhole = isWhole(schemeContextConfig, candidateQueues);
        // 整单，不考虑其他条件，直接走到底
        if (isWhole) {
            // In whole mode, every object in the declaration queue must have a mylaj greater than
            // zero, or the whole run aborts before any record is written.
            validExport(candidateQueues.get(0));
            // 这里按单据分组 queue
            List<List<IWriteOffQueue>> writeOffQueueGroups = wfRecordGroup(schemeContextConfig, candidateQueues);
            WriteOffTypeContext snapShootHolder = getSnapShootHolder();
            for (List<IWriteOffQueue> writeOffQueueList : writeOffQueueGroups) {
                WriteOffRecordMapper recordBill = writeOffRecord(writeOffQueueList, null, schemeContextConfig);
                // The record's type comes from TaxcWriteOffUtil.WF_MODEL_MAP, keyed by the
                // scheme's wfMode.
                recordBill.getRecordBill().set("type", TaxcWriteOffUtil.WF_MODEL_MAP.get(schemeContextConfig.getWfMode()));
                snapShootHolder.addRecordBill(recordBill);
            }
            return;
        }
        // For example, a mapped source column of "entryentity.unit" gives an entrySourceUnitCol of
        // "unit".
        sourceUnitCol = getSourceUnitCol();
        String[] split = sourceUnitCol.split("\\.");
        entrySourceUnitCol = split[split.length - 1];
        Map<String, Object> result = executeFirstSameUnit(schemeContextConfig, candidateQueues, isWhole);
        int count = (int) result.getOrDefault(COUNT, 0);
        // Only a zero total is treated as failure. The message is chosen in a fixed order: first
        // no qualifying declaration, then pairings were found but all were rejected, and finally
        // the default case of no usable unit conversion.
        if (count == 0) {
            logger.info("logflag:核销失败，没有合适的单位换算关系或换汇成本计算超出限制。");
            if (isMylajZero) {
                throw new KDBizException(ResManager.loadKDString("核销失败，美元离岸价不能为0，请先计算出口报关单的美元离岸价。",
                        "CktsScqyWriteOffStrategy_1", "mpscmm-mscommon-writeoff", new Object[0]));
            }
            if (isMatch) {
                throw new KDBizException(ResManager.loadKDString( "核销失败，换汇成本计算超出限制。",
                        "CktsScqyWriteOffStrategy_2", "mpscmm-mscommon-writeoff", new Object[0]));
            }
            throw new KDBizException(ResManager.loadKDString("核销失败，核销单据存在计量单位不一致的场景，请先维护通用单位换算系数。",
                    "CktsScqyWriteOffStrategy_3", "mpscmm-mscommon-writeoff", new Object[0]));
        }
        long endTime = System.currentTimeMillis();
        logger.info("logflag:结束出口退税核销（生产企业）核销,整体执行,cost:{}ms", endTime - startTime);
    }

    /**
     * Reads mylaj as a BigDecimal from each object without removing it from the queue. The first
     * value that is zero or negative throws.
     */
    private void validExport(IWriteOffQueue writeOffQueue) {
        List<WriteOffObjectBase> writeOffObjectBases = writeOffQueue.peekAll();
        for (WriteOffObjectBase poll : writeOffObjectBases) {
            BigDecimal mylaj = (BigDecimal) poll.getValue("mylaj");
            if (mylaj.compareTo(BigDecimal.ZERO) <= 0) {
                throw new KDBizException(ResManager.loadKDString("美元离岸价大于0才能核销，存在不符合条件的数据，请重新选择。",
                        "CktsScqyWriteOffStrategy_5", "mpscmm-mscommon-writeoff", new Object[0]));
            }
        }
    }

    /**
     * Returns a map whose "count" entry execute tests against zero. Phase one pairs declaration
     * and invoice buckets that share a unit name. Phase two pools everything still unmatched and
     * runs a single mixed-unit pass, which only happens while the running count is below
     * LIMIT_COUNT.
     */
    private Map<String, Object> executeFirstSameUnit(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues, boolean isWhole) {
        long startTime = System.currentTimeMillis();
        logger.info("logflag:开始出口退税核销（生产企业）核销,执行单位相同优先核销");
        int count = 0;
        Map<String, Object> result = new HashMap<>();
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            // Uses the scheme's own whole flag, not the isWhole result, to decide whether to
            // reorder each queue with sortByWhole before splitting.
            if (schemeContextConfig.isWhole()) {
                writeOffQueue.sortByWhole();
            }
        }
        HashMap<Long, String> exportUnitIdMap = new HashMap<>();
        // 分组
        List<Map<String, IWriteOffQueue>> splitData = splitDataByUnit(candidateQueues, exportUnitIdMap);
        Map<String, IWriteOffQueue> queueMapEx = splitData.get(exportIndex);
        List<IWriteOffQueue> multiUnitQueues = new ArrayList<>(2);
        multiUnitQueues.add(new WriteOffObjectQueue());
        multiUnitQueues.add(new WriteOffObjectQueue());
        // 发票的单位名称集合
        HashSet<String> invoiceUnitNameSet = new HashSet<>();
        invoiceUnitNameSet.addAll(splitData.get(simIndex).keySet());
        // A declaration unit is kept only if the cache gives a rate from at least one invoice unit
        // name. Otherwise its whole bucket is removed from the declaration map and takes part in
        // neither phase.
        for (Map.Entry<Long, String> entry : exportUnitIdMap.entrySet()) {
            Long unitid = entry.getKey();
            String unitname = entry.getValue();
            boolean canConvert = false;
            for (String invoiceUnitName : invoiceUnitNameSet) {
                BigDecimal unitRateFromCache = TaxcWriteOffUtil.getUnitRateFromCache(invoiceUnitName, unitname, unitid);
                if (unitRateFromCache != null) {
                    canConvert = true;
                }
            }
            if (!canConvert) {
                queueMapEx.remove(unitname);
            }
        }
        Iterator<Map.Entry<String, IWriteOffQueue>> iterator = queueMapEx.entrySet().iterator();
        // 没有相同执行单位的核销，放到多执行单位队列中
        while (iterator.hasNext()) {
            Map.Entry<String, IWriteOffQueue> next = iterator.next();
            String key = next.getKey();
            // A declaration bucket whose unit name has no invoice bucket of the same name goes
            // straight to the mixed-unit declaration queue, so only shared names remain for phase
            // one.
            if (!splitData.get(simIndex).containsKey(key)) {
                multiUnitQueues.get(0).addAll(next.getValue().peekAll());
                iterator.remove();
            }
        }

        logger.info("logflag:每组单位先核销 start");
        Map<String, IWriteOffQueue> exportMap = splitData.get(exportIndex);
        Map<String, IWriteOffQueue> simMap = splitData.get(simIndex);
        // Because exportMap is the same map that was filtered above, the loop only visits
        // convertible units that also have an invoice bucket. The limit is checked only before
        // each group starts.
        for (Map.Entry<String, IWriteOffQueue> entry : exportMap.entrySet()) {
            if (count >= LIMIT_COUNT)
                break;
            String sameUnit = entry.getKey();
            IWriteOffQueue exportQueue = entry.getValue();
            IWriteOffQueue simQueue = simMap.get(sameUnit);
            if (exportQueue == null || exportQueue.isEmpty()
                    || simQueue == null || simQueue.isEmpty())
                continue;
            List<IWriteOffQueue> queueList = new ArrayList<>();
            queueList.add(exportQueue);
            queueList.add(simQueue);
            // Passes mergeData as true, so after each group the pieces split off the same bill
            // line are summed back into a single object in both bucket queues before phase two
            // collects them.
            result = executeMulUnit(schemeContextConfig, queueList, isWhole, true);
            count += (int) result.getOrDefault(COUNT, 0);
        }
        logger.info("logflag:每组单位先核销 end");
        // 不同的单位核销
        logger.info("logflag:不同单位核销 start");
        long diffStartTime = System.currentTimeMillis();
        // Leftovers from every bucket are appended by index, so declarations join
        // multiUnitQueues[0] and invoices join multiUnitQueues[1], after the unmatched
        // declarations moved there earlier.
        if (count < LIMIT_COUNT) {
            for (int i = 0; i < splitData.size(); i++) {
                Map<String, IWriteOffQueue> queueMap = splitData.get(i);
                for (IWriteOffQueue queue : queueMap.values()) {
                    if (!queue.isEmpty())
                        multiUnitQueues.get(i).addAll(queue.peekAll());
                }
            }
            result = executeMulUnit(schemeContextConfig, multiUnitQueues, isWhole, false);
            count += (int) result.getOrDefault(COUNT, 0);
            // Only this branch stores the combined total. If phase two is skipped, the returned
            // map is the last group's result, which is still non-zero because that group pushed
            // the count to the limit.
            result.put(COUNT, count);
        }
        long diffEndTime = System.currentTimeMillis();
        logger.info("logflag:不同单位核销 end,cost:{}ms", diffEndTime - diffStartTime);
        logger.info("logflag:结束出口退税核销（生产企业）核销,执行单位相同优先核销,cost:{}ms", diffEndTime - startTime);
        return result;
    }


    // 报关单队列每次取一条，与发票队列匹配核销
    private Map<String, Object> executeMulUnit(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues, boolean isWhole, boolean mergeData) {
        // Takes one qualifying declaration at a time and repeatedly pairs it with invoices until
        // the declaration or the invoices run out, or LIMIT_COUNT records are reached. Pairings
        // that fail the plugin check are set aside, and at the end leftovers are put back into the
        // caller's queues so later passes can retry them.
        long startTime = System.currentTimeMillis();
        logger.debug("logflag:开始出口退税核销（生产企业）核销,执行单位不统一的情况");
        Map<String, Object> reulst = new HashMap<>(4);
        int count = 0;
        // When either queue is empty, the method returns a count of 0 and leaves the queues
        // untouched.
        if (isCompleted(candidateQueues)) {
            reulst.put(COUNT, count);
            return reulst;
        }
        IDataEntityProperty simUnitProp = null;
        IDataEntityProperty simIdProp = null;
        // The invoice property descriptors are taken from the head object of the sim_vatinvoice
        // queue. They are then used for fast reads of unit and id on every invoice.
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            String billType = getBillType(writeOffQueue);
            if ("sim_vatinvoice".equals(billType)) {
                simUnitProp = (IDataEntityProperty) writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("unit");
                simIdProp = (IDataEntityProperty) writeOffQueue.peek().getWriteOffObject().getDataEntityType().getProperties().get("id");
            }
            if (logger.isDebugEnabled()) {
                List<Object> collect = writeOffQueue.peekAll().stream().map(WriteOffObjectBase::getWriteOffObjectPk).collect(Collectors.toList());
                logger.debug("logflag:开始出口退税核销（生产企业）核销,执行单位不统一的情况,核销队列数据:" + JSONObject.toJSONString(collect));
            }
            logger.info("logflag:开始出口退税核销（生产企业）核销,执行单位不统一的情况,{}队列的数据长度为{}", billType + " ", writeOffQueue.size());

        }
        // Both descriptors are filled together, so this throws only when no queue starts with an
        // invoice.
        if (simIdProp == null && simUnitProp == null) {
            throw new KDBizException(ResManager.loadKDString("核销失败，不存在发票的id和单位列。",
                    "CktsScqyWriteOffStrategy_4", "mpscmm-mscommon-writeoff", new Object[0]));
        }
        WriteOffTypeConfig typeConfig = getTypeConfig();
        WriteOffTypeContext snapShootHolder = getSnapShootHolder();
        // 校验不通过的发票，最后放回发票队列
        IWriteOffQueue simPool = new WriteOffObjectQueue();
        IWriteOffQueue exportQueue = candidateQueues.get(0);
        IWriteOffQueue simQueue = candidateQueues.get(1);
        List<IWriteOffQueue> queueList = new ArrayList<>();
        // 第一个位置放当前的报关单
        queueList.add(new WriteOffObjectQueue());
        // The invoice queue is shared by reference, so invoices consumed or put back by
        // pickDiffUnitWriteOffObjects act directly on candidateQueues[1].
        queueList.add(simQueue);
        int loopCount = 0;
        WriteOffObjectQueue exportNoMatchQueue = new WriteOffObjectQueue();
        WriteOffObjectQueue rimNoMatchQueue = new WriteOffObjectQueue();
        // The condition is checked before each declaration is taken, so a declaration that was
        // already started is finished before the limit stops further work.
        while (!exportQueue.isEmpty() && count < LIMIT_COUNT) {
            // 取出一条报关单执行核销
            WriteOffObjectBase export = pollExportEntry(exportQueue);
            // A null result means pollExportEntry drained the queue without finding a match.
            // exportQueue is then empty and the loop ends on its next check.
            if (export == null)
                continue;
            queueList.get(0).add(export);
            while (!isCompleted(queueList) && count < LIMIT_COUNT) {
                // 从各个队列中出对象匹配
                List<IWriteOffQueue> writeOffQueues = pickDiffUnitWriteOffObjects(schemeContextConfig, queueList, isWhole, exportNoMatchQueue, rimNoMatchQueue, simUnitProp, simIdProp);
                // An empty side means no positive quantity could be paired, so work on this
                // declaration ends.
                Optional<IWriteOffQueue> first = writeOffQueues.stream().filter(IWriteOffQueue::isEmpty).findFirst();
                if (first.isPresent())
                    break;
                loopCount++;
                isMatch = Boolean.TRUE;
                // The snapshot is taken before writeOffRecord, so that the quantities can be
                // restored if the plugin check rejects the record.
                List<IWriteOffQueue> copyQueues = copyQueues(writeOffQueues);
                String wbDetail = null;
                WriteOffRecordMapper recordBill = writeOffRecord(writeOffQueues, wbDetail, schemeContextConfig);
                // checkWithoutException decides without throwing. A false result rejects only this
                // pairing, and the loop goes on with whatever remains of the declaration.
                boolean checkWithoutException = WfPluginExtFactory.checkWithoutException(recordBill.getRecordBill(), typeConfig);
                if (checkWithoutException) {
                    recordBill.getRecordBill().set("type", TaxcWriteOffUtil.WF_MODEL_MAP.get(schemeContextConfig.getWfMode()));
                    snapShootHolder.addRecordBill(recordBill);
                    count++;
                }
                // 校验不通过
                else {
                    logger.debug("logflag:WfPluginExtFactory.check,false");
                    // On rejection, the declaration part returns to the current slot for another
                    // attempt. The invoice part is parked in simPool so that the same invoices are
                    // not offered again for this declaration.
                    queueList.get(0).addAll(copyQueues.get(0).peekAll());
                    simPool.addAll(copyQueues.get(1).peekAll());
                    continue;
                }
            }
            // Declarations are never routed to rimNoMatchQueue here, because reInQueue is always
            // called with recordExport true, so this clear only empties its object list.
            rimNoMatchQueue.peekAll().clear();
            // Whatever quantity of the declaration is still unpaired is held back until the outer
            // loop ends. It is then re-queued, which stops it from being picked again in this
            // call.
            exportNoMatchQueue.addAll(queueList.get(0).peekAll());
            queueList.get(0).peekAll().clear();
        }
        // Unmatched declarations and rejected invoices return to the caller's queues, so
        // executeFirstSameUnit's phase two can collect them.
        exportQueue.addAll(exportNoMatchQueue.peekAll());
        simQueue.addAll(simPool.peekAll());
        if (mergeData)
            candidateQueues.forEach(this::mergeData);
        reulst.put(COUNT, count);
        long endTime = System.currentTimeMillis();
        logger.info("logflag:结束出口退税核销（生产企业）核销,执行单位不统一的情况,cost:{}ms,循环：{}次", endTime - startTime, loopCount);
        return reulst;
    }

    // 合并相同单据的核销数量
    private void mergeData(IWriteOffQueue candidateQueue) {
        // Groups objects by write-off bill pk plus the object's pk, and keeps the first object of
        // each group with its quantity replaced by the group's sum. For example, pieces of 20 and
        // 30 from one line become a single object of 50. The queue is then refilled in the
        // grouping map's iteration order, not in the original order.
        List<WriteOffObjectBase> queueList = new ArrayList<>(32);
        // 先按照两个条件分组
        Map<String, List<WriteOffObjectBase>> map = candidateQueue
                .peekAll()
                .stream()
                .filter(a -> a != null)
                .collect(Collectors.groupingBy(a -> String.format("%s_%s", a.getWfBillPk(), a.getPkValue())));
        for (Map.Entry<String, List<WriteOffObjectBase>> entry : map.entrySet()) {
            List<WriteOffObjectBase> values = entry.getValue();
            WriteOffObjectBase writeOffObjectBase = values.get(0);
            // 将相同对象的核销数量相加
            BigDecimal reduce = values.stream().map(WriteOffObjectBase::getWriteOffNumber).reduce(BigDecimal.ZERO, BigDecimal::add);
            // 赋值为核销数量
            writeOffObjectBase.setWriteOffNumber(reduce);
            queueList.add(writeOffObjectBase);
        }
        // 清空原始队列，增加合并后的队列
        candidateQueue.peekAll().clear();
        candidateQueue.addAll(queueList);
    }

    /**
     * Each copy is a new queue that holds the same object references, so the list contents are
     * copied but the objects are not duplicated.
     */
    private List<IWriteOffQueue> copyQueues(List<IWriteOffQueue> writeOffQueues) {
        List<IWriteOffQueue> copyQueues = new ArrayList<>(4);
        for (IWriteOffQueue writeOffQueue : writeOffQueues) {
            WriteOffObjectQueue copyQueue = new WriteOffObjectQueue();
            copyQueue.addAll(writeOffQueue.peekAll());
            copyQueues.add(copyQueue);
        }
        return copyQueues;
    }

    /**
     * Empties each candidate queue and returns one LinkedHashMap per queue, in the same order,
     * mapping a unit name to its objects so that first-seen unit order is kept. It also records
     * each declaration unit id with the first name seen for it, and executeFirstSameUnit uses this
     * for the conversion check.
     */
    private List<Map<String, IWriteOffQueue>> splitDataByUnit(List<IWriteOffQueue> candidateQueues, HashMap<Long, String> exportUnitIdMap) {
        long startTime = System.currentTimeMillis();
        logger.info("logflag:出口退税核销（生产企业） splitDataByUnit start");
        List<Map<String, IWriteOffQueue>> splitData = new ArrayList<>(4);
        IDataEntityProperty rimUnitProp = null;
        IDataEntityProperty simUnitProp = null;
        // 按照单位分组
        for (IWriteOffQueue candidateQueue : candidateQueues) {
            LinkedHashMap<String, IWriteOffQueue> map = new LinkedHashMap<>();
            while (!candidateQueue.isEmpty()) {
                WriteOffObjectBase poll = candidateQueue.poll();
                String billType = getBillType(poll);
                String unitName = null;
                // Declarations take their unit from entrySourceUnitCol and its ".name" sub-value,
                // while invoices use their own "unit" text field.
                if ("tdm_export_declaration".equals(billType)) {
                    unitName = (String) poll.getValue(entrySourceUnitCol + ".name");
                    Long id = (Long) poll.getValue(entrySourceUnitCol);
                    exportUnitIdMap.putIfAbsent(id, unitName);
                } else if ("sim_vatinvoice".equals(billType)) {
                    unitName = (String) poll.getValue("unit");
                }
                // An object whose unit name is null, or whose bill type is neither of the two, is
                // not placed in any bucket and so drops out of this run.
                if (unitName != null) {
                    IWriteOffQueue orDefault = map.getOrDefault(unitName, new WriteOffObjectQueue());
                    orDefault.add(poll);
                    map.put(unitName, orDefault);
                }
            }
            splitData.add(map);
        }
        logger.info("logflag:出口退税核销（生产企业） splitDataByUnit end,cost:{}ms", System.currentTimeMillis() - startTime);
        return splitData;
    }


    /**
     * Returns true as soon as any queue is empty, because a pairing needs at least one object from
     * each side.
     */
    @Override
    public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
        // 每个队列都必须有数据，缺一不可
        for (IWriteOffQueue candidateQueue : candidateQueues) {
            if (candidateQueue.isEmpty()) {
                logger.info("logflag:不存在可配对的核销对象");
                return true;
            }
        }
        logger.debug("logflag:存在可配对的核销对象");
        return false;
    }


    /**
     * Returns null. Selection in this strategy goes through pickDiffUnitWriteOffObjects.
     */
    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        return null;
    }

    // 根据队列取出核销数据
    private IWriteOffQueue pollQueue(IWriteOffQueue candidateQueue, boolean isWhole, BigDecimal needWriteOffNumber, Map<String, BigDecimal> rateMap, IDataEntityProperty simIdProp) {
        // 根据不同单据类型进行处理
        String billType = getBillType(candidateQueue);
        // Takes up to needWriteOffNumber, measured in declaration units, from a selected queue.
        // Whatever is not taken stays in candidateQueue for reInQueue. An empty queue has no bill
        // type and gives back an empty result.
        IWriteOffQueue writeOffQueue = new WriteOffObjectQueue();
        if (StringUtils.isNotEmpty(billType)) {
            if ("tdm_export_declaration".equals(billType)) {
                // Declarations are cut by the queue's own pollQueue, which respects the whole
                // flag.
                writeOffQueue = candidateQueue.pollQueue(isWhole, needWriteOffNumber);
            }
            // 进项
            else if ("sim_vatinvoice".equals(billType)) {
                // Invoices are taken whole until the next one would go over the need. That one is
                // then split, so the loop ends through the split branch or once the converted
                // total equals the need.
                BigDecimal queueWfNumber = BigDecimal.ZERO;
                while (!candidateQueue.isEmpty() || queueWfNumber.compareTo(needWriteOffNumber) < 0) {
                    WriteOffObjectBase poll = candidateQueue.poll();
                    Long id = (Long) simIdProp.getValueFast(poll.getWriteOffObject());
                    BigDecimal unitRate = rateMap.get(billType + id);
                    // 逻辑数量
                    BigDecimal originalNumber = WriteOffObjectManager.getLogicWriteOffNumber(poll);
                    // rateMap holds the rate cached for this invoice in
                    // pickDiffUnitWriteOffObjects, keyed by "sim_vatinvoice" plus the invoice id.
                    BigDecimal canWONumber = originalNumber.multiply(unitRate);
                    BigDecimal temp = queueWfNumber.add(canWONumber);
                    // Example: need 100 with invoices of 30 and 40 at rate 2. The first adds 60
                    // and is taken whole. The second would reach 140, so lastNeed is 40, the clone
                    // gets 40 / 2 = 20 and the original keeps 40 - 20 = 20.
                    if (temp.compareTo(needWriteOffNumber) > 0) {
                        BigDecimal lastNeed = needWriteOffNumber.subtract(queueWfNumber);
                        // 绝对数量
                        BigDecimal planWriteOffNumber = lastNeed.divide(unitRate, 10, 4);
                        BigDecimal returnWriteOffNumber = originalNumber.subtract(planWriteOffNumber);
                        WriteOffObjectBase planWriteOffObject = poll.clone();
                        WriteOffObjectManager.setLogicWriteOffNumber(planWriteOffObject, planWriteOffNumber);
                        writeOffQueue.add(planWriteOffObject);
                        // The original keeps only the unplanned rest and goes back to the tail of
                        // the candidate queue, while its clone carries the planned amount.
                        WriteOffObjectManager.setLogicWriteOffNumberNotAss(poll, returnWriteOffNumber, planWriteOffObject.getWriteOffValues());
                        candidateQueue.add(poll);
                        break;
                    }
                    else {
                        // Invoices consumed in full are flagged complete before being added to the
                        // result.
                        poll.setWfComplete(true);
                        writeOffQueue.add(poll);
                        queueWfNumber = temp;
                    }
                }
            }
        }
        return writeOffQueue;
    }

    /**
     * Builds one selected queue per candidate queue, in the same order. Slot 0 holds the single
     * current declaration. Slot 1 holds invoices with a known rate to that declaration's unit,
     * taken until their converted total covers the declaration. Both are then cut to the smaller
     * amount by pollQueue, and the remainders go back through reInQueue.
     */
    private List<IWriteOffQueue> pickDiffUnitWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues, boolean isWhole,WriteOffObjectQueue exportNoMatchQueue,WriteOffObjectQueue rimNoMatchQueue,IDataEntityProperty simUnitProp,IDataEntityProperty simIdProp) {
        long startTime = System.currentTimeMillis();
        logger.info("logflag:出口出口退税核销（生产企业） pickWriteOffObjects start");
        List<IWriteOffQueue> selectedQueues = new ArrayList<>(10);
        // Integer.MAX_VALUE serves as the starting value for the minimum search further down.
        BigDecimal needWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
        BigDecimal exportWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
        // 采购发票的核销量换算到报关单上的逻辑核销量，找到最小值
        BigDecimal simWrirteOffNumber = BigDecimal.ZERO;
        Map<String, BigDecimal> rateMap = new HashMap<>();
        Long targetUnitId = null;
        String targetUnitName = null;
        // Maps each non-empty queue's bill type to that queue, so reInQueue can find where
        // remainders belong.
        Map<String, IWriteOffQueue> queuesMap = new HashMap<>();
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            String billType = getBillType(writeOffQueue);
            if (StringUtils.isNotEmpty(billType)) {
                queuesMap.put(billType, writeOffQueue);
            }
        }
        for (IWriteOffQueue candidateQueue : candidateQueues) {
            // 单据类型
            String billType = getBillType(candidateQueue);
            IWriteOffQueue curCanWfQueue = new WriteOffObjectQueue();
            // 取出第一条报关单
            if (StringUtils.isNotEmpty(billType) && "tdm_export_declaration".equals(billType)) {
                // The declaration is handled first because the invoice branch needs its unit id
                // and name. If no qualifying declaration is found, targetUnitId stays null and no
                // invoice is selected.
                WriteOffObjectBase poll = pollExportEntry(candidateQueue);
                if (poll != null) {
                    curCanWfQueue.add(poll);
                    targetUnitId = (Long) poll.getValue(entrySourceUnitCol);
                    targetUnitName = (String) poll.getValue(entrySourceUnitCol + ".name");
                    exportWriteOffNumber = poll.getWriteOffNumber();
                }
            }
            else if ("sim_vatinvoice".equals(billType)) {
                long traverseStart = System.currentTimeMillis();
                logger.debug("logflag:出口退税核销（生产企业） pickWriteOffObjects traverse {} queue start", billType);
                BigDecimal queueWfSum = BigDecimal.ZERO;
                // 取对应的进项
                if (targetUnitId != null) {
                    IWriteOffQueue curNoCanWfQueue = new WriteOffObjectQueue();
                    // Stops as soon as the converted invoice total reaches the declaration's
                    // quantity, or when the queue is empty.
                    while (candidateQueue.size() > 0 && queueWfSum.compareTo(exportWriteOffNumber) < 0) {
                        WriteOffObjectBase writeOffObjectBase = candidateQueue.peek();
                        String invoiceUnit = (String) simUnitProp.getValueFast(writeOffObjectBase.getWriteOffObject());
                        // The rate converts an invoice quantity into the declaration's unit. For
                        // example, invoice quantity 30 at rate 2 counts as 60 toward the
                        // declaration.
                        BigDecimal unitRate = TaxcWriteOffUtil.getUnitRateFromCache(invoiceUnit, targetUnitName, targetUnitId);
                        if (unitRate != null) {
                            writeOffObjectBase = candidateQueue.poll();
                            BigDecimal originalNumber = WriteOffObjectManager.getLogicWriteOffNumber(writeOffObjectBase);
                            BigDecimal canWONumber = originalNumber.multiply(unitRate);
                            Long id = (Long) simIdProp.getValueFast(writeOffObjectBase.getWriteOffObject());
                            rateMap.put(billType + id, unitRate);
                            curCanWfQueue.add(writeOffObjectBase);
                            queueWfSum = queueWfSum.add(canWONumber);
                        }
                        // 发票没有单位，直接丢弃
                        else if (StringUtils.isEmpty(invoiceUnit)) {
                            // The invoice is polled and not kept anywhere, so it leaves the queue
                            // for good.
                            candidateQueue.poll();
                        }
                        else {
                            // 暂时保存到不能核销的队列，重新放回候选队列
                            curNoCanWfQueue.add(candidateQueue.poll());
                        }
                    }
                    // Invoices whose unit has no rate go back to the tail of the queue, after the
                    // ones that were not examined.
                    candidateQueue.addAll(curNoCanWfQueue.peekAll());
                    logger.debug("logflag:出口退税核销（生产企业） pickWriteOffObjects traverse {} queue end,cost:{}ms", billType, System.currentTimeMillis() - traverseStart);
                }
                // Without a declaration this remains zero, and the zero need that follows makes
                // every returned queue empty.
                simWrirteOffNumber = queueWfSum;
            }
            selectedQueues.add(curCanWfQueue);
        }
        // Takes the value of smaller absolute size. Example: declaration 100 and converted
        // invoices 140 give a need of 100, while declaration 100 and invoices 60 give 60.
        for (BigDecimal writeOffNumber : Arrays.asList(exportWriteOffNumber, simWrirteOffNumber)) {
            if (writeOffNumber.abs().compareTo(needWriteOffNumber.abs()) < 0)
                needWriteOffNumber = writeOffNumber;
        }
        List<IWriteOffQueue> finalQueues = new ArrayList<>(10);
        for (IWriteOffQueue candidateQueue : selectedQueues) {
            // When the need is not positive, everything selected is put back and an empty queue
            // takes its slot, so the caller's empty-queue test ends the pairing.
            if (needWriteOffNumber.compareTo(BigDecimal.ZERO) > 0) {
                IWriteOffQueue writeOffQueue = pollQueue(candidateQueue, isWhole, needWriteOffNumber, rateMap, simIdProp);
                finalQueues.add(writeOffQueue);
               // Whatever pollQueue left in the selected queue is returned to its original queue.
               reInQueue(queuesMap, rateMap, candidateQueue, true,simIdProp,exportNoMatchQueue,rimNoMatchQueue);
            }
            else {
               reInQueue(queuesMap, rateMap, candidateQueue, true,simIdProp,exportNoMatchQueue,rimNoMatchQueue);
                finalQueues.add(new WriteOffObjectQueue());
            }
        }
        logger.info("logflag:出口退税核销（生产企业） pickWriteOffObjects end,cost:{}ms", System.currentTimeMillis() - startTime);
        return finalQueues;
    }

    // 取出一条可以核销的报关单
    private WriteOffObjectBase pollExportEntry(IWriteOffQueue candidateQueue) {
        // Polls and discards heads until it finds an object with a positive mylaj and a positive
        // write-off quantity. Discarded objects do not return to the queue.
        WriteOffObjectBase poll = candidateQueue.poll();
        while (poll != null) {
            // 美元离岸价大于0且核销数量大于0
            BigDecimal mylaj = (BigDecimal) poll.getValue("mylaj");
            if (mylaj.compareTo(BigDecimal.ZERO) > 0 && poll.getWriteOffNumber().compareTo(BigDecimal.ZERO) > 0 )
                break;
            poll = candidateQueue.poll();
        }
        // Running out of objects sets isMylajZero. This happens whether the queue was already
        // empty or every remaining object failed the test.
        if (poll == null)
            isMylajZero = Boolean.TRUE;
        return poll;
    }

    // 单据重新放回队列
    private void reInQueue(Map<String, IWriteOffQueue> queuesMap, Map<String, BigDecimal> rateMap, IWriteOffQueue restQueue, boolean recordExport,IDataEntityProperty simIdProp,WriteOffObjectQueue exportNoMatchQueue,WriteOffObjectQueue rimNoMatchQueue) {
        // Puts a selected queue's leftovers back by bill type. Invoices always go back to their
        // original queue. For rim_inv_special and declarations, recordExport chooses between the
        // original queue and the matching no-match queue. Nothing happens for an empty queue or
        // when simIdProp is null.
        long startTime = System.currentTimeMillis();
        logger.debug("logflag:出口退税核销（生产企业） pickWriteOffObjects reInQueue start");
        String billType = getBillType(restQueue);
        if (StringUtils.isNotEmpty(billType) && simIdProp != null) {
            IWriteOffQueue originalQueue = queuesMap.get(billType);
            if ("sim_vatinvoice".equals(billType)) {
                originalQueue.addAll(restQueue.peekAll());
            }
            else if ("rim_inv_special".equals(billType)) {
                if(recordExport)
                originalQueue.addAll(restQueue.peekAll());
                else
                    rimNoMatchQueue.addAll(restQueue.peekAll());
            }
            else if ("tdm_export_declaration".equals(billType)) {
                if (recordExport)
                    originalQueue.addAll(restQueue.peekAll());
                else
                    exportNoMatchQueue.addAll(restQueue.peekAll());
            }
        }
        logger.debug("logflag:出口退税核销（生产企业） pickWriteOffObjects reInQueue end,cost:{}ms", System.currentTimeMillis() - startTime);
    }

    /**
     * Reads the bill type from the head object's bill config. An empty queue gives null, which
     * callers use to skip empty queues.
     */
    private String getBillType(IWriteOffQueue candidateQueue) {
        WriteOffObjectBase peekOne = candidateQueue.peek();
        if (peekOne != null) {
            WriteOffBillConfig writeOffBillConfig = getBillConfig(peekOne);
            return writeOffBillConfig.getBillType();
        }
        return null;
    }

    private String getBillType(WriteOffObjectBase peekOne) {
        WriteOffBillConfig writeOffBillConfig = getBillConfig(peekOne);
        return writeOffBillConfig.getBillType();
    }

    /**
     * Mode "2" is whole if manual-whole is set or any queue head is flagged whole. Mode "3" is
     * never whole. Any other mode, and mode "2" when neither test passed, is whole only when the
     * scheme is whole and a queue head is flagged whole.
     */
    private boolean isWhole(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> writeOffQueues) {
        if ("2".equals(schemeContextConfig.getWfMode())) {
            if (schemeContextConfig.isManualWhole()) {
                return true;
            }
            if (queueIsWhole(writeOffQueues)) {
                return true;
            }
        }
        if ("3".equals(schemeContextConfig.getWfMode())) {
            return false;
        }
        if (schemeContextConfig.isWhole()) {
            if (queueIsWhole(writeOffQueues)) {
                return true;
            }
        }
        return false;
    }

    private boolean queueIsWhole(List<IWriteOffQueue> writeOffQueues) {
        for (IWriteOffQueue writeOffQueue : writeOffQueues) {
            // Only the head object of each queue is checked, which assumes every queue is
            // non-empty.
            boolean flag = writeOffQueue.peek().getWhole();
            if (flag) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the bill config by the pk of the object's write-off bill entity, within the current
     * type config.
     */
    private WriteOffBillConfig getBillConfig(WriteOffObjectBase writeOffObject) {
        return getTypeConfig().getBillConfigsById((Long) writeOffObject.getWfBillEntity().getPkValue());
    }

    /**
     * Reads the mapping on the first row of the type config's writeoffbillentry, loads that
     * sbs_billfieldmapping, and returns the source column mapped onto "entry.unit".
     */
    private String getSourceUnitCol() {
        // 获取映射的源字段
        DynamicObjectCollection writeoffbillentry = getTypeConfig().getObj().getDynamicObjectCollection("writeoffbillentry");
        Object mappingid = ((DynamicObject) writeoffbillentry.get(0)).getDynamicObject("wfmapping").get("id");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(mappingid, "sbs_billfieldmapping");
        DynamicObjectCollection colsmap = dynamicObject.getDynamicObjectCollection("colsmap");
        Optional<DynamicObject> targetbillcol = colsmap.stream().filter(a -> "entry.unit".equals(a.getString("targetobjcol"))).findFirst();
        // Throws NoSuchElementException from Optional.get when no mapping row targets
        // "entry.unit".
        return targetbillcol.get().getString("sourcebillcol");
    }
}
