package kd.mpscmm.mscommon.writeoff.business;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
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
            OperationServiceHelper.executeOperate("delete", "msmod_schemeset", BusinessDataServiceHelper.load(
                    "msmod_schemeset", "msmod_scheme_bill.writeoffbill", new QFilter("number", "=", "B-SET").toArray()),
                    OperateOption.create());
        }
    }

    private static void run(Object purIn, Object finAp, Object purInMap, Object finApMap) {
        // 核销类别：入库单（基本数量）与应付单（基本数量）；匹配规则：应付单明细的源单是该入库单
        FormView view = FormView.open("msmod_writeofftype");
        view.setValue("number", "B-PUR-AP", -1);
        view.setValue("writeofftype", "A", -1);
        view.setValue("writeoffrecordbill", "test_lrwfrecord", -1);
        view.setValue("name", "采购入库与应付流程反核销", -1);
        addBill(view, 0, purIn, purInMap, "billentry.baseqty");
        addBill(view, 1, finAp, finApMap, "detailentry.e_baseunitqty");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        Object typeId = view.getModel().getDataEntity().getPkValue();
        DynamicObject matchRule = BusinessDataServiceHelper.newDynamicObject("msmod_matchrule");
        matchRule.set("number", "B-MATCH");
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
        Object schemeId = save("msmod_scheme", "number", "B-SCHEME", "name", "按源单核销", "writeofftype", typeId,
                "matchrule", matchRule.getPkValue());
        // 反写规则：入库单累加已核销数量，应付单累减未核销数量
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("msmod_rewriterule");
        rule.set("number", "B-WB");
        rule.set("writeofftype", typeId);
        addWriteBack(rule, purIn, "billentry.verifyqty", "entry.qty", "0");
        addWriteBack(rule, finAp, "detailentry.unverifyquantity", "entry.assqty", "1");
        SaveServiceHelper.save(new DynamicObject[] {rule});

        // 流程核销配置：入库单审核时核销、反审核时反核销，经保存操作注册到单据的操作上
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("msmod_schemeset");
        set.set("number", "B-SET");
        set.set("writeofftype", typeId);
        DynamicObject setBill = set.getDynamicObjectCollection("msmod_scheme_bill").addNew();
        setBill.set("writeoffbill", purIn);
        setBill.set("writeoffop", "audit");
        setBill.set("rewriteoffop", "unaudit");
        setBill.getDynamicObjectCollection("msmod_sch_subentry").addNew().set("sub_wf_scheme", schemeId);
        assertTrue(OperationServiceHelper.executeOperate("save", "msmod_schemeset", new DynamicObject[] {set},
                OperateOption.create()).isSuccess());

        DynamicObject in = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        in.set("billno", "B-IN-001");
        in.set("billstatus", "A");
        DynamicObject inRow = in.getDynamicObjectCollection("billentry").addNew();
        inRow.set("qty", new BigDecimal("10"));
        inRow.set("baseqty", new BigDecimal("10"));
        SaveServiceHelper.save(new DynamicObject[] {in});
        DynamicObject ap = payable("B-AP-001", in.getPkValue());

        // 审核：核销入库单 6 与应付单 6
        OperationResult audit = OperationServiceHelper.executeOperate("audit", "im_purinbill",
                new DynamicObject[] {in}, OperateOption.create());
        assertTrue(audit.getMessage(), audit.isSuccess());
        DynamicObject record = BusinessDataServiceHelper.loadSingle("test_lrwfrecord", "id",
                new QFilter("writeofftypeid", "=", typeId).toArray());
        assertEquals(0, new BigDecimal("6").compareTo(qty(in, "billentry", "verifyqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(ap, "detailentry", "unverifyquantity")));

        // 反审核：反核销，提交后的 KDTX 服务删除核销记录，入库单已核销 0，应付单未核销 6
        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "im_purinbill",
                new Object[] {in.getPkValue()}, OperateOption.create());
        assertTrue(unaudit.getMessage(), unaudit.isSuccess());
        assertFalse(QueryServiceHelper.exists("test_lrwfrecord", new QFilter("id", "=", record.getPkValue()).toArray()));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(in.getPkValue(), "im_purinbill").getString("billstatus"));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(in, "billentry", "verifyqty")));
        assertEquals(0, new BigDecimal("6").compareTo(qty(ap, "detailentry", "unverifyquantity")));

        // 反核销日志：反审核入库单触发的流程反核销，找到了核销记录，成功；删除记录与反写任务都已成功
        DynamicObject log = BusinessDataServiceHelper.loadSingle("msmod_unwflog", null,
                new QFilter("srcfid_tag", "=", String.valueOf(in.getPkValue())).toArray());
        assertEquals("F", log.getString("unwfmode"));
        assertEquals("unaudit", log.getString("operate"));
        assertEquals("S", log.getString("status"));
        assertEquals("im_purinbill", log.getDynamicObject("srcentitykey").getString("number"));
        assertEquals("B-IN-001", log.getString("srcbillno"));
        DynamicObject match = log.getDynamicObjectCollection("matchentry").get(0);
        assertEquals("test_lrwfrecord", match.getString("wfrecodetype"));
        assertTrue(match.getBoolean("matchstatus"));
        DynamicObjectCollection tasks = match.getDynamicObjectCollection("taskentry");
        assertEquals(3, tasks.size());
        for (DynamicObject task : tasks) {
            assertEquals(task.getString("taskClass"), "S", task.getString("taskstatus"));
        }
    }

    private static BigDecimal qty(DynamicObject bill, String entry, String field) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
        return stored.getDynamicObjectCollection(entry).get(0).getBigDecimal(field);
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
