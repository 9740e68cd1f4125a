/*
 * Takes and releases platform network mutexes for bill records named by keys of the form
 * billType&&id&&mode, where mode is isReEntry or isNotReEntry. buildLockParam groups the keys by
 * bill type and mode. getlock locks each group through MutexLockHelper; if any lock throws, it
 * releases what it already took and records the failing bill type and ids in a map. Both doLock
 * overloads retry getlock up to COUNT times, and on final failure turn that map into a message
 * naming each blocked bill and the user holding it. releaseLock groups keys the same way and
 * releases both modes together.
 */
package kd.mpscmm.mscommon.writeoff.common.lock;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 网络互斥锁加锁工具类
 */
public class MutexLockUtils {
    private static final Log logger = LogFactory.getLog(MutexLockUtils.class);
    /**
     * 互斥锁操作标识
     */
    private static final String OP = "writeOffLock";

    /**
     * 加锁失败重试次数
     */
    private static final int COUNT = 3;

    /**
     * 加锁
     *
     * @param needLockIds 加锁的单据id
     * @param isLockWfRecordType 错误信息中是否取wfseq作为单据编号
     * @return 第几次获得锁
     */
    public static int doLock(Collection<String> needLockIds, boolean isLockWfRecordType) {
        // retryCurrentCount counts attempts, so the result is 1 when the first try succeeds and 3
        // when only the last one does.
        int retryCurrentCount = 0;
        boolean isGetLock = false;
        Map<String, Object> fails = new HashMap<>(8);
        for (int i = 0; i < MutexLockUtils.COUNT; i++) {
            logger.info("加锁" + retryCurrentCount + "次");
            retryCurrentCount++;
            // fails is cleared each round, so the error message reflects only the last attempt.
            fails.clear();
            Boolean getlock = MutexLockUtils.getlock(needLockIds, fails);
            if (getlock) {
                isGetLock = true;
                break;
            }
            try {
                // A failed round waits two seconds. The wait also follows the third failure, so a
                // lock that is never obtained costs about six seconds before the exception.
                Thread.sleep(2000);
            } catch (InterruptedException e1) {
                logger.error("睡眠失败,", e1);
            }
        }
        if (!isGetLock) {
            StringBuilder builder = buildErrorMessage(fails, isLockWfRecordType);
            logger.error("加锁失败");
            // The message lists one line per blocked record, and is empty if no holder information
            // is found for the failed ids.
            throw new KDBizException(builder.toString());
        }

        return retryCurrentCount;
    }

    /**
     * 加锁 (失败时设置日志错误类型)
     *
     * @param needLockIds 加锁的单据id
     * @param writeOffLog 核销日志
     * @return 第几次获得锁
     */
    public static int doLock(Collection<String> needLockIds, WriteOffNLogInfo writeOffLog) {
        // Runs the same retry loop as the overload above, without the per-attempt log line, and
        // always reads billno for the message.
        int retryCurrentCount = 0;
        boolean isGetLock = false;
        Map<String, Object> fails = new HashMap<>(8);
        for (int i = 0; i < MutexLockUtils.COUNT; i++) {
            retryCurrentCount++;
            fails.clear();
            Boolean getlock = MutexLockUtils.getlock(needLockIds, fails);
            if (getlock) {
                isGetLock = true;
                break;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e1) {
                logger.error("睡眠失败,", e1);
            }
        }
        if (!isGetLock) {
            if (writeOffLog != null) {
                // Tags the write-off log with error type A before throwing, so the log records a
                // lock failure; a null log is skipped.
                writeOffLog.setErrorType("A");
            }
            StringBuilder builder = buildErrorMessage(fails, false);
            logger.error("加锁失败");
            throw new KDBizException(builder.toString());
        }
        return retryCurrentCount;
    }

    /**
     * 构建加锁失败的错误信息
     * @param fails 加锁失败的单据信息
     * @param isLockWfRecordType 是否取wfseq作为单据编号
     */
    private static StringBuilder buildErrorMessage(Map<String, Object> fails, boolean isLockWfRecordType) {
        // fails holds the bill type getlock was working on last and the ids whose locks failed;
        // the ids are set only when getlock caught an exception.
        String billType = (String) fails.get("billType");
        Set<Long> ids = (Set<Long>) fails.get("ids");
        // 构建错误信息
        StringBuilder builder = new StringBuilder();
        Map<Long, String> userMaps = getUsers(billType, ids);
        Map<Long, String> billNos = getBillNoMap(billType, ids, isLockWfRecordType);
        for (Long id : ids) {
            // Looks up the holder of each failed id under the default_netctrl group. Ids that are
            // no longer locked are skipped and produce no line.
            Map<String, String> lockMap = MutexFactory.createDataMutex().getLockInfo(String.valueOf(id), "default_netctrl", billType);
            if (MapUtils.isEmpty(lockMap)) {
                continue;
            }
            Long userId = Long.parseLong(lockMap.get("userid"));
            String name = userMaps.get(userId);
            // Each line is the bill number, a colon, then the holder's name. A value missing from
            // either lookup map prints as null.
            String message = String.format(ResManager.loadKDString("%1$s:%2$s正在PC端编辑该记录，请稍后再试或联系管理员。\n","MutexLockUtils_0","mpscmm-mscommon-writeoff"), billNos.get(id), name);
            builder.append(message);
        }
        return builder;
    }

    /**
     * 通过ids 获取到用户的id,name
     *
     * @param billType
     * @param ids
     * @return
     */
    private static Map<Long, String> getUsers(String billType, Set<Long> ids) {
        // Collects the user id of every current lock holder; duplicates only repeat values in the
        // in-filter.
        List<Long> userList = new ArrayList<>(16);
        for (Long id : ids) {
            Map<String, String> lockMap = MutexFactory.createDataMutex().getLockInfo(String.valueOf(id), "default_netctrl", billType);
            if (MapUtils.isEmpty(lockMap)) {
                continue;
            }
            String userId = lockMap.get("userid");
            userList.add(Long.valueOf(userId));
        }
        Map<Long, String> userMaps = new HashMap<>(16);

        // A single bos_user query resolves all holder ids to names.
        DynamicObjectCollection query = QueryServiceHelper.query("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", userList)});
        for (DynamicObject ob : query) {
            userMaps.put((Long) ob.get("id"), (String) ob.get("name"));
        }
        return userMaps;
    }

    /**
     * 通过ids查询单据编号
     * @param billType 单据标识
     * @param ids
     * @param isLockWfRecordType 是否取wfseq作为单据编号
     * @return
     */
    private static Map<Long, String> getBillNoMap(String billType, Set<Long> ids, boolean isLockWfRecordType) {
        Map<Long, String> billNos = new HashMap<>(16);
        String billno = "billno";
        // With isLockWfRecordType set, wfseq is read instead and aliased to billno, so the loop
        // below reads the same property either way.
        if(isLockWfRecordType) {
            billno = "wfseq";
        }
        DynamicObjectCollection query = QueryServiceHelper.query(billType, "id, " + billno + " as billno", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject ob : query) {
            billNos.put((Long) ob.get("id"), (String) ob.get("billno"));
        }
        return billNos;

    }

    /**
     * 网络互斥锁加锁
     * @param needLockIds 加锁的单据id
     * @param failMap 加锁失败的单据信息
     * @return
     */
    private static Boolean getlock(Collection<String> needLockIds, Map<String, Object> failMap) {
        // successIds collects, per bill type, the ids MutexLockHelper reports as locked, so that a
        // later failure can undo them.
        Map<String, Set<Long>> successIds = new HashMap<>(16);
        Map<String, Map<String, Set<Long>>> params = MutexLockUtils.buildLockParam(needLockIds);
        Set<Long> failIdSet = new HashSet<>(8);
        try {
            for (Map.Entry<String, Map<String, Set<Long>>> param : params.entrySet()) {
                // Overwritten for each bill type, so after a failure it names the type being
                // locked when the exception arose.
                failMap.put("billType", param.getKey());
                successIds.putIfAbsent(param.getKey(), new HashSet<>(16));
                Map<String, Set<Long>> value = param.getValue();
                Set<Long> ids = value.get("isReEntry");
                Set<Long> idsTwo = value.get("isNotReEntry");

                if(CollectionUtils.isNotEmpty(ids)) {
                    // Reentrant ids are passed with the flag false and non-reentrant ids with
                    // true; both calls share failIdSet and successIds.
                    MutexLockHelper.requireMutex(param.getKey(), ids,
                            OP, false, failIdSet, successIds, EngineLang.mutexLockFail());
                }
                if(CollectionUtils.isNotEmpty(idsTwo)) {
                    // 排除已经加好锁的那些id,剩下的再加锁
                    if(ids != null) {
                        // An id listed under both modes is locked once, through the reentrant
                        // group. This mutates the set built by buildLockParam, not the caller's
                        // keys.
                        idsTwo.removeAll(ids);
                    }
                    MutexLockHelper.requireMutex(param.getKey(), idsTwo,
                            OP, true, failIdSet, successIds, EngineLang.mutexLockFail());
                }

            }
            logger.info("加锁成功" + JSONObject.toJSONString(successIds));
        } catch (Exception e) {
            // Any exception aborts the whole batch. Failed ids go into failMap, and every id
            // locked so far, across all bill types, is released before false is returned.
            failMap.put("ids", failIdSet);
            logger.error("网络互斥锁加锁失败",e);
            for (Map.Entry<String, Set<Long>> param : successIds.entrySet()) {
                Set<Long> value = param.getValue();
                MutexLockHelper.batchRelease(param.getKey(), value, OP);
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 构建加锁参数
     *
     * @param needLockIds 原加锁参数
     * @return
     */
    private static Map<String, Map<String, Set<Long>>> buildLockParam(Collection<String> needLockIds) {
        // 按单据类型分组保存加锁的id
        Map<String, Map<String, Set<Long>>> params = new HashMap<>(16);
        for (String lockKey : needLockIds) {
            // A key needs at least a bill type and a numeric id; fewer parts or a non-numeric id
            // throws. For example, "bill&&12&&isReEntry" adds 12 to the isReEntry set of bill,
            // while "bill&&12" only creates an empty group for bill and locks nothing.
            String[] split = lockKey.split("&&");
            String billType = split[0];
            Long id = Long.valueOf(split[1]);
            params.putIfAbsent(billType, new HashMap<>(16));

            if(split.length > 2 && "isReEntry".equals(split[2])) {
                params.get(billType).putIfAbsent("isReEntry", new HashSet<>(16));
                params.get(billType).get("isReEntry").add(id);

            } else if(split.length > 2 && "isNotReEntry".equals(split[2])) {
                params.get(billType).putIfAbsent("isNotReEntry", new HashSet<>(16));
                params.get(billType).get("isNotReEntry").add(id);
            }
        }
        return params;
    }

    /**
     * 释放id锁
     *
     * @param releaseLockIds 需要释放的单据id
     */
    public static void releaseLock(Collection<String> releaseLockIds) {
        Map<String, Map<String, Set<Long>>> params = MutexLockUtils.buildLockParam(releaseLockIds);
        for (Map.Entry<String, Map<String, Set<Long>>> param : params.entrySet()) {
            Set<Long> all = new HashSet<>(16);
            Map<String, Set<Long>> value = param.getValue();
            Set<Long> ids = value.get("isReEntry");
            Set<Long> idsTwo = value.get("isNotReEntry");
            // Merges both modes for one batch release, treating a missing mode as empty; a bill
            // type with no ids in either mode is skipped.
            all.addAll(ids==null? new HashSet<>(1) :ids);
            all.addAll(idsTwo==null? new HashSet<>(1) :idsTwo);
            if(CollectionUtils.isNotEmpty(all)) {
                MutexLockHelper.batchRelease(param.getKey(), all, OP);
            }
        }
        logger.info("释放锁成功");
    }
}
