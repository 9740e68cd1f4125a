/*
 * Builds the action lists for each write-off mode. Each call returns a new list of new action
 * instances in a fixed order: first a config-load action for the mode, then match-rule,
 * write-back-rule (skipped for scheme matching) and select-field loading, then a grouping action,
 * then one or two execute actions.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.BillSelectFieldLoadAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowBillGroupAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowBillWfExecuteAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowPreMatchExecuteAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.FlowWriteOffLoadAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.LoadMatchRuleAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.LoadWriteBackRuleAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.ManualAutoBillGroupAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.ManualBillGroupAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.ManualBillWfExecuteAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.ManualConfigLoadAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.SingleWriteOffExecuteAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.schematch.SchemeMatchConfigLoadAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.schematch.SchemeMatchExecuteAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.schematch.SchemeMatchGroupAction;

/**
 * description: 核销 Action 工厂类
 *  
 */
public class WriteOffActionFactory {

	/**
	 * 自选单据时的配置信息加载
	 * @return 核销配置加载动作 列表
	 */
	public static List<AbstractWriteOffAction> getAutoConfigLoadActions() {
		// Auto-bill mode groups with ManualAutoBillGroupAction and goes straight to
		// ManualBillWfExecuteAction, with no single write-off step.
		List<AbstractWriteOffAction> actions = new ArrayList<>(16);
		actions.add(new ManualConfigLoadAction());
		actions.add(new LoadMatchRuleAction());
		actions.add(new LoadWriteBackRuleAction());
		actions.add(new BillSelectFieldLoadAction());
		actions.add(new ManualAutoBillGroupAction());
		actions.add(new ManualBillWfExecuteAction());
		return actions;
	}
	
	/**
	 * 自选单据时的配置信息加载
	 * @return 核销配置加载动作 列表
	 */
	public static List<AbstractWriteOffAction> getManualConfigLoadActions() {
		// Shares its first four actions with the auto list but groups with ManualBillGroupAction
		// and runs SingleWriteOffExecuteAction before ManualBillWfExecuteAction, giving seven
		// actions in all.
		List<AbstractWriteOffAction> actions = new ArrayList<>(16);
		actions.add(new ManualConfigLoadAction());
		actions.add(new LoadMatchRuleAction());
		actions.add(new LoadWriteBackRuleAction());
		actions.add(new BillSelectFieldLoadAction());
		actions.add(new ManualBillGroupAction());
		actions.add(new SingleWriteOffExecuteAction());
		actions.add(new ManualBillWfExecuteAction());
		return actions;
	}
	
	/**
	 * 流转单据时的配置信息加载
	 * @return 核销配置加载动作 列表
	 */
	public static List<AbstractWriteOffAction> getFlowConfigLoadActions() {
		// Flow mode starts with FlowWriteOffLoadAction in place of ManualConfigLoadAction, then
		// loads rules and fields, groups with FlowBillGroupAction and runs
		// FlowBillWfExecuteAction.
		List<AbstractWriteOffAction> actions = new ArrayList<>(16);
		actions.add(new FlowWriteOffLoadAction());
		actions.add(new LoadMatchRuleAction());
		actions.add(new LoadWriteBackRuleAction());
		actions.add(new BillSelectFieldLoadAction());
		actions.add(new FlowBillGroupAction());
		actions.add(new FlowBillWfExecuteAction());
		return actions;
	}
	
	/**
	 * 流转单据时的配置信息加载(预匹配)
	 * @return 核销配置加载动作 列表
	 */
	public static List<AbstractWriteOffAction> getPreMatchConfigLoadActions() {
		// Same as the flow list except for the last action, where FlowPreMatchExecuteAction
		// replaces FlowBillWfExecuteAction.
		List<AbstractWriteOffAction> actions = new ArrayList<>(16);
		actions.add(new FlowWriteOffLoadAction());
		actions.add(new LoadMatchRuleAction());
		actions.add(new LoadWriteBackRuleAction());
		actions.add(new BillSelectFieldLoadAction());
		actions.add(new FlowBillGroupAction());
		actions.add(new FlowPreMatchExecuteAction());
		return actions;
	}
	
	/**
	 * 匹配单配置
	 * @return 核销配置加载动作 列表
	 */
	public static List<AbstractWriteOffAction> getSchemeMatchConfigLoadActions() {
		// Scheme matching has no LoadWriteBackRuleAction, so this list holds five actions and ends
		// with SchemeMatchExecuteAction.
		List<AbstractWriteOffAction> actions = new ArrayList<>(16);
		actions.add(new SchemeMatchConfigLoadAction());
		actions.add(new LoadMatchRuleAction());
		actions.add(new BillSelectFieldLoadAction());
		actions.add(new SchemeMatchGroupAction());
		actions.add(new SchemeMatchExecuteAction());
		return actions;
	}
	
}
