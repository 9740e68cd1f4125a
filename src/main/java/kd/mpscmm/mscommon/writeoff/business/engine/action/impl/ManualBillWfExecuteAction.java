/*
 * Runs manual (and automatic) write-off groups through ManualWfGroupExecutor. The action steps
 * aside only when the run is both manual and single-sided.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.ManualWfGroupExecutor;

/**
 * 手工（自动）核销执行：主方分组与各参与方按核销方案匹配后核销
 */
public class ManualBillWfExecuteAction extends AbstractBillWfExecuteAction {

    @Override
    protected boolean isSkipAction() {
        // 手工单边核销由单边核销执行动作处理
        return this.isManualWf() && this.isSingle();
    }

    @Override
    protected AbstractWfGroupExecutor getWfGroupExecutor() {
        // A fresh executor is created on each call.
        return new ManualWfGroupExecutor();
    }
}
