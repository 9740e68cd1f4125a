/*
 * Checks that unauditing an inbound bill reverses the write-off made when it was audited. The test
 * entry point creates bill types and mappings, then runs the scenario in a try block so the
 * mappings and the scheme set are removed even when an assertion fails. run builds the write-off
 * type, match rule, scheme, a two-sided write-back rule and the scheme set, audits to create the
 * record, then unaudits. The final checks cover the deleted record, both quantities restored, and
 * a flow-mode unwrite-off log whose three tasks all succeeded.
 */
package kd.mpscmm.mscommon.writeoff.business;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.addWriteBack;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.matchRule;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.payable;
import static kd.mpscmm.mscommon.writeoff.TestData.purchaseIn;
import static kd.mpscmm.mscommon.writeoff.TestData.qty;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.schemeSet;
import static kd.mpscmm.mscommon.writeoff.TestData.writeBackRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/** 流程反核销：审核时已流程核销的采购入库单反审核，按流程核销配置的反核销操作删除核销记录、恢复两张单据的反写数量并记录反核销日志 */
public class FlowUnWriteOffTest {

    @Test
    public void unauditOfPurchaseInReversesItsWriteOff() {
        Object purIn = save("msmod_billtype", "number", "B-PURIN", "wfbill", "im_purinbill");
        Object finAp = save("msmod_billtype", "number", "B-FINAP", "wfbill", "ap_finapbill");
        Object purInMap = mapping("B-MAP-PURIN", "im_purinbill");
        Object finApMap = mapping("B-MAP-FINAP", "ap_finapbill");
        try {
            run(purIn, finAp, purInMap, finApMap);
        } finally {
            // 其他用例按单据找唯一的核销记录映射；审核、反审核入库单时不再按本配置核销、反核销
            DeleteServiceHelper.delete("sbs_billfieldmapping", new QFilter("id", "in", Arrays.asList(purInMap, finApMap)).toArray());
            // The scheme set is removed through the delete operation, the same operation path as
            // the save that attached it to the bill's operations, rather than by a direct database
            // delete.
            OperationServiceHelper.executeOperate("delete", "msmod_schemeset", BusinessDataServiceHelper.load(
                    "msmod_schemeset", "msmod_scheme_bill.writeoffbill", new QFilter("number", "=", "B-SET").toArray()),
                    OperateOption.create());
        }
    }

    /**
     * Every object this method saves is keyed by the type id from the first save, so the steps
     * cannot be reordered.
     */
    private static void run(Object purIn, Object finAp, Object purInMap, Object finApMap) {
        // 核销类别：入库单（基本数量）与应付单（基本数量）；匹配规则：应付单明细的源单是该入库单
        FormView view = openType("B-PUR-AP", "test_lrwfrecord", "采购入库与应付流程反核销");
        addBill(view, 0, purIn, purInMap, "billentry.baseqty");
        addBill(view, 1, finAp, finApMap, "detailentry.e_baseunitqty");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        Object typeId = view.getModel().getDataEntity().getPkValue();
        DynamicObject matchRule = matchRule("B-MATCH", typeId, purIn, finAp, "id", "入库单",
                "detailentry.e_sourcebillid", "源单ID");
        Object schemeId = save("msmod_scheme", "number", "B-SCHEME", "name", "按源单核销", "writeofftype", typeId,
                "matchrule", matchRule.getPkValue());
        // 反写规则：入库单累加已核销数量，应付单累减未核销数量
        DynamicObject rule = writeBackRule("B-WB", typeId);
        // The last argument is the write-back method: "0" adds entry.qty to the inbound verifyqty,
        // "1" subtracts entry.assqty from the payable unverifyquantity.
        addWriteBack(rule, purIn, "billentry.verifyqty", "entry.qty", "0");
        addWriteBack(rule, finAp, "detailentry.unverifyquantity", "entry.assqty", "1");
        SaveServiceHelper.save(new DynamicObject[] {rule});

        // 流程核销配置：入库单审核时核销、反审核时反核销，经保存操作注册到单据的操作上
        assertTrue(schemeSet("B-SET", typeId, purIn, schemeId).isSuccess());

        DynamicObject in = purchaseIn("B-IN-001", "A");
        // The payable is created with the inbound primary key as its source, which is what the
        // B-MATCH rule pairs on.
        DynamicObject ap = payable("B-AP-001", in.getPkValue());

        // 审核：核销入库单 6 与应付单 6
        OperationResult audit = OperationServiceHelper.executeOperate("audit", "im_purinbill",
                new DynamicObject[] {in}, OperateOption.create());
        assertTrue(audit.getMessage(), audit.isSuccess());
        // Only the record id is loaded; after unaudit it is used to check that this record was
        // deleted.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("test_lrwfrecord", "id",
                new QFilter("writeofftypeid", "=", typeId).toArray());
        // Worked numbers: inbound verifyqty goes 0 + 6 = 6 and payable unverifyquantity goes 6 − 6
        // = 0.
        assertEquals(0, new BigDecimal("6").compareTo(qty(in, "billentry", "verifyqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(ap, "detailentry", "unverifyquantity")));

        // 反审核：反核销，提交后的 KDTX 服务删除核销记录，入库单已核销 0，应付单未核销 6
        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "im_purinbill",
                new Object[] {in.getPkValue()}, OperateOption.create());
        assertTrue(unaudit.getMessage(), unaudit.isSuccess());
        assertFalse(QueryServiceHelper.exists("test_lrwfrecord", new QFilter("id", "=", record.getPkValue()).toArray()));
        // Billstatus "A" is the value the inbound bill was created with, so unaudit has returned
        // it to its starting status.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(in.getPkValue(), "im_purinbill").getString("billstatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(in, "billentry", "verifyqty")));
        // After reversal the write-back is undone: 6 − 6 = 0 on the inbound side and 0 + 6 = 6 on
        // the payable side.
        assertEquals(0, new BigDecimal("6").compareTo(qty(ap, "detailentry", "unverifyquantity")));

        // 反核销日志：反审核入库单触发的流程反核销，找到了核销记录，成功；删除记录与反写任务都已成功
        DynamicObject log = BusinessDataServiceHelper.loadSingle("msmod_unwflog", null,
                new QFilter("srcfid_tag", "=", String.valueOf(in.getPkValue())).toArray());
        // "F" marks a flow-triggered reversal; ManualUnWriteOffTest expects "M" for a reversal
        // started from the record.
        assertEquals("F", log.getString("unwfmode"));
        assertEquals("unaudit", log.getString("operate"));
        assertEquals("S", log.getString("status"));
        assertEquals("im_purinbill", log.getDynamicObject("srcentitykey").getString("number"));
        assertEquals("B-IN-001", log.getString("srcbillno"));
        DynamicObject match = log.getDynamicObjectCollection("matchentry").get(0);
        assertEquals("test_lrwfrecord", match.getString("wfrecodetype"));
        assertTrue(match.getBoolean("matchstatus"));
        DynamicObjectCollection tasks = match.getDynamicObjectCollection("taskentry");
        // Exactly three tasks are expected, and each must have status "S"; a failing task is
        // reported by its taskClass.
        assertEquals(3, tasks.size());
        for (DynamicObject task : tasks) {
            assertEquals(task.getString("taskClass"), "S", task.getString("taskstatus"));
        }
    }
}
