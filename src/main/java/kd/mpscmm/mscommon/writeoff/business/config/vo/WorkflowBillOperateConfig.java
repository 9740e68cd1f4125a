/*
 * Wraps one bill row of a flow write-off config: the write-off bill and its entity, a
 * comma-separated list of triggering operations, two filter condition strings, and the scheme
 * context rows built when the config is built.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 流程核销单据操作配置（流程核销配置的单据分录 msmod_scheme_bill）：单据、触发核销的操作、过滤条件及核销方案
 */
public class WorkflowBillOperateConfig extends AbstractCondtionConfig {

	/**
	 * 核销方案
	 */
	private List<SchemeContextFlowConfig> schemeContextConfigs = new ArrayList<>(4);

	public static WorkflowBillOperateConfig build(DynamicObject schemeBillEntry) {
		WorkflowBillOperateConfig config = new WorkflowBillOperateConfig(schemeBillEntry);
		config.initSchemeContextConfigs();
		return config;
	}

	private WorkflowBillOperateConfig(DynamicObject obj) {
		super(obj);
	}

	private void initSchemeContextConfigs() {
		DynamicObjectCollection subEntries = getObj().getDynamicObjectCollection("msmod_sch_subentry");
		for (DynamicObject subEntry : subEntries) {
			schemeContextConfigs.add(SchemeContextFlowConfig.build(subEntry));
		}
	}

	/**
	 * 核销单据标识（单据别名主键）
	 */
	String getBillAlias() {
		// The alias primary key as a string, used to match bill aliases in WorkflowSchemeConfig.
		return String.valueOf(getObj().getDynamicObject("writeoffbill").getPkValue());
	}

	@Override
	public String getBillType() {
		// The entity number, against which conditions are parsed and with which the triggering
		// bill is compared.
		return getObj().getDynamicObject("writeoffbill").getDynamicObject("wfbill").getString("number");
	}

	/**
	 * 是否由该操作触发核销
	 */
	boolean isWriteOffOperate(String opKey) {
		String ops = getObj().getString("writeoffop");
		// Exact match after splitting on commas: "save,audit" contains "audit", but "save, audit"
		// does not.
		return ops != null && Arrays.asList(ops.split(",")).contains(opKey);
	}

	public List<SchemeContextFlowConfig> getSchemeContextConfigs() {
		return schemeContextConfigs;
	}

	@Override
	protected String[] getExpressions() {
		// Both condition strings are returned; a blank one is skipped during parsing.
		return new String[] { getObj().getString("filterconditiondesc_tag"),
				getObj().getString("cfilterconditiondesc_tag") };
	}
}
