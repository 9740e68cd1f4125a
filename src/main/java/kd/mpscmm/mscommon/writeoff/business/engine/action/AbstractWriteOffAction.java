/*
 * Base for engine-level actions that run on a WriteOffExecuteContext. The final action() times and
 * logs the run of the subclass's work. On an exception it calls the handleException hook, logs the
 * failure, marks the current transaction for rollback if one is open, and rethrows. The helper
 * methods classify the run by the type of the request parameter.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualWriteOffReqParam;

/**
 * description: 核销引擎 抽象 Action ，直接基础 AbstractAction
 *  
 */
public abstract class AbstractWriteOffAction extends AbstractAction<WriteOffExecuteContext> {

	public static final Log log = LogFactory.getLog(AbstractWriteOffAction.class);
	
	@Override
	protected boolean isSkipAction() {
		return false;
	}

	@Override
	public final void action() {
		long startTime = System.currentTimeMillis();
		log.info(String.format("执行核销操作【%s】开始。", this.getClass().getName()));
		try {
			super.action();
		} catch (Exception e) {
			handleException(e);
			log.info(String.format("执行核销操作【%s】失败。", this.getClass().getName()), e);
			// The rollback is marked only inside a transaction, so work done before the failure is
			// not committed with it; rethrowing lets the caller see the failure as well.
			if (TX.inTX()) {
				// 手动标记回滚
				TX.markRollback();
			}
			throw e;
		}
		long endTime = System.currentTimeMillis();
		log.info(String.format("执行核销操作【%s】结束，耗时%s毫秒。", this.getClass().getName(), endTime - startTime));
	}
	
	/**
	 * Subclass hook, called before the failure is logged and before any rollback mark.
	 */
	protected void handleException(Exception e) {
		// do nothing
	}
	
	public WriteOffConfigManager getConfigManager() {
		return this.getExecuteContext().getConfigManager();
	}

	/**
	 * True for any subclass of AbstractManualReqParam, which is broader than isManualWf.
	 */
	protected boolean isManualWriteOff() {
		IWriteOffReqParam reqParam = this.getExecuteContext().getReqParam();
		return reqParam instanceof AbstractManualReqParam;
	}
	
	/**
	 * True only for ManualWriteOffReqParam itself or its subclasses.
	 */
	protected boolean isManualWf() {
		IWriteOffReqParam reqParam = this.getExecuteContext().getReqParam();
		return reqParam instanceof ManualWriteOffReqParam;
	}
	
	/**
	 * A request that is not manual gives false without reading any scheme config.
	 */
	protected boolean isSingle() {
		IWriteOffReqParam reqParam = this.getExecuteContext().getReqParam();
		return reqParam instanceof AbstractManualReqParam 
				&& ((AbstractManualReqParam)reqParam).getSchemeContextConfig().isSingle();
	}
	
}
