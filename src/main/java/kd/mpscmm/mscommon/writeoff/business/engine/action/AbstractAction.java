/*
 * Base for actions that carry a typed execution context: callers set the context, then action()
 * runs the subclass's doAction().
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

/**
 * description: 抽象动作，所有动作的基类
 *  
 */
public abstract class AbstractAction<T> {

	private T executeContext;
	
	/**
	 * 是否需要跳过执行，默认为否
	 * @return boolean
	 */
	protected boolean isSkipAction() {
		return false;
	}
	
	/**
	 * 动作执行入口方法
	 */
	protected void action() { 
		// The skip check is made again on every call, so an override of isSkipAction can suppress
		// doAction based on the current context.
		if (this.isSkipAction()) {
			return;
		}
		this.doAction();
	}
	
	/**
	 * 执行动作
	 */
	protected abstract void doAction();
	
	public T getExecuteContext() {
		return executeContext;
	}

	public void setExecuteContext(T executeContext) {
		this.executeContext = executeContext;
	}

	
}
