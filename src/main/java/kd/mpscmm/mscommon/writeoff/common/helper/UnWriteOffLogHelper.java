/*
 * Static helpers that fill an UnWriteOffLog during a reverse write-off and then save it. Each
 * helper first checks the log for null and then does nothing, or returns null from addTaskEntry,
 * so callers can pass a null log to turn logging off without guarding each call. Entries are added
 * through the log's own methods: match conditions, task entries, header fields, source bills and
 * errors. The saving methods then persist the log's backing DynamicObject.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;

import org.apache.commons.lang3.ObjectUtils;

/**
 * <p>反核销执行日志工具类</p>
 */
public class UnWriteOffLogHelper {

    /**
     * Used only to record failures while saving the log.
     */
    private static final Log log = LogFactory.getLog(UnWriteOffLogHelper.class);

    /**
     * 创建日志对象
     */
    public static UnWriteOffLog init() {
        // Gives each reverse write-off run its own empty log, which the other helpers then fill.
        UnWriteOffLog unWriteOffLog = new UnWriteOffLog();
        return unWriteOffLog;
    }

    /**
     * 创建过滤条件
     */
    public static void addMatchCondition(UnWriteOffLog unWriteOffLog,String recordEntity,String matchCondition,boolean matchStatus){
        // A null log means logging is off, so the call does nothing.
        if (null == unWriteOffLog) {
            return;
        }
        unWriteOffLog.createMatchInfo(recordEntity,matchCondition, matchStatus);
    }

    /**
     * 添加匹配条件信息
     * @param wfRecords 匹配记录
     */
    public static void addMatchCondition(UnWriteOffLog unWriteOffLog,DynamicObject[] wfRecords){
        if (null == unWriteOffLog) {
            return;
        }
        String wfRecordType = ObjectUtils.isNotEmpty(wfRecords) ? wfRecords[0].getDataEntityType().getName() : null;
        // Collects each record's "id" value. An empty array gives an empty id list.
        List<Object> ids = Stream.of(wfRecords).map(item -> item.get("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", ids);
        // The text of the "id in (...)" filter is stored as the match condition, so the log shows
        // which records were matched. The match status is true only when at least one record was
        // passed.
        unWriteOffLog.createMatchInfo(wfRecordType, qFilter.toString(), ObjectUtils.isNotEmpty(wfRecords));
    }

    /**
     * 添加任务
     * @param unWriteOffLog 日志对象
     * @param taskName 任务名称
     * @param branchcode 任务所在库名
     * @param taskClass 任务处理类路径
     * @param businessid 业务id
     * @param paramInfo 参数信息
     */
    public static Long addTaskEntry(UnWriteOffLog unWriteOffLog,String taskName,String branchcode,String taskClass,String businessid,Object paramInfo){
        if (null == unWriteOffLog) {
            return null;
        }
        // Passes back whatever the log's addTaskEntry returns, and null when there is no log, so
        // callers must allow for a null result.
        return unWriteOffLog.addTaskEntry(taskName, branchcode, taskClass, businessid, paramInfo);
    }

    /**
     * 填充日志头信息
     */
    public static void fillHeadLog(UnWriteOffLog unWriteOffLog, String seq, String operationKey,String unWfMode) {
        if (null == unWriteOffLog) {
            return;
        }
        unWriteOffLog.fillHeadLog(seq,operationKey,unWfMode);

    }


    /**
     * 填充被反核销单据信息
     * @param dataEntities 被反核销单据
     * @param billNoField 单据编号字段
     */
    public static void addSrcBillInfo(UnWriteOffLog unWriteOffLog, DynamicObject[] dataEntities, String billNoField) {
        if (null == unWriteOffLog) {
            return;
        }
        unWriteOffLog.addSrcBillInfo(dataEntities,billNoField);
    }

    /**
     * 保存日志记录
     */
    public static void saveLog(UnWriteOffLog unWriteOffLog) {
        // There is nothing to save if the log never built its backing object.
        if (null == unWriteOffLog || null == unWriteOffLog.getLogObj()) {
            return;
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Runs inside the TXHandle from TX.requiresNew(), and the handle is closed by
                // try-with-resources.
                SaveServiceHelper.save(new DynamicObject[]{unWriteOffLog.getLogObj()});
            } catch (Exception e) {
                // A failed save is only written to the logger and is not rethrown, so the calling
                // operation carries on.
                log.info("反核销执行日志记录失败", e);
            }
        }
    }

    /**
     * 记录失败日志记录
     */
    public static void saveFailLog(UnWriteOffLog unWriteOffLog,Exception e) {
        if (null == unWriteOffLog) {
            return;
        }
        // The error is stored on the log before saving, so it is written together with the rest of
        // the log.
        unWriteOffLog.setErrorMessage(e);
        UnWriteOffLogHelper.saveLog(unWriteOffLog);
    }

    /**
     * 根据库标识获取库名
     */
    public static String translateDBRoute(String dBRout){
        // Turns a short database route code into a localized display name; for example, "fi" gives
        // the resource string with id "dbfi". Any unknown code, such as "hr", is returned
        // unchanged.
        switch (dBRout) {
            case "scm" :
                return ResManager.loadKDString("供应链库","dbscm","mpscmm-mscommon-writeoff", new Object[0]);
            case "fi" :
                return ResManager.loadKDString("财务库","dbfi","mpscmm-mscommon-writeoff", new Object[0]);
            case "cal" :
                return ResManager.loadKDString("存货核算库","dbcal","mpscmm-mscommon-writeoff", new Object[0]);
            case "phm" :
                return ResManager.loadKDString("制造云库","dbphm","mpscmm-mscommon-writeoff", new Object[0]);
            case "drp" :
                return ResManager.loadKDString("渠道库","dbdrp","mpscmm-mscommon-writeoff", new Object[0]);
            case "qmc" :
                return ResManager.loadKDString("质量云","dbqmc","mpscmm-mscommon-writeoff", new Object[0]);
            case "icc" :
                return ResManager.loadKDString("协同库","dbicc","mpscmm-mscommon-writeoff", new Object[0]);
            case "taxc" :
                return ResManager.loadKDString("税务库","dbtaxc","mpscmm-mscommon-writeoff", new Object[0]);
            default:
                return dBRout;
        }
    }

}
