/*
 * Tests write-off of outsourced returns. Auditing a return bill that was pushed from an outsourced
 * inbound bill should take back issued material from the requisition rows that the inbound bill
 * was already written off against. The amount taken back follows the order's material ratios. The
 * test configures the type, match rule, scheme, write-back rule and a push rule, then hand-builds
 * an order, an inbound bill, a requisition and an existing write-off record linking them. It then
 * audits a hand-keyed return and a pushed return, and checks that only the pushed one changes the
 * requisition. Finally it undoes that write-off.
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
import static kd.mpscmm.mscommon.writeoff.TestData.unWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.writeBackRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.BOTPHelper;

/** 委外退货核销（预置类别 HXLB_PUR_OMRETURN）：审核由委外入库单下推的退货单时，按订单用料比冲回上游入库单核销过的领料；反核销退回 */
public class PurOmReturnWriteOffTest {

    @Test
    public void returnPushedFromInBillTakesBackItsIssuedMaterial() {
        // Each alias ties a bill type number to the bill entity that it writes off.
        Object inAlias = save("msmod_billtype", "number", "R-OSPURIN", "wfbill", "im_ospurinbill");
        Object reqAlias = save("msmod_billtype", "number", "R-OSREQOUT", "wfbill", "im_osmaterialreqoutbill");
        FormView view = openType(WriteOffTypeIdConst.HXLB_PUR_OMRETURN, "HXLB_PUR_OMRETURN", "im_oswfrecord", "委外退货核销");
        // The inbound bill takes position 0 and uses baseqty as its quantity field; the
        // requisition takes position 1 and uses osverifybaseqty.
        addBill(view, 0, inAlias, mapping("R-MAP-IN", "im_ospurinbill", "im_oswfrecord"), "billentry.baseqty");
        addBill(view, 1, reqAlias, mapping("R-MAP-REQ", "im_osmaterialreqoutbill", "im_oswfrecord"),
                "billentry.osverifybaseqty");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        Object typeId = WriteOffTypeIdConst.HXLB_PUR_OMRETURN;
        // 预置匹配规则：领料单由匹配插件经上游入库单的核销记录找出
        presetMatchRule(WriteOffTypeIdConst.PPGZ_PUR_OMRETURN, "PPGZ_PUR_OMRETURN", typeId, inAlias, reqAlias);
        Object schemeId = save("msmod_scheme", "number", "R-SCHEME", "name", "委外退货核销", "writeofftype", typeId,
                "matchrule", WriteOffTypeIdConst.PPGZ_PUR_OMRETURN);
        DynamicObject rule = writeBackRule("R-WB", typeId);
        // The assertions below check only osverifybaseqty on the requisition rows.
        addWriteBacks(rule, reqAlias, "entry.qty", "billentry.osverifybaseqty", "1", "billentry.osunverifybaseqty", "0");
        SaveServiceHelper.save(new DynamicObject[] {rule});
        // The scheme set binds the scheme to the inbound alias, so auditing an inbound-type bill
        // can start this write-off.
        assertTrue(schemeSet("R-SET", typeId, inAlias, schemeId).isSuccess());
        // 入库单下推退货单的转换规则
        DynamicObject convert = BusinessDataServiceHelper.newDynamicObject("botp_crlist");
        // The push call below uses this same id to select the rule.
        convert.set("id", "800201");
        convert.set("sourceentitynumber", "im_ospurinbill");
        // Source and target are both im_ospurinbill, because the return is itself an inbound-type
        // bill.
        convert.set("targetentitynumber", "im_ospurinbill");
        convert.set("sourceentrykey", "billentry");
        convert.set("targetentrykey", "billentry");
        // Copying mainbillid and mainbillentryid keeps the return row linked to the order row, and
        // that link is how its ratios are found.
        for (String field : new String[] {"billentry.baseqty", "billentry.mainbillid",
                "billentry.mainbillentryid"}) {
            DynamicObject map = convert.getDynamicObjectCollection("fieldmapentry").addNew();
            map.set("targetfield", field);
            map.set("sourcefield", field);
        }
        SaveServiceHelper.save(new DynamicObject[] {convert});

        // 委外订单：每个成品用料 A 2 个、B 1 个
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sctm_scpo");
        DynamicObject orderRow = order.getDynamicObjectCollection("billentry").addNew();
        orderRow.set("rowclosestatus", "A");
        // 入库 4 个已与领料 A 8 个、B 4 个核销
        DynamicObject in = BusinessDataServiceHelper.newDynamicObject("im_ospurinbill");
        in.set("billstatus", "C");
        DynamicObject inRow = in.getDynamicObjectCollection("billentry").addNew();
        inRow.set("baseqty", new BigDecimal("4"));
        DynamicObject req = BusinessDataServiceHelper.newDynamicObject("im_osmaterialreqoutbill");
        req.set("billstatus", "C");
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("im_oswfrecord");
        // Two materials are created with ratios 2 and 1. Each requisition row starts with ratio ×
        // 4 verified, giving 8 and 4 for the 4 finished units received.
        for (String ratio : new String[] {"2", "1"}) {
            DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
            // The material is saved once to get a key, and masterid then points at that key.
            SaveServiceHelper.save(new DynamicObject[] {material});
            material.set("masterid", material.getPkValue());
            SaveServiceHelper.save(new DynamicObject[] {material});
            DynamicObject sub = orderRow.getDynamicObjectCollection("billentry_sub").addNew();
            sub.set("submaterial", material);
            sub.set("qtyratio", new BigDecimal(ratio));
            sub.set("subbaseqtydown", BigDecimal.ZERO);
            DynamicObject reqRow = req.getDynamicObjectCollection("billentry").addNew();
            reqRow.set("material", material);
            reqRow.set("osverifybaseqty", new BigDecimal(ratio).multiply(new BigDecimal("4")));
        }
        // The order is saved before the inbound row stores its primary keys.
        SaveServiceHelper.save(new DynamicObject[] {order});
        inRow.set("mainbillid", order.getPkValue());
        inRow.set("mainbillentryid", orderRow.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {in, req});
        // These three entries form an existing write-off record that joins the inbound row to both
        // requisition rows.
        for (DynamicObject row : new DynamicObject[] {inRow, req.getDynamicObjectCollection("billentry").get(0),
                req.getDynamicObjectCollection("billentry").get(1)}) {
            DynamicObject recordRow = record.getDynamicObjectCollection("entry").addNew();
            // The parent of an entry row is its bill header, which supplies the entity name and
            // bill id.
            DynamicObject bill = (DynamicObject) row.getParent();
            recordRow.set("billtype", bill.getDataEntityType().getName());
            recordRow.set("billid", bill.getPkValue());
            recordRow.set("billentryid", row.getPkValue());
        }
        // This record has no writeofftypeid set, so the type filter used later finds only records
        // created during the audit.
        SaveServiceHelper.save(new DynamicObject[] {record});

        // 手工录入的退货单（无关联）不匹配
        DynamicObject keyed = BusinessDataServiceHelper.newDynamicObject("im_ospurinbill");
        keyed.set("billstatus", "A");
        DynamicObject keyedRow = keyed.getDynamicObjectCollection("billentry").addNew();
        keyedRow.set("baseqty", BigDecimal.ONE);
        keyedRow.set("mainbillid", order.getPkValue());
        keyedRow.set("mainbillentryid", orderRow.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {keyed});
        // The push takes the inbound bill's rows through the rule saved above and returns the
        // first bill it generates.
        DynamicObject ret = BOTPHelper.push("im_ospurinbill", "im_ospurinbill", "800201",
                Collections.singletonList((Long) in.getPkValue()), new HashMap<>()).get(0);
        ret.set("billstatus", "A");
        ret.getDynamicObjectCollection("billentry").get(0).set("baseqty", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[] {ret});
        // Both returns are audited with the same operation; only the assertions show which one was
        // matched.
        for (DynamicObject bill : new DynamicObject[] {keyed, ret}) {
            OperationResult audit = OperationServiceHelper.executeOperate("audit", "im_ospurinbill",
                    new DynamicObject[] {bill}, OperateOption.create());
            assertTrue(audit.getMessage(), audit.isSuccess());
        }
        // 退货 1 个：领料已核销 A 8→6、B 4→3（手工录入的未动它）
        assertEquals(0, new BigDecimal("6").compareTo(qty(req, "billentry", 0, "osverifybaseqty")));
        assertEquals(0, new BigDecimal("3").compareTo(qty(req, "billentry", 1, "osverifybaseqty")));

        // The record created by the audit is the only one with this type id, so loadSingle finds
        // it.
        unWriteOff(BusinessDataServiceHelper.loadSingle("im_oswfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray()));
        // After the unwrite-off, both requisition rows are back to 8 and 4.
        assertEquals(0, new BigDecimal("8").compareTo(qty(req, "billentry", 0, "osverifybaseqty")));
        assertEquals(0, new BigDecimal("4").compareTo(qty(req, "billentry", 1, "osverifybaseqty")));
    }
}
