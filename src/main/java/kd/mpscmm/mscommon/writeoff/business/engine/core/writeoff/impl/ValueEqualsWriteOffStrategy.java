/*
 * Matches objects across a main queue (index 0) and its assisting queues by equal logical
 * write-off number from WriteOffObjectManager. Each pickWriteOffObjects call takes at most one
 * match: one object from the main queue and one from each assist queue, each wrapped in its own
 * single-object queue. isCompleted reports when no main object has an equal-number object left in
 * any assist queue.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 值相等核销策略
 */
public class ValueEqualsWriteOffStrategy extends AbstractWriteOffStrategy {

    /**
     * 终止条件
     * 主队列中已没有任何对象能在其他候选队列中找到核销数相等的对象，结束
     *
     * @param candidateQueues 待取数据的队列
     * @return true：表示需要结束  false：标识还需要继续
     */
    @Override
    public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
        // Returns false once any single assist queue holds an object equal in number to some main
        // object. An empty main queue, or no assist queues, gives true.
        IWriteOffQueue writeOffQueue = candidateQueues.get(0);
        List<WriteOffObjectBase> writeOffObjects = writeOffQueue.peekAll();
        for (WriteOffObjectBase writeOffObject : writeOffObjects) {
            for (int i = 1; i < candidateQueues.size(); i++) {
                IWriteOffQueue candidateQueue = candidateQueues.get(i);
                WriteOffObjectBase equalsObject = candidateQueue.peekEquals(WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject));
                //只要有一次找到相等对象，就需要继续循环
                if (null != equalsObject) {
                    return false;
                }
            }
        }
        return true;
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
        List<IWriteOffQueue> selectedQueues = new ArrayList<>();
        IWriteOffQueue writeOffQueue = candidateQueues.get(0);
        List<WriteOffObjectBase> writeOffObjects = writeOffQueue.peekAll();
        // Main objects are tried in peekAll order; the first one matched in every assist queue is
        // taken and the scan stops, so a call yields one group or an empty list. For example, with
        // main 5 and 8, assist A 8 and 3, assist B 8: 5 fails on A, 8 matches both, giving [8],
        // [8], [8].
        for (WriteOffObjectBase writeOffObject : writeOffObjects) {
            boolean equals = true;
            // With no assist queues, equals stays true and the first main object is taken alone.
            for (int i = 1; i < candidateQueues.size(); i++) {
                IWriteOffQueue candidateQueue = candidateQueues.get(i);
                WriteOffObjectBase equalsObject = candidateQueue.peekEquals(WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject));
                if (null == equalsObject) {
                    equals = false;
                    break;
                }
            }
            if (equals) {
                //取出主，放入结果
                IWriteOffQueue promoterQueue = new WriteOffObjectQueue();
                // The main object is polled by number, and the polled object's number then pulls
                // one equal object from each assist queue. Output order is main first, then
                // assists in candidate order.
                writeOffObject = writeOffQueue.pollEquals(WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject));
                promoterQueue.add(writeOffObject);
                selectedQueues.add(promoterQueue);

                //取出辅
                for (int i = 1; i < candidateQueues.size(); i++) {
                    IWriteOffQueue candidateQueue = candidateQueues.get(i);
                    IWriteOffQueue outputQueue = new WriteOffObjectQueue();
                    WriteOffObjectBase candidate = candidateQueue.pollEquals(WriteOffObjectManager.getLogicWriteOffNumber(writeOffObject));
                    outputQueue.add(candidate);
                    selectedQueues.add(outputQueue);
                }
                break;
            }
        }
        return selectedQueues;
    }

}
