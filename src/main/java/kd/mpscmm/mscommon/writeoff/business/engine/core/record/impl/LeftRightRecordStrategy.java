/*
 * Builds left-right record entries, where each row pairs one main write-off object with one assist
 * object. The candidate queues are first re-paired. The normal path splits the larger side so both
 * halves of a row carry the same number; the last-whole path pairs objects as they stand.
 * generateRecordEntries then drains the paired queues row by row, mapping each entry and filling
 * configured columns. Last, it sets bill ids and the written-off quantity or amount on the main or
 * assist side.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 构造左右分录
 */
public class LeftRightRecordStrategy extends AbstractWriteOffRecordStrategy {

    /**
     * Both paired queues gain one item per loop, so the first queue's size gives the row count.
     * With a single input queue there is no assist side, and each row holds only main values.
     */
    @Override
    protected WriteOffRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill, List<IWriteOffQueue> writeOffQueues){
        WriteOffRecordMapper recordMapper = new WriteOffRecordMapper();
        SchemeContextConfig schemeContextConfig = getSchemeContextConfig();
        List<IWriteOffQueue> leftRightQueues = new ArrayList<>();
        if (schemeContextConfig.hasExcuteLastWhole()) {
            leftRightQueues = buildLastWholeLeftRightQueues(writeOffQueues);
        }else {
            leftRightQueues = buildLeftRightQueues(writeOffQueues);
        }
        DynamicObjectCollection entries = recordBill.getDynamicObjectCollection(recordBillEntryType);
        // 分录行数
        int size = leftRightQueues.get(0).size();
        for(int i=0;i<size;i++) {
            DynamicObject entry = entries.addNew();
            entry.set("seq",i+1);
            // 按顺序从主核销中取出核销对象，设置核销数量
            WriteOffObjectBase mainWriteOffObject = leftRightQueues.get(0).poll();
            // Mapping and configured columns are set before setDefaultValue, so the ids and
            // numbers written there overwrite any mapped column of the same name.
            setWriteOffValue(recordMapper, entry, mainWriteOffObject);
            // 设置表头字段映射的关系
            setBillHeadMappingColumns(mainWriteOffObject, recordBill);
            // 按顺序从辅助核销中取出数量
            if (leftRightQueues.size() > 1) {
                WriteOffObjectBase assistWriteOffObject = leftRightQueues.get(1).poll();
                setBillHeadMappingColumns(assistWriteOffObject, recordBill);
                setWriteOffValue(recordMapper, entry, assistWriteOffObject);
                // Assist defaults are written before main defaults; both sides set backwfop to the
                // same text.
                setDefaultValue(entry, assistWriteOffObject);
            }
            setDefaultValue(entry, mainWriteOffObject);
        }
        return recordMapper;
    }

    /**
     * 分录赋值及设置值来源
     * @param recordMapper 核销记录单值来源集合
     * @param entry 分录行
     * @param writeOffObject 核销对象
     */
    private void setWriteOffValue(WriteOffRecordMapper recordMapper, DynamicObject entry, WriteOffObjectBase writeOffObject) {
        // A null object, possible on a single-sided row, adds no mapping and no column values.
        if(writeOffObject != null) {
            recordMapper.mapping(writeOffObject ,entry);
            // 设置核销过程中所得到的值
            super.setEntryColumns(writeOffObject,entry);
        }
    }


    /**
     * 设置默认值
     * @param entry 分录行
     * @param writeOffObject 核销对象
     */
    private void setDefaultValue(DynamicObject entry,WriteOffObjectBase writeOffObject) {
        if(writeOffObject==null){
            return;
        }
        WriteOffTypeConfig typeConfig = getTypeConfig();
        WriteOffBillConfig writeOffBillConfig = getBillConfig(writeOffObject);
        // 获取当前核销数量
        BigDecimal writeOffNumber = writeOffObject.getWriteOffNumber();

        // An object counts as main when its bill alias equals that of the first configured bill.
        // The msmod_leftrtamounttpl template writes amount fields, and any other template writes
        // quantity fields. The object is also flagged main or assist for later steps.
        WriteOffBillConfig mainWfBill = typeConfig.getBillConfigs().get(0);
        // 如果是主核销进来，设置核销字段；如果是辅助核销进来，设置辅助核销字段
        if (mainWfBill.getBillAlias().equals(writeOffBillConfig.getBillAlias())) {
            initWriteOffObject(writeOffObject, entry, "billid", "billentryid", "billtype", "billno");
            if("msmod_leftrtamounttpl".equals(typeConfig.getWfRecordTemplateNum())) {
                entry.set("curwfamount", writeOffNumber);
            }else {
                entry.set("qty", writeOffNumber);
            }
            writeOffObject.setMainWriteOff(Boolean.TRUE);
            entry.set("backwfop",ResManager.loadKDString("分录反核销","LeftRightRecordStrategy_0","mpscmm-mscommon-writeoff"));
        }
        else {
            initWriteOffObject(writeOffObject, entry, "assbillid", "assbillentryid", "assbilltype", "assbillno");
            if("msmod_leftrtamounttpl".equals(typeConfig.getWfRecordTemplateNum())) {
                entry.set("asscurwfamount", writeOffNumber);
            }else {
                entry.set("assqty", writeOffNumber);
            }
            entry.set("backwfop",ResManager.loadKDString("分录反核销","LeftRightRecordStrategy_0","mpscmm-mscommon-writeoff"));
            writeOffObject.setMainWriteOff(Boolean.FALSE);
        }
    }


    /**
     * 构造左右核销队列，用于生成左右核销分录
     * @param writeOffQueues 核销队列
     * @return 构造数量后的核销队列
     */
    private List<IWriteOffQueue> buildLeftRightQueues(List<IWriteOffQueue> writeOffQueues) {
        // A single queue is returned unchanged, giving rows with only a main side.
        if (writeOffQueues.size() == 1) {
            return writeOffQueues;
        }
        SchemeContextConfig schemeContextConfig = getSchemeContextConfig();
        List<IWriteOffQueue> leftRightQueues = new ArrayList<>();
        IWriteOffQueue leftQueue = new WriteOffObjectQueue();
        IWriteOffQueue rightQueue = new WriteOffObjectQueue();


        leftRightQueues.add(leftQueue);
        leftRightQueues.add(rightQueue);
        IWriteOffQueue leftCandidateQueue = writeOffQueues.get(0);
        IWriteOffQueue rightCandidateQueue = writeOffQueues.get(1);
        while (!leftCandidateQueue.isEmpty() || !rightCandidateQueue.isEmpty()) {
            // 对象数据是否为整单
            WriteOffObjectBase leftWriteObject = leftCandidateQueue.peek();
            WriteOffObjectBase rightWriteObject = rightCandidateQueue.peek();
            // A row is kept uncut under manual whole write-off, or when the scheme allows whole
            // write-off and either head object is whole.
            boolean billIsWhole = (leftWriteObject != null && leftWriteObject.getWhole()) || (rightWriteObject != null && rightWriteObject.getWhole());
            Boolean isWhole = schemeContextConfig.isWhole() && billIsWhole;
            // 计划核销数量
            BigDecimal planWriteOffNumber = countWriteOffNumber(leftWriteObject, rightWriteObject);

            if (leftWriteObject != null && rightWriteObject != null) {
                // 如果不是手动整单核销且对象数据不是整单，比较左右对象数据的核销数量决定是否拆行
                if (schemeContextConfig.isManualWhole() || isWhole) {
                    // 如果手动或整单核销，则左右分录都使用完整行
                    leftQueue.add(leftCandidateQueue.poll());
                    rightQueue.add(rightCandidateQueue.poll());
                } else {
                    // Example: left head 10 and right head 4 give a plan of 4. Left exceeds it, so
                    // a copy carrying 4 goes to the left queue and the original, reduced to 6,
                    // stays at the head, while the right head moves over. The next pass compares 6
                    // with the next right object. If neither side exceeds the plan, both heads
                    // move together.
                    if (WriteOffObjectManager.getLogicWriteOffNumber(leftWriteObject).abs().compareTo(planWriteOffNumber.abs()) > 0) {
                        // 左侧数据核销数量大于计划核销数量，拆左侧行，为核销队列
                        cutObjectAndWriteOff(leftQueue, leftCandidateQueue, leftWriteObject, planWriteOffNumber);
                        // 抛出右侧行进行核销
                        rightQueue.add(rightCandidateQueue.poll());

                    } else if (WriteOffObjectManager.getLogicWriteOffNumber(rightWriteObject).abs().compareTo(planWriteOffNumber.abs()) > 0) {
                        // 右侧数据核销数量大于计划核销数量，抛出左侧，拆右侧行，为核销队列
                        leftQueue.add(leftCandidateQueue.poll());
                        // 拆右侧行进行核销
                        cutObjectAndWriteOff(rightQueue, rightCandidateQueue, rightWriteObject, planWriteOffNumber);

                    } else {
                        leftQueue.add(leftCandidateQueue.poll());
                        rightQueue.add(rightCandidateQueue.poll());
                    }

                }
            } else {
                // 如果不允许单边核销，抛出结束循环
                if (!schemeContextConfig.isSingle()) {
                    break;
                }
                leftQueue.add(leftCandidateQueue.poll());
                rightQueue.add(rightCandidateQueue.poll());
            }
        }

        return leftRightQueues;
    }

    /**
     * 构造尾差核销左右核销队列，用于生成左右核销分录
     * @param writeOffQueues 核销队列
     * @return 构造数量后的核销队列
     */
    private List<IWriteOffQueue> buildLastWholeLeftRightQueues(List<IWriteOffQueue> writeOffQueues) {
        // Pairs heads without cutting and stops when either side runs out, so the surplus objects
        // stay in their candidate queue. Index 1 is read, so two input queues are needed.
        List<IWriteOffQueue> leftRightQueues = new ArrayList<>();
        IWriteOffQueue leftQueue = new WriteOffObjectQueue();
        IWriteOffQueue rightQueue = new WriteOffObjectQueue();

        leftRightQueues.add(leftQueue);
        leftRightQueues.add(rightQueue);
        IWriteOffQueue leftCandidateQueue = writeOffQueues.get(0);
        IWriteOffQueue rightCandidateQueue = writeOffQueues.get(1);
        while (!leftCandidateQueue.isEmpty() && !rightCandidateQueue.isEmpty() ) {
            leftQueue.add(leftCandidateQueue.poll());
            rightQueue.add(rightCandidateQueue.poll());
        }

        return leftRightQueues;
    }

    /**
     * 拆行
     * @param targetQueue 赋值目标队列
     * @param sourceQueue 准备裁减的 源队列
     * @param writeOffObject 被裁减的核销对象
     * @param planWriteOffNumber 新核销对象的核销数量
     */
    private void cutObjectAndWriteOff(IWriteOffQueue targetQueue, IWriteOffQueue sourceQueue,
                                      WriteOffObjectBase writeOffObject, BigDecimal planWriteOffNumber) {
        // 被裁减对象对应的分录行剩余的核销数量，需要更新
        BigDecimal returnWriteOffNumber = WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject).subtract(planWriteOffNumber);
        // 新核销对象为被裁减对象的副本，核销数量为计划核销数量
        WriteOffObjectBase planWriteOffObject = writeOffObject.clone();
        // The clone carries the planned number and the original keeps the remainder, e.g. 10 minus
        // a plan of 4 leaves 6. The remainder is set together with the clone's write-off values,
        // and the original is updated in place in the source queue, so it is compared again on the
        // next pass.
        WriteOffObjectManager.setLogicWriteOffNumber(planWriteOffObject, planWriteOffNumber);
        // 更新被裁减对象核销数量
        WriteOffObjectManager.setLogicWriteOffNumberNotAss(writeOffObject, returnWriteOffNumber,
                planWriteOffObject.getWriteOffValues());
        // 更新被裁减对象
        sourceQueue.update(writeOffObject);
        // 将新核销对象加入到目标核销队列
        targetQueue.add(planWriteOffObject);

    }

    /**
     * 两个核销数据队列中核销最小值
     *
     * @param leftWriteObject  - 左核销对象
     * @param rightWriteObject - 右核销对象
     * @return 计划核销的数量
     */
    private BigDecimal countWriteOffNumber(WriteOffObjectBase leftWriteObject, WriteOffObjectBase rightWriteObject) {
        // Returns the head with the smaller absolute value, sign kept, and ties go to the right,
        // e.g. left 5 and right -3 return -3. Zero is returned when either head is null; the
        // single-sided branch does not use the plan number.
        if (leftWriteObject != null && rightWriteObject != null) {
            BigDecimal leftLogicWriteOffNumber = WriteOffObjectManager.getLogicWriteOffNumber(leftWriteObject);
            BigDecimal rightLogicWriteOffNumber = WriteOffObjectManager.getLogicWriteOffNumber(rightWriteObject);
            // 核销数量取最小值
            if (leftLogicWriteOffNumber.abs().compareTo(rightLogicWriteOffNumber.abs()) < 0) {
                return leftLogicWriteOffNumber;
            }
            return rightLogicWriteOffNumber;
        }
        return BigDecimal.ZERO;
    }

}
