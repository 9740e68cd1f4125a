package kd.mpscmm.mscommon.writeoff.ext.scmc.cal;

import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.qty;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.cal.PurTestData.purIn;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.cal.PurTestData.purType;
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
        Object schemeId = save("msmod_scheme", "number", "C-SCHEME", "name", "按数量核销", "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);

        // 入库单 10 个、单价 5；应付单 4 个、单价 6：部分核销 4 个
        DynamicObject in = purIn("C-IN-001", "10", org, cny, pcs, null);
        DynamicObject inRow = in.getDynamicObjectCollection("billentry").get(0);
        DynamicObject ap = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        ap.set("billno", "C-AP-001");
        ap.set("billstatus", "C");
        ap.set("org", org);
        ap.set("bookdate", new Date());
        ap.set("currency", cny);
        ap.set("basecurrency", cny);
        ap.set("quotation", "0");
        DynamicObject apRow = ap.getDynamicObjectCollection("detailentry").addNew();
        apRow.set("measureunit", pcs);
        apRow.set("quantity", new BigDecimal("4"));
        apRow.set("e_baseunitqty", new BigDecimal("4"));
        apRow.set("unverifyquantity", new BigDecimal("4"));
        apRow.set("actprice", new BigDecimal("6"));
        apRow.set("actpricetax", new BigDecimal("6"));
        apRow.set("e_amount", new BigDecimal("24"));
        apRow.set("e_amountbase", new BigDecimal("24"));
        apRow.set("e_pricetaxtotal", new BigDecimal("24"));
        apRow.set("e_pricetaxtotalbase", new BigDecimal("24"));
        SaveServiceHelper.save(new DynamicObject[] {ap});

        manualWriteOff(typeId, schemeId, new String[] {"im_purinbill", "ap_finapbill"},
                new String[] {"billentry.qty", "detailentry.quantity"}, rows(inRow.getPkValue(), "10"),
                rows(apRow.getPkValue(), "4"));

        // 记录：主方入库单 4 个按算法服务算得 20，辅方应付单全核销 24；核算按差额 4 生成成本调整单
        DynamicObject record = BusinessDataServiceHelper.loadSingle("cal_purwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        assertEquals(0, new BigDecimal("20").compareTo(record.getBigDecimal("localverifyamt")));
        assertEquals(0, new BigDecimal("24").compareTo(
                record.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_localverifyamt")));
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle("cal_costadjustbill", null,
                new QFilter("srcrecordid", "=", record.getPkValue()).toArray());
        assertEquals(0, new BigDecimal("4").compareTo(adjust.getBigDecimal("adjustamt")));
        // 应付回写：入库单已核销 4，应付单未核销 0
        assertEquals(0, new BigDecimal("4").compareTo(qty(in, "billentry", "verifyqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(ap, "detailentry", "unverifyquantity")));

        // 反核销：调整单删除，数量退回
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "cal_purwfrecord",
                new Object[] {record.getPkValue()}, null);
        assertTrue(String.valueOf(result.getMessage()), result.isSuccess());
        assertFalse(QueryServiceHelper.exists("cal_costadjustbill", new QFilter("srcrecordid", "=", record.getPkValue()).toArray()));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(in, "billentry", "verifyqty")));
        assertEquals(0, new BigDecimal("4").compareTo(qty(ap, "detailentry", "unverifyquantity")));
    }
}
