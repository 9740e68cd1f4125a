/*
 * Base for step actions that run on a single WriteOffTypeContext. The final action() logs the
 * type's name and the time taken around the subclass's work. Unlike the engine-level base, it
 * catches nothing, so exceptions pass straight through without the end log.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;

/**
 * description: 核销引擎 步骤Action 抽象类，抽象 Action的 AbstractAction 
 *  
 */
public abstract class AbstractWriteOffStepAction extends AbstractAction<WriteOffTypeContext> {
	
	public static final Log log = LogFactory.getLog(AbstractWriteOffStepAction.class);

	@Override
	protected final void action() {
		// The type name is read before the step runs so it can label both log lines.
		String name = this.getExecuteContext().getTypeConfig().getName();
		long startTime = System.currentTimeMillis();
		log.info(String.format("核销类别【%s】执行核销步骤操作【%s】开始。", name, this.getClass().getName()));
		super.action();
		long endTime = System.currentTimeMillis();
		log.info(String.format("核销类别【%s】执行核销步骤操作【%s】结束, 耗时%s毫秒。", name, this.getClass().getName(), endTime - startTime));
	}

	/**
	 * Reaches the engine-wide context through the type context this step works on.
	 */
	public WriteOffExecuteContext getWFExecuteContext() {
		return this.getExecuteContext().getExecuteContext();
	}
	
}
