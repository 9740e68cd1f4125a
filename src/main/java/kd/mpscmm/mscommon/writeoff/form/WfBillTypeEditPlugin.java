/*
 * Keeps the alias field "falias" in step with the chosen "wfbill" reference: whenever that
 * property changes, the alias is set to the bill's name.
 */
package kd.mpscmm.mscommon.writeoff.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * @Description 核销单据类别註冊
 */
public class WfBillTypeEditPlugin extends AbstractWfFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Changes to any other property are passed only to the superclass.
        switch (proName) {
            case "wfbill":
                wfBillChanged();
                break;
            default:
                break;
        }
    }

    /**
     * 核销单变更，同步别名
     */
    private void wfBillChanged() {
        DynamicObject wfBill = (DynamicObject) getModel().getValue("wfbill");

        // Clearing the bill also resets the alias to an empty string, so no stale name remains.
        if (wfBill != null) {
            String name = wfBill.getString("name");
            getModel().setValue("falias", name);
        } else {
            getModel().setValue("falias", "");
        }
    }
}
