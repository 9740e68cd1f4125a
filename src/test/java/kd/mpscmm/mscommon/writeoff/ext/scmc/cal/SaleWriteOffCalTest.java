/*
 * Tests the sales-out summary write-off of type HXLB_SALE from start to end. The test builds a
 * receivable bill, a revenue-confirmation bill linked to it by source ids, and a sales-out bill,
 * then writes off 4 of 10 units. It checks the record, the cost adjustment derived from material
 * cost, the written-back quantities on all three bills and the confirmation status, and then
 * checks that unwriteoff removes the record and the cost adjustment and restores every quantity.
 * presetType saves the type, the write-back rule and the scheme. writeOff finds that scheme by
 * type id, so presetType has to run first.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.addWriteBacks;
import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.qty;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.set;
import static kd.mpscmm.mscommon.writeoff.TestData.writeBackRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

/** 销售出库汇总核销（预置类别 HXLB_SALE）：出库单与收入确认单核销，核算记下出库成本结转，应收回写出库单、收入确认单与应收单；反核销退回 */
public class SaleWriteOffCalTest {

    @Test
    public void salesOutAgainstRevenueConfirmationIsCostedAndWrittenBack() {
        // Master data is created inside the test rather than in a class-level setup.
        Object cny = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        Object pcs = save("bd_measureunits", "number", "PCS", "name", "个", "precision", 2);
        Object org = save("bos_org", "number", "S-ORG", "name", "销售组织");
        // The type, rule and scheme must exist before writeOff, which queries the scheme by type
        // id.
        Object typeId = presetType();
        // 应收单 10 个，由它生成的收入确认单 10 个；出库单 10 个：核销 4 个
        DynamicObject ar = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
        ar.set("billno", "S-AR-001");
        // All three bills are saved directly with status C; none of them goes through an audit
        // operation.
        ar.set("billstatus", "C");
        ar.set("org", org);
        DynamicObject arRow = ar.getDynamicObjectCollection("entry").addNew();
        set(arRow, "e_quantity", "10", "e_baseunitqty", "10", "e_unverifyqty", "10", "e_verifiedqty", "0",
                "e_unverifyamt", "100");
        // The receivable bill is saved on its own and first, so that its key and its row key exist
        // before cfm refers to them below.
        SaveServiceHelper.save(new DynamicObject[] {ar});
        DynamicObject cfm = BusinessDataServiceHelper.newDynamicObject("ar_revcfmbill");
        cfm.set("billno", "S-CFM-001");
        cfm.set("billstatus", "C");
        cfm.set("org", org);
        cfm.set("bookdate", new Date());
        // The source bill type, source bill id and source entry id are the only links between the
        // confirmation bill and the receivable bill in this test; the receivable's
        // verified-quantity assertions go through this link.
        cfm.set("sourcebilltype", "ar_finarbill");
        cfm.set("sourcebillid", ar.getPkValue());
        DynamicObject cfmRow = cfm.getDynamicObjectCollection("entry").addNew();
        cfmRow.set("e_measureunit", pcs);
        cfmRow.set("e_sourcebillentryid", arRow.getPkValue());
        set(cfmRow, "e_quantity", "10", "e_baseunitqty", "10", "e_unverifyqty", "10", "e_verifiedqty", "0",
                "e_unverifyamt", "100", "e_amount", "100");
        DynamicObject out = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
        out.set("billno", "S-OUT-001");
        out.set("billstatus", "C");
        out.set("org", org);
        out.set("bookdate", new Date());
        out.set("settlecurrency", cny);
        out.set("currency", cny);
        DynamicObject outRow = out.getDynamicObjectCollection("billentry").addNew();
        outRow.set("unit", pcs);
        set(outRow, "qty", "10", "baseqty", "10", "unverifyqty", "10", "unverifybaseqty", "10", "amount", "100",
                "materialcost", "60");
        // The confirmation bill and the sales-out bill are saved together, after the receivable
        // they point to.
        SaveServiceHelper.save(new DynamicObject[] {cfm, out});

        // The same quantity, 4, is sent for both sides: the sales-out row and the confirmation
        // row.
        writeOff(typeId, outRow.getPkValue(), cfmRow.getPkValue(), "4");

        // The record is found by write-off type, since only one write-off runs in this test.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("cal_salwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        assertTrue(record.getDate("verifydate") != null);
        // 核算按核销的 4 个结转出库成本 24
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle("cal_costadjustbill", null,
                new QFilter("srcrecordid", "=", record.getPkValue()).toArray());
        assertEquals(0, new BigDecimal("24").compareTo(adjust.getBigDecimal("adjustamt")));
        // 出库单、收入确认单、应收单各核销 4 个；收入确认单部分核销
        assertEquals(0, new BigDecimal("6").compareTo(qty(out, "billentry", "unverifyqty")));
        // The verified quantity rises from 0 to 4 through the rule's entry on e_verifiedqty in
        // presetType.
        assertEquals(0, new BigDecimal("4").compareTo(qty(cfm, "entry", "e_verifiedqty")));
        assertEquals(0, new BigDecimal("4").compareTo(qty(ar, "entry", "e_verifiedqty")));
        // The status is read from a fresh load; 4 out of 10 verified gives partverify.
        assertEquals("partverify", BusinessDataServiceHelper.loadSingle(cfm.getPkValue(), "ar_revcfmbill").getString("verifystatus"));

        // 反核销：数量退回
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "cal_salwfrecord",
                new Object[] {record.getPkValue()}, null);
        assertTrue(String.valueOf(result.getMessage()), result.isSuccess());
        // Unwriteoff deletes the record itself and also the cost adjustment that points to it.
        assertFalse(QueryServiceHelper.exists("cal_salwfrecord", new QFilter("id", "=", record.getPkValue()).toArray()));
        assertFalse(QueryServiceHelper.exists("cal_costadjustbill", new QFilter("srcrecordid", "=", record.getPkValue()).toArray()));
        assertEquals(0, new BigDecimal("10").compareTo(qty(out, "billentry", "unverifyqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(cfm, "entry", "e_verifiedqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(ar, "entry", "e_verifiedqty")));
        // With nothing verified again, the status returns to unverify.
        assertEquals("unverify", BusinessDataServiceHelper.loadSingle(cfm.getPkValue(), "ar_revcfmbill").getString("verifystatus"));
    }

    /** 预置的销售出库汇总核销类别（出库单为主方，收入确认单为辅方）、方案与收入确认单的反写规则，返回类别 */
    static Object presetType() {
        Object outAlias = save("msmod_billtype", "number", "S-SALOUT", "wfbill", "im_saloutbill");
        Object cfmAlias = save("msmod_billtype", "number", "S-REVCFM", "wfbill", "ar_revcfmbill");
        // The sales-out mapping fills header org, unit and both verify quantities, and carries kit
        // product type and main entry id into producttype and pid.
        Object outMap = mapping("S-MAP-OUT", "im_saloutbill", "cal_salwfrecord", "org", "org", "billentry.unit", "measureunit",
                "=curdata", "verifyqty", "=curdata", "verifybaseqty", "billentry.kitproducttype", "producttype",
                "billentry.mainbillentryid", "pid");
        // The confirmation mapping fills only entry-level unit and verify quantities.
        Object cfmMap = mapping("S-MAP-CFM", "ar_revcfmbill", "cal_salwfrecord", "entry.e_measureunit", "entry.e_measureunit",
                "=curdata", "entry.e_verifyqty", "=curdata", "entry.e_verifybaseqty");

        // 预置的销售出库汇总核销类别：出库单为主方，收入确认单为辅方
        FormView view = openType(WriteOffTypeIdConst.HXLB_SALE, "HXLB_SALE", "cal_salwfrecord", "销售出库汇总核销");
        // Row 0 (sales out, main side) reads billentry.baseqty and row 1 reads
        // entry.e_baseunitqty; writeOff passes the same keys in the same order.
        addBill(view, 0, outAlias, outMap, "billentry.baseqty");
        addBill(view, 1, cfmAlias, cfmMap, "entry.e_baseunitqty");
        assertTrue(view.invokeOperation("save").isSuccess());
        // The key of the saved form entity is used as the type id that the rule, the scheme and
        // the test refer to.
        Object typeId = view.getModel().getDataEntity().getPkValue();
        // 反写规则：收入确认单已核销、未核销数量
        DynamicObject rule = writeBackRule("S-WB", typeId);
        // Only the confirmation alias gets write-back formulas, one for e_verifiedqty with "0" and
        // one for e_unverifyqty with "1", both fed by entry.e_verifyqty.
        addWriteBacks(rule, cfmAlias, "entry.e_verifyqty", "entry.e_verifiedqty", "0", "entry.e_unverifyqty", "1");
        SaveServiceHelper.save(new DynamicObject[] {rule});
        // The scheme is found by writeofftype alone, so writeOff depends on exactly this scheme
        // being tied to the type.
        save("msmod_scheme", "number", "S-SCHEME", "name", "按数量核销", "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);

        return typeId;
    }

    /** 按方案手工核销出库单行与收入确认单行 */
    static void writeOff(Object typeId, Object outRow, Object cfmRow, String qty) {
        // queryOne returns a single scheme row for the type; presetType creates one per type.
        Object schemeId = QueryServiceHelper.queryOne("msmod_scheme", "id", new QFilter("writeofftype", "=", typeId).toArray()).get("id");
        // Entities and main fields are given in type-row order (sales out, then confirmation), and
        // both rows get the same quantity.
        manualWriteOff(typeId, schemeId, new String[] {"im_saloutbill", "ar_revcfmbill"},
                new String[] {"billentry.baseqty", "entry.e_baseunitqty"}, rows(outRow, qty), rows(cfmRow, qty));
    }
}
