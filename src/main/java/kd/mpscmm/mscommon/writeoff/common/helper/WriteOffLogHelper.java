/*
 * Persists write-off log records and updates the status, time and message columns of log task
 * entries. Whole logs are saved through the ORM, while entries are changed by direct SQL on the
 * "scm" route. Each method picks its transaction mode, either suspending the caller's transaction,
 * opening a new one or joining the caller's. As a result, failure records can be kept even when
 * the caller's work is rolled back.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

public class WriteOffLogHelper {

    /**
     * Each log builds its own record through preSave. Saving under a not-supported transaction
     * runs outside any transaction the caller has open.
     */
    public static void saveLogs(Collection<WriteOffNLogInfo> logs) {
        List<DynamicObject> logObjs = new ArrayList<>(16);
        for (WriteOffNLogInfo writeOffNLogInfo : logs) {
            logObjs.add(writeOffNLogInfo.preSave());
        }
        try (TXHandle tx = TX.notSupported()) {
            SaveServiceHelper.save(logObjs.toArray(new DynamicObject[logObjs.size()]));
        }
    }
    
    /**
     * Rewrites the given logs with the exception attached. The old records are deleted by id and
     * new ones saved in one new transaction, so both steps commit or fail together, apart from the
     * caller's transaction. A log without an error type gets "D".
     */
    public static void saveLogsWithExeption(Collection<WriteOffNLogInfo> logs,Exception e){
        List<Long> ids = new ArrayList<>(16);
        List<DynamicObject> logObjs = new ArrayList<>(16);
        for (WriteOffNLogInfo writeOffNLogInfo : logs) {
            long logid = writeOffNLogInfo.getWfLogObj().getLong("id");
            ids.add(logid);
            String errorType = writeOffNLogInfo.getErrorType();
            writeOffNLogInfo.setErrorType(errorType==null?"D":errorType);
            writeOffNLogInfo.setErrorMessage(e);
            logObjs.add(writeOffNLogInfo.preSave());
        }

        try (TXHandle tx = TX.requiresNew()) {
            DeleteServiceHelper.delete("msmod_wf_nlog", new QFilter("id", "in", ids).toArray());
            SaveServiceHelper.save(logObjs.toArray(new DynamicObject[logObjs.size()]));
        }

    }

    /**
     * True when any log has the given entry id with task status "S" or "W", the two statuses
     * written by the success and write-back updates.
     */
    public static boolean isSuccessWriteBack(long taskId) {
        return QueryServiceHelper.exists("msmod_wf_nlog", new QFilter("entryentity.id", "=", taskId).and("entryentity.taskstatus", "in", Arrays.asList("S", "W")).toArray());
    }

    public static void updateTaskLogSuccess(long logTaskId) {
        final String sql = "update t_msmod_wfnlogentry set ftaskexectime = ? , ftaskstatus = 'S' where fentryid = ?";
        final Object[] param = {new Date(), logTaskId};
        // Runs outside the caller's transaction, so the success mark is not tied to the caller's
        // commit.
        try (TXHandle tx = TX.notSupported()) {
            DB.execute(new DBRoute("scm"), sql, param);
        }
    }

    public static void updateTaskLogFail(long logTaskId, String failReason) {
        // The message is cut to 250 characters before it is stored in the execution info column,
        // and the update commits in its own new transaction.
        String failStr = CommonUtils.cutStr(failReason, 250);
        final String sql = "update t_msmod_wfnlogentry set ftaskexectime = ? , ftaskstatus = 'F' , ftaskexecinfo = ? where fentryid = ?";
        final Object[] param = {new Date(), failStr, logTaskId};
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(new DBRoute("scm"), sql, param);
        }
    }

    /**
     * The message is formed as "SimpleClassName:message", for example "NullPointerException:null"
     * when the exception has no message.
     */
    public static void updateTaskLogFail(long logTaskId, Exception e) {
        updateTaskLogFail(logTaskId, e.getClass().getSimpleName() + ":" + e.getMessage());
    }

    public static void updateTaskLogWriteBack(long logTaskId, String dbRout) {
        final String sql = "update t_msmod_wfnlogentry set ftaskexectime = ? , ftaskstatus = 'W' where fentryid = ?";
        final Object[] param = {new Date(), logTaskId};
        // When the caller says it is already on the "scm" route, the update joins the current
        // transaction. For any other route it runs in a new transaction.
        if ("scm".equals(dbRout)) {
            DB.execute(new DBRoute("scm"), sql, param);
        } else {
            try (TXHandle tx = TX.requiresNew()) {
                DB.execute(new DBRoute("scm"), sql, param);
            }
        }
    }

    /**
     * Records only the time and the truncated failure text, leaving the task status unchanged.
     */
    public static void updateTaskLogFailInfo(long logTaskId, Exception e) {
        String failStr = CommonUtils.cutStr(e.getClass().getSimpleName() + ":" + e.getMessage(), 250);
        final String sql = "update t_msmod_wfnlogentry set ftaskexectime = ? , ftaskexecinfo = ? where fentryid = ?";
        final Object[] param = {new Date(), failStr, logTaskId};
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(new DBRoute("scm"), sql, param);
        }
    }

    /**
     *  请使用 kd.mpscmm.mscommon.writeoff.common.util.CommonUtils.cutStr()
     * 
     */
    @Deprecated
    public static String cutStr(String message, int size) {
        return CommonUtils.cutStr(message, size);
    }
}
