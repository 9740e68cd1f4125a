/*
 * After the operation's transaction, updates the write-off rule registrations for the
 * configuration that was saved or deleted, passing the operation arguments to
 * WriteOffPluginRegisterService.
 */
package kd.mpscmm.mscommon.writeoff.op.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.mpscmm.mscommon.writeoff.business.config.service.WriteOffPluginRegisterService;

/**
 * 流程核销配置（msmod_schemeset）保存、删除后，按配置重新注册单据操作上的核销业务规则（WriteoffOp / BackWriteoffOp）
 */
public class SchemeSetRegisterOp extends AbstractOperationServicePlugIn {

    private static final String DELETE = "delete";

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Only the key "delete" removes registrations; any other key this plugin is bound to, such
        // as a save, registers again from the arguments.
        if (DELETE.equals(this.getOperateKey())) {
            WriteOffPluginRegisterService.deleteBillRegister(e);
        } else {
            WriteOffPluginRegisterService.register(e);
        }
    }
}
