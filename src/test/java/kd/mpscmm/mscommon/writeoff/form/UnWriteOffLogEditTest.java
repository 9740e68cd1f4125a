/*
 * Drives a manual red/blue payable write-off, then a reverse write-off whose write-back task
 * fails, then a retry of that task from the reverse write-off log form. run builds the write-off
 * type, scheme and write-back rule on the two bill types. It posts two payables, writes them off,
 * and then sets the blue payable's unverified quantity so that the reverse write-back fails. It
 * then reads the log's task entries and opens the log in a stub form view to check the operation
 * combo and the shown transaction log. Finally it restores the blue payable and retries. The
 * helpers at the bottom always use the first detailentry row, because bill builds each payable
 * with exactly one.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.addWriteBack;
import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.writeBackRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/**
 * 反核销日志：红蓝应付单手工核销后在核销记录上反核销，蓝字应付单的未核销数量已到上限，反写任务失败；
 * 在日志上查看该任务的事务日志，修正单据后重试，任务成功
 */
public class UnWriteOffLogEditTest {

    @Test
    public void failedUnWriteBackTaskIsShownAndRetried() {
        // Two bill-type aliases over the same payable form give the type a blue side and a red
        // side; both sides share the mapping to test_lrwfrecord.
        Object blue = save("msmod_billtype", "number", "UL-BLUE", "wfbill", "ap_finapbill");
        Object red = save("msmod_billtype", "number", "UL-RED", "wfbill", "ap_finapbill");
        Object mapping = save("sbs_billfieldmapping", "number", "UL-MAP", "sourcebill", "ap_finapbill",
                "targetobj", "test_lrwfrecord", "isenable", Boolean.TRUE);
        // The finally block deletes the mapping even when an assertion inside run fails.
        try {
            run(blue, red, mapping);
        } finally {
            // 其他用例按单据找唯一的核销记录映射
            DeleteServiceHelper.delete("sbs_billfieldmapping", new QFilter("id", "=", mapping).toArray());
        }
    }

    private static void run(Object blue, Object red, Object mapping) {
        // Row 0 of the write-off bill entry takes the blue alias and row 1 takes the red one. Both
        // write off on detailentry.unverifyquantity through the same mapping.
        FormView type = openType("UL-AP", "test_lrwfrecord", "红蓝应付核销");
        addBill(type, 0, blue, mapping, "detailentry.unverifyquantity");
        addBill(type, 1, red, mapping, "detailentry.unverifyquantity");
        // The type must be saved before its primary key can be read and passed to the scheme and
        // the write-back rule.
        assertTrue(type.invokeOperation("save").isSuccess());
        Object typeId = type.getModel().getDataEntity().getPkValue();
        Object schemeId = save("msmod_scheme", "number", "UL-SCHEME", "name", "红蓝应付按数量", "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);
        // The rule is saved only after both write-back rows are added. Each row maps the bill's
        // unverified quantity to a different record field: entry.qty for blue and entry.assqty for
        // red.
        DynamicObject rule = writeBackRule("UL-WB", typeId);
        addWriteBack(rule, blue, "detailentry.unverifyquantity", "entry.qty", "1");
        addWriteBack(rule, red, "detailentry.unverifyquantity", "entry.assqty", "1");
        SaveServiceHelper.save(new DynamicObject[] {rule});

        // 核销：蓝字应付单未核销 10 → 4，红字应付单 6 → 0
        DynamicObject ap = bill("UL-AP-001", "10");
        DynamicObject redAp = bill("UL-AP-002", "6");
        // Each side passes one row: the entry id of the bill's only detail row and its full
        // quantity. The asserts show that 6 is matched, the smaller of 10 and 6, so blue ends at
        // 10 - 6 = 4.
        manualWriteOff(typeId, schemeId, new String[] {"ap_finapbill", "ap_finapbill"},
                new String[] {"detailentry.unverifyquantity", "detailentry.unverifyquantity"}, rows(entryId(ap), "10"),
                rows(entryId(redAp), "6"));
        // compareTo is used instead of equals, so a stored scale such as 4.00 still matches 4.
        assertEquals(0, new BigDecimal("4").compareTo(unverified(ap)));
        // The single record saved for this type is the one reversed below.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("test_lrwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());

        // 蓝字应付单的未核销数量已到字段上限，反核销反写即溢出
        setUnverified(ap, "9999999999999");
        // The unwriteoff operation itself reports success; the overflowing write-back shows only
        // as a failed task in the log.
        assertTrue(OperationServiceHelper.executeOperate("unwriteoff", "test_lrwfrecord",
                new Object[] {record.getPkValue()}, OperateOption.create()).isSuccess());

        // The reverse write-off log is found through srcfid_tag, which holds the record's primary
        // key as a string.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle("msmod_unwflog", null,
                new QFilter("srcfid_tag", "=", String.valueOf(record.getPkValue())).toArray());
        DynamicObjectCollection tasks = stored.getDynamicObjectCollection("matchentry").get(0)
                .getDynamicObjectCollection("taskentry");
        // failed keeps the index of the last task whose taskClass is ReWfBackWriteService. If
        // there is none, it stays -1 and tasks.get(-1) throws before the status check.
        int failed = -1;
        for (DynamicObject task : tasks) {
            if ("ReWfBackWriteService".equals(task.getString("taskClass"))) {
                failed = tasks.indexOf(task);
            }
        }
        // failed is also used below as the task row index, both on the form and in the reloaded
        // log.
        assertEquals("F", tasks.get(failed).getString("taskstatus"));

        // 打开反核销日志：操作下拉为核销记录的操作
        BillShowParameter show = new BillShowParameter();
        show.setFormId("msmod_unwflog");
        show.setPkId(stored.getPkValue());
        FormView view = FormView.open(show);
        List<String> ops = new ArrayList<>();
        for (ComboItem item : view.<ComboEdit>getControl("operate").getComboItems()) {
            ops.add(item.getValue());
        }
        assertEquals("[unwriteoff]", ops.toString());

        // 查看失败任务的事务日志
        view.entryRowClick("taskentry", failed);
        // The task row must be clicked first so that showkdtxmsg acts on the failed task.
        view.invokeOperation("showkdtxmsg");
        // The transaction log form is the first form shown from this view, and its text comes in
        // the mdlog custom parameter.
        String mdlog = (String) view.getShownForms().get(0).getCustomParams().get("mdlog");
        // mdlog is also the assertion message, so a failure prints the whole log.
        assertTrue(mdlog, mdlog.contains("msmod_backwriteoff|执行分支事务|msmod_backwf_writeback|自动|失败|"));

        // 修正蓝字应付单后重试：任务成功，两张应付单的未核销数量都已恢复
        setUnverified(ap, "4");
        // The retry runs after the blue payable is set back to 4, its value after the write-off,
        // so the reverse write-back has room again.
        view.invokeOperation("retry");
        assertEquals("任务已重新发起，请稍后。", view.getMessages().get(0));
        // The log is reloaded from storage, because stored still holds the statuses from before
        // the retry.
        DynamicObject retried = BusinessDataServiceHelper.loadSingle(stored.getPkValue(), "msmod_unwflog");
        assertEquals("S", retried.getDynamicObjectCollection("matchentry").get(0)
                .getDynamicObjectCollection("taskentry").get(failed).getString("taskstatus"));
        // The retry adds the matched 6 back: blue becomes 4 + 6 = 10 and red becomes 0 + 6 = 6.
        assertEquals(0, new BigDecimal("10").compareTo(unverified(ap)));
        assertEquals(0, new BigDecimal("6").compareTo(unverified(redAp)));
    }

    /**
     * Saves a payable with status C and one detail row whose quantity and unverified quantity both
     * equal qty.
     */
    private static DynamicObject bill(String billNo, String qty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        bill.set("billno", billNo);
        bill.set("billstatus", "C");
        DynamicObject row = bill.getDynamicObjectCollection("detailentry").addNew();
        row.set("quantity", new BigDecimal(qty));
        row.set("unverifyquantity", new BigDecimal(qty));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    private static Object entryId(DynamicObject bill) {
        return bill.getDynamicObjectCollection("detailentry").get(0).getPkValue();
    }

    /**
     * Reads the stored bill instead of the in-memory one, so quantities written back by operations
     * are seen.
     */
    private static BigDecimal unverified(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_finapbill")
                .getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unverifyquantity");
    }

    /**
     * Loads a fresh copy before the change, so the save starts from the stored state and not from
     * the object built in bill.
     */
    private static void setUnverified(DynamicObject bill, String qty) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_finapbill");
        stored.getDynamicObjectCollection("detailentry").get(0).set("unverifyquantity", new BigDecimal(qty));
        SaveServiceHelper.save(new DynamicObject[] {stored});
    }
}
