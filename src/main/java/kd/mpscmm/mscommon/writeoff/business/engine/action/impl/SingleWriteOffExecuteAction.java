/*
 * Runs groups through SinglelWfGroupExecutor only when the run is single-sided; every other run
 * skips this action.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.SinglelWfGroupExecutor;

/**
 * 手工单边核销执行：各参与方单据自身核销，不进行方案匹配
 */
public class SingleWriteOffExecuteAction extends AbstractBillWfExecuteAction {

    @Override
    protected boolean isSkipAction() {
        return !this.isSingle();
    }

    @Override
    protected AbstractWfGroupExecutor getWfGroupExecutor() {
        // A fresh executor is created on each call.
        return new SinglelWfGroupExecutor();
    }
}
