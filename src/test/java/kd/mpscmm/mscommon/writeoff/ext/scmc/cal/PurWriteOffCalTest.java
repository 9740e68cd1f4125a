/*
 * Tests the preset purchase-inbound summary write-off. Three inbound rows (6 at 5, 2 at 4.5, 3 at
 * 5) are written off manually against two payable rows (7 at 6, 4 at 5.5), 11 units on each side.
 * The test then checks each record's amounts, exchange gain or loss and cost adjustment, along
 * with the quantities written back to both bills. Finally it undoes the record for the second
 * inbound bill and checks that its adjustment is deleted and its quantities are returned.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal;

import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.qty;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.set;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.cal.PurTestData.purIn;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.cal.PurTestData.purType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

/** 采购入库汇总核销（预置类别 HXLB_PUR）：入库单与应付单核销，核算插件算出核销金额，应付回写入库单；反核销退回 */
public class PurWriteOffCalTest {

    @Test
    public void purchaseInAgainstPayableIsCostedAndWrittenBack() {
        Object cny = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        Object purIn = save("msmod_billtype", "number", "C-PURIN", "wfbill", "im_purinbill");
        Object finAp = save("msmod_billtype", "number", "C-FINAP", "wfbill", "ap_finapbill");
        Object org = save("bos_org", "number", "C-ORG", "name", "采购组织");
        Object pcs = save("bd_measureunits", "number", "PCS", "name", "个", "precision", 2);
        // 预置的采购入库汇总核销类别：入库单为主方，应付单为辅方
        Object typeId = purType("C", purIn, finAp);
        assertEquals(WriteOffTypeIdConst.HXLB_PUR, typeId);
        // isunconditionmatch is set so any inbound row can pair with any payable row.
        Object schemeId = save("msmod_scheme", "number", "C-SCHEME", "name", "按数量核销", "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);

        // 入库单 P-IN-1 6 个单价 5、2 个单价 4.5，P-IN-2 3 个单价 5；应付单 P-AP-1 7 个单价 6，P-AP-2 4 个单价 5.5
        DynamicObject in = purIn("P-IN-1", "6", org, cny, pcs, null);
        set(in.getDynamicObjectCollection("billentry").addNew(), "qty", "2", "baseqty", "2", "unverifyqty", "2",
                "unverifybaseqty", "2", "actualprice", "4.5", "actualtaxprice", "4.5", "amount", "9", "amountandtax",
                "9", "curamount", "9", "curamountandtax", "9");
        // The unit is set separately because the set helper call above leaves it out.
        in.getDynamicObjectCollection("billentry").get(1).set("unit", pcs);
        // The bill is saved again so the added row is stored and gets a key.
        SaveServiceHelper.save(new DynamicObject[] {in});
        DynamicObject in2 = purIn("P-IN-2", "3", org, cny, pcs, null);
        DynamicObject ap = payable("P-AP-1", "7", "6", org, cny, pcs);
        DynamicObject ap2 = payable("P-AP-2", "4", "5.5", org, cny, pcs);

        // Both sides total 11 units, with 6 + 2 + 3 on the inbound side and 7 + 4 on the payable
        // side, so everything is written off.
        manualWriteOff(typeId, schemeId, new String[] {"im_purinbill", "ap_finapbill"},
                new String[] {"billentry.qty", "detailentry.quantity"},
                rows(row(in, 0), "6", row(in, 1), "2", row(in2, 0), "3"), rows(row(ap, 0), "7", row(ap2, 0), "4"));

        // 记录按 6/1/1/3 配对：入库方金额/应付方本位币金额/汇兑损益（同汇率为 0）/核算按差额生成的成本调整
        List<String> seen = new ArrayList<>();
        DynamicObject[] records = BusinessDataServiceHelper.load("cal_purwfrecord",
                "localverifyamt,swappl,entry.e_localverifyamt", new QFilter("writeofftypeid", "=", typeId).toArray());
        for (DynamicObject record : records) {
            DynamicObject adjust = BusinessDataServiceHelper.loadSingle("cal_costadjustbill", "adjustamt",
                    new QFilter("srcrecordid", "=", record.getPkValue()).toArray());
            seen.add(text(record.getBigDecimal("localverifyamt")) + "/"
                    + text(record.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_localverifyamt")) + "/"
                    + text(record.getBigDecimal("swappl")) + "/" + text(adjust.getBigDecimal("adjustamt")));
        }
        // The strings are sorted as text, so "15" and "30" come before "4.5"; this makes the check
        // independent of the order records are loaded in.
        Collections.sort(seen);
        assertEquals(Arrays.asList("15/16.5/0/1.5", "30/36/0/6", "4.5/5.5/0/1", "4.5/6/0/1.5"), seen);
        // 应付回写：入库单已核销，应付单未核销 0
        assertEquals(0, new BigDecimal("6").compareTo(qty(in, "billentry", "verifyqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(ap, "detailentry", "unverifyquantity")));

        // 反核销 P-IN-2 的记录：调整单删除，数量退回
        DynamicObject record = BusinessDataServiceHelper.loadSingle("cal_purwfrecord", null,
                new QFilter("billentryid", "=", row(in2, 0)).toArray());
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "cal_purwfrecord",
                new Object[] {record.getPkValue()}, null);
        assertTrue(String.valueOf(result.getMessage()), result.isSuccess());
        // The cost adjustment is looked up by the source record id, so it should no longer exist.
        assertFalse(QueryServiceHelper.exists("cal_costadjustbill", new QFilter("srcrecordid", "=", record.getPkValue()).toArray()));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(in2, "billentry", "verifyqty")));
        // AP-2 gets back the 3 units that P-IN-2 took, so its unverified quantity is 3 again.
        assertEquals(0, new BigDecimal("3").compareTo(qty(ap2, "detailentry", "unverifyquantity")));
    }

    private static Object row(DynamicObject bill, int i) {
        // Payable bills keep their rows in detailentry, and every other bill here uses billentry.
        return bill.getDynamicObjectCollection(bill.getDataEntityType().getName().equals("ap_finapbill") ? "detailentry"
                : "billentry").get(i).getPkValue();
    }

    private static String text(BigDecimal value) {
        // Trailing zeros are stripped and plain notation is used, so 30.00 becomes "30" rather
        // than "3E+1", which keeps the strings comparable.
        return value.stripTrailingZeros().toPlainString();
    }

    /** 已审核的应付单，汇率 1，一行数量 qty、单价 price，已保存 */
    private static DynamicObject payable(String billNo, String qty, String price, Object org, Object cny, Object pcs) {
        DynamicObject ap = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        ap.set("billno", billNo);
        ap.set("billstatus", "C");
        ap.set("org", org);
        ap.set("bookdate", new Date());
        ap.set("currency", cny);
        ap.set("basecurrency", cny);
        ap.set("exchangerate", BigDecimal.ONE);
        ap.set("quotation", "0");
        DynamicObject apRow = ap.getDynamicObjectCollection("detailentry").addNew();
        apRow.set("measureunit", pcs);
        // The amount is quantity × price; for example, 7 × 6 gives "42".
        String amount = new BigDecimal(qty).multiply(new BigDecimal(price)).toPlainString();
        set(apRow, "quantity", qty, "e_baseunitqty", qty, "unverifyquantity", qty, "actprice", price, "actpricetax",
                price, "e_amount", amount, "e_amountbase", amount, "e_pricetaxtotal", amount, "e_pricetaxtotalbase",
                amount);
        SaveServiceHelper.save(new DynamicObject[] {ap});
        return ap;
    }
}
