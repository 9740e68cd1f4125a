/*
 * Runs one manual quantity write-off from start to finish between a purchase-in bill and a
 * payable, then checks everything it leaves behind. The test method sets the inventory parameters
 * and saves the two bill aliases and their field mappings. It passes their keys to run, which
 * builds the write-off type, an unconditional scheme and a write-back rule, saves one bill of each
 * kind and writes them off. run then reads back the record, the log and both bills. The mappings
 * are deleted afterwards even when an assertion fails.
 */
package kd.mpscmm.mscommon.writeoff.business;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.addWriteBack;
import static kd.mpscmm.mscommon.writeoff.TestData.bill;
import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.writeBackRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/** 手工核销：采购入库单与财务应付单按数量核销，生成核销记录、核销日志并回写两张单据 */
public class ManualWriteOffTest {

    @Test
    public void purchaseInIsWrittenOffAgainstPayable() {
        // 库存参数按界面存的原值："1" 为严格校验，"0" 为不记录 KDTX 参数；核销照常进行
        save("im_invdbparam", "key", "wf_strictvalidate", "value", "1");
        save("im_invdbparam", "key", "wf_islogkdtxparam", "value", "0");
        // Each save returns the new row's primary key, and these keys tie the aliases and mappings
        // to the type's bill entries and to the write-back rule.
        Object purIn = save("msmod_billtype", "number", "M-PURIN", "wfbill", "im_purinbill");
        Object finAp = save("msmod_billtype", "number", "M-FINAP", "wfbill", "ap_finapbill");
        Object purInMap = mapping("M-MAP-PURIN", "im_purinbill");
        Object finApMap = mapping("M-MAP-FINAP", "ap_finapbill");
        try {
            run(purIn, finAp, purInMap, finApMap);
        } finally {
            // 其他用例按单据找唯一的核销记录映射
            DeleteServiceHelper.delete("sbs_billfieldmapping", new QFilter("id", "in", Arrays.asList(purInMap, finApMap)).toArray());
        }
    }

    /**
     * Any failure here still reaches the caller's finally block, which deletes the two mappings.
     */
    private static void run(Object purIn, Object finAp, Object purInMap, Object finApMap) {
        // 核销类别：入库单（数量）与应付单（数量）
        FormView view = openType("M-PUR-AP", "test_lrwfrecord", "采购入库与应付核销");
        // Side 0 is the purchase-in bill and side 1 the payable, and the last argument is the
        // quantity field that side writes off by.
        addBill(view, 0, purIn, purInMap, "billentry.qty");
        addBill(view, 1, finAp, finApMap, "detailentry.quantity");
        assertTrue(view.invokeOperation("save").isSuccess());
        // The saved type's primary key links the scheme and the write-back rule, and it is used to
        // look up the record and the log.
        Object typeId = view.getModel().getDataEntity().getPkValue();

        // 无条件匹配的方案；反写规则：入库单累加已核销数量，应付单累减未核销数量
        Object schemeId = save("msmod_scheme", "number", "M-SCHEME", "name", "按数量核销", "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);
        DynamicObject rule = writeBackRule("M-WB", typeId);
        // Each route pairs a bill field with a record field: verifyqty takes entry.qty with "0"
        // and unverifyquantity takes entry.assqty with "1", the two directions named above.
        addWriteBack(rule, purIn, "billentry.verifyqty", "entry.qty", "0");
        addWriteBack(rule, finAp, "detailentry.unverifyquantity", "entry.assqty", "1");
        SaveServiceHelper.save(new DynamicObject[] {rule});

        // The purchase-in row holds 10 and the payable row holds 6.
        DynamicObject in = bill("im_purinbill", "M-IN-001", "billentry", "qty", "10");
        DynamicObject ap = bill("ap_finapbill", "M-AP-001", "detailentry", "quantity", "6");
        // The rule subtracts from unverifyquantity, so it has to start at the payable's 6 to end
        // at 0, and the bill is saved again to store it.
        ap.getDynamicObjectCollection("detailentry").get(0).set("unverifyquantity", new BigDecimal("6"));
        SaveServiceHelper.save(new DynamicObject[] {ap});
        Object inEntry = in.getDynamicObjectCollection("billentry").get(0).getPkValue();
        Object apEntry = ap.getDynamicObjectCollection("detailentry").get(0).getPkValue();

        // 像手工核销页面一样：方案参数、各参与方选中行的本次核销数量、分录与单据的对应
        manualWriteOff(typeId, schemeId, new String[] {"im_purinbill", "ap_finapbill"},
                new String[] {"billentry.qty", "detailentry.quantity"}, rows(inEntry, "10"), rows(apEntry, "6"));

        // 核销记录：左边入库单 6，右边应付单 6
        DynamicObject record = BusinessDataServiceHelper.loadSingle("test_lrwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        DynamicObject row = record.getDynamicObjectCollection("entry").get(0);
        assertEquals(in.getPkValue(), row.get("billid"));
        assertEquals(inEntry, row.get("billentryid"));
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so 6
        // and 6.00 would differ.
        assertEquals(0, new BigDecimal("6").compareTo(row.getBigDecimal("qty")));
        assertEquals(ap.getPkValue(), row.get("assbillid"));
        assertEquals(apEntry, row.get("assbillentryid"));
        assertEquals(0, new BigDecimal("6").compareTo(row.getBigDecimal("assqty")));

        // 核销日志：手工核销，成功；提交后的 KDTX 任务（生成记录、两个路由的反写）都已成功
        DynamicObject log = BusinessDataServiceHelper.loadSingle("msmod_wf_nlog", null,
                new QFilter("wftype", "=", typeId).toArray());
        assertEquals("M", log.getString("wfmode"));
        assertEquals("S", log.getString("status"));
        DynamicObjectCollection tasks = log.getDynamicObjectCollection("entryentity");
        assertEquals(3, tasks.size());
        for (DynamicObject task : tasks) {
            // The task class is the assertion message, so a failure names the task that did not
            // succeed.
            assertEquals(task.getString("taskClass"), "S", task.getString("taskstatus"));
        }

        // KDTX 回写：入库单已核销 6，应付单未核销 0
        DynamicObject inAfter = BusinessDataServiceHelper.loadSingle(in.getPkValue(), "im_purinbill");
        // Traced: verifyqty starts at 0 and gains the record's 6, while unverifyquantity starts at
        // 6 and loses 6.
        assertEquals(0, new BigDecimal("6").compareTo(
                inAfter.getDynamicObjectCollection("billentry").get(0).getBigDecimal("verifyqty")));
        DynamicObject apAfter = BusinessDataServiceHelper.loadSingle(ap.getPkValue(), "ap_finapbill");
        assertEquals(0, BigDecimal.ZERO.compareTo(
                apAfter.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unverifyquantity")));
    }
}
