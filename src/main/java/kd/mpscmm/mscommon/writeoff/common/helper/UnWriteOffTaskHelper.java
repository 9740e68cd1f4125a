/*
 * Records the outcome of an unwrite-off sub-task by updating its row in t_msmod_unwflog_task on
 * the "scm" route, and queries whether a sub-task already has status 'S'. The success update
 * writes 'S' with the current time and clears the exec info. The failure update writes 'F' with
 * the current time and the exception message passed through CommonUtils.cutStr with a limit of
 * 200. Both updates return at once on a null id, and they log database errors instead of
 * rethrowing them, so writing the status never breaks the caller.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * <p>反核销子任务工具类</p>
 */
public class UnWriteOffTaskHelper {

    private static final Log log = LogFactory.getLog(UnWriteOffTaskHelper.class);

    /**
     * 更新子任务成功日志
     */
    public static void updateSuccessTaskInfo(Long taskId){
        if (null == taskId) {
            return;
        }
        String sql = "update t_msmod_unwflog_task set ftaskstatus = 'S', ftaskfinishtime = ? , ftaskexecinfo = '' where fdetailid = ?";
        Object[] param = new Object[]{TimeServiceHelper.now(), taskId};
        // TX.notSupported runs the update outside any enclosing transaction, so the status row is
        // written even if the caller's transaction rolls back.
        try (TXHandle tx = TX.notSupported()) {
            DB.execute(new DBRoute("scm"), sql, param);
        } catch (Exception e) {
            log.info("更新反核销子任务状态失败:", e);
        }
    }

    /**
     * 更新子任务失败信息
     */
    public static void updateFailTaskInfo(Long taskId, Exception e){
        if (null == taskId) {
            return;
        }
        String errorMsg = CommonUtils.cutStr(e.getMessage(), 200);
        String sql = "update t_msmod_unwflog_task set ftaskstatus = 'F', ftaskfinishtime = ? , ftaskexecinfo = ? where fdetailid = ?";
        Object[] param = new Object[]{TimeServiceHelper.now(), errorMsg, taskId};
        try (TXHandle tx = TX.notSupported()) {
            DB.execute(new DBRoute("scm"), sql, param);
        } catch (Exception exception) {
            log.info("更新反核销子任务状态失败:", exception);
        }
    }

    /**
     * Takes a primitive long, so a null Long passed by a caller fails on unboxing, unlike the
     * null-tolerant update methods. It is true when an msmod_unwflog record has a match-entry task
     * row with this id and status 'S'.
     */
    public static boolean isSuccessWriteBack(long taskId){
        return QueryServiceHelper.exists("msmod_unwflog",
                new QFilter("matchentry.taskentry.id", "=", taskId).and("matchentry.taskentry.taskstatus", "=", "S").toArray());
    }

}
