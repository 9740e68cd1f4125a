/*
 * Tests the outsourcing material write-off of type HXLB_OM_IN, in which auditing a completion-in
 * bill writes it off against a material requisition bill, material by material. The test saves
 * aliases, empty mappings, the type, a match rule on billentry.material, a scheme, a write-back
 * rule and a scheme set for the completion-in alias. It then saves a requisition (A 6, B 1) and an
 * unaudited completion-in bill (A 4, B 3) and audits only the latter. Each material is written off
 * by the smaller of its two quantities, so A gets 4 and B gets 1. All records of the type are then
 * reversed together and the requisition quantities are checked again.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.material;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.addWriteBacks;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.matchRule;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.qty;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.schemeSet;
import static kd.mpscmm.mscommon.writeoff.TestData.writeBackRule;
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
        // Both mappings pass no field pairs, only source entity and target record.
        Object inMap = mapping("M-MAP-IN", "im_mdc_omcmplinbill", "im_oswfrecord");
        Object reqMap = mapping("M-MAP-REQ", "im_osmaterialreqoutbill", "im_oswfrecord");
        // The materials are saved before any rows reference them.
        DynamicObject a = material("M-MAT-A");
        DynamicObject b = material("M-MAT-B");

        FormView view = openType(WriteOffTypeIdConst.HXLB_OM_IN, "HXLB_OM_IN", "im_oswfrecord", "物料核销");
        // The main fields differ by side: baseqty on the completion-in row and the unverified base
        // quantity on the requisition row.
        addBill(view, 0, inAlias, inMap, "billentry.baseqty");
        addBill(view, 1, reqAlias, reqMap, "billentry.osunverifybaseqty");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        // The test takes the constant, not the form's key, so it relies on openType saving the
        // type under that preset id.
        Object typeId = WriteOffTypeIdConst.HXLB_OM_IN;
        // 匹配规则：同一物料
        DynamicObject matchRule = matchRule("M-MATCH", typeId, inAlias, reqAlias, "billentry.material", "物料",
                "billentry.material", "物料");
        Object schemeId = save("msmod_scheme", "number", "M-SCHEME", "name", "按物料核销", "writeofftype", typeId,
                "matchrule", matchRule.getPkValue());
        DynamicObject rule = writeBackRule("M-WB", typeId);
        // The requisition's verified quantity ("0") and unverified quantity ("1") are both written
        // back from the record field entry.qty.
        addWriteBacks(rule, reqAlias, "entry.qty", "billentry.osverifybaseqty", "0", "billentry.osunverifybaseqty", "1");
        SaveServiceHelper.save(new DynamicObject[] {rule});
        // The scheme set ties the scheme to the completion-in alias; the audit is the only trigger
        // in the test, so every result asserted after it depends on this setup.
        assertTrue(schemeSet("M-SET", typeId, inAlias, schemeId).isSuccess());

        // 领料：A 6 个，B 1 个；完工入库：A 4 个，B 3 个
        DynamicObject req = BusinessDataServiceHelper.newDynamicObject("im_osmaterialreqoutbill");
        req.set("billno", "M-REQ-001");
        req.set("billstatus", "C");
        req.set("bookdate", new Date());
        // addRow sets only qty and baseqty, so the requisition's main field osunverifybaseqty has
        // to be set here.
        addRow(req, a, "6").set("osunverifybaseqty", new BigDecimal("6"));
        addRow(req, b, "1").set("osunverifybaseqty", BigDecimal.ONE);
        DynamicObject in = BusinessDataServiceHelper.newDynamicObject("im_mdc_omcmplinbill");
        in.set("billno", "M-IN-001");
        // The completion-in bill starts at status A while the requisition is C; only the
        // completion-in bill is audited below.
        in.set("billstatus", "A");
        in.set("bookdate", new Date());
        addRow(in, a, "4");
        addRow(in, b, "3");
        SaveServiceHelper.save(new DynamicObject[] {req, in});

        // The audit receives the in-memory bill and a default option; the write-off runs during
        // this call and no manualWriteOff is made.
        OperationResult audit = OperationServiceHelper.executeOperate("audit", "im_mdc_omcmplinbill",
                new DynamicObject[] {in}, OperateOption.create());
        assertTrue(audit.getMessage(), audit.isSuccess());
        // Row 0 is A because of the addRow order: min(6 requested, 4 received) = 4.
        assertEquals(0, new BigDecimal("4").compareTo(qty(req, "billentry", 0, "osverifybaseqty")));
        // Row 1 is B: min(1, 3) = 1, so B's requisition row is fully verified.
        assertEquals(0, BigDecimal.ONE.compareTo(qty(req, "billentry", 1, "osverifybaseqty")));
        // Every record of the type is collected, since the per-material write-off may leave more
        // than one.
        List<Object> records = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load("im_oswfrecord", "id",
                new QFilter("writeofftypeid", "=", typeId).toArray())) {
            records.add(record.getPkValue());
        }

        // All collected records are reversed in one operation call.
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "im_oswfrecord",
                records.toArray(), OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());
        assertFalse(QueryServiceHelper.exists("im_oswfrecord", new QFilter("writeofftypeid", "=", typeId).toArray()));
        // The reversal restores the unverified quantities of 6 and 1 that were set when the
        // requisition was built.
        assertEquals(0, new BigDecimal("6").compareTo(qty(req, "billentry", 0, "osunverifybaseqty")));
        assertEquals(0, BigDecimal.ONE.compareTo(qty(req, "billentry", 1, "osunverifybaseqty")));
    }

    /**
     * The material is saved twice, because masterid takes the material's own key, which only
     * exists after the first save.
     */
    private static DynamicObject material(String number) {
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {material});
        material.set("masterid", material.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {material});
        return material;
    }

    /**
     * Sets qty and baseqty to the same value and returns the row so callers can set further
     * fields.
     */
    private static DynamicObject addRow(DynamicObject bill, DynamicObject material, String qty) {
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("material", material);
        row.set("qty", new BigDecimal(qty));
        row.set("baseqty", new BigDecimal(qty));
        return row;
    }
}
