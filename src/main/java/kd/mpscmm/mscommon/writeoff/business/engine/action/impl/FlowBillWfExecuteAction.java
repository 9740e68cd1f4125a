/*
 * Plugs the flow group executor into the shared execute-action flow. The action is skipped for
 * manual write-off.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.FlowWfGroupExecutor;

/**
 * 流程核销执行：按核销类别对流程单据的核销分组进行匹配、核销
 */
public class FlowBillWfExecuteAction extends AbstractBillWfExecuteAction {

    @Override
    protected boolean isSkipAction() {
        // 手工（自动）核销不走流程核销执行
        return this.isManualWriteOff();
    }

    @Override
    protected AbstractWfGroupExecutor getWfGroupExecutor() {
        // A new executor is created on each call, so no executor state carries over from one run
        // to the next.
        return new FlowWfGroupExecutor();
    }
}
