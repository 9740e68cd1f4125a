/*
 * Pairs write-off records into groups, each group a list of a left queue and a right queue. With
 * two or more input queues, the main builder sorts them by the configured bill sequence and uses
 * the first two. It then repeatedly peeks both heads and takes the smaller-magnitude logic
 * write-off number as the planned amount. It either moves both heads into a group or splits the
 * larger head, leaving the remainder in its source queue for the next match. Whole-bill and manual
 * whole modes never split, and single-row mode also pairs heads left over on one side.
 * buildLastWholeMainAsstQueues pairs heads one to one without any splitting.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * <p>核销记录分配工具类</p>
 */
public class WfRecordGroupHelper {

    /**
     * Passes isIgnoreWholeWf as false, so whole-bill flags on records and on the scheme still
     * prevent splitting.
     */
    public static List<List<IWriteOffQueue>> buildMainAsstQueues(List<IWriteOffQueue> writeOffQueues,SchemeContextConfig schemeContextConfig,WriteOffTypeConfig typeConfig){
        return buildMainAsstQueues(writeOffQueues, schemeContextConfig, typeConfig, false);
    }

    /**
     * <p>构建主次队列的核销组</p>
     * @param writeOffQueues 核销记录队列
     * @param schemeContextConfig 方案上下文配置
     * @param typeConfig 核销类型配置
     * @param isIgnoreWholeWf 是否忽略整单核销
     * @return 可核销组信息
     */
    public static List<List<IWriteOffQueue>> buildMainAsstQueues(List<IWriteOffQueue> writeOffQueues,
        SchemeContextConfig schemeContextConfig,WriteOffTypeConfig typeConfig, boolean isIgnoreWholeWf){
        List<List<IWriteOffQueue>> leftRightQueues = new ArrayList<>(4);
        // With only one queue, each polled object is paired with a new blank object whose bill
        // entity comes from the first configured bill with a different alias. The type config must
        // therefore hold such a bill, or collect.get(0) throws. The loop drains the queue, giving
        // one group per object.
        if (writeOffQueues.size() == 1) {

            // 选出候选核销对象
            IWriteOffQueue leftCandidateQueue = writeOffQueues.get(0);
            // 检查核销队列空闲情况
            while (!leftCandidateQueue.isEmpty()) {
                // 组装核销对象
                List<IWriteOffQueue> leftRightQueueList = new ArrayList<>(4);
                IWriteOffQueue leftQueue1 = new WriteOffObjectQueue();
                IWriteOffQueue rightQueue2 = new WriteOffObjectQueue();
                // 获取到要核销的对象
                WriteOffObjectBase poll = leftCandidateQueue.poll();
                // The bill entity's primary key is cast straight to Long to look up its bill
                // config.
                WriteOffBillConfig writeOffBillConfig = typeConfig.getBillConfigsById((Long)poll.getWfBillEntity().getPkValue());
                // 获取类型配置的核销子单据列表
                List<WriteOffBillConfig> billConfigs = typeConfig.getBillConfigs();
                // 存放第一个对象
                leftQueue1.add(poll);
                // 过滤得到要生成对象
                List<WriteOffBillConfig> collect = billConfigs.stream().filter(n -> !n.getBillAlias().equals(writeOffBillConfig.getBillAlias())).collect(Collectors.toList());
                WriteOffObjectBase wf = new WriteOffObjectBase();
                wf.setWfBillEntity(collect.get(0).getObj());
                rightQueue2.add(wf);
                leftRightQueueList.add(leftQueue1);
                leftRightQueueList.add(rightQueue2);
                leftRightQueues.add(leftRightQueueList);
            }
            return leftRightQueues;
        }
        // 对记录顺序进行排序
        wfRecordSort(writeOffQueues, typeConfig);
        // 选出候选核销对象
        IWriteOffQueue leftCandidateQueue = writeOffQueues.get(0);
        // After sorting, the left queue is the one whose head has the lower bill seq. At least two
        // queues are required, and any queues beyond the first two are ignored.
        IWriteOffQueue rightCandidateQueue = writeOffQueues.get(1);
        // 检查核销队列空闲情况
        while (!leftCandidateQueue.isEmpty() || !rightCandidateQueue.isEmpty()) {

            // 选中核销对象
            WriteOffObjectBase leftWriteObject = leftCandidateQueue.peek();
            WriteOffObjectBase rightWriteObject = rightCandidateQueue.peek();

            // 判断是否为整单核销
            boolean isWhole = leftWriteObject != null && leftWriteObject.getWhole() ||
                rightWriteObject != null && rightWriteObject.getWhole();
            // In wfMode "1", a whole flag on a record counts only if the scheme itself is also set
            // to whole.
            if ("1".equals(schemeContextConfig.getWfMode())) {
                isWhole = schemeContextConfig.isWhole() && isWhole;
            }
            if (isIgnoreWholeWf) {
                isWhole = false;
            }
            // 核销数量计算
            BigDecimal planWriteOffNumber = countWriteOffNumber(leftWriteObject, rightWriteObject);

            // With one side empty, single-row mode pairs the remaining head with a poll of the
            // empty queue and keeps going until both queues are empty. Otherwise the unmatched
            // records stay in their queue.
            if(leftWriteObject == null || rightWriteObject == null){
                // 单行核销时直接配对
                if (schemeContextConfig.isSingle()) {
                    List<IWriteOffQueue> leftRightQueues1 = new ArrayList<>(4);
                    IWriteOffQueue leftQueue1 = new WriteOffObjectQueue();
                    IWriteOffQueue rightQueue2 = new WriteOffObjectQueue();
                    leftQueue1.add(leftCandidateQueue.poll());
                    rightQueue2.add(rightCandidateQueue.poll());
                    leftRightQueues1.add(leftQueue1);
                    leftRightQueues1.add(rightQueue2);
                    leftRightQueues.add(leftRightQueues1);
                    continue;
                }
                // 其中一个为空则退出循环
                break;
            }
            // 整单核销或者手动整单核销时不拆分数量
            if (schemeContextConfig.isManualWhole() || isWhole) {
                List<IWriteOffQueue> leftRightQueuesOne = new ArrayList<>(4);
                IWriteOffQueue leftQueueOne = new WriteOffObjectQueue();
                IWriteOffQueue rightQueueTwo = new WriteOffObjectQueue();
                leftQueueOne.add(leftCandidateQueue.poll());
                rightQueueTwo.add(rightCandidateQueue.poll());
                leftRightQueuesOne.add(leftQueueOne);
                leftRightQueuesOne.add(rightQueueTwo);
                leftRightQueues.add(leftRightQueuesOne);
                continue;
            }
            // 左对象可核销数量大于计划核销数量时拆分左对象，剩余部分留在队列中继续匹配
            if (WriteOffObjectManager.getLogicWriteOffNumber(leftWriteObject).abs().compareTo(planWriteOffNumber.abs())
                > 0) {
                List<IWriteOffQueue> leftRightQueues1 = new ArrayList<>(4);
                IWriteOffQueue leftQueue1 = new WriteOffObjectQueue();
                IWriteOffQueue rightQueue2 = new WriteOffObjectQueue();
                rightQueue2.add(rightCandidateQueue.poll());
                cutObjectAndWriteOff(leftQueue1, leftCandidateQueue, leftWriteObject, planWriteOffNumber);
                leftRightQueues1.add(leftQueue1);
                leftRightQueues1.add(rightQueue2);
                leftRightQueues.add(leftRightQueues1);
            } else if (WriteOffObjectManager.getLogicWriteOffNumber(rightWriteObject).abs()
                .compareTo(planWriteOffNumber.abs()) > 0) {
                List<IWriteOffQueue> leftRightQueues1 = new ArrayList<>(4);
                IWriteOffQueue leftQueue1 = new WriteOffObjectQueue();
                IWriteOffQueue rightQueue2 = new WriteOffObjectQueue();
                leftQueue1.add(leftCandidateQueue.poll());
                cutObjectAndWriteOff(rightQueue2, rightCandidateQueue, rightWriteObject, planWriteOffNumber);
                leftRightQueues1.add(leftQueue1);
                leftRightQueues1.add(rightQueue2);
                leftRightQueues.add(leftRightQueues1);
            } else {
                List<IWriteOffQueue> leftRightQueues1 = new ArrayList<>(4);
                IWriteOffQueue leftQueue1 = new WriteOffObjectQueue();
                IWriteOffQueue rightQueue2 = new WriteOffObjectQueue();
                leftQueue1.add(leftCandidateQueue.poll());
                rightQueue2.add(rightCandidateQueue.poll());
                leftRightQueues1.add(leftQueue1);
                leftRightQueues1.add(rightQueue2);
                leftRightQueues.add(leftRightQueues1);
            }
        }
        return leftRightQueues;
    }

    /**
     * <p>按顺序将两队列中的记录逐一配对成核销组</p>
     * @param writeOffQueues 核销记录队列
     * @param typeConfig 核销类型配置
     * @return 可核销组信息
     */
    public static List<List<IWriteOffQueue>> buildLastWholeMainAsstQueues(List<IWriteOffQueue> writeOffQueues,
                                                                      WriteOffTypeConfig typeConfig){
        // The loop needs both queues non-empty, so surplus records on the longer side stay in
        // their queue and are never grouped here. At least two queues are required.
        List<List<IWriteOffQueue>> leftRightQueues = new ArrayList<>(4);
        // 对记录顺序进行排序
        wfRecordSort(writeOffQueues, typeConfig);
        // 选出候选核销对象
        IWriteOffQueue leftCandidateQueue = writeOffQueues.get(0);
        IWriteOffQueue rightCandidateQueue = writeOffQueues.get(1);
        // 检查核销队列空闲情况
        while (!leftCandidateQueue.isEmpty() && !rightCandidateQueue.isEmpty()) {
            // 组装核销对象
            List<IWriteOffQueue> leftRightQueueList = new ArrayList<>(4);
            IWriteOffQueue leftQueue = new WriteOffObjectQueue();
            IWriteOffQueue rightQueue = new WriteOffObjectQueue();
            leftQueue.add(leftCandidateQueue.poll());
            rightQueue.add(rightCandidateQueue.poll());
            leftRightQueueList.add(leftQueue);
            leftRightQueueList.add(rightQueue);
            leftRightQueues.add(leftRightQueueList);
        }
        return leftRightQueues;
    }

    /**
     * 从记录中拆分可核销数量
     * @param targetQueue 目标队列
     * @param sourceQueue 源队列
     * @param writeOffObject 被拆分记录
     * @param planWriteOffNumber 计划核销数量
     */
    private static void cutObjectAndWriteOff(IWriteOffQueue targetQueue, IWriteOffQueue sourceQueue,
        WriteOffObjectBase writeOffObject, BigDecimal planWriteOffNumber) {

        // 拆分后剩余的可核销数量
        BigDecimal returnWriteOffNumber = WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject)
            .subtract(planWriteOffNumber);

        // 目标记录队列新增当前记录
        WriteOffObjectBase planWriteOffObject = writeOffObject.clone();
        WriteOffObjectManager.setLogicWriteOffNumber(planWriteOffObject, planWriteOffNumber);
        WriteOffObjectManager.setLogicWriteOffNumberNotAss(writeOffObject, returnWriteOffNumber,
            planWriteOffObject.getWriteOffValues());
        // 将队列中的被拆分过的对象更新
        sourceQueue.update(writeOffObject);
        // 此时生成的对象的数量为计划核销数量
        targetQueue.add(planWriteOffObject);
    }

    /**
     * 获取本次可核销数量
     * @param leftWriteObject 左记录
     * @param rightWriteObject 右记录
     * @return 绝对值较小的可核销数量
     */
    private static BigDecimal countWriteOffNumber(WriteOffObjectBase leftWriteObject,
        WriteOffObjectBase rightWriteObject) {
        // Zero when either side is missing. The main builder only relies on the value after ruling
        // out nulls.
        if (leftWriteObject == null || rightWriteObject == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal leftLogicWriteOffNumber = WriteOffObjectManager.getLogicWriteOffNumber(leftWriteObject);
        BigDecimal rightLogicWriteOffNumber = WriteOffObjectManager.getLogicWriteOffNumber(rightWriteObject);
        if (leftLogicWriteOffNumber.abs().compareTo(rightLogicWriteOffNumber.abs()) < 0) {
            return leftLogicWriteOffNumber;
        }
        return rightLogicWriteOffNumber;
    }

    /**
     * 单据顺序排序
     */
    private static void wfRecordSort(List<IWriteOffQueue> writeOffQueues,WriteOffTypeConfig typeConfig){

        Collections.sort(writeOffQueues,new Comparator<IWriteOffQueue>(){
            @Override
            public int compare(IWriteOffQueue o1, IWriteOffQueue o2){
                // A missing head compares as equal, and Collections.sort is stable, so an empty
                // queue keeps its relative position.
                if(o1.peek()==null || o2.peek()==null){
                    return 0;
                }
                WriteOffBillConfig writeOffBillConfig = typeConfig.getBillConfigsById((Long)o1.peek().getWfBillEntity().getPkValue());
                WriteOffBillConfig writeOffBillConfigTwo = typeConfig.getBillConfigsById((Long)o2.peek().getWfBillEntity().getPkValue());
                Integer seqOne = writeOffBillConfig.getSeq();
                Integer seqTwo = writeOffBillConfigTwo.getSeq();
                return seqOne.compareTo(seqTwo);
            }
        });

    }

}
