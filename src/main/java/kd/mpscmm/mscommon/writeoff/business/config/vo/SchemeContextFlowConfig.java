/*
 * Scheme context for flow write-off, reading scheme choice and matching flags from one scheme
 * sub-entry row. It always reports the flow mode and no single-sided write-off.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 流程核销的方案上下文配置：流程核销配置中单据操作下的一行核销方案
 */
public class SchemeContextFlowConfig extends SchemeContextConfig {

	/**
	 * 流程核销配置方案分录行（msmod_sch_subentry）
	 */
	private DynamicObject obj;

	/**
	 * 核销日期：流程核销发生的时间
	 */
	private Date writeOffDate;

	public static SchemeContextFlowConfig build(DynamicObject schemeSubEntry) {
		return new SchemeContextFlowConfig(schemeSubEntry);
	}

	private SchemeContextFlowConfig(DynamicObject obj) {
		this.obj = obj;
		// The write-off date is fixed when the config is built, not when it is read.
		this.writeOffDate = new Date();
	}


	@Override
	public Long getSchemeId() {
		DynamicObject scheme = obj.getDynamicObject("sub_wf_scheme");
		// An empty scheme reference yields null.
		return scheme == null ? null : (Long) scheme.getPkValue();
	}

	@Override
	public String getWfMode() {
		return WF_MODE_FLOW;
	}

	@Override
	public Date getWriteOffDate() {
		return writeOffDate;
	}

	/**
	 * 流程核销不支持单边核销
	 */
	@Override
	public boolean isSingle() {
		return false;
	}

	@Override
	public boolean isWhole() {
		return obj.getBoolean("sub_whole");
	}

	@Override
	public boolean isLastWhole() {
		return obj.getBoolean("sub_lastwhole");
	}

	@Override
	public boolean isOnlyEquals() {
		return obj.getBoolean("sub_onlyequals");
	}

	@Override
	public boolean isEqualsFirst() {
		return obj.getBoolean("sub_equalsfirst");
	}
}
