package kd.mpscmm.mscommon.writeoff.business.engine.action;

import java.util.ArrayList;
import java.util.List;

/**
 * description: 动作处理器，按顺序在同一上下文中执行动作列表
 *
 * @param <A> 动作类型
 * @param <C> 动作执行上下文类型
 */
public class ActionProcessor<A extends AbstractAction<C>, C> {

	/**
	 * 待执行的动作（按执行顺序）
	 */
	private final List<A> actions;

	public ActionProcessor(List<A> actions) {
		this.actions = new ArrayList<>(actions);
	}

	/**
	 * 依次执行动作，每个动作执行前绑定执行上下文
	 * @param executeContext 执行上下文
	 */
	public void doProcess(C executeContext) {
		for (A action : actions) {
			action.setExecuteContext(executeContext);
			action.action();
		}
	}
}
