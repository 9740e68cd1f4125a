/*
 * Flow write-off config that keeps only those bill rows whose entity equals the triggering bill
 * and whose operation list contains the triggering operation. The kept rows are sorted by their
 * seq field, and getBillOperateConfigByOper narrows them further by bill alias and operation.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 流程核销配置（msmod_schemeset）：当前单据及操作适用的单据操作配置
 */
public class WorkflowSchemeConfig extends AbstractObjToWFTypeConfig {

	/**
	 * 当前单据、当前操作的单据操作配置
	 */
	private List<WorkflowBillOperateConfig> operateConfigs = new ArrayList<>(8);

	/**
	 * @param schemeSetObj 流程核销配置
	 * @param opKey 触发核销的操作
	 * @param reqBillEntity 触发核销的单据
	 */
	public static WorkflowSchemeConfig build(DynamicObject schemeSetObj, String opKey, String reqBillEntity) {
		WorkflowSchemeConfig config = new WorkflowSchemeConfig(schemeSetObj);
		config.initOperateConfigs(opKey, reqBillEntity);
		return config;
	}

	private WorkflowSchemeConfig(DynamicObject obj) {
		super(obj);
	}

	private void initOperateConfigs(String opKey, String reqBillEntity) {
		for (DynamicObject schemeBill : getObj().getDynamicObjectCollection("msmod_scheme_bill")) {
			WorkflowBillOperateConfig operateConfig = WorkflowBillOperateConfig.build(schemeBill);
			// Each row is fully built, scheme rows included, before it is filtered.
			if (reqBillEntity.equals(operateConfig.getBillType()) && operateConfig.isWriteOffOperate(opKey)) {
				operateConfigs.add(operateConfig);
			}
		}
		// A stable sort by seq, so rows with equal seq keep their stored order.
		operateConfigs.sort(Comparator.comparingInt(n -> n.getObj().getInt("seq")));
	}

	public List<WorkflowBillOperateConfig> getOperateConfigs() {
		return operateConfigs;
	}

	/**
	 * 核销单据在指定操作下的单据操作配置
	 * @param billAlias 核销单据标识
	 * @param opKey 操作
	 */
	public List<WorkflowBillOperateConfig> getBillOperateConfigByOper(String billAlias, String opKey) {
		// Searches only the rows kept at build time, so an operation not given to build finds
		// nothing here.
		return operateConfigs.stream()
				.filter(n -> n.getBillAlias().equals(billAlias) && n.isWriteOffOperate(opKey))
				.collect(Collectors.toList());
	}

	@Override
	protected String writeOffTypeKey() {
		return "writeofftype";
	}
}
