/*
 * Drives an edit form that lists write-off transaction tasks in the "taskentry" grid and lets the
 * user inspect or retry them. Before binding, the "operate" combo is filled from the operations of
 * the entity chosen in "srcentitykey". Toolbar clicks and finished operations act on the selected
 * task row. "showkdtxmsg" renders that row's transaction log as a markdown table in a modal,
 * "retry" asks the transaction service to rerun it, and "querykdtxbiz" opens the business view by
 * trace id.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.TriggerType;
import kd.bos.kdtx.common.constant.TxOperationResult;
import kd.bos.kdtx.common.entity.TxLogInfo;
import kd.bos.kdtx.sdk.api.KdtxBusinessHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

public class UnWriteOffLogEdit extends AbstractWfFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin on the "toolbarap" toolbar; without it, itemClick below is never
        // invoked for those buttons.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The combo is filled before binding so that the stored operate value can match one of its
        // items when the data is shown.
        wfOpComboItems();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only "querykdtxbiz" is handled here; any other toolbar key falls to the default branch
        // and does nothing beyond the superclass.
        switch (evt.getItemKey()) {
            case "querykdtxbiz"://查看核销业务
                showWriteOffBussiness();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        // Keys other than "showkdtxmsg" and "retry" are ignored.
        String key = e.getOperateKey();
        if (key.equals("showkdtxmsg")) {//查询信息
            showKdtxMsg();
        } else if (key.equals("retry")) {//重试
            kdtxRetry();
        }
    }

    /**
     * 查看事务
     */
    private void showKdtxMsg() {

        // Only the selected row is read, and the log lookup uses that row's businessid.
        int currentRowInde = this.getModel().getEntryCurrentRowIndex("taskentry");
        Object businessid = ((DynamicObject) this.getModel().getEntryEntity("taskentry")
            .get(currentRowInde)).get("businessid");

        // A missing or empty business id leaves nothing to query, so no form is opened and no
        // message is shown.
        if (businessid == null || "".equals(businessid)) {
            return;
        }
        // Logs are looked up under the "msmod_backwriteoff" transaction scene together with the
        // row's business id.
        List<TxLogInfo> msg
            = KdtxBusinessHelper.queryTxLogInfo("msmod_backwriteoff", businessid.toString());
        String markDownStr = buildMarkDownStr(msg);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msmod_kdtxlog");
        // The markdown text reaches the "msmod_kdtxlog" form only through the "mdlog" custom
        // parameter.
        showParameter.getCustomParams().put("mdlog", markDownStr);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /***
     * 拼接format.
     * @param msg  信息
     * @return markDownStr
     */
    private String buildMarkDownStr(List<TxLogInfo> msg) {

        // Builds a pipe-separated markdown table with seven columns: a header row of localized
        // titles, a "----" separator row, then one line per log entry. An empty list yields just
        // the two header lines, and two entries yield four lines.
        StringBuilder sb = new StringBuilder();

        String txdesc = ResManager.loadKDString("事务场景描述", "WriteOffNLogInfo_txdesc",
            "mpscmm-mscommon-writeoff", new Object[0]);

        String actiontype = ResManager.loadKDString("事务操作阶段", "WriteOffNLogInfo_actiontype",
            "mpscmm-mscommon-writeoff", new Object[0]);

        String branchdesc = ResManager.loadKDString("分支事务场景", "WriteOffNLogInfo_branchdesc",
            "mpscmm-mscommon-writeoff", new Object[0]);

        String tiggertype = ResManager.loadKDString("触发方式", "WriteOffNLogInfo_tiggertype",
            "mpscmm-mscommon-writeoff", new Object[0]);

        String txrs = ResManager.loadKDString("事务结果", "WriteOffNLogInfo_txrs",
            "mpscmm-mscommon-writeoff", new Object[0]);

        String createtime = ResManager.loadKDString("创建时间", "WriteOffNLogInfo_createtime",
            "mpscmm-mscommon-writeoff", new Object[0]);

        String endertime = ResManager.loadKDString("结束时间", "WriteOffNLogInfo_endertime",
            "mpscmm-mscommon-writeoff", new Object[0]);

        // markdown header
        sb.append(txdesc).append("|")
            .append(actiontype).append("|")
            .append(branchdesc).append("|")
            .append(tiggertype).append("|")
            .append(txrs).append("|")
            .append(createtime).append("|")
            .append(endertime).append("\n");
        sb.append("----").append("|")
            .append("----").append("|")
            .append("----").append("|")
            .append("----").append("|")
            .append("----").append("|")
            .append("----").append("|")
            .append("----").append("\n");
        // Cells are appended in header order, so adding or moving a column means changing the
        // title row, the separator row and this loop together.
        for (TxLogInfo txLogInfo : msg) {
            sb.append(txLogInfo.getTxDesc()).append("|");
            sb.append(ActionType.get(txLogInfo.getActionType()).getName()).append("|");
            // A null branch description becomes an empty cell instead of the text "null" that
            // StringBuilder would append.
            sb.append(txLogInfo.getBranchDesc() == null ? "" : txLogInfo.getBranchDesc())
                .append("|");
            // The trigger type arrives as a string and is parsed to an int before lookup; a
            // non-numeric value throws NumberFormatException, and then no form is shown.
            sb.append(TriggerType.get(Integer.parseInt(txLogInfo.getTriggerType())).getName())
                .append("|");
            sb.append(TxOperationResult.get(txLogInfo.getResult()).getName()).append("|");
            sb.append(CommonUtils.getDateString2(txLogInfo.getCreateTime())).append("|");
            // The end-time column is filled from the entry's updated time.
            sb.append(CommonUtils.getDateString2(txLogInfo.getUpdatedTime())).append("\n");
        }
        return sb.toString();
    }

    /**
     * 源单操作下拉选项填充.
     */
    private void wfOpComboItems() {
        DynamicObject value = (DynamicObject) getModel().getValue("srcentitykey");
        // Without a source entity, the combo keeps whatever items it already had.
        if (value != null) {
            List<ComboItem> operationItems = new ArrayList<>(16);
            // The source entity's number serves as the form id whose operations are listed.
            String formId = value.getString("number");
            List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);

            for (Map<String, Object> op : ops) {
                String opKey = (String) op.get("key");
                // Each operation becomes an item whose caption is its localized name map and whose
                // value is its operation key.
                operationItems.add(
                    new ComboItem(LocaleString.fromMap((Map<String, String>) op.get("name")),
                        opKey));
            }

            ComboEdit woffEdit = this.getView().getControl("operate");
            woffEdit.setComboItems(operationItems);
        }
    }

    /**
     * kdtx重试.
     */
    private void kdtxRetry() {
        int currentRowInde = this.getModel().getEntryCurrentRowIndex("taskentry");

        String taskstatus = ((DynamicObject) this.getModel().getEntryEntity("taskentry")
            .get(currentRowInde)).get("taskstatus").toString();

        // Status "S" is treated as finished, so only other statuses are retried; for "S" the user
        // is told no retry is needed.
        if (!taskstatus.equals("S")) {
            Object businessid = ((DynamicObject) this.getModel().getEntryEntity("taskentry")
                .get(currentRowInde)).get("businessid");
            // An empty business id ends the method silently, without the retry notice.
            if (businessid == null || "".equals(businessid)) {
                return;
            } else {
                KdtxBusinessHelper.manuallyRetry("msmod_backwriteoff", businessid.toString());
            }
            this.getView().showTipNotification(ResManager.loadKDString(
                "任务已重新发起，请稍后。", "WriteOffNlogEdit_TASK_RETRY_SUCESS",
                "mpscmm-mscommon-writeoff", new Object[0]));
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("任务已完成，无需重试。", "WriteOffNlogEdit_NO_TASK_RETRY",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        }
    }

    /**
     * 查看此次核销的业务信息.
     */
    private void showWriteOffBussiness() {

        // The trace id is read through getValue without a row index, unlike the task-row reads
        // above.
        String traceId = (String) getValue("traceid");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msmod_kdtxbiz_info");
        showParameter.getCustomParams().put("traceid", traceId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

}
