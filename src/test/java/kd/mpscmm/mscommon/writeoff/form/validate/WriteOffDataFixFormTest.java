/*
 * Drives the write-off data repair form msmod_wfdatafix. A bill's stored written-off quantity is
 * corrupted, then the form is queried by write-off type and bill number. It must report the gap
 * between the bill field and the quantity taken from write-off records, and the row repair must
 * restore both the written-off and the remaining quantities. Type codes D, A, B and C are paired
 * here with cal_salwfrecord, sm_wfrecord, ar_verifyrecord and cal_purwfrecord. spoiledBill builds
 * a bill of 10 with 2 written off against records of 6. repairs runs the shared query, confirm and
 * reload sequence and expects 6 written off and 4 remaining.
 */
package kd.mpscmm.mscommon.writeoff.form.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.TestData;

/** 核销数据修复：单据的已核销数量被改坏，按各类核销记录查出差异并修复 */
public class WriteOffDataFixFormTest {

    /**
     * Unlike the helper-based cases, this one also checks form details: the type D default bill
     * object, the filter grid entity, the confirmation text and the repair log.
     */
    @Test
    public void spoiledWrittenOffQuantityIsFoundAndRepairedFromTheRecords() {
        DynamicObject salOut = salOutWrittenOff();
        Object entryId = salOut.getDynamicObjectCollection("billentry").get(0).getPkValue();
        // This baseline is taken before corruption: the bill itself reads 6 written off, matching
        // its record.
        assertEquals(0, new BigDecimal("6").compareTo(verifyQty(salOut, "verifyqty")));

        // 单据的已核销数量被改坏：6 -> 2
        DB.execute(DBRoute.of("scm"), "update t_im_saloutbillentry_r set fverifyqty = 2, funverifyqty = 8 where fentryid = ?",
                new Object[] {entryId});

        // 修复界面：销售核销记录，单据编号过滤，只看差异
        FormView view = FormView.open("msmod_wfdatafix");
        // Choosing type D fills billobj with im_saloutbill and points the filter grid at that
        // entity, which the billno filter row below depends on.
        view.setValue("writeofftype", "D", -1);
        assertEquals("im_saloutbill", ((DynamicObject) view.getModel().getValue("billobj")).getString("number"));
        FilterGrid filterGrid = view.getControl("billobjfilter");
        assertEquals("im_saloutbill", filterGrid.getEntityNumber());
        // The filter is built by hand as a FilterCondition with a single row, billno equal to
        // FIX-OUT-001.
        FilterCondition condition = new FilterCondition();
        FilterCondition.SimpleFilterRow row = new FilterCondition.SimpleFilterRow();
        row.setFieldName("billno");
        row.setCompareType("=");
        row.getValue().add("FIX-OUT-001");
        condition.getFilterRow().add(row);
        filterGrid.SetValue(condition);
        view.click("query");

        // Exactly one difference row appears. wfqty is the bill's current 2, and verifyqty is the
        // 6 recorded on the entry row of cal_salwfrecord that points at this bill entry.
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("FIX-OUT-001", view.getModel().getValue("billno", 0));
        assertEquals(entryId, view.getModel().getValue("entryid", 0));
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) view.getModel().getValue("wfqty", 0)));
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) view.getModel().getValue("verifyqty", 0)));

        // 选中该行修复，确认
        view.entryRowClick("entryentity", 0);
        // rowdatafix asks for confirmation, counting the selected rows in its message. Answering
        // Yes performs the repair and opens bos_multitext with one log line per fixed entry.
        view.click("rowdatafix");
        assertEquals("是否修复选中的1条数据？", last(view.getMessages()));
        view.answerConfirm(MessageBoxResult.Yes);
        FormShowParameter fixInfo = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("bos_multitext", fixInfo.getFormId());
        List<?> fixed = (List<?>) fixInfo.getCustomParams().get("params");
        assertEquals(1, fixed.size());
        // The log line begins with the entry id and the new written-off value, 6.
        assertTrue(fixed.get(0).toString().startsWith("分录id:" + entryId + "修复为：已核销6"));

        DynamicObject bill = BusinessDataServiceHelper.loadSingle(salOut.getPkValue(), "im_saloutbill");
        // The remaining quantity follows from the bill quantity: 10 - 6 = 4, replacing the
        // corrupted 8.
        assertEquals(0, new BigDecimal("6").compareTo(verifyQty(bill, "verifyqty")));
        assertEquals(0, new BigDecimal("4").compareTo(verifyQty(bill, "unverifyqty")));

        // 再查：没有差异了
        view.click("query");
        // A second query returns no rows because the bill now agrees with its records.
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    /**
     * Type A reads consignment records from sm_wfrecord entry rows and repairs the
     * entrust-prefixed fields. For that reason, spoiledBill is given the entrust prefix here.
     */
    @Test
    public void consignmentTypeRepairsTheEntrustedQuantityFromTheConsignmentRecords() {
        DynamicObject out = spoiledBill("im_saloutbill", "FIX-A-001", "entrust");
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sm_wfrecord");
        DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
        row.set("billid", out.getPkValue());
        row.set("billentryid", entryIdOf(out));
        row.set("verifyqty", new BigDecimal("6"));
        row.set("qty", new BigDecimal("6"));
        SaveServiceHelper.save(new DynamicObject[] {record});

        repairs("A", out, "entrust");
    }

    /**
     * Type B reads ar_verifyrecord, whose billid and billentryid fields name the bill entry
     * directly, and repairs the unprefixed fields.
     */
    @Test
    public void receivableTypeRepairsFromTheReceivableRecordsOfTheEntry() {
        DynamicObject out = spoiledBill("im_saloutbill", "FIX-B-001", "");
        TestData.save("ar_verifyrecord", "billid", out.getPkValue(), "billentryid", entryIdOf(out),
                "verifyqty", new BigDecimal("6"), "verifybaseqty", new BigDecimal("6"));

        repairs("B", out, "");
    }

    /**
     * Type C must add the record's header quantity (4) and its entry-row quantity (2) for the same
     * bill entry, giving 4 + 2 = 6. Taking only one side would give 4 or 2 and leave a difference
     * after the repair.
     */
    @Test
    public void purchaseTypeSumsTheRecordRowsOfTheEntry() {
        DynamicObject in = spoiledBill("im_purinbill", "FIX-C-001", "");
        // 记录的主方按单据分录记 4，辅方分录上的单据字段记 2
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_purwfrecord");
        record.set("billid", in.getPkValue());
        record.set("billentryid", entryIdOf(in));
        record.set("verifyqty", new BigDecimal("4"));
        record.set("verifybaseqty", new BigDecimal("4"));
        DynamicObject subRow = record.getDynamicObjectCollection("entry").addNew();
        subRow.set("e_billid", in.getPkValue());
        subRow.set("e_billentryid", entryIdOf(in));
        subRow.set("e_verifyqty", new BigDecimal("2"));
        subRow.set("e_verifybaseqty", new BigDecimal("2"));
        SaveServiceHelper.save(new DynamicObject[] {record});

        repairs("C", in, "");
    }

    /** 数量 10 的单据，已核销数量被改坏成 2（核销记录记的是 6） */
    private static DynamicObject spoiledBill(String entity, String billNo, String prefix) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("billstatus", "C");
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("qty", new BigDecimal("10"));
        row.set("baseqty", new BigDecimal("10"));
        // prefix selects the field family: empty for the ordinary verify fields, entrust for the
        // consignment ones (for example, entrustverifyqty for type A).
        row.set(prefix + "verifyqty", new BigDecimal("2"));
        row.set(prefix + "verifybaseqty", new BigDecimal("2"));
        row.set(prefix + "unverifyqty", new BigDecimal("8"));
        row.set(prefix + "unverifybaseqty", new BigDecimal("8"));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /** 按类型查出该单据的差异行并修复：已核销 6、未核销 4 */
    private static void repairs(String type, DynamicObject bill, String prefix) {
        FormView view = FormView.open("msmod_wfdatafix");
        view.setValue("writeofftype", type, -1);
        // The single billno filter confines the query to the bill under test.
        view.writeFilter("billobjfilter", "billno", "=", bill.getString("billno"));
        view.click("query");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) view.getModel().getValue("wfqty", 0)));
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) view.getModel().getValue("verifyqty", 0)));

        view.entryRowClick("entryentity", 0);
        view.click("rowdatafix");
        view.answerConfirm(MessageBoxResult.Yes);

        // Reloading by the bill's own entity name reads the repaired values from storage rather
        // than from the object saved earlier.
        DynamicObject fixed = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
        assertEquals(0, new BigDecimal("6").compareTo(verifyQty(fixed, prefix + "verifyqty")));
        assertEquals(0, new BigDecimal("4").compareTo(verifyQty(fixed, prefix + "unverifyqty")));
    }

    /**
     * Every bill built here has a single billentry row, so the first row's id is the entry id.
     */
    private static Object entryIdOf(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry").get(0).getPkValue();
    }

    /**
     * 销售出库单（10）的 6 已与应收单核销：销售核销记录（主辅结构）表头记应收单，分录记出库单的核销数量，出库单已核销 6。
     * 主辅结构记录的生成要取应收核销记录（ar_verifyrecord）的编码规则，替身没有编码规则，故按引擎写成的样子直接保存记录。
     */
    private static DynamicObject salOutWrittenOff() {
        DynamicObject out = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
        out.set("billno", "FIX-OUT-001");
        out.set("billstatus", "C");
        DynamicObject outRow = out.getDynamicObjectCollection("billentry").addNew();
        outRow.set("qty", new BigDecimal("10"));
        outRow.set("baseqty", new BigDecimal("10"));
        outRow.set("verifyqty", new BigDecimal("6"));
        outRow.set("verifybaseqty", new BigDecimal("6"));
        outRow.set("unverifyqty", new BigDecimal("4"));
        outRow.set("unverifybaseqty", new BigDecimal("4"));
        SaveServiceHelper.save(new DynamicObject[] {out});

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_salwfrecord");
        // The header ids 9001 and 9002 match no saved bill. Only the entry row refers to the
        // sales-out bill, so the 6 can only be found through the e_-prefixed entry fields.
        record.set("billid", 9001L);
        record.set("billentryid", 9002L);
        record.set("verifyqty", new BigDecimal("6"));
        record.set("verifybaseqty", new BigDecimal("6"));
        DynamicObject recordRow = record.getDynamicObjectCollection("entry").addNew();
        recordRow.set("e_billtype", "im_saloutbill");
        recordRow.set("e_billid", out.getPkValue());
        recordRow.set("e_billentryid", outRow.getPkValue());
        recordRow.set("e_billno", "FIX-OUT-001");
        recordRow.set("e_verifyqty", new BigDecimal("6"));
        recordRow.set("e_verifybaseqty", new BigDecimal("6"));
        SaveServiceHelper.save(new DynamicObject[] {record});
        return out;
    }

    /**
     * This is used for every bill entity in these tests, not only sales-out, since each has a
     * billentry collection; it reads the first row.
     */
    private static BigDecimal verifyQty(DynamicObject salOut, String field) {
        return salOut.getDynamicObjectCollection("billentry").get(0).getBigDecimal(field);
    }

    /**
     * Returns the most recent message; an empty list would throw IndexOutOfBoundsException.
     */
    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}
