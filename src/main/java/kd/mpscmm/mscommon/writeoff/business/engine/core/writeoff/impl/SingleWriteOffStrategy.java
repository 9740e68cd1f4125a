/*
 * Single-sided write-off strategy that works through the candidate queues in rounds. isCompleted
 * stops the run once every queue is empty, and each pickWriteOffObjects call takes at most one
 * object from each queue.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 单边核销策略：核销对象无需对方单据，逐笔按本次核销数量核销
 */
public class SingleWriteOffStrategy extends AbstractWriteOffStrategy {

    /**
     * 终止条件
     * 所有候选队列均为空，结束
     *
     * @param candidateQueues 待取数据的队列
     * @return true：表示需要结束  false：标识还需要继续
     */
    @Override
    public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
        // Any non-empty queue keeps the run going, so an empty candidate list counts as completed.
        for (IWriteOffQueue writeOffQueue : candidateQueues) {
            if (!writeOffQueue.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 选取核销对象：每个候选队列取出一笔核销对象（队列已空的取不到）
     *
     * @param schemeContextConfig 核销方案配置项
     * @param candidateQueues     待取数据的队列
     * @return 结果
     */
    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
        List<IWriteOffQueue> selectedQueues = new ArrayList<>(candidateQueues.size());
        for (IWriteOffQueue candidateQueue : candidateQueues) {
            // A fresh queue is added for each candidate even when nothing is polled, so the result
            // has the same size and order as the candidate list.
            IWriteOffQueue selectedQueue = new WriteOffObjectQueue();
            // poll removes the object from its candidate queue, which is what moves the run toward
            // isCompleted.
            WriteOffObjectBase writeOffObject = candidateQueue.poll();
            if (writeOffObject != null) {
                selectedQueue.add(writeOffObject);
            }
            selectedQueues.add(selectedQueue);
        }
        return selectedQueues;
    }
}
