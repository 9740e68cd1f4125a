package kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue;

import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

/**
 * 可排序的核销队列：按核销方案的单据排序配置对队列中的核销对象排序
 */
public interface IQueueSortable extends IWriteOffQueue {

    /**
     * 按排序配置排序
     */
    void sort();
}
