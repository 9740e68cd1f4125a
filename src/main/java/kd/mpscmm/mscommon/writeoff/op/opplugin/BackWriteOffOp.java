/*
 * After the operation's transaction ends, collects the primary keys of the entities that have a
 * write-off type and passes them, with the bill entity's name, to the backWriteOff method of the
 * WriteOffService business service. The write-off type field is added during property preparation
 * so that the check can see it. Any failure is logged and then rethrown as a KDBizException that
 * carries only the original message.
 */
package kd.mpscmm.mscommon.writeoff.op.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class BackWriteOffOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BackWriteOffOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Without this key the field would not be loaded with the data entities, so the null check
        // below would find no write-off type on any entity.
        e.getFieldKeys().add("writeofftypeid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        try {
            DynamicObject[] dataEntities = e.getDataEntities();
            List<Object> list = new ArrayList<>(16);
            for (DynamicObject data : dataEntities) {
                // Entities without a write-off type are skipped; for example, three entities where
                // one has none yield two keys.
                if (data.getDynamicObject("writeofftypeid") != null) {
                    list.add(data.getPkValue());
                }
            }
            // Nothing is dispatched when no entity qualifies.
            if (list.isEmpty()) {
                return;
            }
            String billType = this.billEntityType.getName();
            if (dataEntities.length > 0) {
                // Arguments are positional: the key list, the bill entity name, and null for the
                // third parameter.
                DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService",
                        "backWriteOff",
                        new Object[]{list, billType, null});
            }
        } catch (Exception ex) {
            logger.error("反核销异常", ex);
            // The full cause stays in the log only; callers see just its message.
            throw new KDBizException(ex.getMessage());
        }
    }

}
