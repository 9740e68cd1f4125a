/*
 * Drives the write-off type form through its filter-condition page. A condition is opened from a
 * bill row, built from a grid filter plus an advanced expression, and checked on the row and on
 * the saved type. The test then checks that the delete-condition page opened from an
 * auto-generation row hides the advanced part and keeps the old value on cancel. Last, once
 * auto-generation is enabled on the bill row, clicking the filter field only shows a message.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/** 核销类别：在条件设置页面编辑核销单据的过滤条件 */
public class WfBillFilterEditTest {

    @Test
    public void conditionWrittenOnTheConditionFormIsStoredOnTheBillRow() {
        DynamicObject alias = BusinessDataServiceHelper.newDynamicObject("msmod_billtype");
        alias.set("number", "TC-PURIN");
        alias.set("wfbill", "im_purinbill");
        SaveServiceHelper.save(new DynamicObject[] {alias});
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("sbs_billfieldmapping");
        mapping.set("number", "TC-MAP");
        mapping.set("sourcebill", "im_purinbill");
        mapping.set("targetobj", "test_lrwfrecord");
        mapping.set("isenable", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[] {mapping});

        // Header fields are set with row index -1.
        FormView view = FormView.open("msmod_writeofftype");
        view.setValue("number", "TC-TYPE", -1);
        view.setValue("writeofftype", "A", -1);
        view.setValue("writeoffrecordbill", "test_lrwfrecord", -1);
        int row = view.addEntryRow("writeoffbillentry");
        view.setValue("wfbillalias", alias.getPkValue(), row);
        view.setValue("isinvolved", Boolean.TRUE, row);
        view.addEntryRow("wffieldsubentry");
        view.setValue("writeofffieldkey", "billentry.qty", 0);
        view.setValue("writeoffcalcfield", Boolean.TRUE, 0);
        // Focuses the bill row, and the filter field is then clicked for that row.
        view.entryRowClick("writeoffbillentry", row);
        view.click("filterconditionview");

        // 条件设置页面：单据的字段树和过滤表格
        FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        // The most recently shown form is the condition page.
        assertEquals("msmod_wfbillfilter", shown.getFormId());
        FormView condition = FormView.open(shown);
        condition.writeFilter("ffiltergrid", "billentry.qty", ">", 10);
        // 高级条件：双击字段加入表达式，再写完
        condition.treeNodeDoubleClick("treeview", "billstatus");
        // The double click puts the field into the expression; the comparison is appended to the
        // text it inserted.
        condition.setValue("expression", condition.getModel().getValue("expression") + " = 'C'", -1);
        condition.click("btnok");
        // OK closes the page and returns the condition to the type form.
        assertTrue(condition.isClosed());

        // 条件返回核销类别：显示条件描述，完整条件存于 _tag
        assertEquals("数量 > 10 且 单据状态 = 'C'", view.getModel().getValue("filterconditionview", row));
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle("msmod_writeofftype", null,
                new QFilter("number", "=", "TC-TYPE").toArray());
        DynamicObject bill = stored.getDynamicObjectCollection("writeoffbillentry").get(0);
        // The readable description is kept in filterconditionview, while filterconditiondesc stays
        // empty and the full CRCondition is JSON in filterconditiondesc_tag.
        assertEquals("数量 > 10 且 单据状态 = 'C'", bill.getString("filterconditionview"));
        assertEquals("", bill.getString("filterconditiondesc"));
        CRCondition saved = SerializationUtils.fromJsonString(bill.getString("filterconditiondesc_tag"), CRCondition.class);
        // The expression and the grid rows are stored as separate parts of the one condition.
        assertEquals("billstatus = 'C'", saved.getExpression());
        assertEquals("billentry.qty", saved.getFilterCondition().getFilterRow().get(0).getFieldName());
        // The other filter field on the row is not touched by this edit.
        assertEquals("", bill.getString("cfilterconditionview"));

        // 自动生成单据的删除条件：条件设置页面不显示高级条件；取消则不改条件
        int genRow = view.addEntryRow("autogenebillentry");
        view.setValue("targetbilltype", alias.getPkValue(), genRow);
        view.click("isdeletefilter");
        FormView deleteCondition = FormView.open(view.getShownForms().get(view.getShownForms().size() - 1));
        // The delete-condition page shows neither the field tree nor the expression box.
        assertFalse(deleteCondition.isVisible("treeview"));
        assertFalse(deleteCondition.isVisible("expression"));
        deleteCondition.writeFilter("ffiltergrid", "billno", "=", "X");
        deleteCondition.click("btncancel");
        // Cancel discards the billno filter written above, so the field stays empty.
        assertEquals("", view.getModel().getValue("isdeletefilter", genRow));

        // 已启用自动生成的单据行：提示不能设置过滤条件，不打开条件设置页面
        view.setValue("isautogenerate", Boolean.TRUE, row);
        // Counting shown forms before the click lets the assertion prove no page opened.
        int shownForms = view.getShownForms().size();
        view.entryRowClick("writeoffbillentry", row);
        view.click("filterconditionview");
        assertEquals(shownForms, view.getShownForms().size());
        assertTrue(view.getMessages().contains("已启用自动生成，不能设置过滤条件。"));
    }
}
