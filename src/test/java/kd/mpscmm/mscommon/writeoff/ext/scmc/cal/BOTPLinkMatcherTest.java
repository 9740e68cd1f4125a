/*
 * Pushes payables from purchase in bills and checks that auditing them writes each one off only
 * against its own source. The test sets up a currency, two organisations and a unit; only one
 * organisation gets the write-off-plan parameter. It then saves the in-bill-to-payable conversion
 * rule 800101, a write-off type with the preset BOTP match rule, a scheme and a scheme set. Three
 * payables pushed by `pushAp` are audited together. The resulting records are checked pair by
 * pair, along with the verified and unverified quantities. The test then unaudits two payables and
 * unwrites the collected records.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal;

import static kd.mpscmm.mscommon.writeoff.TestData.presetMatchRule;
import static kd.mpscmm.mscommon.writeoff.TestData.qty;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.schemeSet;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.cal.PurTestData.purIn;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.cal.PurTestData.purType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.BOTPHelper;

/**
 * 按BOTP关联关系匹配（预置规则 PPGZ_PUR_BOTP_MATCH）：一起审核由入库单下推的多张应付单时，各自只与下推它的入库单核销，
 * 未按核销方案流程核销的组织的应付单不核销，与其一起反审核的应付单照常反核销；反核销删除记录
 */
public class BOTPLinkMatcherTest {

    @Test
    public void payableIsWrittenOffAgainstTheInBillItWasPushedFrom() {
        // The currency and the unit are passed into every in bill through `purIn`.
        Object cny = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        Object org = save("bos_org", "number", "B-ORG", "name", "采购组织");
        // No iswriteoffplan parameter is saved for this organisation, so its payable is expected
        // to stay unverified.
        Object noPlanOrg = save("bos_org", "number", "B-ORG-N", "name", "未启用核销方案的组织");
        Object pcs = save("bd_measureunits", "number", "PCS", "name", "个", "precision", 2);
        // 库存参数：该组织按核销方案流程核销
        save("im_invdbparam", "org", org, "key", "iswriteoffplan", "value", "1");
        // 入库单下推应付单的转换规则
        DynamicObject convert = BusinessDataServiceHelper.newDynamicObject("botp_crlist");
        convert.set("id", "800101");
        convert.set("number", "im_purinbill_ap");
        convert.set("sourceentitynumber", "im_purinbill");
        convert.set("targetentitynumber", "ap_finapbill");
        convert.set("sourceentrykey", "billentry");
        convert.set("targetentrykey", "detailentry");
        // Each pair is target field and then source field. unverifyquantity is filled from qty, so
        // a pushed payable starts fully unverified, for example 8 for in bill B.
        String[][] fields = {{"org", "org"}, {"currency", "settlecurrency"}, {"basecurrency", "currency"},
                {"bookdate", "bookdate"}, {"quotation", "quotation"}, {"detailentry.quantity", "billentry.qty"},
                {"detailentry.actprice", "billentry.actualprice"}, {"detailentry.actpricetax", "billentry.actualtaxprice"},
                {"detailentry.e_amount", "billentry.amount"}, {"detailentry.e_amountbase", "billentry.curamount"},
                {"detailentry.e_pricetaxtotal", "billentry.amountandtax"},
                {"detailentry.e_pricetaxtotalbase", "billentry.curamountandtax"},
                {"detailentry.e_baseunitqty", "billentry.baseqty"}, {"detailentry.unverifyquantity", "billentry.qty"},
                {"detailentry.measureunit", "billentry.unit"}};
        for (String[] field : fields) {
            DynamicObject map = convert.getDynamicObjectCollection("fieldmapentry").addNew();
            map.set("targetfield", field[0]);
            map.set("sourcefield", field[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {convert});

        Object purIn = save("msmod_billtype", "number", "B-PURIN", "wfbill", "im_purinbill");
        Object finAp = save("msmod_billtype", "number", "B-FINAP", "wfbill", "ap_finapbill");
        purType("B", purIn, finAp);
        Object typeId = WriteOffTypeIdConst.HXLB_PUR;
        // 预置匹配规则：应付单与入库单按BOTP关联关系匹配（由匹配插件判定）
        presetMatchRule(WriteOffTypeIdConst.PPGZ_PUR_BOTP_MATCH, "PPGZ_PUR_BOTP_MATCH", typeId, finAp, purIn, "currency",
                "结算币别", "settlecurrency", "结算币别");
        Object schemeId = save("msmod_scheme", "number", "B-SCHEME", "name", "按BOTP关联核销", "writeofftype", typeId,
                "matchrule", WriteOffTypeIdConst.PPGZ_PUR_BOTP_MATCH);
        // The scheme set ties the scheme to the payable bill alias; it must save before any audit.
        assertTrue(schemeSet("B-SET", typeId, finAp, schemeId).isSuccess());

        // 入库单 B（8）下推应付单 1，入库单 C（5）下推应付单 2，入库单 A（7）未下推；
        // 未启用方案的组织的入库单 N（4）下推应付单 0；三张应付单一起审核，应付单 0 在前
        DynamicObject other = purIn("B-IN-A", "7", org, cny, pcs, null);
        DynamicObject sourceB = purIn("B-IN-B", "8", org, cny, pcs, null);
        DynamicObject sourceC = purIn("B-IN-C", "5", org, cny, pcs, null);
        DynamicObject sourceN = purIn("B-IN-N", "4", noPlanOrg, cny, pcs, null);
        // The payables are pushed in the order N, C, B. They are audited below as 0, 1, 2, so
        // audit order and push order differ.
        DynamicObject ap0 = pushAp(sourceN, "B-AP-0");
        DynamicObject ap2 = pushAp(sourceC, "B-AP-2");
        DynamicObject ap1 = pushAp(sourceB, "B-AP-1");

        // Auditing is what triggers the write-offs. ap0 comes first, so its organisation without a
        // plan must not stop the other two.
        OperationResult audit = OperationServiceHelper.executeOperate("audit", "ap_finapbill",
                new DynamicObject[] {ap0, ap1, ap2}, OperateOption.create());
        assertTrue(audit.getMessage(), audit.isSuccess());
        List<Object> recordIds = new ArrayList<>();
        Map<Object, Object> pairs = new HashMap<>();
        // Only the fields read below are loaded: the record id, its billid and each row's
        // e_billid.
        for (DynamicObject record : BusinessDataServiceHelper.load("cal_purwfrecord", "id,billid,entry.e_billid",
                new QFilter("writeofftypeid", "=", typeId).toArray())) {
            recordIds.add(record.getPkValue());
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                // Maps each payable to its record's in bill. Any put returning a non-null value
                // means a payable appeared twice, and the assertion fails.
                assertEquals(null, pairs.put(row.get("e_billid"), record.get("billid")));
            }
        }
        // Exactly two pairs means ap0 got no record; the next two lines require each payable to be
        // paired with the in bill it was pushed from.
        assertEquals(2, pairs.size());
        assertEquals(sourceB.getPkValue(), pairs.get(ap1.getPkValue()));
        assertEquals(sourceC.getPkValue(), pairs.get(ap2.getPkValue()));
        // 应付回写：下推它的入库单各已核销 8 与 5，应付单未核销 0；未下推的入库单未动
        assertEquals(0, new BigDecimal("8").compareTo(qty(sourceB, "billentry", "verifyqty")));
        assertEquals(0, new BigDecimal("5").compareTo(qty(sourceC, "billentry", "verifyqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(ap1, "detailentry", "unverifyquantity")));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(ap2, "detailentry", "unverifyquantity")));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(other, "billentry", "verifyqty")));
        // 未启用方案的组织的应付单未核销
        assertEquals(0, new BigDecimal("4").compareTo(qty(ap0, "detailentry", "unverifyquantity")));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(sourceN, "billentry", "verifyqty")));

        // 应付单 0 在前，与应付单 2 一起反审核：应付单 2 反核销，入库单 C 已核销 0，应付单 2 未核销 5
        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "ap_finapbill",
                new Object[] {ap0.getPkValue(), ap2.getPkValue()}, OperateOption.create());
        assertTrue(unaudit.getMessage(), unaudit.isSuccess());
        // C goes back to 0 verified and ap2 back to its pushed 5.
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(sourceC, "billentry", "verifyqty")));
        assertEquals(0, new BigDecimal("5").compareTo(qty(ap2, "detailentry", "unverifyquantity")));

        // Uses all record ids collected after the audit, including the one for ap2.
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "cal_purwfrecord",
                recordIds.toArray(), OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());
        // No record of this type may remain after the unwriteoff.
        assertFalse(QueryServiceHelper.exists("cal_purwfrecord", new QFilter("writeofftypeid", "=", typeId).toArray()));
        // 反核销退回：入库单已核销 0，应付单未核销 8
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(sourceB, "billentry", "verifyqty")));
        assertEquals(0, new BigDecimal("8").compareTo(qty(ap1, "detailentry", "unverifyquantity")));
    }

    private static DynamicObject pushAp(DynamicObject source, String billNo) {
        List<DynamicObject> pushed = BOTPHelper.push("im_purinbill", "ap_finapbill", "800101",
                Collections.singletonList((Long) source.getPkValue()), new HashMap<>());
        DynamicObject ap = pushed.get(0);
        ap.set("billno", billNo);
        // The status is set to A before saving, so the bills go through the audit operation in the
        // test.
        ap.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[] {ap});
        return ap;
    }
}
