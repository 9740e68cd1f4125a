/*
 * At the end of the operation transaction, collects the primary keys of the operated bills. It
 * then wraps them, with the entity name and the operation key, in a flow-mode
 * WriteOffExecuteContext. The flow-config load actions run on that context through
 * WriteOffActionProcessor.
 */
package kd.mpscmm.mscommon.writeoff.op.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionProcessor;

/**
 * 操作业务规则 WriteoffOp：流程核销配置（msmod_schemeset）的核销操作执行时，在操作事务内对操作的单据流程核销。
 * 由 WriteOffPluginRegisterService 注册到单据的操作上。
 */
public class WriteOffOpAction extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 16 is only the starting capacity; the list grows with the batch.
        List<Object> ids = new ArrayList<>(16);
        for (DynamicObject bill : e.getDataEntities()) {
            ids.add(bill.getPkValue());
        }
        // An empty batch builds no context and runs no action.
        if (ids.isEmpty()) {
            return;
        }
        // The entity name is read once from billEntityType and shared by every id collected above.
        WriteOffExecuteContext context = WriteOffExecuteContext.createFlow(this.billEntityType.getName(), ids,
                this.getOperateKey());
        WriteOffActionProcessor.build(WriteOffActionFactory.getFlowConfigLoadActions()).doProcess(context);
    }
}
