package kd.mpscmm.mscommon.writeoff.ext.scmc.material;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

/** 物料核销（预置类别 HXLB_OM_IN）：审核完工入库单时按物料与领料单核销，各物料取两方较小数，领料单回写；反核销退回 */
public class MaterialWriteOffTest {

    @Test
    public void auditOfCompletionInWritesOffIssuesMaterialByMaterial() {
        Object inAlias = save("msmod_billtype", "number", "M-CMPLIN", "wfbill", "im_mdc_omcmplinbill");
        Object reqAlias = save("msmod_billtype", "number", "M-REQOUT", "wfbill", "im_osmaterialreqoutbill");
        Object inMap = save("sbs_billfieldmapping", "number", "M-MAP-IN", "sourcebill", "im_mdc_omcmplinbill",
                "targetobj", "im_oswfrecord", "isenable", Boolean.TRUE);
        Object reqMap = save("sbs_billfieldmapping", "number", "M-MAP-REQ", "sourcebill", "im_osmaterialreqoutbill",
                "targetobj", "im_oswfrecord", "isenable", Boolean.TRUE);
        DynamicObject a = material("M-MAT-A");
        DynamicObject b = material("M-MAT-B");

        FormView view = FormView.open("msmod_writeofftype");
        view.getModel().getDataEntity().set("id", WriteOffTypeIdConst.HXLB_OM_IN);
        view.setValue("number", "HXLB_OM_IN", -1);
        view.setValue("writeofftype", "A", -1);
        view.setValue("writeoffrecordbill", "im_oswfrecord", -1);
        view.setValue("name", "物料核销", -1);
        addBill(view, 0, inAlias, inMap, "billentry.baseqty");
        addBill(view, 1, reqAlias, reqMap, "billentry.osunverifybaseqty");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        Object typeId = WriteOffTypeIdConst.HXLB_OM_IN;
        // 匹配规则：同一物料
        DynamicObject matchRule = BusinessDataServiceHelper.newDynamicObject("msmod_matchrule");
        matchRule.set("number", "M-MATCH");
        matchRule.set("writeofftype", typeId);
        DynamicObject relation = matchRule.getDynamicObjectCollection("matchrelateentry").addNew();
        relation.set("srcbilltype", inAlias);
        relation.set("targetbilltype", reqAlias);
        DynamicObject condition = relation.getDynamicObjectCollection("matchcditsubentry").addNew();
        condition.set("srcbillfieldkey", "billentry.material");
        condition.set("srcbillfieldname", "物料");
        condition.set("comparison", "=");
        condition.set("targetbillfieldkey", "billentry.material");
        condition.set("targetbillfieldname", "物料");
        SaveServiceHelper.save(new DynamicObject[] {matchRule});
        Object schemeId = save("msmod_scheme", "number", "M-SCHEME", "name", "按物料核销", "writeofftype", typeId,
                "matchrule", matchRule.getPkValue());
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("msmod_rewriterule");
        rule.set("number", "M-WB");
        rule.set("writeofftype", typeId);
        DynamicObject bill = rule.getDynamicObjectCollection("rewritebillentity").addNew();
        bill.set("alias", reqAlias);
        String[][] formulas = {{"billentry.osverifybaseqty", "0"}, {"billentry.osunverifybaseqty", "1"}};
        for (String[] f : formulas) {
            DynamicObject formula = bill.getDynamicObjectCollection("rewtformulentity").addNew();
            formula.set("rewtfieldnum", f[0]);
            formula.set("selectval", "0");
            formula.set("wffieldnum", "entry.qty");
            formula.set("rewtmethod", f[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {rule});
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("msmod_schemeset");
        set.set("number", "M-SET");
        set.set("writeofftype", typeId);
        DynamicObject setBill = set.getDynamicObjectCollection("msmod_scheme_bill").addNew();
        setBill.set("writeoffbill", inAlias);
        setBill.set("writeoffop", "audit");
        setBill.set("rewriteoffop", "unaudit");
        setBill.getDynamicObjectCollection("msmod_sch_subentry").addNew().set("sub_wf_scheme", schemeId);
        assertTrue(OperationServiceHelper.executeOperate("save", "msmod_schemeset", new DynamicObject[] {set},
                OperateOption.create()).isSuccess());

        // 领料：A 6 个，B 1 个；完工入库：A 4 个，B 3 个
        DynamicObject req = BusinessDataServiceHelper.newDynamicObject("im_osmaterialreqoutbill");
        req.set("billno", "M-REQ-001");
        req.set("billstatus", "C");
        req.set("bookdate", new Date());
        addRow(req, a, "6").set("osunverifybaseqty", new BigDecimal("6"));
        addRow(req, b, "1").set("osunverifybaseqty", BigDecimal.ONE);
        DynamicObject in = BusinessDataServiceHelper.newDynamicObject("im_mdc_omcmplinbill");
        in.set("billno", "M-IN-001");
        in.set("billstatus", "A");
        in.set("bookdate", new Date());
        addRow(in, a, "4");
        addRow(in, b, "3");
        SaveServiceHelper.save(new DynamicObject[] {req, in});

        OperationResult audit = OperationServiceHelper.executeOperate("audit", "im_mdc_omcmplinbill",
                new DynamicObject[] {in}, OperateOption.create());
        assertTrue(audit.getMessage(), audit.isSuccess());
        assertEquals(0, new BigDecimal("4").compareTo(reqOf(req, 0, "osverifybaseqty")));
        assertEquals(0, BigDecimal.ONE.compareTo(reqOf(req, 1, "osverifybaseqty")));
        List<Object> records = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load("im_oswfrecord", "id",
                new QFilter("writeofftypeid", "=", typeId).toArray())) {
            records.add(record.getPkValue());
        }

        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "im_oswfrecord",
                records.toArray(), OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());
        assertFalse(QueryServiceHelper.exists("im_oswfrecord", new QFilter("writeofftypeid", "=", typeId).toArray()));
        assertEquals(0, new BigDecimal("6").compareTo(reqOf(req, 0, "osunverifybaseqty")));
        assertEquals(0, BigDecimal.ONE.compareTo(reqOf(req, 1, "osunverifybaseqty")));
    }

    private static DynamicObject material(String number) {
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {material});
        material.set("masterid", material.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {material});
        return material;
    }

    private static DynamicObject addRow(DynamicObject bill, DynamicObject material, String qty) {
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("material", material);
        row.set("qty", new BigDecimal(qty));
        row.set("baseqty", new BigDecimal(qty));
        return row;
    }

    private static BigDecimal reqOf(DynamicObject req, int row, String field) {
        return BusinessDataServiceHelper.loadSingle(req.getPkValue(), "im_osmaterialreqoutbill")
                .getDynamicObjectCollection("billentry").get(row).getBigDecimal(field);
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
}
