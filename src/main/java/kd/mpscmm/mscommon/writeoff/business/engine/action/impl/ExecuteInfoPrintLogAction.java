/*
 * Writes the error information exported from the execution context's write-off execute info to
 * this action's log at info level.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.common.log.WriteOffExeucteInfo;

/**
 * 输出核销相关信息
 * 
 */
public class ExecuteInfoPrintLogAction extends AbstractWriteOffAction {

    @Override
    protected void doAction() {
        WriteOffExeucteInfo executeInfo = getExecuteContext().getExecuteInfo();
        this.log.info(executeInfo.exportErroInfo());
    }

}
