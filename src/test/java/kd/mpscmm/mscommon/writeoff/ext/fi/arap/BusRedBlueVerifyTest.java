/*
 * One JUnit test writes off a blue and a red estimated payable bill of the same entity by quantity
 * and checks the reversal bills the write-off produces. Setup stores a currency, a unit, an
 * organisation and a pay property. It also stores a conversion rule that pushes ap_busbill to
 * itself, two bill-type aliases that both point at ap_busbill, and one field mapping shared by
 * both sides. It then saves the write-off type form and a scheme. The bill helper builds each side
 * with the same unit price and tax rate, so only the signed quantity differs. After a manual
 * write-off of 4 against -4, the test asserts the record, both reversal bills and their rows, and
 * unwriteoff must delete the record.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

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

/** 暂估应付红蓝核销（按数量）：蓝字与红字暂估应付单核销，按转换规则下推生成两张冲回单并审核，记录冲回单；反核销删除记录 */
public class BusRedBlueVerifyTest {

    /**
     * The same id serves as the type key in openType, the scheme's writeofftype, the
     * manualWriteOff type and the record filter.
     */
    private static final long HXLB_AP_BUSBILL_QTY = 1399982985108795392L;

    @Test
    public void blueAndRedBusinessBillsAreVerifiedWithReversalBills() {
        Object cny = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        Object pcs = save("bd_measureunits", "number", "PCS", "name", "个", "precision", 2);
        Object org = save("bos_org", "number", "ORG-1", "name", "结算组织");
        Object property = save("ap_payproperty", "number", "P-01", "name", "采购", "isbasedonamt", Boolean.FALSE);
        // 产品预置的暂估应付冲回转换规则：暂估应付单自身下推
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("botp_crlist");
        rule.set("id", "712748085842822144");
        rule.set("number", "ap_busbill_woff");
        rule.set("sourceentitynumber", "ap_busbill");
        rule.set("targetentitynumber", "ap_busbill");
        rule.set("sourceentrykey", "entry");
        rule.set("targetentrykey", "entry");
        // Same-name pairs copy these header and line fields unchanged from each source bill into
        // its reversal bill.
        for (String field : new String[] {"org", "payproperty", "currency", "basecurrency", "exchangerate", "quotation",
                "entry.e_quantity", "entry.e_unitprice", "entry.e_taxrate", "entry.e_measureunit", "entry.e_baseunit",
                "entry.e_unitcoefficient", "entry.e_pricetaxtotal"}) {
            DynamicObject map = rule.getDynamicObjectCollection("fieldmapentry").addNew();
            map.set("targetfield", field);
            map.set("sourcefield", field);
        }
        // Mapping e_srcentryid from entry.id links every reversal row back to the row it reverses.
        DynamicObject srcEntry = rule.getDynamicObjectCollection("fieldmapentry").addNew();
        srcEntry.set("targetfield", "entry.e_srcentryid");
        srcEntry.set("sourcefield", "entry.id");
        SaveServiceHelper.save(new DynamicObject[] {rule});

        Object blueAlias = save("msmod_billtype", "number", "B-BUS-BLUE", "wfbill", "ap_busbill");
        // Both aliases name ap_busbill. The separate numbers let the type hold the blue and red
        // sides as two distinct entries.
        Object redAlias = save("msmod_billtype", "number", "B-BUS-RED", "wfbill", "ap_busbill");
        Object busMap = save("sbs_billfieldmapping", "number", "B-MAP-BUS", "sourcebill", "ap_busbill", "targetobj",
                "ap_bus_verifyrecord", "isenable", Boolean.TRUE);
        // save returns the new mapping's id, which is used here to reload it, append a pay
        // property column mapping and save it again.
        DynamicObject map = BusinessDataServiceHelper.loadSingle(busMap, "sbs_billfieldmapping");
        DynamicObject col = map.getDynamicObjectCollection("colsmap").addNew();
        col.set("sourcebillcol", "payproperty");
        col.set("targetobjcol", "payproperty");
        col.set("selectvalue", "0");
        SaveServiceHelper.save(new DynamicObject[] {map});

        // 预置核销类别：蓝字暂估应付单与红字暂估应付单按数量核销
        FormView view = openType(HXLB_AP_BUSBILL_QTY, "HXLB_AP_BUSBILL_QTY", "ap_bus_verifyrecord", "暂估应付红蓝按数量核销");
        // Both sides use the single mapping and entry.e_quantity, matching the field array passed
        // to manualWriteOff.
        addBill(view, 0, blueAlias, busMap, "entry.e_quantity");
        addBill(view, 1, redAlias, busMap, "entry.e_quantity");
        // 红字一方取反计算
        view.setValue("calculationrule", Boolean.TRUE, 0);
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        Object schemeId = save("msmod_scheme", "number", "B-SCHEME", "name", "暂估红蓝核销", "writeofftype",
                HXLB_AP_BUSBILL_QTY, "isunconditionmatch", Boolean.TRUE);

        // The blue bill holds 10 units (price-tax 10 * 11.3 = 113), and the red bill holds -4
        // units (-4 * 11.3 = -45.2).
        DynamicObject blue = bill(org, property, cny, pcs, "B-BLUE-001", "10");
        DynamicObject red = bill(org, property, cny, pcs, "B-RED-001", "-4");
        // Each bill has one row, whose primary key becomes the key in rows.
        Object blueRow = blue.getDynamicObjectCollection("entry").get(0).getPkValue();
        Object redRow = red.getDynamicObjectCollection("entry").get(0).getPkValue();

        // 手工核销：蓝字 4 与红字 -4
        manualWriteOff(HXLB_AP_BUSBILL_QTY, schemeId, new String[] {"ap_busbill", "ap_busbill"},
                new String[] {"entry.e_quantity", "entry.e_quantity"}, rows(blueRow, "4"), rows(redRow, "-4"));

        // 核销记录：蓝字 4 个 40，红字 -4 个 -40；两张冲回单已审核：蓝字冲回 -4 个，红字冲回 4 个
        DynamicObject record = BusinessDataServiceHelper.loadSingle("ap_bus_verifyrecord", null,
                new QFilter("writeofftypeid", "=", HXLB_AP_BUSBILL_QTY).toArray());
        assertEquals("manual", record.getString("verifytype"));
        DynamicObject row = record.getDynamicObjectCollection("entry").get(0);
        // 40 = 4 * unit price 10 on the blue side, and -40 = -4 * 10 on the red side.
        assertEquals(0, new BigDecimal("40").compareTo(row.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("-40").compareTo(row.getBigDecimal("asstamount")));
        // woffbillid refers to the reversal of the blue side, and asstwoffbillid, used further
        // down, refers to the reversal of the red side.
        DynamicObject blueWoff = BusinessDataServiceHelper.loadSingle(row.getLong("woffbillid"), "ap_busbill");
        assertEquals("C", blueWoff.getString("billstatus"));
        assertTrue(blueWoff.getBoolean("isverifybusiness"));
        DynamicObject blueWoffRow = blueWoff.getDynamicObjectCollection("entry").get(0);
        // The record keeps the reversal row id, so it can be compared with the reloaded row.
        assertEquals(row.getLong("woffbillentryId"), blueWoffRow.getLong("id"));
        // The blue reversal negates the 4 units written off, and its header price-tax is -4 * 11.3
        // = -45.2.
        assertEquals(0, new BigDecimal("-4").compareTo(blueWoffRow.getBigDecimal("e_quantity")));
        assertEquals(0, new BigDecimal("-45.2").compareTo(blueWoff.getBigDecimal("pricetaxtotal")));
        DynamicObject redWoff = BusinessDataServiceHelper.loadSingle(row.getLong("asstwoffbillid"), "ap_busbill");
        // The red reversal carries +4 to cancel the -4 written off.
        assertEquals(0, new BigDecimal("4").compareTo(redWoff.getDynamicObjectCollection("entry").get(0)
                .getBigDecimal("e_quantity")));

        // 反核销：删除核销记录
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "ap_bus_verifyrecord",
                new Object[] {record.getPkValue()}, OperateOption.create());
        // Only deletion of the record is asserted after reversal.
        assertTrue(result.getMessage(), result.isSuccess());
        assertFalse(QueryServiceHelper.exists("ap_bus_verifyrecord", new QFilter("id", "=", record.getPkValue()).toArray()));
    }

    /**
     * Builds and saves one submitted bill with a single row, an exchange rate of 1 and the same
     * currency on both sides. Price-tax is qty * 11.3, that is unit price 10 plus 13% tax, so "10"
     * gives 113 and "-4" gives -45.2. new BigDecimal throws NumberFormatException if qty is not
     * numeric.
     */
    private static DynamicObject bill(Object org, Object property, Object cny, Object pcs, String billNo, String qty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ap_busbill");
        bill.set("billno", billNo);
        bill.set("billstatus", "C");
        bill.set("org", org);
        bill.set("payproperty", property);
        bill.set("currency", cny);
        bill.set("basecurrency", cny);
        bill.set("exchangerate", BigDecimal.ONE);
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_measureunit", pcs);
        row.set("e_baseunit", pcs);
        row.set("e_unitcoefficient", BigDecimal.ONE);
        row.set("e_quantity", new BigDecimal(qty));
        row.set("e_unitprice", BigDecimal.TEN);
        row.set("e_actunitprice", BigDecimal.TEN);
        row.set("e_taxrate", new BigDecimal("13"));
        row.set("e_pricetaxtotal", new BigDecimal(qty).multiply(new BigDecimal("11.3")));
        // Saving before returning gives the row a primary key that callers read right away.
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }
}
