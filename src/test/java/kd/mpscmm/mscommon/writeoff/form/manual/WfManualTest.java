/*
 * Exercises the manual write-off page from opening through querying, a partial manual write-off,
 * and the list of records just created. The test saves aliases and mappings, then calls run inside
 * try/finally so both mappings are deleted even when an assertion fails. run saves a type and an
 * unconditioned scheme, and creates a purchase-in bill of 100 and a payable of 60 under one org.
 * It then opens the page by type number, sets both entry conditions, queries, selects both rows,
 * lowers the purchase-in amount to 60, and checks both the stored record and the record list
 * opened afterwards.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/** 手工核销页面：按条件查出入库单与应付单，填写本次核销金额后手工核销，再查看本次核销记录 */
public class WfManualTest {

    @Test
    public void userWritesOffPurchaseInAgainstPayableOnThePage() {
        Object purIn = save("msmod_billtype", "number", "WM-PURIN", "wfbill", "im_purinbill");
        Object finAp = save("msmod_billtype", "number", "WM-FINAP", "wfbill", "ap_finapbill");
        Object purInMap = mapping("WM-MAP-PURIN", "im_purinbill");
        Object finApMap = mapping("WM-MAP-FINAP", "ap_finapbill");
        try {
            run(purIn, finAp, purInMap, finApMap);
        } finally {
            // 其他用例按单据找唯一的核销记录映射
            DeleteServiceHelper.delete("sbs_billfieldmapping", new QFilter("id", "in", Arrays.asList(purInMap, finApMap)).toArray());
        }
    }

    private static void run(Object purIn, Object finAp, Object purInMap, Object finApMap) {
        FormView typeView = openType("WM-PUR-AP", "test_lrwfrecord", "页面采购入库与应付核销");
        addBill(typeView, 0, purIn, purInMap, "billentry.amountandtax");
        addBill(typeView, 1, finAp, finApMap, "detailentry.e_pricetaxtotal");
        OperationResult saved = typeView.invokeOperation("save");
        // The save message is passed as the assertion text so a refusal shows its reason;
        // String.valueOf turns a null message into "null".
        assertTrue(String.valueOf(saved.getMessage()), saved.isSuccess());
        Object typeId = typeView.getModel().getDataEntity().getPkValue();
        // This scheme is marked as unconditioned; WfAutoTest shows auto write-off refuses such a
        // scheme, but manual write-off uses it here.
        Object schemeId = save("msmod_scheme", "number", "WM-SCHEME", "name", "按金额核销", "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);

        Object org = save("bos_org", "number", "WM-ORG", "name", "手工核销组织");
        DynamicObject in = bill("im_purinbill", "WM-IN-001", org, "biztime", "billentry", "amountandtax", "100");
        DynamicObject ap = bill("ap_finapbill", "WM-AP-001", org, "bizdate", "detailentry", "e_pricetaxtotal", "60");

        // 用户从入口打开页面：核销类别来自入口参数，方案默认取类别下第一个启用的方案
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("msmod_wfmanual");
        parameter.setCustomParam("wftypenumber", "WM-PUR-AP");
        FormView view = FormView.open(parameter);
        // Both fields hold DynamicObjects on the model, so their keys are compared with the ids
        // saved above.
        assertEquals(typeId, ((DynamicObject) view.getModel().getValue("writeofftype")).getPkValue());
        assertEquals(schemeId, ((DynamicObject) view.getModel().getValue("wfscheme")).getPkValue());
        ListShowParameter schemes = view.selectF7("wfscheme", -1);
        // The first filter of the scheme picker is on writeofftype, which limits the choice to
        // schemes of the page's type.
        assertEquals("writeofftype", schemes.getListFilterParameter().getQFilters().get(0).getProperty());
        view.setValue("wfscheme", schemeId, -1);

        // 入库单的条件：组织与日期；应付单还没有条件时，查询要求补上
        try {
            setCondition(view, "a", org, "biztime");
            fail("应付单没有组织和日期条件");
        } catch (KDBizException e) {
            assertEquals("单据(财务应付单)需要增加组织和日期过滤条件。", e.getMessage());
        }
        setCondition(view, "b", org, "bizdate");
        // The query succeeds only now, because both entries have org and date conditions.
        assertTrue(view.invokeOperation("query").isSuccess());

        // 查出的未核销行，本次核销金额默认为全部
        Object inEntry = in.getDynamicObjectCollection("billentry").get(0).getPkValue();
        Object apEntry = ap.getDynamicObjectCollection("detailentry").get(0).getPkValue();
        // One row is expected in each entry, because the org condition limits the results to the
        // single bill of each kind saved under WM-ORG.
        assertEquals(1, view.getModel().getEntryRowCount("entry_a"));
        assertEquals("WM-IN-001", view.getModel().getValue("billno_a", 0));
        assertEquals(inEntry, view.getModel().getValue("billentryid_a", 0));
        // The current write-off amount starts at the whole unwritten amount of the row, here 100.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) view.getModel().getValue("amountandtax_cur_a", 0)));
        assertEquals(1, view.getModel().getEntryRowCount("entry_b"));
        assertEquals(apEntry, view.getModel().getValue("billentryid_b", 0));

        // 选中两行，入库单只核销 60，点手工核销
        view.entryRowClick("entry_a", 0);
        view.entryRowClick("entry_b", 0);
        // With 60 entered, the purchase-in side matches the payable's 60, and the record shows 60
        // on both qty and assqty.
        view.setValue("amountandtax_cur_a", new BigDecimal("60"), 0);
        assertTrue(view.invokeOperation("wfmanual").isSuccess());
        // An empty message list means the write-off raised no warnings or errors.
        assertEquals(Collections.emptyList(), view.getMessages());

        // loadSingle expects a single record for this type, which holds because only one write-off
        // has run.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("test_lrwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        DynamicObject row = record.getDynamicObjectCollection("entry").get(0);
        assertEquals(inEntry, row.get("billentryid"));
        assertEquals(0, new BigDecimal("60").compareTo(row.getBigDecimal("qty")));
        assertEquals(apEntry, row.get("assbillentryid"));
        assertEquals(0, new BigDecimal("60").compareTo(row.getBigDecimal("assqty")));

        // 查看本次核销记录
        assertTrue(view.isVisible("btncurwf"));
        view.itemClick("toolbarap", "btncurwf");
        List<FormShowParameter> shown = view.getShownForms();
        ListShowParameter current = (ListShowParameter) shown.get(shown.size() - 1);
        assertEquals("test_lrwfrecord", current.getBillFormId());
        List<Object> ids = new ArrayList<>();
        for (LinkQueryPkId id : current.getLinkQueryPkIdCollection()) {
            ids.add(id.getId());
        }
        // The linked keys must be exactly the one record just created.
        assertEquals(Collections.singletonList(record.getPkValue()), ids);
    }

    /** 点分录的条件按钮，在条件页面录入组织和日期条件后确定 */
    private static void setCondition(FormView view, String suffix, Object org, String dateField) {
        // Unlike the copy in WfAutoTest, this version also checks that the newest form is the
        // condition page and that it carries a bill type.
        view.itemClick("advcontoolbarap_" + suffix, "querycondition_" + suffix);
        List<FormShowParameter> shown = view.getShownForms();
        FormShowParameter page = shown.get(shown.size() - 1);
        assertEquals("mscommon_query_condition", page.getFormId());
        String billType = page.getCustomParam("billType");
        assertNotNull(billType);
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(new ArrayList<>());
        condition.getFilterRow().add(row("org", "=", org));
        condition.getFilterRow().add(row(dateField, ">=", "2020-01-01"));
        // The result mirrors what the condition page returns on close: the serialized filter, the
        // entry it belongs to, and the bill type it was opened for.
        JSONObject returned = new JSONObject();
        returned.put("filtervalue", SerializationUtils.toJsonString(condition));
        returned.put("entryKey", page.getCustomParam("entryKey"));
        returned.put("billEntity", billType);
        // 平台按回调登记的插件类找到页面上的插件
        CloseCallBack callBack = page.getCloseCallBack();
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            if (plugin.getClass().getName().equals(callBack.getPlugin())) {
                plugin.closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returned));
            }
        }
    }

    /**
     * The value is wrapped in a one-element list, because filter row values are lists even for a
     * single operand.
     */
    private static FilterCondition.SimpleFilterRow row(String field, String compare, Object value) {
        FilterCondition.SimpleFilterRow row = new FilterCondition.SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(compare);
        row.setValue(Collections.singletonList(value));
        return row;
    }

    /**
     * Unlike the copy in WfAutoTest, this version writes no source bill id, so pairing is left to
     * the rows the user selects.
     */
    private static DynamicObject bill(String entity, String billNo, Object org, String dateField, String entry,
            String qtyField, String qty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("billstatus", "C");
        bill.set("org", org);
        bill.set(dateField, new Date());
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
        // addNew appends a row to the entry and returns it, so the amount is set on the bill's
        // only row.
        rows.addNew().set(qtyField, new BigDecimal(qty));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }
}
