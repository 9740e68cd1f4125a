/*
 * Lists write-off failure logs newest first and, on the "againwf" operation, retries a failed
 * write-off for one selected log row. The selected key loads the log, which is checked for flow
 * mode and a retryable error type. Its comma-separated source bill ids are parsed to Longs and
 * passed to a fee-share or write-off business service inside a new transaction. Only after that
 * call returns normally is the log marked retried in the scm database and the list refreshed.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class WriteOffNLogList extends AbstractListPlugin {

    /**
     * Sets the error type to 'F', the same value checked below to block a second retry of the same
     * log.
     */
    private static final String sql = "update t_msmod_wfnlog set ferrortype = 'F' where fid = ? ";

    @Override
    public void setFilter(SetFilterEvent e) {
        e.setOrderBy("createdate desc ");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only "againwf" triggers extra work here; any other operation key falls through
        // unchanged.
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        BillList billList = this.getControl("billlistap");

        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] pks = selectedRows.getPrimaryKeyValues();
        switch(key) {
        case "againwf":
            startAgainWriteOff(pks);
            break;
        default:
        }

    }

    /**
     * 再次发起核销
     */
    private void startAgainWriteOff(Object[] pks) {
        // Exactly one selected row is required, so both no selection and two or more rows throw.
        if (pks == null || pks.length != 1) {
            throw new KDBizException(ResManager.loadKDString("不支持批量重试核销，请选择一行数据。","WriteOffNLogList_1","mpscmm-mscommon-writeoff", new Object[0]));
        }
        DBRoute scmRoute = new DBRoute("scm");
        QFilter qFilter = new QFilter("id", "in", pks);
        DynamicObject wfNlog = QueryServiceHelper.queryOne("msmod_wf_nlog", 
                "id,wftype.writeofftype,srcbillentity,srcbillno,srcbillno_tag,srcbillid_tag,operate,errortype,wfmode", qFilter.toArray());
        // If the log row no longer exists, the retry ends silently without an error.
        if (wfNlog == null) {
            return;
        }
        //实体
        String srcBillEntity = wfNlog.getString("srcbillentity");
        //源单ID号,逗号分隔
        String billId = wfNlog.getString("srcbillid_tag");
        //核销操作
        String operate = wfNlog.getString("operate"); 
        //核销失败类型
        String errortype = wfNlog.getString("errortype");
        String wfmode = wfNlog.getString("wfmode");
        //主键ID
        Object logId = wfNlog.get("id"); 
        //核销类型
        String writeofftype = wfNlog.getString("wftype.writeofftype");
        // Only wfmode "F" is accepted, matching the message that retry is allowed only for flow
        // write-off.
        if (!"F".equals(wfmode)) {
            throw new KDBizException(ResManager.loadKDString("核销方式为流程核销才允许重试核销。","WriteOffNLogList_0",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        }
        if (StringUtils.isEmpty(errortype)) {
            throw new KDBizException(ResManager.loadKDString("核销失败类型为空，不允许重试核销。","WriteOffNLogList_2",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        }
        // An error type of "F" means this log was already retried.
        if ("F".equals(errortype)) {
            throw new KDBizException(ResManager.loadKDString("核销失败类型为已重试，不允许重试核销。","WriteOffNLogList_3",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        }
        // For example "101,102" gives [101L, 102L]; a non-numeric part throws
        // NumberFormatException before any service runs.
        String[] ids = billId.split(",");
        List<Object> idList = new ArrayList<>(16);
        for (String id : ids) {
            idList.add(Long.valueOf(id));
        }
        // 重试（再次核销）
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // Write-off type "B" goes to the fee-share service and every other type to the
                // write-off service, both with the same three arguments.
                if("B".equals(writeofftype)) {
                    DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "FeeShareService",
                            "startFeeShare", new Object[] {idList, srcBillEntity, operate});
                }else {
                    DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService",
                            "startWriteOff", new Object[] {idList, srcBillEntity, operate});
                }
            }
            catch (Exception e) {
                // Discards the new transaction's work and rethrows, so the retried flag below is
                // never written for a failed call.
                txHandle.markRollback();
                throw e;
            }

        }
        // 更新失败类型为已重试
        DB.execute(scmRoute, sql, new Object[] {logId});
        // Reloads the list so the changed error type is visible.
        getView().invokeOperation("refresh");
    }
}
