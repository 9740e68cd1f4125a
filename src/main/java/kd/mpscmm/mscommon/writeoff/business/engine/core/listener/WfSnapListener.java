/*
 * Deletes the write-off snapshots saved in their own transaction when the enclosing write-off
 * transaction rolls back; a commit leaves them in place.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.listener;

import kd.bos.db.tx.CommitListener;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;

/**
 * 核销快照事务监听：核销快照在独立事务中保存，核销事务回滚时删除本次保存的快照
 */
public class WfSnapListener implements CommitListener {

    /**
     * Holds the snapshots this listener deletes on rollback.
     */
    private final WFSnapshotContext snapshotContext;

    public WfSnapListener(WFSnapshotContext snapshotContext) {
        this.snapshotContext = snapshotContext;
    }

    @Override
    public void onEnded(boolean rollbacked) {
        if (rollbacked) {
            snapshotContext.deleteSnapShoots();
        }
    }
}
