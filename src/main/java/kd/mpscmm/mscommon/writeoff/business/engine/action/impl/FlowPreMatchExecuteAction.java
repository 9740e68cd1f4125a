/*
 * Has the same shape as the flow execute action but supplies FlowPreMatchGroupExecutor. It uses
 * the same manual write-off skip test as the flow execute action.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.FlowPreMatchGroupExecutor;

/**
 * 流程核销预匹配执行：仅匹配不核销，匹配结果记录在核销类别上下文的预匹配数据中，不保存核销日志
 */
public class FlowPreMatchExecuteAction extends AbstractBillWfExecuteAction {

    @Override
    protected boolean isSkipAction() {
        // 预匹配仅用于流程单据
        return this.isManualWriteOff();
    }

    @Override
    protected AbstractWfGroupExecutor getWfGroupExecutor() {
        // A fresh executor is created on each call, as in the other execute actions.
        return new FlowPreMatchGroupExecutor();
    }
}
