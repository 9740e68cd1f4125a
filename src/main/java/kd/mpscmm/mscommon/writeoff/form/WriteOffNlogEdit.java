/*
 * Backs a form that shows one write-off run log: before data binding it fills the "operate" combo
 * from the operations of the selected source bill entity and shows or hides the KDTX request panel
 * according to the write-off parameters. Toolbar clicks open the related write-off record list or
 * the KDTX business info page, and completed operations open the match-condition view, show the
 * KDTX transaction log as a markdown table, or retry the KDTX task. The KDTX business type is
 * shared logic: a write-off type whose writeofftype is "B" maps to msmod_feeshare, and any other
 * type maps to msmod_writeoff.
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
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.common.helper.PageShowHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

public class WriteOffNlogEdit extends AbstractWfFormPlugin {
	@Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
		// 注册工具栏按钮事件监听器
		this.addItemClickListeners(new String[] { "toolbarap" });
	}

	@Override
    public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Both steps run before binding, so the combo items and the panel visibility are in place
		// when field values are first displayed.
		wfOpComboItems();
		showKDTXParam();
	}
	/**
	* 是否显示KDTX请求参数栏
	*/
	private void showKDTXParam() {
		WriteOffParamManager manager = WriteOffParamManager.create();
		// The "reqinfo" panel is hidden whenever the parameter manager reports that KDTX request
		// parameters are not logged.
		getView().setVisible(manager.isLogKdtxParam(), "reqinfo");
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// The operation result is not checked, so each branch runs after its operation finishes,
		// whatever the outcome; any other key does nothing.
		String key =e.getOperateKey();
		if(key.equals("detailcondition")){
			this.showMatchCondition();
		} else if(key.equals("showkdtxmsg")){
			showKdtxMsg();
		} else if(key.equals("retry")){
			kdtxRetry();
		}
	}

	/**
	 * 工具栏点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		// 查询核销记录
		case "querywriteoffrecord":
			showWriteOffRecord();
			break;
		// 查看核销信息
		case "querykdtxbiz":
			showWriteOffBussiness();
			break;
		default:
			break;
		}
	}
	/***
	 * 核销操作下拉选项
	 */
	private void wfOpComboItems() {
		DynamicObject value = (DynamicObject) getModel().getValue("srcbillentity");
		// With no source bill entity selected, the combo keeps its existing items.
		if (value != null) {
			List<ComboItem> operationItems = new ArrayList<>(16);
			String formId = value.getString("number");
			// Each operation map yields one item: its localized "name" map becomes the label and
			// its "key" becomes the stored value, in the order the metadata returns them.
			List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(formId);
			for (Map<String, Object> op : ops) {
				String opKey = (String) op.get("key");
				operationItems.add(new ComboItem(LocaleString.fromMap((Map) op.get("name")), opKey));
			}
			ComboEdit woffEdit = (ComboEdit) this.getView().getControl("operate");
			woffEdit.setComboItems(operationItems);
		}
	}
	/**
	* KDTX重试操作
	*/
	private void kdtxRetry() {
		// Acts on the currently selected row of entryentity, reading both its task status and its
		// business id.
		int currentRowInde = this.getModel().getEntryCurrentRowIndex("entryentity");
		String taskstatus = ((DynamicObject)this.getModel().getEntryEntity("entryentity").get(currentRowInde)).get("taskstatus").toString();
		// Status "S" counts as finished, so only other statuses are retried; a finished task only
		// shows a notice.
		if (!taskstatus.equals("S")) {
			Object businessid = ((DynamicObject)this.getModel().getEntryEntity("entryentity").get(currentRowInde)).get("businessid");
			// A null or empty business id leaves nothing to retry, so the method returns without
			// any message.
			if (businessid == null || "".equals(businessid)) {
				return;
			}
			DynamicObject wftype = (DynamicObject) getValue("wftype");
			// Here wftype is dereferenced without a null check, so a write-off type must be set
			// before a retry.
			if("B".equals(wftype.getString("writeofftype"))) {
				KdtxBusinessHelper.manuallyRetry("msmod_feeshare",businessid.toString());
			}else {
				KdtxBusinessHelper.manuallyRetry("msmod_writeoff",businessid.toString());
				this.getView().showTipNotification(ResManager.loadKDString("任务已重新发起，请稍后。","WriteOffNlogEdit_TASK_RETRY_SUCESS","mpscmm-mscommon-writeoff", new Object[0]));
			}
		}else {
			this.getView().showTipNotification(ResManager.loadKDString("任务已完成，无需重试。","WriteOffNlogEdit_NO_TASK_RETRY","mpscmm-mscommon-writeoff", new Object[0]));
		}
	}
	/**
	 * 查看KDTX信息日志
	 */
	private void showKdtxMsg() {
		int currentRowInde = this.getModel().getEntryCurrentRowIndex("entryentity");
		Object businessid = ((DynamicObject) this.getModel().getEntryEntity("entryentity").get(currentRowInde))
				.get("businessid");
		if (businessid == null || "".equals(businessid)) {
			return;
		}
		DynamicObject wftype = (DynamicObject) getValue("wftype");
		// Unlike the retry path, a missing write-off type falls back to msmod_writeoff.
		String bizType = wftype != null && "B".equals(wftype.getString("writeofftype")) ? "msmod_feeshare" : "msmod_writeoff";
		List<TxLogInfo> msg = KdtxBusinessHelper.queryTxLogInfo(bizType, businessid.toString());
		String markDownStr = buildMarkDownStr(msg);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msmod_kdtxlog");
		// The rendered markdown is handed to the modal msmod_kdtxlog form through the custom
		// parameter "mdlog".
		showParameter.getCustomParams().put("mdlog", markDownStr);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}
	/**
	 * 转换成markdown语法
	 */
	private String buildMarkDownStr(List<TxLogInfo> msg) {
		// Builds a pipe-separated table without leading or trailing pipes: one header row of seven
		// localized titles, one row of "----" separators, then one row per log entry; an empty
		// list yields only those two rows.
		StringBuilder sb = new StringBuilder();
		String txdesc = ResManager.loadKDString("事务场景描述","WriteOffNLogInfo_txdesc","mpscmm-mscommon-writeoff", new Object[0]);
		String actiontype = ResManager.loadKDString("事务操作阶段","WriteOffNLogInfo_actiontype","mpscmm-mscommon-writeoff", new Object[0]);
		String branchdesc = ResManager.loadKDString("分支事务场景","WriteOffNLogInfo_branchdesc","mpscmm-mscommon-writeoff", new Object[0]);
		String tiggertype = ResManager.loadKDString("触发方式","WriteOffNLogInfo_tiggertype","mpscmm-mscommon-writeoff", new Object[0]);
		String txrs = ResManager.loadKDString("事务结果","WriteOffNLogInfo_txrs","mpscmm-mscommon-writeoff", new Object[0]);
		String createtime = ResManager.loadKDString("创建时间","WriteOffNLogInfo_createtime","mpscmm-mscommon-writeoff", new Object[0]);
		String endertime = ResManager.loadKDString("结束时间","WriteOffNLogInfo_endertime","mpscmm-mscommon-writeoff", new Object[0]);
		sb.append(txdesc).append("|").append(actiontype).append("|").append(branchdesc).append("|").append(tiggertype)
				.append("|").append(txrs).append("|").append(createtime).append("|").append(endertime).append("\n");
		sb.append("----").append("|").append("----").append("|").append("----").append("|").append("----").append("|")
				.append("----").append("|").append("----").append("|").append("----").append("\n");
		for (TxLogInfo txLogInfo : msg) {
			sb.append(txLogInfo.getTxDesc()).append("|");
			// Stored codes are turned into display names through the KDTX enums; the trigger type
			// is kept as a string and parsed to an int first.
			sb.append(ActionType.get(txLogInfo.getActionType()).getName()).append("|");
			// A null branch description becomes an empty cell so the column count stays at seven.
			sb.append(txLogInfo.getBranchDesc() == null ? "" : txLogInfo.getBranchDesc()).append("|");
			sb.append(TriggerType.get(Integer.parseInt(txLogInfo.getTriggerType())).getName()).append("|");
			sb.append(TxOperationResult.get(txLogInfo.getResult()).getName()).append("|");
			sb.append(CommonUtils.getDateString2(txLogInfo.getCreateTime())).append("|");
			// The "end time" column is filled from the entry's last update time.
			sb.append(CommonUtils.getDateString2(txLogInfo.getUpdatedTime())).append("\n");
		}
		return sb.toString();
	}

	/**
	 * 显示匹配条件
	 */
	private void showMatchCondition() {
		// Reads the selected row of entryentity1 and passes its matchcondition_tag value unchanged
		// under the same "mdlog" key.
		int currentRowInde = this.getModel().getEntryCurrentRowIndex("entryentity1");
		Object logInfo = ((DynamicObject) this.getModel().getEntryEntity("entryentity1").get(currentRowInde))
				.get("matchcondition_tag");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msmod_matchcondition");
		showParameter.getCustomParams().put("mdlog", logInfo);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}
	/***
	 * 显示核销记录
	 */
	private void showWriteOffRecord() {
		DynamicObject wftype =(DynamicObject)getValue("wftype");
		// The list to open is the record bill configured on the write-off type, identified by its
		// number.
		DynamicObject wfRecordObj = wftype.getDynamicObject("writeoffrecordbill");
		String wfRecordEntity = wfRecordObj.getString("number");
		String wfSeq = (String)getValue("wfseq");
		// Both filter conditions together restrict the list to records of this run's sequence
		// number and this write-off type's primary key.
		ListShowParameter listParam = PageShowHelper.getBaseDataListParam(
				wfRecordEntity,new QFilter("wfseq", "=", wfSeq)
.and("writeofftypeid", "=", wftype.getPkValue()));
		this.getView().showForm(listParam);
	}
	/***
	 * 查看KDTX业务信息
	 */
	private void showWriteOffBussiness() {
		// The trace id is the only context the modal business-info form receives.
		String traceId = (String) this.getValue("traceid");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msmod_kdtxbiz_info");
		showParameter.getCustomParams().put("traceid", traceId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
	}
}
