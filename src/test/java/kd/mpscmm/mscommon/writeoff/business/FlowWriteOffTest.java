package kd.mpscmm.mscommon.writeoff.business;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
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
            OperationServiceHelper.executeOperate("delete", "msmod_schemeset", BusinessDataServiceHelper.load(
                    "msmod_schemeset", "msmod_scheme_bill.writeoffbill", new QFilter("number", "=", "F-SET").toArray()),
                    OperateOption.create());
        }
    }

    private static void run(Object purIn, Object finAp, Object purInMap, Object finApMap) {
        // 核销类别：入库单（基本数量）与应付单（基本数量）
        FormView view = FormView.open("msmod_writeofftype");
        view.setValue("number", "F-PUR-AP", -1);
        view.setValue("writeofftype", "A", -1);
        view.setValue("writeoffrecordbill", "test_lrwfrecord", -1);
        view.setValue("name", "采购入库与应付流程核销", -1);
        addBill(view, 0, purIn, purInMap, "billentry.baseqty");
        addBill(view, 1, finAp, finApMap, "detailentry.e_baseunitqty");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        Object typeId = view.getModel().getDataEntity().getPkValue();

        // 匹配规则：应付单明细的源单是该入库单；反写规则：入库单累加已核销数量，应付单累减未核销数量
        DynamicObject matchRule = BusinessDataServiceHelper.newDynamicObject("msmod_matchrule");
        matchRule.set("number", "F-MATCH");
        matchRule.set("writeofftype", typeId);
        DynamicObject relation = matchRule.getDynamicObjectCollection("matchrelateentry").addNew();
        relation.set("srcbilltype", purIn);
        relation.set("targetbilltype", finAp);
        DynamicObject condition = relation.getDynamicObjectCollection("matchcditsubentry").addNew();
        condition.set("srcbillfieldkey", "id");
        condition.set("srcbillfieldname", "入库单");
        condition.set("comparison", "=");
        condition.set("targetbillfieldkey", "detailentry.e_sourcebillid");
        condition.set("targetbillfieldname", "源单ID");
        SaveServiceHelper.save(new DynamicObject[] {matchRule});
        Object schemeId = save("msmod_scheme", "number", "F-SCHEME", "name", "按源单核销", "writeofftype", typeId,
                "matchrule", matchRule.getPkValue());
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("msmod_rewriterule");
        rule.set("number", "F-WB");
        rule.set("writeofftype", typeId);
        addWriteBack(rule, purIn, "billentry.verifyqty", "entry.qty", "0");
        addWriteBack(rule, finAp, "detailentry.unverifyquantity", "entry.assqty", "1");
        SaveServiceHelper.save(new DynamicObject[] {rule});

        // 流程核销配置：入库单审核时按方案核销，经保存操作注册到单据的审核上
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("msmod_schemeset");
        set.set("number", "F-SET");
        set.set("writeofftype", typeId);
        DynamicObject setBill = set.getDynamicObjectCollection("msmod_scheme_bill").addNew();
        setBill.set("writeoffbill", purIn);
        setBill.set("writeoffop", "audit");
        setBill.set("rewriteoffop", "unaudit");
        setBill.getDynamicObjectCollection("msmod_sch_subentry").addNew().set("sub_wf_scheme", schemeId);
        assertTrue(OperationServiceHelper.executeOperate("save", "msmod_schemeset", new DynamicObject[] {set},
                OperateOption.create()).isSuccess());

        DynamicObject in = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        in.set("billno", "F-IN-001");
        in.set("billstatus", "A");
        DynamicObject inRow = in.getDynamicObjectCollection("billentry").addNew();
        inRow.set("qty", new BigDecimal("10"));
        inRow.set("baseqty", new BigDecimal("10"));
        SaveServiceHelper.save(new DynamicObject[] {in});
        // 由该入库单下推的应付单，另一张应付单的源单是别的入库单
        DynamicObject ap = payable("F-AP-001", in.getPkValue());
        DynamicObject apRow = ap.getDynamicObjectCollection("detailentry").get(0);
        DynamicObject otherAp = payable("F-AP-002", 1L);

        OperationResult audit = OperationServiceHelper.executeOperate("audit", "im_purinbill",
                new DynamicObject[] {in}, OperateOption.create());
        assertTrue(audit.getMessage(), audit.isSuccess());

        // 核销记录：左边入库单 6，右边应付单 6
        DynamicObject record = BusinessDataServiceHelper.loadSingle("test_lrwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        assertEquals(1, record.getDynamicObjectCollection("entry").size());
        DynamicObject row = record.getDynamicObjectCollection("entry").get(0);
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
        assertEquals(3, tasks.size());
        for (DynamicObject task : tasks) {
            assertEquals(task.getString("taskClass"), "S", task.getString("taskstatus"));
        }

        // KDTX 回写：入库单已核销 6，应付单未核销 0
        DynamicObject inAfter = BusinessDataServiceHelper.loadSingle(in.getPkValue(), "im_purinbill");
        assertEquals("C", inAfter.getString("billstatus"));
        assertEquals(0, new BigDecimal("6").compareTo(
                inAfter.getDynamicObjectCollection("billentry").get(0).getBigDecimal("verifyqty")));
        DynamicObject apAfter = BusinessDataServiceHelper.loadSingle(ap.getPkValue(), "ap_finapbill");
        assertEquals(0, BigDecimal.ZERO.compareTo(
                apAfter.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unverifyquantity")));
        DynamicObject otherAfter = BusinessDataServiceHelper.loadSingle(otherAp.getPkValue(), "ap_finapbill");
        assertEquals(0, new BigDecimal("6").compareTo(
                otherAfter.getDynamicObjectCollection("detailentry").get(0).getBigDecimal("unverifyquantity")));
    }

    private static DynamicObject payable(String billNo, Object sourceBillId) {
        DynamicObject ap = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        ap.set("billno", billNo);
        ap.set("billstatus", "C");
        DynamicObject row = ap.getDynamicObjectCollection("detailentry").addNew();
        row.set("quantity", new BigDecimal("6"));
        row.set("e_baseunitqty", new BigDecimal("6"));
        row.set("unverifyquantity", new BigDecimal("6"));
        row.set("e_sourcebillid", String.valueOf(sourceBillId));
        SaveServiceHelper.save(new DynamicObject[] {ap});
        return ap;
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
}
