/*
 * Tests outsourced purchase write-off matched by supplier. Auditing an outsourced inbound bill
 * should write off material from a requisition with the same supplier and settlement org. The
 * quantity written off is the received units times the order's material ratio, and the result is
 * written back to the requisition. The test saves master data, configures the type, a preset match
 * rule, a scheme with a sort, a write-back rule and a scheme set. It then saves an order, a
 * requisition and an unaudited inbound bill, audits the inbound bill, checks the record and the
 * write-back, and finally undoes the write-off.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.addWriteBacks;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.presetMatchRule;
import static kd.mpscmm.mscommon.writeoff.TestData.qty;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.schemeSet;
import static kd.mpscmm.mscommon.writeoff.TestData.writeBackRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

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

/** 委外采购核销（预置类别 HXLB_OS_PURIN，按供应商匹配）：审核委外入库单时按委外订单用料比与同供应商的领料单核销，领料单回写；反核销退回 */
public class PurOmWriteOffTest {

    @Test
    public void auditOfOutsourcedInWritesOffMaterialIssuedBySupplier() {
        Object inAlias = save("msmod_billtype", "number", "O-OSPURIN", "wfbill", "im_ospurinbill");
        Object reqAlias = save("msmod_billtype", "number", "O-OSREQOUT", "wfbill", "im_osmaterialreqoutbill");
        Object inMap = mapping("O-MAP-IN", "im_ospurinbill", "im_oswfrecord");
        Object reqMap = mapping("O-MAP-REQ", "im_osmaterialreqoutbill", "im_oswfrecord");
        Object org = save("bos_org", "number", "O-ORG", "name", "结算组织");
        DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("bd_supplier");
        supplier.set("number", "O-SUP");
        // The supplier is saved first so it has a key; masterid is set to that key and the
        // supplier is saved again below.
        SaveServiceHelper.save(new DynamicObject[] {supplier});
        supplier.set("masterid", supplier.getPkValue());
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("number", "O-MAT");
        // The material is saved once to get a key for masterid, then saved again together with the
        // supplier.
        SaveServiceHelper.save(new DynamicObject[] {material});
        material.set("masterid", material.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {material, supplier});

        FormView view = openType(WriteOffTypeIdConst.HXLB_OS_PURIN, "HXLB_OS_PURIN", "im_oswfrecord", "委外采购核销");
        addBill(view, 0, inAlias, inMap, "billentry.baseqty");
        // Here the requisition's quantity field is osunverifybaseqty, whereas the return test uses
        // osverifybaseqty.
        addBill(view, 1, reqAlias, reqMap, "billentry.osunverifybaseqty");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        Object typeId = WriteOffTypeIdConst.HXLB_OS_PURIN;
        // 预置匹配规则：领料单由匹配插件按供应商、结算组织、订单用料筛选
        presetMatchRule(WriteOffTypeIdConst.PPGZ_PUR_OMSUPPLILER, "PPGZ_PUR_OMSUPPLILER", typeId, inAlias, reqAlias,
                "supplier", "supplier", "supplier", "supplier", "billentry.entrysettleorg", "billentry.entrysettleorg", "settleorg",
                "settleorg");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("msmod_scheme");
        // The id is set to the preset scheme constant rather than left for the save to assign.
        scheme.set("id", WriteOffTypeIdConst.HXFA_PUR_OMSUPPLILER);
        scheme.set("number", "HXFA_PUR_OMSUPPLILER");
        scheme.set("name", "委外按供应商核销");
        scheme.set("writeofftype", typeId);
        scheme.set("matchrule", WriteOffTypeIdConst.PPGZ_PUR_OMSUPPLILER);
        // 入库单按记账日期先后核销
        DynamicObject sort = scheme.getDynamicObjectCollection("billsortentry").addNew();
        sort.set("sortbilltype", inAlias);
        sort.set("sortfieldkey", "bookdate");
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        DynamicObject rule = writeBackRule("O-WB", typeId);
        // This rule moves entry.qty into the requisition's verified and unverified quantities,
        // which the assertions after the audit check.
        addWriteBacks(rule, reqAlias, "entry.qty", "billentry.osverifybaseqty", "0", "billentry.osunverifybaseqty", "1");
        SaveServiceHelper.save(new DynamicObject[] {rule});
        assertTrue(schemeSet("O-SET", typeId, inAlias, scheme.getPkValue()).isSuccess());

        // 委外订单：每个成品用料 2 个
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sctm_scpo");
        order.set("billno", "O-PO-001");
        DynamicObject orderRow = order.getDynamicObjectCollection("billentry").addNew();
        orderRow.set("rowclosestatus", "A");
        DynamicObject sub = orderRow.getDynamicObjectCollection("billentry_sub").addNew();
        sub.set("submaterial", material);
        // A ratio of 2 means each finished unit consumes 2 pieces of this material.
        sub.set("qtyratio", new BigDecimal("2"));
        sub.set("subbaseqtydown", BigDecimal.ZERO);
        // The delivered quantity of 15 matches the requisition quantity below.
        sub.set("subdelbaseqty", new BigDecimal("15"));
        SaveServiceHelper.save(new DynamicObject[] {order});
        // 领料 15 个；入库成品 5 个，核销领料 10 个
        DynamicObject req = BusinessDataServiceHelper.newDynamicObject("im_osmaterialreqoutbill");
        req.set("billno", "O-REQ-001");
        req.set("billstatus", "C");
        req.set("settleorg", org);
        req.set("supplier", supplier);
        req.set("bookdate", new Date());
        DynamicObject reqRow = req.getDynamicObjectCollection("billentry").addNew();
        reqRow.set("material", material);
        reqRow.set("qty", new BigDecimal("15"));
        reqRow.set("baseqty", new BigDecimal("15"));
        reqRow.set("mainbillid", order.getPkValue());
        reqRow.set("mainbillentryid", orderRow.getPkValue());
        // The requisition starts with all 15 pieces unverified.
        reqRow.set("osunverifyqty", new BigDecimal("15"));
        reqRow.set("osunverifybaseqty", new BigDecimal("15"));
        DynamicObject in = BusinessDataServiceHelper.newDynamicObject("im_ospurinbill");
        in.set("billno", "O-IN-001");
        // Billstatus A leaves the inbound bill unaudited, so the audit below is what starts the
        // write-off.
        in.set("billstatus", "A");
        in.set("supplier", supplier);
        in.set("bookdate", new Date());
        DynamicObject inRow = in.getDynamicObjectCollection("billentry").addNew();
        inRow.set("entrysettleorg", org);
        inRow.set("qty", new BigDecimal("5"));
        inRow.set("baseqty", new BigDecimal("5"));
        inRow.set("mainbillid", order.getPkValue());
        inRow.set("mainbillentryid", orderRow.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {req, in});

        // Auditing 5 finished units writes off 5 × 2 = 10 pieces, leaving 15 − 10 = 5 unverified.
        OperationResult audit = OperationServiceHelper.executeOperate("audit", "im_ospurinbill",
                new DynamicObject[] {in}, OperateOption.create());
        assertTrue(audit.getMessage(), audit.isSuccess());

        DynamicObject record = BusinessDataServiceHelper.loadSingle("im_oswfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        // The record is expected to be marked auto because the audit created it, not a manual
        // write-off.
        assertEquals("auto", record.getString("verifytype"));
        assertEquals(0, new BigDecimal("10").compareTo(qty(req, "billentry", "osverifybaseqty")));
        assertEquals(0, new BigDecimal("5").compareTo(qty(req, "billentry", "osunverifybaseqty")));

        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "im_oswfrecord",
                new Object[] {record.getPkValue()}, OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());
        // The unwrite-off is expected to delete the record and return all 15 pieces to unverified.
        assertFalse(QueryServiceHelper.exists("im_oswfrecord", new QFilter("writeofftypeid", "=", typeId).toArray()));
        assertEquals(0, new BigDecimal("15").compareTo(qty(req, "billentry", "osunverifybaseqty")));
    }
}
