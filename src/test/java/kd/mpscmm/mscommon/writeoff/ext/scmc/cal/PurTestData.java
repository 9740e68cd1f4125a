/*
 * Shared fixtures for the purchase costing write-off tests. They set up the preset
 * purchase-inbound summary write-off type and build audited purchase inbound bills.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

/** 采购核算核销测试的共同数据：预置的采购入库汇总核销类别，采购入库单 */
final class PurTestData {

    /**
     * The private constructor keeps this static helper class from being instantiated.
     */
    private PurTestData() {
    }

    /**
     * 预置的采购入库汇总核销类别（HXLB_PUR），入库单为主方、应付单为辅方，已保存，返回其主键。
     * 入库单的组织、汇率带到记录表头，应付单的汇率带到记录分录，两方单位带到记录表头与分录，
     * 核销数量按公式 curdata 取本次核销数
     */
    static Object purType(String prefix, Object purIn, Object finAp) {
        // Each pair maps a source field to a record field. The curdata formula pairs fill the
        // record's verify quantities with the amount written off in this run.
        Object inMap = mapping(prefix + "-MAP-IN", "im_purinbill", "cal_purwfrecord", "org", "org", "exchangerate",
                "exchangerate", "billentry.unit", "measureunit", "=curdata", "verifyqty", "=curdata", "verifybaseqty");
        Object apMap = mapping(prefix + "-MAP-AP", "ap_finapbill", "cal_purwfrecord", "exchangerate",
                "entry.e_exchangerate", "detailentry.measureunit", "entry.e_measureunit", "=curdata", "entry.e_verifyqty",
                "=curdata", "entry.e_verifybaseqty");
        FormView view = openType(WriteOffTypeIdConst.HXLB_PUR, "HXLB_PUR", "cal_purwfrecord", "采购入库汇总核销");
        addBill(view, 0, purIn, inMap, "billentry.qty");
        addBill(view, 1, finAp, apMap, "detailentry.quantity");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        // This returns the saved type's key. The calling test expects it to equal the preset
        // constant, so the save keeps the id passed to openType.
        return view.getModel().getDataEntity().getPkValue();
    }

    /** 已审核的采购入库单，一行数量 qty、单价 5，币别人民币；给出供应商时填开票供应商；已保存 */
    static DynamicObject purIn(String billNo, String qty, Object org, Object cny, Object unit, Object supplier) {
        BigDecimal q = new BigDecimal(qty);
        // The amount is quantity × 5; for example, "6" gives 30.
        BigDecimal amount = q.multiply(new BigDecimal("5"));
        DynamicObject in = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        in.set("billno", billNo);
        in.set("billstatus", "C");
        in.set("org", org);
        in.set("bookdate", new Date());
        in.set("settlecurrency", cny);
        in.set("currency", cny);
        in.set("exchangerate", BigDecimal.ONE);
        in.set("quotation", "0");
        // A null supplier leaves invoicesupplier unset.
        if (supplier != null) {
            in.set("invoicesupplier", supplier);
        }
        DynamicObject row = in.getDynamicObjectCollection("billentry").addNew();
        row.set("unit", unit);
        // All four quantities start equal, so the row begins fully unverified.
        for (String key : new String[] {"qty", "baseqty", "unverifyqty", "unverifybaseqty"}) {
            row.set(key, q);
        }
        for (String key : new String[] {"actualprice", "actualtaxprice"}) {
            row.set(key, new BigDecimal("5"));
        }
        // All four amount fields get the same value, since prices with and without tax are both 5
        // and the exchange rate is 1.
        for (String key : new String[] {"amount", "amountandtax", "curamount", "curamountandtax"}) {
            row.set(key, amount);
        }
        SaveServiceHelper.save(new DynamicObject[] {in});
        return in;
    }
}
