/*
 * Configures a flow write-off order on the order form. It checks that the same scheme set cannot
 * sit in two orders for the same bill and operation. Setup saves an alias, a write-off type and a
 * scheme set with one bill row that carries audit and unaudit. The first order shows audit as its
 * only operation. It adds the type in an entry row, gets the type's scheme set filled in, and
 * saves. A second order with the same bill, operation and type is refused on save and stores
 * nothing. open sets the number and bill on a new form before any other field.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/** 流程核销顺序：在表单上配置并保存 */
public class WfTypeSortEditTest {

    @Test
    public void orderIsStoredAsEnteredAndSchemeSetUsedByAnotherOrderIsRefused() {
        Object alias = save("msmod_billtype", "number", "TS-PURIN", "wfbill", "im_purinbill");
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype");
        type.set("number", "TS-TYPE");
        // The name is set because the refusal message below quotes it.
        type.set("name", "流程核销TS");
        type.set("writeofftype", "A");
        SaveServiceHelper.save(new DynamicObject[] {type});
        DynamicObject schemeSet = BusinessDataServiceHelper.newDynamicObject("msmod_schemeset");
        schemeSet.set("number", "TS-SET");
        schemeSet.set("writeofftype", type.getPkValue());
        DynamicObject bill = schemeSet.getDynamicObjectCollection("msmod_scheme_bill").addNew();
        bill.set("writeoffbill", alias);
        // Only writeoffop of this row appears in the order form's operation combo; rewriteoffop
        // does not.
        bill.set("writeoffop", "audit");
        bill.set("rewriteoffop", "unaudit");
        SaveServiceHelper.save(new DynamicObject[] {schemeSet});

        FormView view = open("TS-GOOD");
        // 核销操作：只列流程核销配置中该单据的核销操作
        List<String> ops = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) view.getControl("writeoffop")).getComboItems()) {
            ops.add(item.getValue());
        }
        assertEquals("[audit]", ops.toString());
        view.setValue("writeoffop", "audit", -1);
        int row = view.addEntryRow("entryentity");
        ListShowParameter types = view.selectF7("writeofftype", row);
        // The F7 filter is checked only by its text containing the type's primary key.
        assertTrue(types.getListFilterParameter().getQFilters().toString().contains(String.valueOf(type.getPkValue())));
        // 选了核销类别，插件带出其唯一启用的流程核销配置
        view.setValue("writeofftype", type.getPkValue(), row);
        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle("msmod_writeofftype_sort", null,
                new QFilter("number", "=", "TS-GOOD").toArray());
        assertEquals("im_purinbill", stored.getDynamicObject("writeoffbill").getPkValue());
        assertEquals("audit", stored.getString("writeoffop"));
        DynamicObject entry = stored.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(type.getPkValue(), entry.getDynamicObject("writeofftype").getPkValue());
        // The stored entry holds the scheme set saved in setup, although the test never set it on
        // the form.
        assertEquals(schemeSet.getPkValue(), entry.getDynamicObject("writeoffschemeset").getPkValue());

        // 同一单据、操作下，流程核销配置只能排在一个顺序中
        FormView second = open("TS-SECOND");
        second.setValue("writeoffop", "audit", -1);
        second.addEntryRow("entryentity");
        // The type is set at row 0, the only entry row of the second order.
        second.setValue("writeofftype", type.getPkValue(), 0);
        OperationResult refused = second.invokeOperation("save");
        assertFalse(refused.isSuccess());
        // The message quotes the second order's number and the type's name.
        assertEquals("流程核销顺序(TS-SECOND)，已经存在相同的核销类别(流程核销TS)，不允许重复。", refused.getMessage());
        // The refused save must leave no stored order with this number.
        assertTrue(QueryServiceHelper.query("msmod_writeofftype_sort", "id",
                new QFilter("number", "=", "TS-SECOND").toArray()).isEmpty());
    }

    /**
     * writeoffbill is set here so callers can set writeoffop afterwards; the operation combo is
     * checked only after the bill is set.
     */
    private static FormView open(String number) {
        FormView view = FormView.open("msmod_writeofftype_sort");
        view.setValue("number", number, -1);
        view.setValue("writeoffbill", "im_purinbill", -1);
        return view;
    }
}
