/*
 * Holds process-local locks on bill ids in an app cache named from APP_NAME, "-lock" and the oper
 * value, where each entry stores the holder's lockSign and a timestamp joined by SPIT_KEY. doLock
 * retries the class-synchronized getLock, and on each failure releases what that sign holds and
 * sleeps before the next try. releaseLock removes only entries whose stored sign matches the
 * caller's. getLockWfBill builds the lock ids from write-off objects, keyed by entity name,
 * primary key and the re-entry flag.
 */
package kd.mpscmm.mscommon.writeoff.common.lock;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

public class BizLockUtils {
    private static final Log logger = LogFactory.getLog(BizLockUtils.class);
    public static final String OPER_SETTLE = "wf";
    public static final String APP_NAME = "mpscmm";
    // 本地缓存加锁重试次数
    private static final int RETRY_COUNT_ALL = 10;
    public static final String SPIT_KEY = "&&";

    /**
     * 加锁
     *
     * @param needLockIds
     * @param oper
     * @param lockSign
     * @param errorMessage
     * @return
     */
    public static int doLock(Collection<String> needLockIds, String oper, String lockSign, String errorMessage) {
        // 从本地缓存拿锁
        IAppCache appCache = AppCache.get(APP_NAME + "-lock" + oper);
        // Ten attempts with a 2-second sleep after each failure, so a caller that never gets the
        // lock waits about 20 seconds before the exception.
        int count = RETRY_COUNT_ALL;
        boolean isGetLock = false;
        // 实际重试次数
        int retryCurrentCount = 0;
        while (count > 0) {
            try {
                BizLockUtils.getLock(needLockIds, appCache, lockSign);
                // Counts the failed attempts before this one; e.g. success on the third call
                // leaves count at 8, giving qty 2.
                int qty = RETRY_COUNT_ALL - count;
                logger.info("获取锁成功，重试" + qty + "次");
                retryCurrentCount = qty;
                isGetLock = true;
                break;
            } catch (Exception e) {
                // 确保释放锁
                BizLockUtils.releaseLock(needLockIds, oper, lockSign);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    logger.error("睡眠失败,", e1);
                }
                count--;
            }
        }
        if (!isGetLock) {
            // 确保释放锁
            BizLockUtils.releaseLock(needLockIds, oper, lockSign);
            throw new KDBizException(errorMessage);
        }
        return retryCurrentCount;
    }

    /**
     * 加锁
     *
     * @param needLockIds
     * @param appCache
     * @param lockSign
     */
    private static synchronized void getLock(Collection<String> needLockIds, IAppCache appCache, String lockSign) {
        long curTime = System.currentTimeMillis();
        for (String needLockId : needLockIds) {
            String lock = appCache.get(needLockId, String.class);
            // A missing or empty entry means the id is free.
            if (StringUtils.isEmpty(lock)) {
                appCache.put(needLockId, lockSign + BizLockUtils.SPIT_KEY + curTime);
            } else {
                String[] split = lock.split("&&");
                if (split.length > 1) {
                    String time = split[1];
                    Long startTime = Long.valueOf(time);
                    long inTerTime = curTime - startTime;
                    // 10分钟 删除老的
                    if (inTerTime > 10 * 60 * 1000L) {
                        appCache.remove(needLockId);
                        appCache.put(needLockId, lockSign + BizLockUtils.SPIT_KEY + curTime);

                    } else {
                        throw new KDBizException(EngineLang.billLockFailed(needLockId));
                    }
                } else {
                    // A value without the separator carries no timestamp, so it can never age out
                    // and blocks the id until it is removed.
                    throw new KDBizException(EngineLang.billLockFailed(needLockId));
                }
            }
        }
    }

    /**
     * 释放id锁
     *
     * @param releaseLockIds
     * @param oper
     * @param lockSign
     */
    public static void releaseLock(Collection<String> releaseLockIds, String oper, String lockSign) {
        IAppCache appCache = AppCache.get(APP_NAME + "-lock" + oper);
        for (String releaseLock : releaseLockIds) {
            String lock = appCache.get(releaseLock, String.class);
            // Keep only the sign part so it can be compared with the caller's lockSign.
            if (lock != null) {
                String[] split = lock.split("&&");
                lock = split[0];
            }
            //删除相同的锁标签
            if (lockSign.equals(lock)) {
                appCache.remove(releaseLock);
            }
        }
    }

    /**
     * 获取加锁参数
     *
     * @param filterObjects
     * @param isReEntry
     * @return
     */
    public static Set<String> getLockWfBill(List<WriteOffObject> filterObjects, boolean isReEntry) {
        Set<String> setKey = new HashSet<>(16);
        for (WriteOffObject wf : filterObjects) {
            String name = wf.getWriteOffBillEntityName();
            Object pkValue = wf.getWriteOffBillPk();
            String pk;
            if (isReEntry) {
                // E.g. entity name "x" and pk 5 give "x&&5&&isReEntry"; the set collapses repeated
                // bills into one lock id.
                pk = name + SPIT_KEY + pkValue + SPIT_KEY + "isReEntry";
            } else {
                pk = name + SPIT_KEY + pkValue + SPIT_KEY + "isNotReEntry";
            }
            setKey.add(pk);
        }
        return setKey;
    }
}
