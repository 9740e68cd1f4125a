/*
 * Pairs outsourced purchase receipts (im_ospurinbill) with material requisition-out entries
 * (im_osmaterialreqoutbill) for one write-off round. pickWriteOffObjects sorts the candidate
 * queues into a receipt queue and a requisition queue, then loads component usage ratios and
 * limits from the outsourcing order (sctm_scpo). It checks the head receipt against the summed
 * requisition quantities and moves the matching requisitions into two selection queues, splitting
 * a requisition when it exceeds receipt quantity × ratio. Requisitions are grouped by material in
 * the order-based mode, and by settlement org, supplier and material in the supplier scheme. All
 * working state lives in instance fields that each pick resets, and isCompleted stops the loop
 * once a side runs out.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.model.PurOmOrderSubListInfo;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class PurOmWriteOffStrategy extends AbstractWriteOffStrategy {
    private static final Log logger = LogFactory.getLog(PurOmWriteOffStrategy.class);
    /**
     * Component info keyed by component material id, filled only in the order-based mode; one
     * entry per material, so a later order row for the same material replaces an earlier one.
     */
    private Map<Long,PurOmOrderSubListInfo> subListInfoMap = new HashMap<>(16);
    /**
     * Component info keyed first by order entry id and then by material id, filled only in the
     * supplier mode so each receipt uses only its own order entry's components.
     */
    private Map<Long,Map<Long,PurOmOrderSubListInfo>> supplierListInfoMap = new HashMap<>(16);
    // 参与核销分录 供遍历
    private List<IWriteOffQueue> selectQues = new ArrayList<>(16);
    // 采购队列
    IWriteOffQueue purInQueue = null;
    // 领料队列
    IWriteOffQueue reqOutQueue = null;

    // 用于临时存放参与单据关联的各方单据
    private IWriteOffQueue crtSelectPurInQue = null;
    private IWriteOffQueue crtSelectReqOutQue = null;

    /**
     * Set in pickWriteOffObjects before initInBillInfos runs, which reads it to decide which of
     * the two info maps to fill, so that order of calls must hold.
     */
    private boolean isSupplierWF = false;

    // 入库队列中是否有多张待核销单据
    private boolean isMulUnWfQueue = false;



    /**
     * Asks for extra fields on each bill type: order links and the over-receipt flag on receipts,
     * and the material master id on requisitions, all of which are read later when grouping and
     * splitting.
     */
    @Override
    public Map<String, Set<String>> preparePropKey() {
        Map<String, Set<String>> map = new HashMap<>(8);
        Set<String> osPurinBillFields = new HashSet<>(16);
        osPurinBillFields.add("billentry.isoverreceive");
        osPurinBillFields.add("billentry.mainbillid");
        osPurinBillFields.add("billentry.mainbillentryid");
        osPurinBillFields.add("billentry.srcbillentryseq");
        map.put("im_ospurinbill",osPurinBillFields);

        Set<String> osReqoutBillFields = new HashSet<>(16);
        osReqoutBillFields.add("billentry.srcbillentryseq");
        osReqoutBillFields.add("billentry.material.masterid");
        map.put("im_osmaterialreqoutbill",osReqoutBillFields);

        return map;
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OS_PURIN);
    }

    /**
     * With one queue, the round is done when it is empty; otherwise it is done as soon as either
     * of the first two queues is empty, and queues past index 1 are not looked at.
     */
    @Override
    public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {

        // 只有一个队列时 队列为空即完成
        if(candidateQueues.size() == 1) {
            if(candidateQueues.get(0).isEmpty()) {
                return true;
            }
            return false;
        }

        if(!candidateQueues.get(0).isEmpty() && !candidateQueues.get(1).isEmpty()){
            return false;
        }
        return true;
    }

    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        logger.info("PurOmWriteOffStrategy-进入委外采购核销策略");
        // A lone queue cannot be paired, so it is returned unchanged with no checks or splitting.
        if(candidateQueues.size() == 1) {
            return candidateQueues;
        }

        isSupplierWF = WriteOffTypeIdConst.HXFA_PUR_OMSUPPLILER.compareTo(Long.valueOf(schemeContextConfig.getSchemeId())) == 0;
        
        if(isSupplierWF) {
            return doSupplierWf(candidateQueues);
        }else {
            return doMainBillWf(candidateQueues);
        }
    }

    /**
     * Classifies queues by the entity name of each head element; any queue that is not a receipt
     * queue becomes the requisition queue. If either side is missing, selectQues stays empty and
     * both callers return null.
     */
    private void initCrtSelectQueue(List<IWriteOffQueue> candidateQueues) {

        crtSelectPurInQue = null;
        crtSelectReqOutQue = null;
        purInQueue = null;
        reqOutQueue = null;
        selectQues.clear();

        for (IWriteOffQueue candidateQueue : candidateQueues) {
            String entityKey = candidateQueue.peek().getWFBillEntityName();
            if("im_ospurinbill".equals(entityKey)) {
                purInQueue = candidateQueue;
            }else {
                reqOutQueue = candidateQueue;
            }
        }

        if(purInQueue == null || reqOutQueue == null) {
            return;
        }

        // True when more than one receipt waits; then the over-receipt and closed-row shortcuts
        // are off and each receipt only takes its ratio share of requisitions.
        isMulUnWfQueue = purInQueue.size()>1;

        // The selection queues come from simpleClone and are filled below; selectQues keeps
        // receipt first and requisition second, and that list is the round's result.
        crtSelectPurInQue = purInQueue.simpleClone();
        crtSelectReqOutQue = reqOutQueue.simpleClone();

        selectQues.add(crtSelectPurInQue);
        selectQues.add(crtSelectReqOutQue);

    }

    /**
     * Runs the order-based mode: sums requisitions per material, checks the head receipt, then for
     * each order component takes all or part of that material's requisitions.
     */
    private List<IWriteOffQueue> doMainBillWf(List<IWriteOffQueue> candidateQueues) {

        // 初始化 委外订单用料 信息
        initInBillInfos(candidateQueues);
        // 初始化临时核销队列
        initCrtSelectQueue(candidateQueues);

        if(selectQues.isEmpty()) {
            return null;
        }
        // 按物料汇总领料出库核销数
        Map<Long,BigDecimal> matAndSumWfNumMap = new HashMap<>(16);
        // Totals requisition quantities per material master id; for example, two requisitions of
        // one material with 30 and 20 give 50.
        for (WriteOffObjectBase reqOutWfObjBase : reqOutQueue.peekAll()) {
            BigDecimal reqWfNum = reqOutWfObjBase.getWriteOffNumber();
            DynamicObject reqOutWfObj = reqOutWfObjBase.getWriteOffObject();
            Long reqMatId = reqOutWfObj.getLong("material.masterid");
            BigDecimal sumWfNum = matAndSumWfNumMap.get(reqMatId);
            if(sumWfNum == null) {
                sumWfNum = reqWfNum;
            }else {
                sumWfNum = sumWfNum.add(reqWfNum);
            }
            matAndSumWfNumMap.put(reqMatId,sumWfNum);
        }
        //领料出库核实委外采购入库
        boolean isPassCheck = doMainWfCheck(matAndSumWfNumMap);
        if(!isPassCheck) {
            logger.info("PurOmWriteOffStrategy-不满足委外采购核销校验");
            // 检查未通过 防止死循环 需要移除该入库单
            WriteOffObjectBase purWfBase = purInQueue.poll();
            purWfBase.setWfComplete(false);
            return null;
        }

        // 委外采购入库核销
        WriteOffObjectBase purInWfObjBase = purInQueue.peek();
        crtSelectPurInQue.add(purInWfObjBase);
        DynamicObject purInDym = purInWfObjBase.getWriteOffObject();

        // 从入库队列中移除
        purInQueue.poll();

        // 该入库单本次参与核销数
        BigDecimal purInWfNum = purInWfObjBase.getWriteOffNumber();

        // 校验通过 按用量比筛选参与核销的领料单 超出部分拆分
        for (Map.Entry<Long, PurOmOrderSubListInfo> entry : subListInfoMap.entrySet()) {

            Long matId = entry.getKey();
            PurOmOrderSubListInfo info = entry.getValue();
            String rowCLoseStatus = info.getRowCloseStatus();
            BigDecimal reqOutSumWfNum = matAndSumWfNumMap.get(matId);
            if(reqOutSumWfNum == null) {
                continue;
            }
            BigDecimal qtyRatio = info.getQtyRatio();
            // 加上用量比
            BigDecimal needWfNum = purInWfNum.multiply(qtyRatio);

            if(reqOutSumWfNum.compareTo(needWfNum) <= 0) {
                doWholeWf(matId);
            }else if(reqOutSumWfNum.compareTo(needWfNum) > 0) {
                // Since && binds tighter than ||, the excess is split when the receipt is not
                // over-received and the row is not closed ("B"), or whenever more receipts wait;
                // otherwise all requisitions of that material go to this last receipt.
                if(!purInDym.getBoolean("isoverreceive") && !"B".equals(rowCLoseStatus) || isMulUnWfQueue) {
                    doPartWf(matId,needWfNum);
                }else {
                    // 超收或行关闭且仅剩一张入库单时 领料全部参与核销
                    doWholeWf(matId);
                }
            }
        }

        // The receipt has already been polled from purInQueue at this point, so it leaves the
        // queue even when null is returned here.
        if(crtSelectReqOutQue.isEmpty() || crtSelectPurInQue.isEmpty()) {
            logger.info("PurOmWriteOffStrategy-参与核销的某一方对列为空");
            return null;
        }

        return selectQues;
    }

    /**
     * Runs the supplier mode; it is the same flow as doMainBillWf but groups requisitions by
     * settlement org, supplier and material, and uses only the components of the receipt's own
     * order entry.
     */
    private List<IWriteOffQueue> doSupplierWf(List<IWriteOffQueue> candidateQueues) {

        // 初始化 委外订单用料 信息
        initInBillInfos(candidateQueues);
        // 初始化临时核销队列
        initCrtSelectQueue(candidateQueues);

        if(selectQues.isEmpty()) {
            return null;
        }
        // 按结算组织、供应商、物料汇总领料出库核销数
        Map<String,BigDecimal> supMatSumWfNumMap = new HashMap<>(16);
        // The requisition key uses settleorg, while the receipt side uses entrysettleorg, so these
        // two values must match for the keys to meet.
        for (WriteOffObjectBase reqOutWfObjBase : reqOutQueue.peekAll()) {
            BigDecimal reqWfNum = reqOutWfObjBase.getWriteOffNumber();
            DynamicObject reqOutWfObj = reqOutWfObjBase.getWriteOffObject();
            Long reqMatId = reqOutWfObj.getLong("material.masterid");
            Long orgId = reqOutWfObj.getLong("settleorg");
            Long supId = reqOutWfObj.getLong("supplier");
            String key = buildBillKey(orgId,supId,reqMatId);
            BigDecimal sumWfNum = supMatSumWfNumMap.get(key);
            if(sumWfNum == null) {
                sumWfNum = reqWfNum;
            }else {
                sumWfNum = sumWfNum.add(reqWfNum);
            }
            supMatSumWfNumMap.put(key,sumWfNum);
        }
        //领料出库核实委外采购入库
        boolean isPassCheck = doSupWfCheck(supMatSumWfNumMap);
        // Dropping the head receipt lets the next pick try the following receipt; unlike the
        // order-based mode, setWfComplete is not called here.
        if(!isPassCheck) {
            logger.info("PurOmWriteOffStrategy-不满足委外采购核销校验");
            // 检查未通过 防止死循环 需要移除该入库单
            purInQueue.poll();
            return null;
        }

        // 委外采购入库核销
        WriteOffObjectBase purInWfObjBase = purInQueue.peek();
        crtSelectPurInQue.add(purInWfObjBase);
        // 从入库队列中移除
        purInQueue.poll();

        // 该入库单本次参与核销数
        BigDecimal purInWfNum = purInWfObjBase.getWriteOffNumber();

        DynamicObject purINWfObj = purInWfObjBase.getWriteOffObject();
        Long orgId = purINWfObj.getLong("entrysettleorg");
        Long supId = purINWfObj.getLong("supplier");

        // The receipt's order entry id selects which component ratios apply to it.
        Long orderEntryId = purINWfObj.getLong("mainbillentryid");
        // 校验通过 按用量比筛选参与核销的领料单 超出部分拆分
        Map<Long,PurOmOrderSubListInfo> matListInfoMap = supplierListInfoMap.get(orderEntryId);
        for (Map.Entry<Long, PurOmOrderSubListInfo> entry : matListInfoMap.entrySet()) {

            Long matId = entry.getKey();
            String key = buildBillKey(orgId,supId,matId);

            PurOmOrderSubListInfo info = entry.getValue();
            BigDecimal reqOutSumWfNum = supMatSumWfNumMap.get(key);
            if(reqOutSumWfNum == null) {
                continue;
            }
            BigDecimal qtyRatio = info.getQtyRatio();
            // 加上用量比
            BigDecimal needWfNum = purInWfNum.multiply(qtyRatio);

            if(reqOutSumWfNum.compareTo(needWfNum) <= 0) {
                doWholeSupWf(key);
            }else if(reqOutSumWfNum.compareTo(needWfNum) > 0) {
                // This mode has no over-receipt or closed-row exception, so any excess over the
                // need is always split off.
                doPartSupWf(key,needWfNum);
            }
        }

        if(crtSelectReqOutQue.isEmpty() || crtSelectPurInQue.isEmpty()) {
            logger.info("PurOmWriteOffStrategy-参与核销的某一方对列为空");
            return null;
        }

        return selectQues;
    }

    /**
     * Gathers order and entry ids from every receipt object in all queues, then queries the
     * outsourcing order's component rows (billentry_sub) with ratio, upper and lower base
     * quantities, delivered base quantity and row close status.
     */
    private void initInBillInfos(List<IWriteOffQueue> candidateQueues) {

        subListInfoMap.clear();
        supplierListInfoMap.clear();

        Set<Long> orderIds = new HashSet<>(16);
        Set<Long> orderEntryIds = new HashSet<>(16);

        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            List<WriteOffObjectBase> writeOffObjBases = writeOffQueue.peekAll();
            for (WriteOffObjectBase writeOffObjBase : writeOffObjBases) {

                String entityKey = writeOffObjBase.getWFBillEntityName();

                if(!"im_ospurinbill".equals(entityKey)) {
                    continue;
                }

                DynamicObject wfObj = writeOffObjBase.getWriteOffObject();
                orderIds.add(wfObj.getLong("mainbillid"));
                orderEntryIds.add(wfObj.getLong("mainbillentryid"));

            }
        }

        // Filtering on both header id and entry id keeps out component rows of order entries that
        // no queued receipt refers to.
        QFilter orderQ = new QFilter("id", "in", orderIds);
        orderQ.and("billentry.id","in",orderEntryIds);

        DataSet orderDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sctm_scpo",
                "billentry.id as orderentryid,"+
                        "billentry.rowclosestatus as rowclosestatus,"+
                        "billentry.billentry_sub.qtyratio as qtyratio,"+
                        "billentry.billentry_sub.submaterial as submaterial,"+
                        "billentry.billentry_sub.subbaseqtyup as subbaseqtyup,"+
                        "billentry.billentry_sub.subbaseqtydown as subbaseqtydown,"+
                        "billentry.billentry_sub.subdelbaseqty as subdelbaseqty", orderQ.toArray(), null);

        for (Row row : orderDs) {
            Long entryId = row.getLong("orderentryid");
            Long matId = row.getLong("submaterial");
            PurOmOrderSubListInfo info = new PurOmOrderSubListInfo(
                    matId,
                    row.getBigDecimal("qtyratio"),
                    row.getBigDecimal("subbaseqtyup"),
                    row.getBigDecimal("subbaseqtydown"),
                    row.getBigDecimal("subdelbaseqty"),
                    row.getString("rowclosestatus"));
            if(isSupplierWF) {
                // putIfAbsent creates the inner map once per order entry so that later component
                // rows of the same entry add to it.
                supplierListInfoMap.putIfAbsent(entryId,new HashMap<>(16));
                Map<Long,PurOmOrderSubListInfo > listInfoMap = supplierListInfoMap.get(entryId);
                listInfoMap.put(matId,info);
            }else {
                subListInfoMap.put(matId,info);
            }

        }
    }

    /**
     * Fails when an unclosed component, or any component while more receipts wait, has no
     * requisitions at all. When the requisition total is below the need, this mode compares the
     * order's delivered base quantity with its lower limit. Example: need 20, requisitions 15,
     * delivered 18, lower 16 gives a pass; delivered 14 gives a fail.
     */
    private boolean doMainWfCheck(Map<Long, BigDecimal> matAndSumWfNumMap) {
        WriteOffObjectBase purInWfObjBase = purInQueue.peek();
        BigDecimal purInWfNum = purInWfObjBase.getWriteOffNumber();

        for (Map.Entry<Long, PurOmOrderSubListInfo> entry : subListInfoMap.entrySet()) {
            // 订单行已关闭且入库队列中只有一张单据时 不需要再校验
            Long matId = entry.getKey();
            PurOmOrderSubListInfo info = entry.getValue();
            String rowCLoseStatus = info.getRowCloseStatus();
            // A closed row with a single receipt left is skipped here, which matches the shortcut
            // in doMainBillWf that hands all remaining requisitions to that receipt.
            if("B".equals(rowCLoseStatus) && !isMulUnWfQueue) {
                continue;
            }
            BigDecimal reqOutSumWfNum = matAndSumWfNumMap.get(matId);
            if(reqOutSumWfNum == null) {
                logger.info("PurOmWriteOffStrategy-未获取订单发料信息下的物料对应的领料单，物料id:"+matId);
                return false;
            }
            BigDecimal baseQtyDown = info.getBaseQtyDown();
            BigDecimal delBaseQty = info.getDelBaseQty();
            BigDecimal qtyRatio = info.getQtyRatio();
            BigDecimal needWfNum = purInWfNum.multiply(qtyRatio);
            // 领料数不足需求数时 校验下限
            if(reqOutSumWfNum.compareTo(needWfNum)<0) {
                if(isSupplierWF) {
                    if((reqOutSumWfNum.compareTo(baseQtyDown)<0)){
                        return false;
                    }
                }else {
                    if(delBaseQty.compareTo(baseQtyDown) < 0) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks the head receipt against its own order entry's components by org, supplier and
     * material key. Any component with no requisitions fails. On a shortfall, a manual write-off
     * (not isFlowWriteOff) fails, while a flow write-off passes if the total still reaches the
     * lower limit. Example: need 20, total 15, lower 12 passes in flow mode and fails manually.
     */
    private boolean doSupWfCheck(Map<String, BigDecimal> supMatSumWfNumMap) {
        WriteOffObjectBase purInWfObjBase = purInQueue.peek();
        BigDecimal purInWfNum = purInWfObjBase.getWriteOffNumber();

        DynamicObject purINWfObj = purInWfObjBase.getWriteOffObject();
        Long orgId = purINWfObj.getLong("entrysettleorg");
        Long supId = purINWfObj.getLong("supplier");

        Long orderEntryId = purINWfObj.getLong("mainbillentryid");
        Map<Long,PurOmOrderSubListInfo> matListInfoMap = supplierListInfoMap.get(orderEntryId);
        for (Map.Entry<Long, PurOmOrderSubListInfo> entry : matListInfoMap.entrySet()) {
            Long matId = entry.getKey();
            String key = buildBillKey(orgId,supId,matId);

            PurOmOrderSubListInfo info = entry.getValue();
            BigDecimal reqOutSumWfNum = supMatSumWfNumMap.get(key);
            if(reqOutSumWfNum == null) {
                logger.info("PurOmWriteOffStrategy-未获取订单发料信息下的物料对应的领料单，物料id:"+matId);
                return false;
            }

            BigDecimal baseQtyDown = info.getBaseQtyDown();
            BigDecimal qtyRatio = info.getQtyRatio();
            BigDecimal needWfNum = purInWfNum.multiply(qtyRatio);
            // 领料数不足需求数时 手工核销不通过 自动核销校验下限
            if(reqOutSumWfNum.compareTo(needWfNum)<0) {
                if(isSupplierWF) {
                    boolean manualWf = !getExecuteContext().isFlowWriteOff();

                    if(manualWf) {
                        return false;
                    }else if((reqOutSumWfNum.compareTo(baseQtyDown)<0)){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Moves every requisition of the material into the selection queue and rebuilds reqOutQueue
     * from the rest in their peekAll order, so components handled later in the loop see only what
     * remains.
     */
    private void doWholeWf(Long matId) {

        List<WriteOffObjectBase> otherMatWfObjs = new ArrayList<>(16);
        for (WriteOffObjectBase reqWfObjBase : reqOutQueue.peekAll()) {
            DynamicObject reqOutWfObj = reqWfObjBase.getWriteOffObject();
            Long reqMatId = reqOutWfObj.getLong("material.masterid");
            if(reqMatId.compareTo(matId) == 0) {
                crtSelectReqOutQue.add(reqWfObjBase);
            }else {
                otherMatWfObjs.add(reqWfObjBase);
            }
        }

        // 从领料队列中移除
        reqOutQueue.pollAll();
        // 未参与的放回队列
        if(!otherMatWfObjs.isEmpty()) {
            reqOutQueue.addAll(otherMatWfObjs);
        }
    }

    /**
     * Works like doWholeWf but matches on the org#supplier#material key instead of the material
     * alone.
     */
    private void doWholeSupWf(String key) {
        List<WriteOffObjectBase> otherMatWfObjs = new ArrayList<>(16);
        for (WriteOffObjectBase reqWfObjBase : reqOutQueue.peekAll()) {
            DynamicObject reqOutWfObj = reqWfObjBase.getWriteOffObject();
            Long reqMatId = reqOutWfObj.getLong("material.masterid");
            Long orgId = reqOutWfObj.getLong("settleorg");
            Long supId = reqOutWfObj.getLong("supplier");

            String billKey = buildBillKey(orgId,supId,reqMatId);
            if(billKey.equals(key)) {
                crtSelectReqOutQue.add(reqWfObjBase);
            }else {
                otherMatWfObjs.add(reqWfObjBase);
            }
        }

        // 从领料队列中移除
        reqOutQueue.pollAll();
        // 未参与的放回队列
        if(!otherMatWfObjs.isEmpty()) {
            reqOutQueue.addAll(otherMatWfObjs);
        }
    }

    /**
     * Walks the material's requisitions in queue order, taking whole ones while the running sum
     * stays within the need. It splits the first one that would overshoot, and once the sum equals
     * the need, further requisitions of that material go back untouched. Example: need 20 and
     * requisitions 8, 9, 10: take 8 and 9 (sum 17), then split 10 into 3 taken and 7 returned.
     */
    private void doPartWf(Long matId,BigDecimal needWfNum) {

        List<WriteOffObjectBase> leftWfObjs = new ArrayList<>(16);
        BigDecimal accureWfNum = BigDecimal.ZERO;
        for (WriteOffObjectBase reqWfObjBase : reqOutQueue.peekAll()) {
            BigDecimal reqWfNum = reqWfObjBase.getWriteOffNumber();
            DynamicObject reqOutWfObj = reqWfObjBase.getWriteOffObject();
            Long reqMatId = reqOutWfObj.getLong("material.masterid");
            if(reqMatId.compareTo(matId) == 0 && accureWfNum.compareTo(needWfNum)!=0) {
                if(needWfNum.compareTo(accureWfNum.add(reqWfNum))>=0) {
                    crtSelectReqOutQue.add(reqWfObjBase);
                    accureWfNum = accureWfNum.add(reqWfNum);
                }else {
                    // 需要拆分 本次核销剩余需求数 余量放回领料队列
                    BigDecimal crtWfNum = needWfNum.subtract(accureWfNum);
                    reqWfObjBase.setActualLogicWriteOffNumber(crtWfNum);
                    reqWfObjBase.setCurWriteOffNumber(crtWfNum);
                    crtSelectReqOutQue.add(reqWfObjBase);

                    // The copy is cloned after the original's numbers were set, so both numbers
                    // are overwritten with the remainder before it is put back.
                    WriteOffObjectBase reqWfObjBaseCopy = reqWfObjBase.clone();
                    reqWfObjBaseCopy.setActualLogicWriteOffNumber(reqWfNum.subtract(crtWfNum));
                    reqWfObjBaseCopy.setCurWriteOffNumber(reqWfNum.subtract(crtWfNum));

                    leftWfObjs.add(reqWfObjBaseCopy);
                    accureWfNum = needWfNum;
                }
            }else {
                leftWfObjs.add(reqWfObjBase);
            }
        }

        // 从领料队列中移除
        reqOutQueue.pollAll();
        // 未参与的放回队列
        if(!leftWfObjs.isEmpty()) {
            reqOutQueue.addAll(leftWfObjs);
        }
    }

    /**
     * Same split rule as doPartWf, but requisitions are matched by the org#supplier#material key.
     */
    private void doPartSupWf(String key,BigDecimal needWfNum) {

        List<WriteOffObjectBase> leftWfObjs = new ArrayList<>(16);
        BigDecimal accureWfNum = BigDecimal.ZERO;
        for (WriteOffObjectBase reqWfObjBase : reqOutQueue.peekAll()) {
            BigDecimal reqWfNum = reqWfObjBase.getWriteOffNumber();
            DynamicObject reqOutWfObj = reqWfObjBase.getWriteOffObject();
            Long reqMatId = reqOutWfObj.getLong("material.masterid");
            Long orgId = reqOutWfObj.getLong("settleorg");
            Long supId = reqOutWfObj.getLong("supplier");

            String billKey = buildBillKey(orgId,supId,reqMatId);
            if(billKey.equals(key) && accureWfNum.compareTo(needWfNum)!=0) {
                if(needWfNum.compareTo(accureWfNum.add(reqWfNum))>=0) {
                    crtSelectReqOutQue.add(reqWfObjBase);
                    accureWfNum = accureWfNum.add(reqWfNum);
                }else {
                    // 需要拆分 本次核销剩余需求数 余量放回领料队列
                    BigDecimal crtWfNum = needWfNum.subtract(accureWfNum);
                    reqWfObjBase.setActualLogicWriteOffNumber(crtWfNum);
                    reqWfObjBase.setCurWriteOffNumber(crtWfNum);
                    crtSelectReqOutQue.add(reqWfObjBase);

                    WriteOffObjectBase reqWfObjBaseCopy = reqWfObjBase.clone();
                    reqWfObjBaseCopy.setActualLogicWriteOffNumber(reqWfNum.subtract(crtWfNum));
                    reqWfObjBaseCopy.setCurWriteOffNumber(reqWfNum.subtract(crtWfNum));

                    leftWfObjs.add(reqWfObjBaseCopy);
                    accureWfNum = needWfNum;
                }
            }else {
                leftWfObjs.add(reqWfObjBase);
            }
        }

        // 从领料队列中移除
        reqOutQueue.pollAll();
        // 未参与的放回队列
        if(!leftWfObjs.isEmpty()) {
            reqOutQueue.addAll(leftWfObjs);
        }
    }

    /**
     * Joins the ids with '#', for example 1#2#3; String.valueOf turns a null id into the text
     * "null", so the key is still built.
     */
    private String buildBillKey(Long orgId,Long supId,Long matId) {

        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(String.valueOf(orgId));
        keyBuilder.append('#');
        keyBuilder.append(String.valueOf(supId));
        keyBuilder.append('#');
        keyBuilder.append(String.valueOf(matId));

        return keyBuilder.toString();
    }
}
