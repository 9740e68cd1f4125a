// Stand-in of the Cosmic host: kd.bos.kdtx.common.entity.TxLogInfo, one line of the KDTX log of a business object.
package kd.bos.kdtx.common.entity;

import java.util.Date;

public class TxLogInfo {

	private String txDesc;
	private String actionType;
	private String branchDesc;
	private String triggerType;
	private String result;
	private Date createTime;
	private Date updatedTime;

	/** The scene of the global transaction. */
	public String getTxDesc() {
		return txDesc;
	}

	public void setTxDesc(String txDesc) {
		this.txDesc = txDesc;
	}

	/** The code of an {@link kd.bos.kdtx.common.constant.ActionType}. */
	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	/** The scene of the branch. */
	public String getBranchDesc() {
		return branchDesc;
	}

	public void setBranchDesc(String branchDesc) {
		this.branchDesc = branchDesc;
	}

	/** The code of a {@link kd.bos.kdtx.common.constant.TriggerType}, as text. */
	public String getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(String triggerType) {
		this.triggerType = triggerType;
	}

	/** The code of a {@link kd.bos.kdtx.common.constant.TxOperationResult}. */
	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(Date updatedTime) {
		this.updatedTime = updatedTime;
	}
}
