/*
 * Holds a set of composite lock keys for a try-with-resources scope. create locks the initial keys
 * through MutexLockUtils, doLock(Collection) adds more keys, and close releases every key held.
 * Locking happens only when network control is on.
 */
package kd.mpscmm.mscommon.writeoff.common.lock;

import java.util.Collection;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;

/**
 * 加锁封装类
 */
public class BizLocker implements AutoCloseable {
    private final Collection<String> needLockIds;
    private WriteOffNLogInfo writeOffLog;
    private boolean isNetCtr = true;

    public BizLocker(final Collection<String> needLockIds, final WriteOffNLogInfo writeOffLog, boolean isNetCtr) {
        this.needLockIds = needLockIds;
        this.writeOffLog = writeOffLog;
        this.isNetCtr = isNetCtr;
    }

    public static BizLocker create(final Collection<String> needLockIds, final WriteOffNLogInfo writeOffLog, boolean isNetCtr) {
        BizLocker locker = new BizLocker(needLockIds, writeOffLog,isNetCtr);
        locker.doLock();
        return locker;
    }

    /**
     * 加锁
     *
     */
    private void doLock() {
        if(isNetCtr)
        MutexLockUtils.doLock(this.needLockIds, this.writeOffLog);
    }

    public void doLock(final Collection<String> needLockIds) {
        if(isNetCtr) {
            // Removes keys already held from the caller's collection so that only new keys are
            // locked. The new keys then join the held set, which must therefore be mutable.
            needLockIds.removeAll(this.needLockIds);
            if (!needLockIds.isEmpty()) {
                MutexLockUtils.doLock(needLockIds, this.writeOffLog);
            }
            this.needLockIds.addAll(needLockIds);
        }
    }

    @Override
    public void close() {
        this.doRelease();
    }

    public void doRelease() {
        // Release runs whatever the network-control flag is.
        MutexLockUtils.releaseLock(this.needLockIds);
    }

}
