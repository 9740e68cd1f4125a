/*
 * Checks the alias behaviour of the bill-type form. Choosing a bill fills falias with that bill's
 * name, clearing the bill clears it, and choosing another bill fills it again before save.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.FormView;

/** 核销单据类别：选单据带出别名，保存 */
public class WfBillTypeEditTest {

    @Test
    public void pickedBillGivesTheAliasAndIsStored() {
        FormView view = FormView.open("msmod_billtype");
        view.setValue("number", "BT-PURIN", -1);
        view.setValue("wfbill", "im_purinbill", -1);
        // 选了核销单据，插件以单据名称为别名
        assertEquals("采购入库单", view.getModel().getValue("falias"));
        // 清空单据，别名随之清空；再选另一张单据
        view.setValue("wfbill", null, -1);
        assertEquals("", view.getModel().getValue("falias"));
        view.setValue("wfbill", "ap_finapbill", -1);
        // The alias saved is the one from the second choice, so the stored falias is the payable's
        // name and not the purchase-in name.
        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle("msmod_billtype", null,
                new QFilter("number", "=", "BT-PURIN").toArray());
        // wfbill is stored as a reference whose primary key is the form number picked.
        assertEquals("ap_finapbill", stored.getDynamicObject("wfbill").getPkValue());
        assertEquals("财务应付单", stored.getString("falias"));
    }
}
