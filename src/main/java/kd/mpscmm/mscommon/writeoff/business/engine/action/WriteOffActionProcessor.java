/*
 * Builds the processor that runs the write-off engine's actions against a WriteOffExecuteContext.
 * The constructor is private, so every instance comes from build, which passes the action list
 * straight to the ActionProcessor base.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;

/**
 * description: 核销动作处理器，按顺序执行核销引擎的 Action（配置加载、分组、核销执行）
 *
 */
public class WriteOffActionProcessor extends ActionProcessor<AbstractWriteOffAction, WriteOffExecuteContext> {

	private WriteOffActionProcessor(List<AbstractWriteOffAction> actions) {
		super(actions);
	}

	/**
	 * 构建核销动作处理器
	 * @param actions 核销动作列表，见 {@link WriteOffActionFactory}
	 * @return 核销动作处理器
	 */
	public static WriteOffActionProcessor build(List<AbstractWriteOffAction> actions) {
		return new WriteOffActionProcessor(actions);
	}
}
