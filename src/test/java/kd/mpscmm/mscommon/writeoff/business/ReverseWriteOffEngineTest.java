/*
 * Drives ReverseWriteOffEngine directly, as an outside caller would, and checks the quantities it
 * restores on purchase-in and payable bills. The first writeOff call builds one write-off type
 * with its unconditional scheme and write-back rule, and typeId keeps it for both tests, so their
 * order does not matter. The field mappings it creates are collected in mappings and dropped after
 * the class. Each test saves its own bills, writes them off through writeOff and finds the record
 * by the purchase-in bill. It then reverses either the whole record by charge against or a single
 * record entry.
 */
package kd.mpscmm.mscommon.writeoff.business;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.addWriteBack;
import static kd.mpscmm.mscommon.writeoff.TestData.bill;
import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.qty;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.writeBackRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.business.engine.ReverseWriteOffEngine;

/** 外部调用反核销引擎：冲销重记核销记录，按核销记录分录反核销 */
public class ReverseWriteOffEngineTest {

    /**
     * Holds the keys of the field mappings created by writeOffType, and dropMappings deletes them
     * once all tests have run.
     */
    private static final List<Object> mappings = new ArrayList<>();

    /**
     * Null until the first writeOff call, after which it is reused so the R-prefixed numbers are
     * saved only once.
     */
    private static Object typeId;

    @AfterClass
    public static void dropMappings() {
        // 其他用例按单据找唯一的核销记录映射
        DeleteServiceHelper.delete("sbs_billfieldmapping", new QFilter("id", "in", mappings).toArray());
    }

    @Test
    public void chargeAgainstLeavesTheRecordMarkedAndANegativeRecordBeside() {
        // The quantity fields match the type: the purchase-in offers baseqty 10 and the payable
        // offers unverifyquantity 6, so the record holds 6.
        DynamicObject in = bill("im_purinbill", "C-IN-001", "billentry", "baseqty", "10");
        DynamicObject ap = bill("ap_finapbill", "C-AP-001", "detailentry", "unverifyquantity", "6");
        writeOff(entryId(in, 0), "10", entryId(ap, 0), "6");
        DynamicObject record = record(in);

        // 外部产品按核销记录冲销重记，带上自己的参数
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("billno", "C-CA-001");
        // The third argument carries the caller's parameters, and here billno becomes the number
        // of the negative record, as checked below.
        ReverseWriteOffEngine.execute(new DynamicObject[] {record}, "chargeAgainstRecordKey", paramMap);

        // 数量恢复：入库单已核销 0，应付单未核销 6
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(in, "billentry", 0, "verifyqty")));
        assertEquals(0, new BigDecimal("6").compareTo(qty(ap, "detailentry", 0, "unverifyquantity")));
        // 原记录保留并标记已被冲销，旁边一张负数的冲销记录
        DynamicObject[] records = BusinessDataServiceHelper.load("test_lrwfrecord",
                "billno,entry.qty,entry.assqty,entry.e_iswrittenoff,entry.e_hadwrittenoff",
                new QFilter("entry.billid", "=", in.getPkValue()).toArray());
        assertEquals(2, records.length);
        // Load order is not fixed, so the original is told apart from the negative record by
        // primary key.
        DynamicObject original = records[0].getPkValue().equals(record.getPkValue()) ? records[0] : records[1];
        DynamicObject negative = original == records[0] ? records[1] : records[0];
        DynamicObject originalEntry = original.getDynamicObjectCollection("entry").get(0);
        // The original entry is flagged as already charged against but is not itself a
        // charge-against entry, and the negative entry is the reverse.
        assertTrue(originalEntry.getBoolean("e_hadwrittenoff"));
        assertFalse(originalEntry.getBoolean("e_iswrittenoff"));
        DynamicObject negativeEntry = negative.getDynamicObjectCollection("entry").get(0);
        assertTrue(negativeEntry.getBoolean("e_iswrittenoff"));
        assertEquals(0, new BigDecimal("-6").compareTo(negativeEntry.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("-6").compareTo(negativeEntry.getBigDecimal("assqty")));
        assertEquals("C-CA-001", negative.getString("billno"));

        // 同一记录再冲销一次，数量不再恢复第二次
        ReverseWriteOffEngine.execute(new DynamicObject[] {BusinessDataServiceHelper.loadSingle(record.getPkValue(),
                "test_lrwfrecord")}, "chargeAgainstRecordKey", new HashMap<>());
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(in, "billentry", 0, "verifyqty")));
        // 也不再另建冲销记录：记录合计仍为 0
        assertEquals(2, BusinessDataServiceHelper.load("test_lrwfrecord", "id",
                new QFilter("entry.billid", "=", in.getPkValue()).toArray()).length);
    }

    @Test
    public void oneEntryOfARecordIsReversed() {
        // Two purchase-in rows of 4 and 5 are set against one payable row of 9, so the record gets
        // one entry for each purchase-in row.
        DynamicObject in = bill("im_purinbill", "E-IN-001", "billentry", "baseqty", "4", "5");
        DynamicObject ap = bill("ap_finapbill", "E-AP-001", "detailentry", "unverifyquantity", "9");
        // The extra pair after the payable puts the second purchase-in row into the same
        // write-off.
        writeOff(entryId(in, 0), "4", entryId(ap, 0), "9", entryId(in, 1), "5");
        DynamicObject record = record(in);
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entry");
        assertEquals(2, rows.size());
        assertEquals("分录反核销", rows.get(0).getString("backwfop"));
        // Entries are not assumed to follow the bill's row order, so the entry for the first
        // purchase-in row is chosen by its entry key.
        DynamicObject first = rows.get(0).getLong("billentryid") == ((Long) entryId(in, 0)).longValue() ? rows.get(0) : rows.get(1);

        // Reversing one record entry passes that entry rather than the record, and no parameter
        // map.
        ReverseWriteOffEngine.execute(new DynamicObject[] {first}, "entryBackWf", null);

        // 该行数量恢复：入库单第一行已核销 0，应付单未核销 4；另一行仍已核销 5
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(in, "billentry", 0, "verifyqty")));
        assertEquals(0, new BigDecimal("5").compareTo(qty(in, "billentry", 1, "verifyqty")));
        // Traced: the payable's 9 fell to 0 on write-off and gets back only the reversed row's 4.
        assertEquals(0, new BigDecimal("4").compareTo(qty(ap, "detailentry", 0, "unverifyquantity")));
        DynamicObjectCollection left = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "test_lrwfrecord")
                .getDynamicObjectCollection("entry");
        // The reversed entry is removed from the record, and the entry for the row of 5 remains.
        assertEquals(1, left.size());
        assertEquals(((Long) entryId(in, 1)).longValue(), left.get(0).getLong("billentryid"));
    }

    /**
     * Finds the record whose entries reference this purchase-in bill; each test saves its own
     * bill, so only one matches until a charge against adds the negative record.
     */
    private static DynamicObject record(DynamicObject in) {
        return BusinessDataServiceHelper.loadSingle("test_lrwfrecord", null,
                new QFilter("entry.billid", "=", in.getPkValue()).toArray());
    }

    /** 核销类别、无条件方案与反写规则：入库单累加已核销数量，应付单累减未核销数量 */
    private static Object writeOffType(String prefix) {
        Object purIn = save("msmod_billtype", "number", prefix + "-PURIN", "wfbill", "im_purinbill");
        Object finAp = save("msmod_billtype", "number", prefix + "-FINAP", "wfbill", "ap_finapbill");
        Object purInMap = mapping(prefix + "-MAP-PURIN", "im_purinbill");
        Object finApMap = mapping(prefix + "-MAP-FINAP", "ap_finapbill");
        // The mappings are collected here rather than deleted per test, because both tests share
        // this type.
        mappings.addAll(Arrays.asList(purInMap, finApMap));
        FormView view = openType(prefix + "-PUR-AP", "test_lrwfrecord", "采购入库与应付 " + prefix);
        addBill(view, 0, purIn, purInMap, "billentry.baseqty");
        addBill(view, 1, finAp, finApMap, "detailentry.unverifyquantity");
        assertTrue(view.invokeOperation("save").isSuccess());
        Object typeId = view.getModel().getDataEntity().getPkValue();
        // The scheme key is not returned, so writeOff looks it up again by type.
        save("msmod_scheme", "number", prefix + "-SCHEME", "name", "按数量核销 " + prefix, "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);
        DynamicObject rule = writeBackRule(prefix + "-WB", typeId);
        addWriteBack(rule, purIn, "billentry.verifyqty", "entry.qty", "0");
        addWriteBack(rule, finAp, "detailentry.unverifyquantity", "entry.assqty", "1");
        SaveServiceHelper.save(new DynamicObject[] {rule});
        return typeId;
    }

    /** 手工核销：入库单分录与应付单分录依次给出（分录主键、本次核销数量） */
    private static void writeOff(Object inEntry, String inQty, Object apEntry, String apQty,
            Object... moreIn) {
        if (typeId == null) {
            typeId = writeOffType("R");
        }
        // Each type has one scheme here, so loading by type gives the unconditional scheme.
        Object schemeId = BusinessDataServiceHelper.loadSingle("msmod_scheme", "id",
                new QFilter("writeofftype", "=", typeId).toArray()).getPkValue();
        // rows turns the trailing entry and quantity pairs into a map, and the first purchase-in
        // entry is then added to it.
        Map<Object, BigDecimal> in = rows(moreIn);
        in.put(inEntry, new BigDecimal(inQty));
        manualWriteOff(typeId, schemeId, new String[] {"im_purinbill", "ap_finapbill"},
                new String[] {"billentry.baseqty", "detailentry.unverifyquantity"}, in, rows(apEntry, apQty));
    }

    private static Object entryId(DynamicObject bill, int row) {
        // Picks the entry collection by bill kind: billentry for purchase-in bills and detailentry
        // for payables.
        return bill.getDynamicObjectCollection(bill.getDataEntityType().getName().equals("im_purinbill")
                ? "billentry" : "detailentry").get(row).getPkValue();
    }
}
