package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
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
        Object blue = save("msmod_billtype", "number", "UL-BLUE", "wfbill", "ap_finapbill");
        Object red = save("msmod_billtype", "number", "UL-RED", "wfbill", "ap_finapbill");
        Object mapping = save("sbs_billfieldmapping", "number", "UL-MAP", "sourcebill", "ap_finapbill",
                "targetobj", "test_lrwfrecord", "isenable", Boolean.TRUE);
        try {
            run(blue, red, mapping);
        } finally {
            // 其他用例按单据找唯一的核销记录映射
            DeleteServiceHelper.delete("sbs_billfieldmapping", new QFilter("id", "=", mapping).toArray());
        }
    }

    private static void run(Object blue, Object red, Object mapping) {
        FormView type = FormView.open("msmod_writeofftype");
        type.setValue("number", "UL-AP", -1);
        type.setValue("writeofftype", "A", -1);
        type.setValue("writeoffrecordbill", "test_lrwfrecord", -1);
        type.setValue("name", "红蓝应付核销", -1);
        addBill(type, 0, blue, mapping);
        addBill(type, 1, red, mapping);
        assertTrue(type.invokeOperation("save").isSuccess());
        Object typeId = type.getModel().getDataEntity().getPkValue();
        Object schemeId = save("msmod_scheme", "number", "UL-SCHEME", "name", "红蓝应付按数量", "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("msmod_rewriterule");
        rule.set("number", "UL-WB");
        rule.set("writeofftype", typeId);
        addWriteBack(rule, blue, "entry.qty");
        addWriteBack(rule, red, "entry.assqty");
        SaveServiceHelper.save(new DynamicObject[] {rule});

        // 核销：蓝字应付单未核销 10 → 4，红字应付单 6 → 0
        DynamicObject ap = bill("UL-AP-001", "10");
        DynamicObject redAp = bill("UL-AP-002", "6");
        writeOff(typeId, schemeId, entryId(ap), entryId(redAp));
        assertEquals(0, new BigDecimal("4").compareTo(unverified(ap)));
        DynamicObject record = BusinessDataServiceHelper.loadSingle("test_lrwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());

        // 蓝字应付单的未核销数量已到字段上限，反核销反写即溢出
        setUnverified(ap, "9999999999999");
        assertTrue(OperationServiceHelper.executeOperate("unwriteoff", "test_lrwfrecord",
                new Object[] {record.getPkValue()}, OperateOption.create()).isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle("msmod_unwflog", null,
                new QFilter("srcfid_tag", "=", String.valueOf(record.getPkValue())).toArray());
        DynamicObjectCollection tasks = stored.getDynamicObjectCollection("matchentry").get(0)
                .getDynamicObjectCollection("taskentry");
        int failed = -1;
        for (DynamicObject task : tasks) {
            if ("ReWfBackWriteService".equals(task.getString("taskClass"))) {
                failed = tasks.indexOf(task);
            }
        }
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
        view.invokeOperation("showkdtxmsg");
        String mdlog = (String) view.getShownForms().get(0).getCustomParams().get("mdlog");
        assertTrue(mdlog, mdlog.contains("msmod_backwriteoff|执行分支事务|msmod_backwf_writeback|自动|失败|"));

        // 修正蓝字应付单后重试：任务成功，两张应付单的未核销数量都已恢复
        setUnverified(ap, "4");
        view.invokeOperation("retry");
        assertEquals("任务已重新发起，请稍后。", view.getMessages().get(0));
        DynamicObject retried = BusinessDataServiceHelper.loadSingle(stored.getPkValue(), "msmod_unwflog");
        assertEquals("S", retried.getDynamicObjectCollection("matchentry").get(0)
                .getDynamicObjectCollection("taskentry").get(failed).getString("taskstatus"));
        assertEquals(0, new BigDecimal("10").compareTo(unverified(ap)));
        assertEquals(0, new BigDecimal("6").compareTo(unverified(redAp)));
    }

    private static void writeOff(Object typeId, Object schemeId, Object apEntry, Object redEntry) {
        Map<String, Object> schemaMap = new HashMap<>();
        schemaMap.put("sub_wf_scheme", schemeId);
        schemaMap.put("seq", 0);
        for (String key : Arrays.asList("sub_unilateral", "sub_rbpriority", "sub_equalsfirst", "sub_onlyequals",
                "sub_whole", "sub_lastwhole")) {
            schemaMap.put(key, Boolean.FALSE);
        }
        List<Map<Object, BigDecimal>> cur = new ArrayList<>();
        cur.add(Collections.singletonMap(apEntry, new BigDecimal("10")));
        cur.add(Collections.singletonMap(redEntry, new BigDecimal("6")));
        Map<String, String> entryBill = new HashMap<>();
        entryBill.put("entry_a", "ap_finapbill");
        entryBill.put("entry_b", "ap_finapbill");
        Map<String, String> mainField = new HashMap<>();
        mainField.put("entry_a", "detailentry.unverifyquantity@@A");
        mainField.put("entry_b", "detailentry.unverifyquantity@@A");
        Map<Integer, String> entries = new HashMap<>();
        entries.put(0, "entry_a");
        entries.put(1, "entry_b");
        Map<String, Object> params = new HashMap<>();
        params.put("entrybillmap", entryBill);
        params.put("entrywfmainfieldmap", mainField);
        params.put("entry", entries);
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startManualWriteOff",
                new Object[] {typeId, schemaMap, new Date(), cur, params});
    }

    private static void addBill(FormView view, int row, Object alias, Object mapping) {
        view.addEntryRow("writeoffbillentry");
        view.setValue("wfbillalias", alias, row);
        view.setValue("wfmapping", mapping, row);
        view.setValue("isinvolved", Boolean.TRUE, row);
        int fieldRow = view.addEntryRow("wffieldsubentry");
        view.setValue("valuemethod", "A", fieldRow);
        view.setValue("writeofffieldkey", "detailentry.unverifyquantity", fieldRow);
        view.setValue("writeoffcalcfield", Boolean.TRUE, fieldRow);
    }

    private static void addWriteBack(DynamicObject rule, Object alias, String recordField) {
        DynamicObject bill = rule.getDynamicObjectCollection("rewritebillentity").addNew();
        bill.set("alias", alias);
        DynamicObject formula = bill.getDynamicObjectCollection("rewtformulentity").addNew();
        formula.set("rewtfieldnum", "detailentry.unverifyquantity");
        formula.set("selectval", "0");
        formula.set("wffieldnum", recordField);
        formula.set("rewtmethod", "1");
    }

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

    private static BigDecimal unverified(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_finapbill")
                .getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unverifyquantity");
    }

    private static void setUnverified(DynamicObject bill, String qty) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ap_finapbill");
        stored.getDynamicObjectCollection("detailentry").get(0).set("unverifyquantity", new BigDecimal(qty));
        SaveServiceHelper.save(new DynamicObject[] {stored});
    }
}
