/*
 * Chooses, for each round of a sequence-based write-off, which objects to take from a main queue
 * (index 0) and its assisting queues, and how the resulting records are grouped.
 * pickWriteOffObjects reads the scheme config and the main queue's head to pick one of four
 * execute types. It runs the matching routine and returns one output queue per candidate queue, in
 * candidate order, tagged with that type. wfRecordGroup later reads that tag, and the last-whole
 * flag that doLastWhole sets on the config, to choose a main/assist grouping. Picked objects are
 * polled from the candidate queues, so each round works on what earlier rounds left.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.WfRecordGroupHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffQueueList;

public class SequenceWriteOffStrategy extends AbstractWriteOffStrategy {

    /**
     * 终止条件
     * 任意一个候选候选队列为空，结束
     *
     * @param candidateQueues 待取数据的队列
     * @return true：表示需要结束  false：标识还需要继续
     */
    @Override
    public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
        // Returns true at the first empty queue; with no queues at all it returns false.
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            if (writeOffQueue.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 选取核销对象
     *
     * @param schemeContextConfig 核销方案配置项
     * @param candidateQueues     待取数据的队列
     * @return 结果
     */
    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        WriteOffQueueList selectedQueues = new WriteOffQueueList();
        String writeOffExecuteType = getWriteOffExecuteType(schemeContextConfig, candidateQueues);

        // 按核销处理类型执行
        switch (writeOffExecuteType) {
            case "manualOrAutoLastWfAll":
                doManualLastWhole(candidateQueues, selectedQueues, schemeContextConfig);
                break;
            case "flowLastWf":
                doLastWhole(candidateQueues, selectedQueues, schemeContextConfig);
                break;
            case "flowOrAutoWf":
                doWholeWriteOff(candidateQueues, selectedQueues, schemeContextConfig);
                break;
            default:
                otherWriteOff(candidateQueues, selectedQueues, schemeContextConfig);
                break;
        }
        // Tagging the result is what lets wfRecordGroup pick the queue-based main/assist grouping
        // when the type is "otherWf".
        selectedQueues.setWriteOffExecuteType(writeOffExecuteType);
        return selectedQueues;
    }

    @Override
    protected List<List<IWriteOffQueue>> wfRecordGroup(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> writeOffQueues) {
        List<List<IWriteOffQueue>> writeOffQueueGroups;
        // Under the main/assist template, a config already marked by doLastWhole uses last-whole
        // grouping, and otherwise the result's execute type picks the builder; other templates
        // fall back to groupByRecord.
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST.equals(getTypeConfig().getWfRecordTemplateEnum())) {
            // 主辅模板
            if (schemeContextConfig.hasExcuteLastWhole()) {
                // 最终整单
                writeOffQueueGroups = WfRecordGroupHelper.buildLastWholeMainAsstQueues(writeOffQueues, getTypeConfig());
            } else {
                // Only a WriteOffQueueList, as returned by pickWriteOffObjects, carries the
                // execute type; a plain list always takes the second builder.
                if (writeOffQueues instanceof WriteOffQueueList && "otherWf".equals(((WriteOffQueueList) writeOffQueues).getWriteOffExecuteType())) {
                    // 核销处理类型 - 其他核销处理 根据队列分组
                    writeOffQueueGroups = WfRecordGroupHelper.buildMainAsstQueues(writeOffQueues, schemeContextConfig, getTypeConfig(), true);
                } else {
                    // 其他核销方式 非最终整单
                    writeOffQueueGroups = WfRecordGroupHelper.buildMainAsstQueues(writeOffQueues, schemeContextConfig, getTypeConfig());
                }
            }
        } else {
            // 非主辅模板
            writeOffQueueGroups = groupByRecord(writeOffQueues, schemeContextConfig);
        }
        return writeOffQueueGroups;
    }

    /**
     * 获取核销处理类型
     *
     * @param schemeContextConfig 核销方案配置项
     * @param candidateQueues     备选队列
     * @return 核销处理类型
     */
    private String getWriteOffExecuteType(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        // Only the main queue's head is inspected, and its whole flag is read only on the
        // last-whole path when the mode is neither "2" nor "3".
        IWriteOffQueue writeOffObjectQueues = candidateQueues.get(0);
        WriteOffObjectBase mainWriteOffObject = writeOffObjectQueues.peek();
        boolean isLastWhole = schemeContextConfig.isLastWhole();
        String writeOffType = schemeContextConfig.getWfMode();
        boolean isWhole = schemeContextConfig.isWhole();
        //最终整单
        if (isLastWhole) {
            // On the last-whole path, modes "2" and "3" go to the manual routine, and mode "1"
            // with a whole main head goes to doLastWhole. Any other last-whole combination falls
            // through to "otherWf". So does a non-last-whole call unless whole write-off is on and
            // either some queue holds a whole object or the mode is "2".
            if ("2".equals(writeOffType) || "3".equals(writeOffType)) {
                //最后一次整单核销，手动或者不走流程
                return "manualOrAutoLastWfAll";
            } else if (mainWriteOffObject.getWhole() && "1".equals(writeOffType)) {
                return "flowLastWf";
            }
        } else if (isWhole && (queueIsWhole(candidateQueues) || "2".equals(writeOffType))) {
            //整单核销
            return "flowOrAutoWf";
        }
        //其她核销
        return "otherWf";
    }

    /**
     * 队列中数据先排序
     *
     * @param isWhole        是否整单核销
     * @param candidateQueue 候选队列
     */
    private void queueSort(boolean isWhole, List<IWriteOffQueue> candidateQueue) {
        // Sorting runs only when isWhole is true; otherWriteOff passes false, so its queues keep
        // their current order.
        if (isWhole) {
            //整单核销先排序
            for (IWriteOffQueue writeOffQueue : candidateQueue) {
                writeOffQueue.sortByWhole();
            }
        }
    }

    /**
     * 其他待核销队列中，只要有一个为整单，就认定为是整单核销
     *
     * @param writeOffQueues 候选队列
     * @return false·true
     */
    private boolean queueIsWhole(List<IWriteOffQueue> writeOffQueues) {
        // Scans every object in every queue, the main queue included, and stops at the first whole
        // one; empty queues contribute nothing.
        for (IWriteOffQueue writeOffQueue : writeOffQueues) {
            List<WriteOffObjectBase> writeOffObjectBases = writeOffQueue.peekAll();
            for (WriteOffObjectBase writeOffObject : writeOffObjectBases) {
                boolean flag = writeOffObject.getWhole();
                if (flag) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 计算待核销队列中最小的，即核销次数
     *
     * @param candidateQueues 候选队列
     * @return 核销次数
     */
    private BigDecimal countWriteOffNumber(List<IWriteOffQueue> candidateQueues) {
        // Picks the queue total closest to zero but keeps its sign. For example, sums 10, -4 and 7
        // give -4. Ties keep the earlier queue, and with no queues Integer.MAX_VALUE is returned.
        BigDecimal sumWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            BigDecimal thisSumWriteOffNumber = writeOffQueue.getSumWriteOffNumber();
            if (thisSumWriteOffNumber.abs().compareTo(sumWriteOffNumber.abs()) < 0) {
                sumWriteOffNumber = thisSumWriteOffNumber;
            }
        }
        return sumWriteOffNumber;
    }

    /**
     * 手动核销，最后一次整单核销
     *
     * @param candidateQueues     候选队列
     * @param selectedQueues      已核销队列
     * @param schemeContextConfig 核销方案配置项
     */
    private void doManualLastWhole(List<IWriteOffQueue> candidateQueues, List<IWriteOffQueue> selectedQueues, SchemeContextConfig schemeContextConfig) {
        // Only the first queue is flagged as main (i == 0); every queue is narrowed this way
        // before doLastWhole reads its heads.
        for (int i = 0; i < candidateQueues.size(); i++) {
            IWriteOffQueue writeOffQueue = candidateQueues.get(i);
            // 手工核销  过滤出所有待核销队列的的最下下会计期间，并过滤出所有会计期间数据
            writeOffQueue.manualLastWholeQueue(i == 0);
        }
        doLastWhole(candidateQueues, selectedQueues, schemeContextConfig);
    }

    /**
     * 自动核销，期间最后一次整单核销
     *
     * @param candidateQueues     候选队列
     * @param selectedQueues      已核销队列
     * @param schemeContextConfig 核销方案配置项
     */
    private void doLastWhole(List<IWriteOffQueue> candidateQueues, List<IWriteOffQueue> selectedQueues, SchemeContextConfig schemeContextConfig) {
        int queueSize = candidateQueues.size();
        // One output queue per candidate, created on first use and reused across rounds, so
        // repeated partial picks accumulate in the same slot.
        IWriteOffQueue[] writeOffQueueArr = new IWriteOffQueue[queueSize];
        boolean finished = false;
        while (!finished) {
            // Empty queues are skipped by this lookup, so the whole check covers only queues that
            // still have a head.
            Map<String, Object> map = getMinWriteOffNumberAndIsWhole(candidateQueues);

            boolean isWhole = (boolean) map.get("isWhole");
            if (isWhole) {
                //整单
                for (int i = 0; i < queueSize; i++) {
                    IWriteOffQueue candidateQueue = candidateQueues.get(i);
                    IWriteOffQueue writeOffQueue = writeOffQueueArr[i] == null ? new WriteOffObjectQueue(new ArrayList<>(1), schemeContextConfig, null) : writeOffQueueArr[i];
                    WriteOffObjectBase writeOffObject = candidateQueue.poll();
                    if (writeOffObject != null) {
                        // This path flags each polled head complete; an empty queue's null poll
                        // adds nothing, leaving its output queue empty.
                        writeOffObject.setWfComplete(true);
                        writeOffQueue.add(writeOffObject);
                    }
                    writeOffQueueArr[i] = writeOffQueue;
                }
                // Marking the config makes wfRecordGroup use the last-whole main/assist grouping
                // for these records, and the loop ends after this single round.
                schemeContextConfig.setHasExcuteLastWhole(true);
                //整单核销一次之后需要结束
                finished = true;
            } else {
                //非整单
                BigDecimal minWriteOffNumber;
                minWriteOffNumber = (BigDecimal) map.get("writeOffNumber");
                for (int i = 0; i < queueSize; i++) {
                    IWriteOffQueue candidateQueue = candidateQueues.get(i);
                    IWriteOffQueue writeOffQueue = writeOffQueueArr[i] == null ? new WriteOffObjectQueue(new ArrayList<>(1), schemeContextConfig, null) : writeOffQueueArr[i];
                    // Every queue is asked for the same count, the head number smallest in
                    // absolute value with its sign kept. For example, heads 5, -3 and 8 pass -3 to
                    // each queue.
                    candidateQueue.pollQueueByCount(writeOffQueue, minWriteOffNumber);
                    writeOffQueueArr[i] = writeOffQueue;
                }
                // Rounds repeat until isCompleted finds an empty queue, or until a round whose
                // remaining heads are all whole ends the loop.
                finished = isCompleted(candidateQueues);
            }
        }
        for (IWriteOffQueue writeOffQueue : writeOffQueueArr) {
            selectedQueues.add(writeOffQueue);
        }
    }

    /**
     * 整单核销
     *
     * @param candidateQueues     候选队列
     * @param selectedQueues      已核销队列
     * @param schemeContextConfig 核销方案配置项
     */
    private void doWholeWriteOff(List<IWriteOffQueue> candidateQueues, List<IWriteOffQueue> selectedQueues, SchemeContextConfig schemeContextConfig) {
        int queueSize = candidateQueues.size();
        IWriteOffQueue[] writeOffQueueArr = new IWriteOffQueue[queueSize];
        boolean finished = false;
        while (!finished) {
            boolean isWhole;
            // The main head is peeked and read each round, so the main queue must hold an object
            // whenever a round starts.
            IWriteOffQueue mainQueue = candidateQueues.get(0);
            WriteOffObjectBase fristMainWriteOffObj = mainQueue.peek();
            boolean mainWhole = fristMainWriteOffObj.getWhole();
            BigDecimal mainWriteOffCount = fristMainWriteOffObj.getWriteOffNumber();
            BigDecimal minWriteOffCount = (BigDecimal) getMinWriteOffNumberAndIsWhole(candidateQueues).get("writeOffNumber");
            // A round takes whole heads in any of four cases. The main head is whole and its
            // number is no larger in absolute value than the smallest logical head number. The
            // main head is not whole but every assist head is. The main head is whole and each
            // assist queue holds exactly one object. The mode is "2". With only the main queue,
            // both assist checks hold.
            isWhole = (mainWriteOffCount.abs().compareTo(minWriteOffCount.abs()) <= 0 && mainWhole) ||
                    (!mainWhole && assistQueueFristIsWhole(candidateQueues)) ||
                    (assitQueueOnlyOne(candidateQueues) && mainWhole) ||
                    "2".equals(schemeContextConfig.getWfMode());
            for (int i = 0; i < queueSize; i++) {
                IWriteOffQueue candidateQueue = candidateQueues.get(i);
                IWriteOffQueue writeOffQueue = writeOffQueueArr[i] == null ? new WriteOffObjectQueue(new ArrayList<>(1), schemeContextConfig, null) : writeOffQueueArr[i];
                if (isWhole) {
                    // Whole rounds move exactly one head from each queue; other rounds move the
                    // shared minimum count from each.
                    writeOffQueue.add(candidateQueue.poll());
                } else {
                    candidateQueue.pollQueueByCount(writeOffQueue, minWriteOffCount);
                }
                writeOffQueueArr[i] = writeOffQueue;
            }
            // A whole round ends the pick; partial rounds repeat until a queue runs empty.
            finished = isWhole ? true : isCompleted(candidateQueues);
        }
        for (IWriteOffQueue writeOffQueue : writeOffQueueArr) {
            selectedQueues.add(writeOffQueue);
        }
    }

    /**
     * 其他核销处理方式：
     * 0. 待核销队列排序（仅整单核销时排序）
     * 0.1 选出最小的待核销数量，保证最小的队列能够全部被核销
     * 1. 遍历待核销队列：
     * 1.1 取出待核销数量（主）n
     * 1.2 从队列中连续取出，直到所有的序列核销数量之和大于n
     *
     * @param candidateQueues     候选队列
     * @param selectedQueues      已核销队列
     * @param schemeContextConfig 核销方案配置项
     */
    private void otherWriteOff(List<IWriteOffQueue> candidateQueues, List<IWriteOffQueue> selectedQueues, SchemeContextConfig schemeContextConfig) {
        // 0. 待核销队列排序（非整单，不排序）
        queueSort(false, candidateQueues);

        // 0.1 选出最小的待核销数量
        BigDecimal needWriteOffNumber = countWriteOffNumber(candidateQueues);

        // 1. 遍历待核销队列
        for (IWriteOffQueue candidateQueue : candidateQueues) {
            // 1.1 取出待核销数量n
            // 1.2 从队列中连续取出，直到所有的序列核销数量之和大于n
            IWriteOffQueue writeOffQueue = candidateQueue.pollQueue(false, needWriteOffNumber);
            // Each candidate yields one output queue in the same order, every queue asked for the
            // same smallest total.
            selectedQueues.add(writeOffQueue);
        }
    }

    /**
     * 辅助核销队列首单是否是整单
     *
     * @param candidateQueues 候选队列
     */
    private boolean assistQueueFristIsWhole(List<IWriteOffQueue> candidateQueues) {
        int size = candidateQueues.size();
        // Starts at index 1 to skip the main queue and returns true when there are no assist
        // queues. It peeks and reads each head, so every assist queue needs at least one object.
        for (int i = 1; i < size; i++) {
            IWriteOffQueue candidateQueue = candidateQueues.get(i);
            boolean isWhole = candidateQueue.peek().getWhole();
            if (!isWhole) {
                return false;
            }
        }
        return true;
    }

    /**
     * 辅助队列只有一条
     *
     * @param candidateQueues 候选队列
     */
    private boolean assitQueueOnlyOne(List<IWriteOffQueue> candidateQueues) {
        int size = candidateQueues.size();
        // Also true when there are no assist queues; the main queue's own size is not checked.
        for (int i = 1; i < size; i++) {
            IWriteOffQueue candidateQueue = candidateQueues.get(i);
            if (candidateQueue.size() != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取所有候选队列中的最小核销次数和是否之整单
     *
     * @param candidateQueues 候选队列
     * @return 是否整单和最小的核销次数
     */
    private Map<String, Object> getMinWriteOffNumberAndIsWhole(List<IWriteOffQueue> candidateQueues) {
        // Holds "isWhole" (Boolean) and "writeOffNumber" (BigDecimal), which callers cast back.
        Map<String, Object> map = new HashMap<>(2);
        BigDecimal minWriteOffNumber = BigDecimal.valueOf(Integer.MAX_VALUE);
        boolean isWhole = true;
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            WriteOffObjectBase writeOffObject = writeOffQueue.peek();
            // Empty queues are skipped, so if every queue is empty the result is whole with
            // Integer.MAX_VALUE. The compared value is the logical number from
            // WriteOffObjectManager, and the winner keeps its sign.
            if (writeOffObject != null) {
                // Stays true only while every non-empty head is whole.
                isWhole = isWhole && writeOffObject.getWhole();
                BigDecimal writeOffNumber = WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject);
                if (writeOffNumber.abs().compareTo(minWriteOffNumber.abs()) < 0) {
                    minWriteOffNumber = writeOffNumber;
                }
            }
        }
        map.put("isWhole", isWhole);
        map.put("writeOffNumber", minWriteOffNumber);
        return map;
    }

}
