package kd.mpscmm.mscommon.writeoff.business;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/** 手工反核销：在核销记录上反核销采购入库单与财务应付单的手工核销，删除核销记录、恢复两张单据的反写数量并记录反核销日志 */
public class ManualUnWriteOffTest {

    @Test
    public void purchaseInWriteOffIsReversedFromItsRecord() {
        Object purIn = save("msmod_billtype", "number", "U-PURIN", "wfbill", "im_purinbill");
        Object finAp = save("msmod_billtype", "number", "U-FINAP", "wfbill", "ap_finapbill");
        Object purInMap = mapping("U-MAP-PURIN", "im_purinbill");
        Object finApMap = mapping("U-MAP-FINAP", "ap_finapbill");
        try {
            run(purIn, finAp, purInMap, finApMap);
        } finally {
            // 其他用例按单据找唯一的核销记录映射
            DeleteServiceHelper.delete("sbs_billfieldmapping", new QFilter("id", "in", Arrays.asList(purInMap, finApMap)).toArray());
        }
    }

    private static void run(Object purIn, Object finAp, Object purInMap, Object finApMap) {
        // 核销类别、无条件方案与反写规则：入库单累加已核销数量，应付单累减未核销数量
        FormView view = FormView.open("msmod_writeofftype");
        view.setValue("number", "U-PUR-AP", -1);
        view.setValue("writeofftype", "A", -1);
        view.setValue("writeoffrecordbill", "test_lrwfrecord", -1);
        view.setValue("name", "采购入库与应付反核销", -1);
        // 严格校验下核销单据相同的核销类别不能用相同的核销字段：入库单按基本数量、应付单按未核销数量核销
        addBill(view, 0, purIn, purInMap, "billentry.baseqty");
        addBill(view, 1, finAp, finApMap, "detailentry.unverifyquantity");
        assertTrue(view.invokeOperation("save").isSuccess());
        Object typeId = view.getModel().getDataEntity().getPkValue();
        Object schemeId = save("msmod_scheme", "number", "U-SCHEME", "name", "按数量核销", "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("msmod_rewriterule");
        rule.set("number", "U-WB");
        rule.set("writeofftype", typeId);
        addWriteBack(rule, purIn, "billentry.verifyqty", "entry.qty", "0");
        addWriteBack(rule, finAp, "detailentry.unverifyquantity", "entry.assqty", "1");
        SaveServiceHelper.save(new DynamicObject[] {rule});

        DynamicObject in = bill("im_purinbill", "U-IN-001", "billentry", "baseqty", "10");
        DynamicObject ap = bill("ap_finapbill", "U-AP-001", "detailentry", "unverifyquantity", "6");

        // 手工核销入库单 10 与应付单 6：入库单已核销 6，应付单未核销 0
        writeOff(typeId, schemeId, in.getDynamicObjectCollection("billentry").get(0).getPkValue(),
                ap.getDynamicObjectCollection("detailentry").get(0).getPkValue());
        assertEquals(0, new BigDecimal("6").compareTo(qty(in, "billentry", "verifyqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(ap, "detailentry", "unverifyquantity")));
        DynamicObject record = BusinessDataServiceHelper.loadSingle("test_lrwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());

        // 用户在核销记录上反核销
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "test_lrwfrecord",
                new Object[] {record.getPkValue()}, OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());

        // 提交后的 KDTX 服务删除了核销记录，反写数量恢复：入库单已核销 0，应付单未核销 6
        assertFalse(QueryServiceHelper.exists("test_lrwfrecord", new QFilter("id", "=", record.getPkValue()).toArray()));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(in, "billentry", "verifyqty")));
        assertEquals(0, new BigDecimal("6").compareTo(qty(ap, "detailentry", "unverifyquantity")));

        // 反核销日志：手工反核销该记录，成功；删除记录与两个路由的反写任务都已成功
        DynamicObject log = BusinessDataServiceHelper.loadSingle("msmod_unwflog", null,
                new QFilter("srcfid_tag", "=", String.valueOf(record.getPkValue())).toArray());
        assertEquals("M", log.getString("unwfmode"));
        assertEquals("S", log.getString("status"));
        assertEquals("test_lrwfrecord", log.getDynamicObject("srcentitykey").getString("number"));
        DynamicObject match = log.getDynamicObjectCollection("matchentry").get(0);
        assertEquals("test_lrwfrecord", match.getString("wfrecodetype"));
        assertTrue(match.getBoolean("matchstatus"));
        DynamicObjectCollection tasks = match.getDynamicObjectCollection("taskentry");
        assertEquals(3, tasks.size());
        for (DynamicObject task : tasks) {
            assertEquals(task.getString("taskClass"), "S", task.getString("taskstatus"));
        }
    }

    private static void writeOff(Object typeId, Object schemeId, Object inEntry, Object apEntry) {
        Map<String, Object> schemaMap = new HashMap<>();
        schemaMap.put("sub_wf_scheme", schemeId);
        schemaMap.put("seq", 0);
        for (String key : new String[] {"sub_unilateral", "sub_rbpriority", "sub_equalsfirst", "sub_onlyequals",
                "sub_whole", "sub_lastwhole"}) {
            schemaMap.put(key, Boolean.FALSE);
        }
        List<Map<Object, BigDecimal>> cur = new ArrayList<>();
        cur.add(Collections.singletonMap(inEntry, new BigDecimal("10")));
        cur.add(Collections.singletonMap(apEntry, new BigDecimal("6")));
        Map<String, String> entryBill = new HashMap<>();
        entryBill.put("entry_a", "im_purinbill");
        entryBill.put("entry_b", "ap_finapbill");
        Map<String, String> mainField = new HashMap<>();
        mainField.put("entry_a", "billentry.baseqty@@A");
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

    private static BigDecimal qty(DynamicObject bill, String entry, String field) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
        return stored.getDynamicObjectCollection(entry).get(0).getBigDecimal(field);
    }

    private static void addBill(FormView view, int row, Object alias, Object mapping, String field) {
        view.addEntryRow("writeoffbillentry");
        view.setValue("wfbillalias", alias, row);
        view.setValue("wfmapping", mapping, row);
        view.setValue("isinvolved", Boolean.TRUE, row);
        int fieldRow = view.addEntryRow("wffieldsubentry");
        view.setValue("valuemethod", "A", fieldRow);
        view.setValue("writeofffieldkey", field, fieldRow);
        view.setValue("writeoffcalcfield", Boolean.TRUE, fieldRow);
    }

    private static void addWriteBack(DynamicObject rule, Object alias, String billField, String recordField,
            String method) {
        DynamicObject bill = rule.getDynamicObjectCollection("rewritebillentity").addNew();
        bill.set("alias", alias);
        DynamicObject formula = bill.getDynamicObjectCollection("rewtformulentity").addNew();
        formula.set("rewtfieldnum", billField);
        formula.set("selectval", "0");
        formula.set("wffieldnum", recordField);
        formula.set("rewtmethod", method);
    }

    private static DynamicObject bill(String entity, String billNo, String entry, String qtyField, String qty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("billstatus", "C");
        bill.getDynamicObjectCollection(entry).addNew().set(qtyField, new BigDecimal(qty));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }
}
