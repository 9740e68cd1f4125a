/*
 * Runs a manual red/blue purchase-in write-off whose write-back task fails. It then inspects and
 * retries that task from the write-off log form and opens the record the write-off produced. run
 * builds the type with the local addBill, which fixes baseqty as the calculated field and uses the
 * NL-MAP mapping, then builds the scheme and write-back rule. The blue in-bill is saved with a
 * verified quantity that makes the write-back fail, both bills are written off, and the
 * BackWriteService task is found in the log. The form checks then cover the hidden request info,
 * the transaction log, the retry after the blue bill is reset, and the record list.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.TestData.addWriteBack;
import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.writeBackRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/**
 * 核销日志：红蓝入库单手工核销，蓝字入库单的已核销数量已到上限，反写任务失败；
 * 在日志上查看该任务的事务日志，修正单据后重试，任务成功；查看本次核销的核销记录
 */
public class WriteOffNlogEditTest {

    @Test
    public void failedWriteBackTaskIsShownAndRetried() {
        Object blue = save("msmod_billtype", "number", "NL-BLUE", "wfbill", "im_purinbill");
        Object red = save("msmod_billtype", "number", "NL-RED", "wfbill", "im_purinbill");
        // addBill looks the mapping up again by its number, so the mapping must be saved before
        // run.
        Object mapping = save("sbs_billfieldmapping", "number", "NL-MAP", "sourcebill", "im_purinbill",
                "targetobj", "test_lrwfrecord", "isenable", Boolean.TRUE);
        try {
            run(blue, red);
        } finally {
            // 其他用例按单据找唯一的核销记录映射
            DeleteServiceHelper.delete("sbs_billfieldmapping", new QFilter("id", "=", mapping).toArray());
        }
    }

    private static void run(Object blue, Object red) {
        FormView type = openType("NL-PURIN", "test_lrwfrecord", "红蓝入库核销");
        addBill(type, 0, blue);
        addBill(type, 1, red);
        assertTrue(type.invokeOperation("save").isSuccess());
        Object typeId = type.getModel().getDataEntity().getPkValue();
        Object schemeId = save("msmod_scheme", "number", "NL-SCHEME", "name", "红蓝入库按数量", "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);
        DynamicObject rule = writeBackRule("NL-WB", typeId);
        // Both sides write back into billentry.verifyqty; blue maps entry.qty and red maps
        // entry.assqty.
        addWriteBack(rule, blue, "billentry.verifyqty", "entry.qty", "0");
        addWriteBack(rule, red, "billentry.verifyqty", "entry.assqty", "0");
        SaveServiceHelper.save(new DynamicObject[] {rule});

        // 蓝字入库单的已核销数量已到字段上限，再反写即溢出
        DynamicObject in = bill("NL-IN-001", "10", "9999999999999");
        // The red bill starts at a verified quantity of 0, so its write-back has room.
        DynamicObject redIn = bill("NL-IN-002", "6", "0");
        // Each side sends its only row with its full baseqty, 10 and 6. The asserts after the
        // retry show that 6 was written back to each bill.
        manualWriteOff(typeId, schemeId, new String[] {"im_purinbill", "im_purinbill"},
                new String[] {"billentry.baseqty", "billentry.baseqty"}, rows(entryId(in), "10"),
                rows(entryId(redIn), "6"));

        DynamicObject stored = BusinessDataServiceHelper.loadSingle("msmod_wf_nlog", null,
                new QFilter("wftype", "=", typeId).toArray());
        DynamicObjectCollection tasks = stored.getDynamicObjectCollection("entryentity");
        // failed ends at the last BackWriteService task. If there is none, it stays -1 and
        // tasks.get(-1) throws.
        int failed = -1;
        for (DynamicObject task : tasks) {
            if ("BackWriteService".equals(task.getString("taskClass"))) {
                failed = tasks.indexOf(task);
            }
        }
        assertEquals("F", tasks.get(failed).getString("taskstatus"));

        // 打开日志：未开启记录KDTX参数时不显示请求参数
        BillShowParameter show = new BillShowParameter();
        show.setFormId("msmod_wf_nlog");
        show.setPkId(stored.getPkValue());
        FormView view = FormView.open(show);
        assertFalse(view.isVisible("reqinfo"));

        // 查看失败任务的事务日志
        view.entryRowClick("entryentity", failed);
        // The row must be clicked first so that showkdtxmsg acts on the failed task.
        view.invokeOperation("showkdtxmsg");
        // The transaction log form is the first form shown, which is why the record list shown
        // later sits at index 1.
        String mdlog = (String) view.getShownForms().get(0).getCustomParams().get("mdlog");
        assertTrue(mdlog, mdlog.contains("msmod_writeoff|执行分支事务|msmod_writeoff_writeback|自动|失败|"));

        // 修正蓝字入库单后重试：任务成功，两张入库单都已反写
        in.getDynamicObjectCollection("billentry").get(0).set("verifyqty", BigDecimal.ZERO);
        // The in-memory bill, now with verifyqty 0, is saved over the stored one before the retry.
        SaveServiceHelper.save(new DynamicObject[] {in});
        view.invokeOperation("retry");
        assertEquals("任务已重新发起，请稍后。", view.getMessages().get(0));
        DynamicObject retried = BusinessDataServiceHelper.loadSingle(stored.getPkValue(), "msmod_wf_nlog");
        // failed points to the same task row in the reloaded log.
        assertEquals("S", retried.getDynamicObjectCollection("entryentity").get(failed).getString("taskstatus"));
        // Both bills go from 0 to 0 + 6 = 6, because the write-back adds the matched 6, the
        // smaller of 10 and 6.
        assertEquals(0, new BigDecimal("6").compareTo(verifyQty(in)));
        assertEquals(0, new BigDecimal("6").compareTo(verifyQty(redIn)));

        // 本次核销的核销记录
        view.itemClick("toolbarap", "querywriteoffrecord");
        ListShowParameter records = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("test_lrwfrecord", records.getBillFormId());
        DynamicObject record = BusinessDataServiceHelper.loadSingle("test_lrwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        List<Object> ids = new ArrayList<>();
        for (LinkQueryPkId id : records.getLinkQueryPkIdCollection()) {
            ids.add(id.getId());
        }
        // The list is opened by link query with exactly the one record of this type.
        assertEquals(Collections.singletonList(record.getPkValue()), ids);
    }

    /**
     * Adds an involved bill row for alias, using mapping NL-MAP and one calculated value field,
     * baseqty, with valuemethod A. The row passed in must equal the index of the row just added.
     */
    private static void addBill(FormView view, int row, Object alias) {
        view.addEntryRow("writeoffbillentry");
        view.setValue("wfbillalias", alias, row);
        view.setValue("wfmapping", BusinessDataServiceHelper.loadSingle("sbs_billfieldmapping", null,
                new QFilter("number", "=", "NL-MAP").toArray()).getPkValue(), row);
        view.setValue("isinvolved", Boolean.TRUE, row);
        // 严格校验下入库单之间的核销类别不能与其他核销类别用相同的核销字段：按基本数量核销
        int fieldRow = view.addEntryRow("wffieldsubentry");
        view.setValue("valuemethod", "A", fieldRow);
        view.setValue("writeofffieldkey", "billentry.baseqty", fieldRow);
        view.setValue("writeoffcalcfield", Boolean.TRUE, fieldRow);
    }

    /**
     * Saves an in-bill with status C and one billentry row holding baseqty and verifyqty; entryId
     * and verifyQty read that row.
     */
    private static DynamicObject bill(String billNo, String qty, String verifyQty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        bill.set("billno", billNo);
        bill.set("billstatus", "C");
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("baseqty", new BigDecimal(qty));
        row.set("verifyqty", new BigDecimal(verifyQty));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    private static Object entryId(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry").get(0).getPkValue();
    }

    /**
     * Reads the stored row, so values written back by the retry are seen.
     */
    private static BigDecimal verifyQty(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "im_purinbill")
                .getDynamicObjectCollection("billentry").get(0).getBigDecimal("verifyqty");
    }
}
