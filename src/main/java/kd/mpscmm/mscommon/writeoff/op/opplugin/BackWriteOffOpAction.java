/*
 * Works in two phases of one operation, and each phase skips an empty batch. Before the
 * transaction, UnCheckWriteOffEngine checks the bills under the operation key. At the end of the
 * transaction, ReverseWriteOffEngine reverses the write-offs of the same bills under the same key.
 */
package kd.mpscmm.mscommon.writeoff.op.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.mpscmm.mscommon.writeoff.business.engine.ReverseWriteOffEngine;
import kd.mpscmm.mscommon.writeoff.business.engine.unwf.UnCheckWriteOffEngine;

/**
 * 操作业务规则 BackWriteoffOp：流程核销配置（msmod_schemeset）的反核销操作执行时，先校验单据能否反核销，
 * 再在操作事务内反核销。由 WriteOffPluginRegisterService 注册到单据的操作上。
 */
public class BackWriteOffOpAction extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        if (e.getDataEntities().length > 0) {
            new UnCheckWriteOffEngine(e.getDataEntities(), this.getOperateKey()).doExecute();
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (e.getDataEntities().length > 0) {
            ReverseWriteOffEngine.execute(e.getDataEntities(), this.getOperateKey(), null);
        }
    }
}
