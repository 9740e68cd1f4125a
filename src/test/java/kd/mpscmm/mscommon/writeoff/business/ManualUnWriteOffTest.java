/*
 * Checks that a manual write-off between an inbound bill and a payable can be reversed from its
 * record. The test entry point creates bill types and mappings, runs the scenario, and removes the
 * mappings in finally. run configures an unconditional scheme and a two-sided write-back rule,
 * writes off 10 against 6 by hand, then reverses from the record. It checks that both quantities
 * are restored and that a manual unwrite-off log was written whose three tasks succeeded.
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
import static kd.mpscmm.mscommon.writeoff.TestData.unWriteOff;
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

    /**
     * Steps run in order: type, scheme and rule must exist before the write-off, and the record
     * must exist before it is reversed.
     */
    private static void run(Object purIn, Object finAp, Object purInMap, Object finApMap) {
        // 核销类别、无条件方案与反写规则：入库单累加已核销数量，应付单累减未核销数量
        FormView view = openType("U-PUR-AP", "test_lrwfrecord", "采购入库与应付反核销");
        // 严格校验下核销单据相同的核销类别不能用相同的核销字段：入库单按基本数量、应付单按未核销数量核销
        addBill(view, 0, purIn, purInMap, "billentry.baseqty");
        // The payable is written off on unverifyquantity, the same field the "1" write-back below
        // subtracts from.
        addBill(view, 1, finAp, finApMap, "detailentry.unverifyquantity");
        assertTrue(view.invokeOperation("save").isSuccess());
        Object typeId = view.getModel().getDataEntity().getPkValue();
        // The unconditional scheme has no match rule, so rows pair only as passed to
        // manualWriteOff.
        Object schemeId = save("msmod_scheme", "number", "U-SCHEME", "name", "按数量核销", "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);
        DynamicObject rule = writeBackRule("U-WB", typeId);
        addWriteBack(rule, purIn, "billentry.verifyqty", "entry.qty", "0");
        addWriteBack(rule, finAp, "detailentry.unverifyquantity", "entry.assqty", "1");
        SaveServiceHelper.save(new DynamicObject[] {rule});

        // The inbound bill starts with baseqty 10 and the payable with unverifyquantity 6, the
        // amounts passed to manualWriteOff.
        DynamicObject in = bill("im_purinbill", "U-IN-001", "billentry", "baseqty", "10");
        DynamicObject ap = bill("ap_finapbill", "U-AP-001", "detailentry", "unverifyquantity", "6");

        // 手工核销入库单 10 与应付单 6：入库单已核销 6，应付单未核销 0
        manualWriteOff(typeId, schemeId, new String[] {"im_purinbill", "ap_finapbill"},
                new String[] {"billentry.baseqty", "detailentry.unverifyquantity"},
                rows(in.getDynamicObjectCollection("billentry").get(0).getPkValue(), "10"),
                rows(ap.getDynamicObjectCollection("detailentry").get(0).getPkValue(), "6"));
        assertEquals(0, new BigDecimal("6").compareTo(qty(in, "billentry", "verifyqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(ap, "detailentry", "unverifyquantity")));
        // Loaded in full because its primary key both drives unWriteOff and keys the log lookup.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("test_lrwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());

        // 用户在核销记录上反核销，提交后的 KDTX 服务删除了核销记录
        unWriteOff(record);

        // 反写数量恢复：入库单已核销 0，应付单未核销 6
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
        // Exactly three tasks must exist, each with status "S"; taskClass names the failing one.
        assertEquals(3, tasks.size());
        for (DynamicObject task : tasks) {
            assertEquals(task.getString("taskClass"), "S", task.getString("taskstatus"));
        }
    }
}
