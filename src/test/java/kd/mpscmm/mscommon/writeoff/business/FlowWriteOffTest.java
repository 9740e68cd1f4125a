/*
 * Checks that auditing an inbound bill writes it off automatically against the payable pushed down
 * from it. The test entry point creates bill types and mappings, then runs the scenario in a try
 * block so cleanup runs even if an assertion fails. run saves the write-off type, match rule,
 * scheme, write-back rule and scheme set, creates one inbound bill and two payables, one sourced
 * from this bill and one from another, and audits. It then checks the single record row, the flow
 * write-off log and its tasks, and the written-back quantities on all three bills.
 */
package kd.mpscmm.mscommon.writeoff.business;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.addWriteBack;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.matchRule;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.payable;
import static kd.mpscmm.mscommon.writeoff.TestData.purchaseIn;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.schemeSet;
import static kd.mpscmm.mscommon.writeoff.TestData.writeBackRule;
import static org.junit.Assert.assertEquals;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/** 流程核销：审核采购入库单时，按流程核销配置自动与其下推的财务应付单核销，生成核销记录、核销日志并回写两张单据 */
public class FlowWriteOffTest {

    @Test
    public void auditOfPurchaseInWritesItOffAgainstPayable() {
        Object purIn = save("msmod_billtype", "number", "F-PURIN", "wfbill", "im_purinbill");
        Object finAp = save("msmod_billtype", "number", "F-FINAP", "wfbill", "ap_finapbill");
        Object purInMap = mapping("F-MAP-PURIN", "im_purinbill");
        Object finApMap = mapping("F-MAP-FINAP", "ap_finapbill");
        try {
            run(purIn, finAp, purInMap, finApMap);
        } finally {
            // 其他用例按单据找唯一的核销记录映射；审核入库单时不再按本配置核销
            DeleteServiceHelper.delete("sbs_billfieldmapping", new QFilter("id", "in", Arrays.asList(purInMap, finApMap)).toArray());
            // The set is deleted through the delete operation, mirroring the save operation that
            // attached it to the inbound bill's audit.
            OperationServiceHelper.executeOperate("delete", "msmod_schemeset", BusinessDataServiceHelper.load(
                    "msmod_schemeset", "msmod_scheme_bill.writeoffbill", new QFilter("number", "=", "F-SET").toArray()),
                    OperateOption.create());
        }
    }

    /**
     * Each rule and the scheme set depend on the type id returned by the first save, so the order
     * of steps is required.
     */
    private static void run(Object purIn, Object finAp, Object purInMap, Object finApMap) {
        // 核销类别：入库单（基本数量）与应付单（基本数量）
        FormView view = openType("F-PUR-AP", "test_lrwfrecord", "采购入库与应付流程核销");
        addBill(view, 0, purIn, purInMap, "billentry.baseqty");
        addBill(view, 1, finAp, finApMap, "detailentry.e_baseunitqty");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        Object typeId = view.getModel().getDataEntity().getPkValue();

        // 匹配规则：应付单明细的源单是该入库单；反写规则：入库单累加已核销数量，应付单累减未核销数量
        DynamicObject matchRule = matchRule("F-MATCH", typeId, purIn, finAp, "id", "入库单",
                "detailentry.e_sourcebillid", "源单ID");
        Object schemeId = save("msmod_scheme", "number", "F-SCHEME", "name", "按源单核销", "writeofftype", typeId,
                "matchrule", matchRule.getPkValue());
        DynamicObject rule = writeBackRule("F-WB", typeId);
        // "0" adds the record's qty to inbound verifyqty; "1" subtracts assqty from payable
        // unverifyquantity.
        addWriteBack(rule, purIn, "billentry.verifyqty", "entry.qty", "0");
        addWriteBack(rule, finAp, "detailentry.unverifyquantity", "entry.assqty", "1");
        SaveServiceHelper.save(new DynamicObject[] {rule});

        // 流程核销配置：入库单审核时按方案核销，经保存操作注册到单据的审核上
        assertTrue(schemeSet("F-SET", typeId, purIn, schemeId).isSuccess());

        DynamicObject in = purchaseIn("F-IN-001", "A");
        DynamicObject inRow = in.getDynamicObjectCollection("billentry").get(0);
        // 由该入库单下推的应付单，另一张应付单的源单是别的入库单
        DynamicObject ap = payable("F-AP-001", in.getPkValue());
        DynamicObject apRow = ap.getDynamicObjectCollection("detailentry").get(0);
        // The other payable's source id, 1L, is not this inbound bill, so the match rule must
        // leave it out; its quantity is checked unchanged at the end.
        DynamicObject otherAp = payable("F-AP-002", 1L);

        OperationResult audit = OperationServiceHelper.executeOperate("audit", "im_purinbill",
                new DynamicObject[] {in}, OperateOption.create());
        assertTrue(audit.getMessage(), audit.isSuccess());

        // 核销记录：左边入库单 6，右边应付单 6
        DynamicObject record = BusinessDataServiceHelper.loadSingle("test_lrwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        // One row shows that only F-AP-001 matched; a match with F-AP-002 would add a second row.
        assertEquals(1, record.getDynamicObjectCollection("entry").size());
        DynamicObject row = record.getDynamicObjectCollection("entry").get(0);
        // Left-side fields hold the inbound bill and row ids; the ass-prefixed fields hold the
        // payable side.
        assertEquals(in.getPkValue(), row.get("billid"));
        assertEquals(inRow.getPkValue(), row.get("billentryid"));
        assertEquals(0, new BigDecimal("6").compareTo(row.getBigDecimal("qty")));
        assertEquals(ap.getPkValue(), row.get("assbillid"));
        assertEquals(apRow.getPkValue(), row.get("assbillentryid"));
        assertEquals(0, new BigDecimal("6").compareTo(row.getBigDecimal("assqty")));

        // 核销日志：审核入库单触发的流程核销，成功；KDTX 任务都已成功
        DynamicObject log = BusinessDataServiceHelper.loadSingle("msmod_wf_nlog", null,
                new QFilter("wftype", "=", typeId).toArray());
        assertEquals("F", log.getString("wfmode"));
        assertEquals("audit", log.getString("operate"));
        assertEquals("im_purinbill", log.getDynamicObject("srcbillentity").getPkValue());
        assertEquals("F-IN-001", log.getString("srcbillno"));
        assertEquals("S", log.getString("status"));
        assertEquals("A", log.getDynamicObjectCollection("entryentity1").get(0).getString("matchstatus"));
        DynamicObjectCollection tasks = log.getDynamicObjectCollection("entryentity");
        // Exactly three tasks are expected, each with status "S"; a failing task is reported by
        // its taskClass.
        assertEquals(3, tasks.size());
        for (DynamicObject task : tasks) {
            assertEquals(task.getString("taskClass"), "S", task.getString("taskstatus"));
        }

        // KDTX 回写：入库单已核销 6，应付单未核销 0
        DynamicObject inAfter = BusinessDataServiceHelper.loadSingle(in.getPkValue(), "im_purinbill");
        // The inbound bill was created with status "A" and reads "C" after a successful audit.
        assertEquals("C", inAfter.getString("billstatus"));
        assertEquals(0, new BigDecimal("6").compareTo(
                inAfter.getDynamicObjectCollection("billentry").get(0).getBigDecimal("verifyqty")));
        DynamicObject apAfter = BusinessDataServiceHelper.loadSingle(ap.getPkValue(), "ap_finapbill");
        // The matched payable goes from 6 to 0 by the subtracting write-back, while F-AP-002 keeps
        // 6.
        assertEquals(0, BigDecimal.ZERO.compareTo(
                apAfter.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unverifyquantity")));
        DynamicObject otherAfter = BusinessDataServiceHelper.loadSingle(otherAp.getPkValue(), "ap_finapbill");
        assertEquals(0, new BigDecimal("6").compareTo(
                otherAfter.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unverifyquantity")));
    }
}
