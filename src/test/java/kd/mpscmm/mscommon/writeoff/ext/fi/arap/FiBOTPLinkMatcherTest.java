/*
 * One JUnit test checks that a write-off of receivables against sales outbound bills pairs rows by
 * the conversion links between them rather than by quantity or currency. It stores an
 * outbound-to-receivable conversion rule, the write-off type with both sides, and a match rule
 * whose only field condition is equal currency. It then builds three outbound bills and pushes two
 * of them into receivables through BOTPHelper. A single manual write-off hands over both
 * receivables and all three outbounds. The records are then scanned into maps that must show each
 * receivable paired only with its own source, and finally all records are reversed in one
 * unwriteoff call.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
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
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.BOTPHelper;

/** 应收单与销售出库单按BOTP关联关系匹配核销：一次核销的多张应收单各自只与下推它的销售出库单核销；反核销删除记录 */
public class FiBOTPLinkMatcherTest {

    /**
     * The write-off type id is used for openType, the match rule, the scheme, manualWriteOff and
     * the record filters.
     */
    private static final long HXLB_AR_SAL_BOTP = 1682538187484133376L;

    /**
     * The match rule's primary key is set on the rule and referenced by the scheme, so both must
     * stay equal.
     */
    private static final long PPGZ_AR_SAL_BOTP = 1682628186049181696L;

    @Test
    public void receivableIsMatchedWithTheOutBoundItWasPushedFrom() {
        Object cny = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        // 销售出库单下推应收单的转换规则
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("botp_crlist");
        // This id must equal the rule id that pushAr passes to BOTPHelper.push.
        rule.set("id", "800001");
        rule.set("number", "im_saloutbill_ar");
        rule.set("sourceentitynumber", "im_saloutbill");
        rule.set("targetentitynumber", "ar_finarbill");
        rule.set("sourceentrykey", "billentry");
        rule.set("targetentrykey", "entry");
        // Pairs are target, then source. Copying billentry.baseqty into entry.e_baseunitqty gives
        // the pushed receivables the same 8 and 5 units as their sources.
        String[][] fields = {{"currency", "settlecurrency"}, {"basecurrency", "currency"},
                {"entry.e_baseunitqty", "billentry.baseqty"}};
        for (String[] field : fields) {
            DynamicObject map = rule.getDynamicObjectCollection("fieldmapentry").addNew();
            map.set("targetfield", field[0]);
            map.set("sourcefield", field[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {rule});

        Object arAlias = save("msmod_billtype", "number", "L-FINAR", "wfbill", "ar_finarbill");
        Object outAlias = save("msmod_billtype", "number", "L-SALOUT", "wfbill", "im_saloutbill");
        Object arMap = mapping("L-MAP-FINAR", "ar_finarbill", "ar_saloutwfrecord", "currency", "entry.currency",
                "basecurrency", "entry.basecurrency");
        Object outMap = mapping("L-MAP-SALOUT", "im_saloutbill", "ar_saloutwfrecord", "settlecurrency",
                "entry.asscurrency", "currency", "entry.assbasecurrency");
        FormView view = openType(HXLB_AR_SAL_BOTP, "HXLB_AR_SAL_BOTP", "ar_saloutwfrecord", "应收单与销售出库BOTP核销");
        addBill(view, 0, arAlias, arMap, "entry.e_baseunitqty");
        // The quantity fields here must match, in order, the field array given to manualWriteOff.
        addBill(view, 1, outAlias, outMap, "billentry.baseqty");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        // 预置匹配规则：应收单匹配同币别的销售出库单，且须有BOTP关联关系（由匹配插件判定）
        DynamicObject matchRule = BusinessDataServiceHelper.newDynamicObject("msmod_matchrule");
        matchRule.set("id", PPGZ_AR_SAL_BOTP);
        matchRule.set("number", "PPGZ_AR_SAL_BOTP");
        matchRule.set("writeofftype", HXLB_AR_SAL_BOTP);
        // The relation runs from the receivable alias to the outbound alias. Every bill uses the
        // same currency, so the currency condition alone would accept any of the three outbounds.
        DynamicObject relation = matchRule.getDynamicObjectCollection("matchrelateentry").addNew();
        relation.set("srcbilltype", arAlias);
        relation.set("targetbilltype", outAlias);
        DynamicObject condition = relation.getDynamicObjectCollection("matchcditsubentry").addNew();
        condition.set("srcbillfieldkey", "currency");
        condition.set("srcbillfieldname", "结算币别");
        condition.set("comparison", "=");
        condition.set("targetbillfieldkey", "settlecurrency");
        condition.set("targetbillfieldname", "结算币别");
        SaveServiceHelper.save(new DynamicObject[] {matchRule});
        // The scheme names the match rule, where the other write-off tests use an unconditional
        // scheme.
        Object schemeId = save("msmod_scheme", "number", "L-SCHEME", "name", "按BOTP关联核销", "writeofftype",
                HXLB_AR_SAL_BOTP, "matchrule", PPGZ_AR_SAL_BOTP);

        // 出库单 B（8）下推应收单 1，出库单 C（5）下推应收单 2，出库单 A（7）未下推
        DynamicObject other = outBound("XL-OUT-A", "7", cny);
        DynamicObject sourceB = outBound("XL-OUT-B", "8", cny);
        DynamicObject sourceC = outBound("XL-OUT-C", "5", cny);
        DynamicObject ar1 = pushAr(sourceB, "XL-AR-1");
        DynamicObject ar2 = pushAr(sourceC, "XL-AR-2");

        // 手工一次选中两张应收单与三张出库单：各自只与下推它的出库单核销
        Map<Object, BigDecimal> outs = rows(entryId(other, "billentry"), "7", entryId(sourceB, "billentry"), "8",
                entryId(sourceC, "billentry"), "5");
        manualWriteOff(HXLB_AR_SAL_BOTP, schemeId, new String[] {"ar_finarbill", "im_saloutbill"},
                new String[] {"entry.e_baseunitqty", "billentry.baseqty"},
                rows(entryId(ar1, "entry"), "8", entryId(ar2, "entry"), "5"), outs);

        List<Object> recordIds = new ArrayList<>();
        Map<Object, Object> pairs = new HashMap<>();
        Map<Object, BigDecimal> qtys = new HashMap<>();
        for (DynamicObject record : BusinessDataServiceHelper.load("ar_saloutwfrecord", "id",
                new QFilter("writeofftypeid", "=", HXLB_AR_SAL_BOTP).toArray())) {
            recordIds.add(record.getPkValue());
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                // put returns the previous value for the key, so this fails if the same receivable
                // appears in a second row of any record.
                assertEquals(null, pairs.put(row.get("billid"), row.get("assbillid")));
                // Keyed by outbound id, a later row for the same outbound would overwrite the
                // earlier quantity.
                qtys.put(row.get("assbillid"), row.getBigDecimal("assqty"));
            }
        }
        // Exactly two receivables are paired. Because their partners are B and C, A cannot appear
        // in any row.
        assertEquals(2, pairs.size());
        assertEquals(sourceB.getPkValue(), pairs.get(ar1.getPkValue()));
        assertEquals(sourceC.getPkValue(), pairs.get(ar2.getPkValue()));
        // Each source is consumed only up to its receivable's quantity: 8 for B and 5 for C.
        assertEquals(0, new BigDecimal("8").compareTo(qtys.get(sourceB.getPkValue())));
        assertEquals(0, new BigDecimal("5").compareTo(qtys.get(sourceC.getPkValue())));

        // All collected record ids are reversed in one operation.
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "ar_saloutwfrecord",
                recordIds.toArray(), OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());
        assertFalse(QueryServiceHelper.exists("ar_saloutwfrecord", new QFilter("writeofftypeid", "=", HXLB_AR_SAL_BOTP).toArray()));
    }

    /**
     * Pushes one outbound through rule 800001, takes the first pushed bill, then numbers, submits
     * and saves it. The cast requires the outbound's primary key to be a Long. An empty options
     * map is passed.
     */
    private static DynamicObject pushAr(DynamicObject source, String billNo) {
        List<DynamicObject> pushed = BOTPHelper.push("im_saloutbill", "ar_finarbill", "800001",
                Collections.singletonList((Long) source.getPkValue()), new HashMap<>());
        DynamicObject ar = pushed.get(0);
        ar.set("billno", billNo);
        ar.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {ar});
        return ar;
    }

    /**
     * Returns the primary key of the first row in the named entry; each test bill has only one
     * row.
     */
    private static Object entryId(DynamicObject bill, String entry) {
        return bill.getDynamicObjectCollection(entry).get(0).getPkValue();
    }

    /**
     * Saves a submitted outbound with one row where qty equals baseqty, so no unit conversion
     * applies, and with the same currency as both settlement and base currency.
     */
    private static DynamicObject outBound(String billNo, String qty, Object cny) {
        DynamicObject out = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
        out.set("billno", billNo);
        out.set("billstatus", "C");
        out.set("settlecurrency", cny);
        out.set("currency", cny);
        DynamicObject row = out.getDynamicObjectCollection("billentry").addNew();
        row.set("qty", new BigDecimal(qty));
        row.set("baseqty", new BigDecimal(qty));
        SaveServiceHelper.save(new DynamicObject[] {out});
        return out;
    }
}
