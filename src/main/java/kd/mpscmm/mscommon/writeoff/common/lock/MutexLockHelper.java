package kd.mpscmm.mscommon.writeoff.common.lock;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;

/**
 * 网络互斥锁：按单据类型对一批单据加锁、释放（锁分组 default_netctrl，MutexLockUtils 读取锁信息用同一分组）
 */
public class MutexLockHelper {
    private static final String GROUP_ID = "default_netctrl";

    /**
     * 对单据加锁，加锁成功的id记入successIds，失败的id记入failIds并抛出异常
     *
     * @param billType 单据类型
     * @param ids 单据id
     * @param operationKey 操作
     * @param isStrict 是否严格互斥（否则同一用户可重入）
     * @param failIds 加锁失败的单据id
     * @param successIds 按单据类型记录的加锁成功的单据id
     * @param failMessage 加锁失败的提示
     */
    public static void requireMutex(String billType, Set<Long> ids, String operationKey, boolean isStrict,
                                    Set<Long> failIds, Map<String, Set<Long>> successIds, String failMessage) {
        DataMutex mutex = MutexFactory.createDataMutex();
        Set<Long> fails = new HashSet<>(8);
        for (Long id : ids) {
            if (mutex.require(String.valueOf(id), GROUP_ID, billType, operationKey, isStrict)) {
                successIds.computeIfAbsent(billType, k -> new HashSet<>(16)).add(id);
            } else {
                fails.add(id);
            }
        }
        if (!fails.isEmpty()) {
            failIds.addAll(fails);
            throw new KDBizException(failMessage);
        }
    }

    /**
     * 释放单据的锁
     *
     * @param billType 单据类型
     * @param ids 单据id
     * @param operationKey 操作
     */
    public static void batchRelease(String billType, Set<Long> ids, String operationKey) {
        DataMutex mutex = MutexFactory.createDataMutex();
        for (Long id : ids) {
            mutex.release(String.valueOf(id), GROUP_ID, billType);
        }
    }
}
