/*
 * Drives the share-rule form through a stub view: it builds a write-off type whose fee bill is the
 * main share bill and whose purchase-in bill is not, then enters a rule with a numerator, a
 * denominator and one match condition, and saves it. The stored rule is reloaded to check the
 * entry holding the main bill, the numerator's weight, bill and value field, and the condition's
 * bills, key and display name. A second rule with a denominator but no match condition must be
 * refused and leave no record. The helpers fill the numerator row on opening and add a denominator
 * row.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.TestData.pickField;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/** 分摊规则：在表单上配置并保存 */
public class ShareRuleEditTest {

    @Test
    public void ruleIsStoredAsEnteredAndUnmatchedDenominatorIsRefused() {
        Object fee = save("msmod_billtype", "number", "SR-FINAP", "wfbill", "ap_finapbill");
        Object purIn = save("msmod_billtype", "number", "SR-PURIN", "wfbill", "im_purinbill");
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype");
        type.set("number", "SR-TYPE");
        type.set("writeofftype", "B");
        for (Object alias : new Object[] {fee, purIn}) {
            DynamicObject row = type.getDynamicObjectCollection("writeoffbillentry").addNew();
            row.set("wfbillalias", alias);
            // Only the fee bill is flagged as the main share bill, which is why the numerator
            // picker below may offer only the purchase-in bill.
            row.set("ismainshare", alias == fee);
        }
        SaveServiceHelper.save(new DynamicObject[] {type});

        FormView view = open("SR-GOOD", type.getPkValue());
        // 分子：插件已带出，只能选非主分摊单据
        ListShowParameter numerators = view.selectF7("sharewfbillalias", 0);
        assertEquals("[id in [im_purinbill]]", numerators.getListFilterParameter().getQFilters().toString());
        denominator(view);
        // The numerator sits at row 0 from opening, so the denominator added by the helper is row
        // 1.
        view.setValue("sharedembillmatchtype", "0", 1);
        // 匹配条件：插件带出分子单据到分母单据
        view.addEntryRow("matchconditionentity");
        // 字段树含主键，分录字段带分录前缀
        assertTrue(pickField(view, "srcbillfieldname", "billno").containsAll(Arrays.asList("id", "billentry.id", "billentry.qty")));
        // Picking the target field completes the condition row; without it the save would be
        // refused like the second rule below.
        pickField(view, "targetbillfieldname", "billno");
        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle("msmod_sharerule", null,
                new QFilter("number", "=", "SR-GOOD").toArray());
        DynamicObject line = stored.getDynamicObjectCollection("entryentity").get(0);
        // The first pre-condition entry is keyed on the main share bill, not on the bills chosen
        // for numerator or denominator.
        assertEquals(fee, line.getDynamicObject("wfbillalias").getPkValue());
        DynamicObject numerator = line.getDynamicObjectCollection("subentryentity").get(0);
        // The numerator's weight is 0, set by the plugin, while the denominator helper sets 1.
        assertEquals("0", numerator.getString("shareweight"));
        assertEquals("im_purinbill", numerator.getDynamicObject("sharewfbillalias").getPkValue());
        assertEquals("billentry.qty", numerator.getString("sharebillfieldkey"));
        DynamicObject matched = line.getDynamicObjectCollection("matchconditionentity").get(0);
        assertEquals("im_purinbill", matched.getDynamicObject("srcwfbillalias").getPkValue());
        assertEquals("ap_finapbill", matched.getDynamicObject("tgtwfbillalias").getPkValue());
        // The condition stores the field key, and the display name is kept in a separate field.
        assertEquals("billno", matched.getString("targetbillfieldkey"));
        assertEquals("单据编号", matched.getString("srcbillfieldname"));

        FormView bad = open("SR-BAD", type.getPkValue());
        denominator(bad);
        bad.setValue("sharedembillmatchtype", "0", 1);
        // No match-condition row was added here, so the save must fail and name the first row with
        // the purchase-in to fee bill pair.
        OperationResult refused = bad.invokeOperation("save");
        assertFalse(refused.isSuccess());
        assertEquals("请配置分摊标准前置条件第1行，采购入库单到财务应付单的匹配条件。", refused.getMessage());
        assertTrue(QueryServiceHelper.query("msmod_sharerule", "id",
                new QFilter("number", "=", "SR-BAD").toArray()).isEmpty());
    }

    /** 选了核销类别，插件带出第一行前置条件与分子标准；录入分子取值字段 */
    private static FormView open(String number, Object type) {
        FormView view = FormView.open("msmod_sharerule");
        view.setValue("number", number, -1);
        view.setValue("writeofftype", type, -1);
        // Value method and value field go into row 0, the numerator row created by the plugin when
        // the write-off type is chosen.
        view.setValue("valuemethod", "A", 0);
        view.setValue("sharebillfieldkey", "billentry.qty", 0);
        view.setValue("sharebillfieldname", "数量", 0);
        return view;
    }

    /** 加一行分母标准：财务应付单的数量 */
    private static void denominator(FormView view) {
        int row = view.addEntryRow("subentryentity");
        // Weight 1 marks this row as a denominator, as opposed to the numerator's 0.
        view.setValue("shareweight", "1", row);
        view.setValue("sharewfbillalias", "ap_finapbill", row);
        view.setValue("valuemethod", "A", row);
        view.setValue("sharebillfieldkey", "detailentry.quantity", row);
        view.setValue("sharebillfieldname", "数量", row);
    }
}
