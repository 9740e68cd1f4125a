/*
 * Runs the auto write-off operation of the manual write-off page from start to finish. The test
 * saves two bill aliases and their mappings, a type holding both bills, a match rule that links a
 * payable line's source bill id to the purchase-in id, and a scheme using that rule. It then saves
 * four bills under one org, and only two of them are linked. On the page, both entries need
 * conditions from setCondition before anything runs. A scheme without match conditions is refused,
 * while the rule-based scheme writes off only the linked pair and logs the run.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.matchRule;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/** 手工核销页面的自动核销：按页面条件取出入库单与应付单，按方案的匹配规则配对后核销，配不上的单据不动 */
public class WfAutoTest {

    @Test
    public void autoWriteOffPairsTheMatchedBillsOnly() {
        Object purIn = save("msmod_billtype", "number", "WA-PURIN", "wfbill", "im_purinbill");
        Object finAp = save("msmod_billtype", "number", "WA-FINAP", "wfbill", "ap_finapbill");
        Object purInMap = mapping("WA-MAP-PURIN", "im_purinbill");
        Object finApMap = mapping("WA-MAP-FINAP", "ap_finapbill");

        FormView typeView = openType("WA-PUR-AP", "test_lrwfrecord", "页面自动核销");
        addBill(typeView, 0, purIn, purInMap, "billentry.amountandtax");
        addBill(typeView, 1, finAp, finApMap, "detailentry.e_pricetaxtotal");
        assertTrue(typeView.invokeOperation("save").isSuccess());
        // The id is read from the saved form's data entity, and the records, schemes and log below
        // are all looked up by it.
        Object typeId = typeView.getModel().getDataEntity().getPkValue();

        // 匹配规则：应付单明细的源单是该入库单
        DynamicObject matchRule = matchRule("WA-MATCH", typeId, purIn, finAp, "id", "入库单",
                "detailentry.e_sourcebillid", "源单ID");
        Object schemeId = save("msmod_scheme", "number", "WA-SCHEME", "name", "按源单核销", "writeofftype", typeId,
                "matchrule", matchRule.getPkValue());

        Object org = save("bos_org", "number", "WA-ORG", "name", "自动核销组织");
        // The purchase-in bill holds 100 and its linked payable holds 60; the record checked below
        // shows 60 on both sides.
        DynamicObject in = bill("im_purinbill", "WA-IN-001", org, "biztime", "billentry", "amountandtax", "100", null);
        // No source id is passed, so no payable line points at this bill and the rule has nothing
        // to pair it with.
        DynamicObject lonelyIn = bill("im_purinbill", "WA-IN-002", org, "biztime", "billentry", "amountandtax", "50",
                null);
        DynamicObject ap = bill("ap_finapbill", "WA-AP-001", org, "bizdate", "detailentry", "e_pricetaxtotal", "60",
                in.getPkValue());
        // This source id is a literal, not the key of any bill saved in this test, so the rule is
        // not given a purchase-in bill to link it to.
        DynamicObject lonelyAp = bill("ap_finapbill", "WA-AP-002", org, "bizdate", "detailentry", "e_pricetaxtotal",
                "40", 1L);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("msmod_wfmanual");
        parameter.setCustomParam("wftypenumber", "WA-PUR-AP");
        // The wftypenumber parameter binds the page to the type saved above by its number.
        FormView view = FormView.open(parameter);
        view.setValue("wfscheme", schemeId, -1);
        // 入库单的条件确定后页面即查询，应付单还没有条件
        try {
            setCondition(view, "a", org, "biztime");
            fail("应付单没有组织和日期条件");
        } catch (KDBizException e) {
            // The message names the payable bill, which shows the page checks every entry for org
            // and date conditions, not only the entry that was just set.
            assertEquals("单据(财务应付单)需要增加组织和日期过滤条件。", e.getMessage());
        }
        // Once both entries have conditions, the scheme runs below do not hit the
        // missing-condition error.
        setCondition(view, "b", org, "bizdate");

        // 无条件匹配的方案不能自动核销
        Object noCondition = save("msmod_scheme", "number", "WA-SCHEME-ALL", "name", "无条件核销", "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);
        view.setValue("wfscheme", noCondition, -1);
        // The refusal happens before anything is written, which the zero record count for this
        // type confirms.
        assertFalse(view.invokeOperation("wfauto").isSuccess());
        assertEquals(Collections.singletonList("核销方案【无条件核销】无匹配条件，自动核销无法执行。"), view.getMessages());
        assertEquals(0, BusinessDataServiceHelper.load("test_lrwfrecord", "id",
                new QFilter("writeofftypeid", "=", typeId).toArray()).length);
        // The messages are cleared so the empty-list check after the next run sees only what that
        // run reports.
        view.getMessages().clear();

        // 按源单核销的方案：不选行，直接点自动核销
        view.setValue("wfscheme", schemeId, -1);
        // No rows are clicked, because auto write-off collects bills through the page conditions
        // rather than a selection.
        assertTrue(view.invokeOperation("wfauto").isSuccess());
        assertEquals(Collections.emptyList(), view.getMessages());

        // 只有源单对得上的一对生成核销记录：入库单 60，应付单 60
        DynamicObject[] records = BusinessDataServiceHelper.load("test_lrwfrecord", "id",
                new QFilter("writeofftypeid", "=", typeId).toArray());
        // Exactly one record exists, because only WA-IN-001 and WA-AP-001 are linked through the
        // source bill id.
        assertEquals(1, records.length);
        DynamicObject record = BusinessDataServiceHelper.loadSingle(records[0].getPkValue(), "test_lrwfrecord");
        assertEquals(1, record.getDynamicObjectCollection("entry").size());
        DynamicObject row = record.getDynamicObjectCollection("entry").get(0);
        assertEquals(in.getPkValue(), row.get("billid"));
        assertEquals(in.getDynamicObjectCollection("billentry").get(0).getPkValue(), row.get("billentryid"));
        // compareTo is used instead of equals, because BigDecimal.equals also compares scale, so
        // 60 and 60.00 would not be equal.
        assertEquals(0, new BigDecimal("60").compareTo(row.getBigDecimal("qty")));
        assertEquals(ap.getPkValue(), row.get("assbillid"));
        assertEquals(ap.getDynamicObjectCollection("detailentry").get(0).getPkValue(), row.get("assbillentryid"));
        assertEquals(0, new BigDecimal("60").compareTo(row.getBigDecimal("assqty")));

        // 自动核销的日志
        DynamicObject log = BusinessDataServiceHelper.loadSingle("msmod_wf_nlog", null,
                new QFilter("wftype", "=", typeId).toArray());
        // The mode and status codes are compared as stored; the log is found by the type id.
        assertEquals("A", log.getString("wfmode"));
        assertEquals("S", log.getString("status"));

        // 配不上的入库单与应付单没有核销记录
        assertEquals(0, BusinessDataServiceHelper.load("test_lrwfrecord", "id",
                new QFilter("entry.billid", "in", new Object[] {lonelyIn.getPkValue(), lonelyAp.getPkValue()})
                        .or("entry.assbillid", "in", new Object[] {lonelyIn.getPkValue(), lonelyAp.getPkValue()})
                        .toArray()).length);
    }

    /** 点分录的条件按钮，在条件页面录入组织和日期条件后确定 */
    private static void setCondition(FormView view, String suffix, Object org, String dateField) {
        // The newest shown form is taken as the condition page that this click opened. The helper
        // then builds the result that page would return: a FilterCondition with an org equality
        // row and a date lower bound, serialized to JSON, together with the entry key and bill
        // type the page was given.
        view.itemClick("advcontoolbarap_" + suffix, "querycondition_" + suffix);
        List<FormShowParameter> shown = view.getShownForms();
        FormShowParameter page = shown.get(shown.size() - 1);
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(new ArrayList<>());
        condition.getFilterRow().add(row("org", "=", org));
        condition.getFilterRow().add(row(dateField, ">=", "2020-01-01"));
        JSONObject returned = new JSONObject();
        returned.put("filtervalue", SerializationUtils.toJsonString(condition));
        returned.put("entryKey", page.getCustomParam("entryKey"));
        returned.put("billEntity", page.getCustomParam("billType"));
        CloseCallBack callBack = page.getCloseCallBack();
        // The callback stores the plugin's class name, so the event goes to each page plugin of
        // that class. If none matches, no condition is applied and the helper does nothing.
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin.getClass().getName().equals(callBack.getPlugin())) {
                plugin.closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returned));
            }
        }
    }

    private static FilterCondition.SimpleFilterRow row(String field, String compare, Object value) {
        FilterCondition.SimpleFilterRow row = new FilterCondition.SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(compare);
        // The value is wrapped in a one-element list, because filter row values are lists even for
        // a single operand.
        row.setValue(Collections.singletonList(value));
        return row;
    }

    private static DynamicObject bill(String entity, String billNo, Object org, String dateField, String entry,
            String amountField, String amount, Object sourceBillId) {
        // The bill gets billno, status, org, the current time in the given date field, and one
        // entry row holding the amount. Callers read its key and its entry row's key after the
        // save.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("billstatus", "C");
        bill.set("org", org);
        bill.set(dateField, new Date());
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        row.set(amountField, new BigDecimal(amount));
        if (sourceBillId != null) {
            // The source id is stored as text, so a Long key of 42 becomes "42".
            row.set("e_sourcebillid", String.valueOf(sourceBillId));
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }
}
