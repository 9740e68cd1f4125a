/*
 * Registers WriteOfTypeGroupValidator so its checks run when this operation executes; the plugin
 * has no other behavior.
 */
package kd.mpscmm.mscommon.writeoff.op.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mpscmm.mscommon.writeoff.op.validator.WriteOfTypeGroupValidator;

public class WriteOffTypeGroupOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new WriteOfTypeGroupValidator());
    }
}
