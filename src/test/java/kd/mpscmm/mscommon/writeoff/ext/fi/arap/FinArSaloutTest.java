/*
 * Runs one scenario that writes off receivable bills against sales outbound bills for the
 * core-bill write-off type. It seeds currency, piece and box units with a conversion for each
 * material, an initialised receivable org, a sales order and a contract, then configures the
 * write-off type, an unconditional scheme and a write-back rule. In three rounds it saves a
 * receivable, writes it off by hand against the same outbound rows, checks the results and
 * reverses it. The receivable object is reused and resaved in each round, so the rounds must run
 * in order. After each reversal the next lookup by type id has to find only that round's record.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.set;
import static kd.mpscmm.mscommon.writeoff.TestData.unWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.writeBackRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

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

/** 应收单与销售出库单核销（核心单据）：按单位换算计算核销数量与金额，更新应收单核销状态，回写销售订单与合同；反核销撤回 */
public class FinArSaloutTest {

    /**
     * Id under which openType creates the write-off type; the scheme, write-back rule, manual
     * write-offs and record lookups all refer to the type by this value.
     */
    private static final long HXLB_AR_SAL_CORE = 1679120508043735040L;

    @Test
    public void receivableIsVerifiedAgainstSalesOutBound() {
        Object cny = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        Object pcs = save("bd_measureunits", "number", "PCS", "name", "个", "precision", 2);
        Object box = save("bd_measureunits", "number", "BOX", "name", "箱", "precision", 2);
        Object material = save("bd_material", "number", "M-001", "name", "物料");
        // Material one converts a box to ten pieces (numerator 10 over denominator 1), so 20
        // pieces written off later come to 2 boxes.
        save("bd_measureunitconv", "materialid", material, "srcmuid", box, "desmuid", pcs, "numerator",
                new BigDecimal("10"), "denominator", BigDecimal.ONE);
        Object material2 = save("bd_material", "number", "M-002", "name", "物料二");
        // Material two converts at five pieces per box, so the 10 pieces written off in round two
        // also come to 2 boxes.
        save("bd_measureunitconv", "materialid", material2, "srcmuid", box, "desmuid", pcs, "numerator",
                new BigDecimal("5"), "denominator", BigDecimal.ONE);
        Object org = save("bos_org", "number", "ORG-1", "name", "结算组织");
        Object period = save("bd_period", "number", "2024-01", "begindate", new GregorianCalendar(2024, 0, 1).getTime(),
                "enddate", new GregorianCalendar(2024, 0, 31).getTime());
        // Receivable initialisation for the org, marked finished and pointing at the period above,
        // saved before any receivable exists.
        save("ar_init", "org", org, "isfinishinit", Boolean.TRUE, "curperiod", period);
        Object customer = save("bd_customer", "number", "C-001", "name", "客户");
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        order.set("billno", "SO-001");
        order.getDynamicObjectCollection("billentry").addNew();
        SaveServiceHelper.save(new DynamicObject[] {order});
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("conm_salcontract");
        contract.set("billno", "CON-001");
        // Line number "1" is the contract line that the receivable's e_conbillrownum names;
        // assertWrittenBack reads this row as row 0.
        contract.getDynamicObjectCollection("billentry").addNew().set("lineno", "1");
        SaveServiceHelper.save(new DynamicObject[] {contract});

        Object arAlias = save("msmod_billtype", "number", "S-FINAR", "wfbill", "ar_finarbill");
        Object outAlias = save("msmod_billtype", "number", "S-SALOUT", "wfbill", "im_saloutbill");
        // Maps the receivable's org, customer, currencies, units, amounts, quantities and prices
        // onto the ar_saloutwfrecord entry, pairing each source path with a record field.
        Object arMap = mapping("S-MAP-FINAR", "ar_finarbill", "ar_saloutwfrecord", "org", "org", "asstacttype",
                "asstacttype", "asstact", "asstact", "entry.e_material", "entry.material", "entry.e_baseunit",
                "entry.baseunit", "entry.e_measureunit", "entry.unit", "currency", "entry.currency", "basecurrency",
                "entry.basecurrency", "entry.e_amount", "entry.amount", "entry.e_localamt", "entry.localamt",
                "entry.e_pricetaxtotal", "entry.pricetaxtotal", "entry.e_pricetaxtotalbase", "entry.pricetaxtotalbase",
                "entry.e_baseunitqty", "entry.billbaseqty", "entry.e_quantity", "entry.billqty", "entry.e_unitprice",
                "entry.unitprice", "entry.e_taxunitprice", "entry.taxunitprice");
        // Maps the outbound bill onto the ass-prefixed fields of the same record entry, so one
        // record row holds both sides of a pairing.
        Object outMap = mapping("S-MAP-SALOUT", "im_saloutbill", "ar_saloutwfrecord", "billentry.material",
                "entry.assmaterial", "billentry.baseunit", "entry.assbaseunit", "billentry.unit", "entry.assunit",
                "settlecurrency", "entry.asscurrency", "currency", "entry.assbasecurrency", "exchangerate",
                "entry.assexchangerate", "billentry.amount", "entry.assamount", "billentry.amountandtax",
                "entry.asspricetaxtotal", "billentry.price", "entry.assunitprice", "billentry.priceandtax",
                "entry.asstaxunitprice", "billentry.baseqty", "entry.assbillbaseqty", "billentry.qty",
                "entry.assbillqty");

        // 预置核销类别：应收单（基本数量）与销售出库单（基本数量）
        FormView view = openType(HXLB_AR_SAL_CORE, "HXLB_AR_SAL_CORE", "ar_saloutwfrecord", "应收单与销售出库核销");
        // Row 0 is the receivable and row 1 the outbound bill, each written off on its base
        // quantity, so the quantities handed to manualWriteOff are pieces, not boxes.
        addBill(view, 0, arAlias, arMap, "entry.e_baseunitqty");
        addBill(view, 1, outAlias, outMap, "billentry.baseqty");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        // Scheme for the type with unconditional matching, passed to every manualWriteOff call
        // below.
        Object schemeId = save("msmod_scheme", "number", "S-SCHEME", "name", "应收出库核销", "writeofftype",
                HXLB_AR_SAL_CORE, "isunconditionmatch", Boolean.TRUE);
        // 反写规则：应收单未核销基本数量、未核销金额
        DynamicObject rule = writeBackRule("S-WB", HXLB_AR_SAL_CORE);
        DynamicObject wbBill = rule.getDynamicObjectCollection("rewritebillentity").addNew();
        wbBill.set("alias", arAlias);
        DynamicObject formula = wbBill.getDynamicObjectCollection("rewtformulentity").addNew();
        // First formula links the receivable's e_unverifybaseqty to the record's entry.qty; the
        // second links header unverifyamount to entry.verifyamt; both use method "1".
        formula.set("rewtfieldnum", "entry.e_unverifybaseqty");
        formula.set("selectval", "0");
        formula.set("wffieldnum", "entry.qty");
        formula.set("rewtmethod", "1");
        formula = wbBill.getDynamicObjectCollection("rewtformulentity").addNew();
        formula.set("rewtfieldnum", "unverifyamount");
        formula.set("selectval", "0");
        formula.set("wffieldnum", "entry.verifyamt");
        formula.set("rewtmethod", "1");
        // Saved before the first write-off, so the rule is in place when it runs.
        SaveServiceHelper.save(new DynamicObject[] {rule});

        // 应收单：2 箱（20 个），金额 200，源于销售订单 SO-001 第 1 行、合同 CON-001 第 1 行
        DynamicObject ar = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
        ar.set("billno", "S-AR-001");
        ar.set("billstatus", "C");
        ar.set("org", org);
        ar.set("asstacttype", "bd_customer");
        ar.set("asstact", customer);
        ar.set("currency", cny);
        ar.set("basecurrency", cny);
        ar.set("amount", new BigDecimal("200"));
        // The whole 200 is still unverified, in line with all 20 pieces on the row being
        // unverified.
        ar.set("unverifyamount", new BigDecimal("200"));
        DynamicObject arRow = ar.getDynamicObjectCollection("entry").addNew();
        arRow.set("e_material", material);
        arRow.set("e_measureunit", box);
        arRow.set("e_baseunit", pcs);
        set(arRow, "e_quantity", "2", "e_baseunitqty", "20", "e_unverifybaseqty", "20", "e_amount", "200",
                "e_localamt", "200", "e_pricetaxtotal", "226", "e_pricetaxtotalbase", "226");
        arRow.set("e_corebilltype", "sm_salorder");
        arRow.set("e_corebillno", "SO-001");
        arRow.set("e_corebillentryseq", 1);
        arRow.set("e_conbillentity", "conm_salcontract");
        arRow.set("e_conbillnumber", "CON-001");
        arRow.set("e_conbillrownum", "1");
        // Its pk is captured later as receivable one before the object is reused.
        SaveServiceHelper.save(new DynamicObject[] {ar});
        // 销售出库单：3 箱（30 个），单价 100，含税单价 113
        DynamicObject out = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
        out.set("billno", "S-OUT-001");
        out.set("billstatus", "C");
        out.set("settlecurrency", cny);
        out.set("currency", cny);
        out.set("exchangerate", BigDecimal.ONE);
        DynamicObject outRow = out.getDynamicObjectCollection("billentry").addNew();
        outRow.set("material", material);
        outRow.set("unit", box);
        outRow.set("baseunit", pcs);
        set(outRow, "qty", "3", "baseqty", "30", "price", "100", "priceandtax", "113", "amount", "300",
                "amountandtax", "339");
        // Second outbound row for material two, 2 boxes or 10 pieces at 56.5 tax-inclusive; it is
        // first used in round two.
        DynamicObject outRow2 = out.getDynamicObjectCollection("billentry").addNew();
        outRow2.set("material", material2);
        outRow2.set("unit", box);
        outRow2.set("baseunit", pcs);
        set(outRow2, "qty", "2", "baseqty", "10", "price", "50", "priceandtax", "56.5", "amount", "100",
                "amountandtax", "113");
        SaveServiceHelper.save(new DynamicObject[] {out});

        // 手工核销 20 个
        manualWriteOff(HXLB_AR_SAL_CORE, schemeId, new String[] {"ar_finarbill", "im_saloutbill"},
                new String[] {"entry.e_baseunitqty", "billentry.baseqty"}, rows(arRow.getPkValue(), "20"),
                rows(outRow.getPkValue(), "20"));

        // 核销记录：20 个折 2 箱；应收取单据金额 200，出库按 2 箱 * 单价计算 200 / 226
        DynamicObject record = BusinessDataServiceHelper.loadSingle("ar_saloutwfrecord", null,
                new QFilter("writeofftypeid", "=", HXLB_AR_SAL_CORE).toArray());
        // The only entry row carries the receivable side and, in the ass-prefixed fields, the
        // outbound side of the single pairing.
        DynamicObject row = record.getDynamicObjectCollection("entry").get(0);
        // 20 pieces / 10 per box = 2 boxes on the receivable side.
        assertEquals(0, new BigDecimal("2").compareTo(row.getBigDecimal("verifyqty")));
        // All 20 of the receivable's 20 unverified pieces are taken, so the amount is its full
        // 200.
        assertEquals(0, new BigDecimal("200").compareTo(row.getBigDecimal("verifyamt")));
        assertEquals(0, new BigDecimal("2").compareTo(row.getBigDecimal("assverifyqty")));
        // Outbound side priced from boxes: 2 × 113 = 226 including tax, and 2 × 100 = 200
        // excluding it, which leaves the 26 of tax checked next.
        assertEquals(0, new BigDecimal("226").compareTo(row.getBigDecimal("assverifypricetotal")));
        assertEquals(0, new BigDecimal("26").compareTo(row.getBigDecimal("assverifytax")));
        // 应收单全部核销；销售订单与合同行关联应收 20 个、226
        assertEquals("verified", BusinessDataServiceHelper.loadSingle(ar.getPkValue(), "ar_finarbill").getString("verifystatus"));
        // The order line gets the 20 base pieces and the 226 tax-inclusive value.
        assertWrittenBack(order, "sm_salorder", "20", "226");
        assertWrittenBack(contract, "conm_salcontract", "20", "226");

        // 反核销：撤回订单与合同的关联应收，删除核销记录
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "ar_saloutwfrecord",
                new Object[] {record.getPkValue()}, OperateOption.create());
        // Reversal through the operation directly; the later rounds use the unWriteOff helper.
        assertTrue(result.getMessage(), result.isSuccess());
        // The record has to be gone, because the next lookup by type id expects exactly one
        // record.
        assertFalse(QueryServiceHelper.exists("ar_saloutwfrecord", new QFilter("id", "=", record.getPkValue()).toArray()));
        assertWrittenBack(order, "sm_salorder", "0", "0");
        assertWrittenBack(contract, "conm_salcontract", "0", "0");

        // 应收单二：照应收单一另存，另一物料（1 箱 = 5 个）4 箱（20 个）、单价 50，已核销一半，余 10 个、100
        Object ar1 = ar.getPkValue();
        Object ar1Row = arRow.getPkValue();
        // Clearing the ids makes the next save insert a new receivable and row from the same
        // objects, keeping every other field, the core-bill links included.
        ar.set("id", null);
        arRow.set("id", null);
        ar.set("billno", "S-AR-002");
        ar.set("unverifyamount", new BigDecimal("100"));
        arRow.set("e_material", material2);
        set(arRow, "e_quantity", "4", "e_unverifybaseqty", "10", "e_unitprice", "50", "e_taxunitprice", "56.5");
        SaveServiceHelper.save(new DynamicObject[] {ar});
        // 一次核销应收单一 20 个、应收单二 10 个：各按本物料换算为 2 箱；两行同源于同一订单行、合同行，都回写
        manualWriteOff(HXLB_AR_SAL_CORE, schemeId, new String[] {"ar_finarbill", "im_saloutbill"},
                new String[] {"entry.e_baseunitqty", "billentry.baseqty"}, rows(ar1Row, "20", arRow.getPkValue(), "10"),
                rows(outRow.getPkValue(), "20", outRow2.getPkValue(), "10"));
        // The round-one record was deleted, so this filter finds only the new record.
        record = BusinessDataServiceHelper.loadSingle("ar_saloutwfrecord", null,
                new QFilter("writeofftypeid", "=", HXLB_AR_SAL_CORE).toArray());
        // Receivable one 20 / 10 = 2 and receivable two 10 / 5 = 2; outbound row one 20 / 10 = 2
        // and row two 10 / 5 = 2.
        for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
            assertEquals(0, new BigDecimal("2").compareTo(entry.getBigDecimal("verifyqty")));
            assertEquals(0, new BigDecimal("2").compareTo(entry.getBigDecimal("assverifyqty")));
        }
        // Both receivable rows point at the same order and contract line, so that line sums them:
        // 20 + 10 = 30 pieces and 226 + 113 = 339, where 113 = 2 boxes × 56.5.
        assertWrittenBack(order, "sm_salorder", "30", "339");
        assertWrittenBack(contract, "conm_salcontract", "30", "339");

        // 反核销：应收单一回到未核销，应收单二回到部分核销；订单与合同两行的关联应收都撤回
        unWriteOff(record);
        // Receivable one returns to all 20 unverified; receivable two returns to 10 of 20, hence
        // partial.
        assertEquals("unverify", BusinessDataServiceHelper.loadSingle(ar1, "ar_finarbill").getString("verifystatus"));
        assertEquals("partverify",
                BusinessDataServiceHelper.loadSingle(ar.getPkValue(), "ar_finarbill").getString("verifystatus"));
        assertWrittenBack(order, "sm_salorder", "0", "0");
        assertWrittenBack(contract, "conm_salcontract", "0", "0");

        // 应收单三：核心单据为合同 CON-001 第 1 行，2 箱（20 个）；核销回写合同而不回写订单，反核销撤回
        ar.set("id", null);
        // The row id is cleared as well, so round three saves a third receivable instead of
        // overwriting the second.
        arRow.set("id", null);
        ar.set("billno", "S-AR-003");
        ar.set("unverifyamount", new BigDecimal("200"));
        arRow.set("e_material", material);
        set(arRow, "e_quantity", "2", "e_unverifybaseqty", "20", "e_unitprice", "100", "e_taxunitprice", "113");
        // Core bill switched to the contract while the contract link fields still name the same
        // line, so only the contract is expected to change.
        arRow.set("e_corebilltype", "conm_salcontract");
        arRow.set("e_corebillno", "CON-001");
        SaveServiceHelper.save(new DynamicObject[] {ar});
        manualWriteOff(HXLB_AR_SAL_CORE, schemeId, new String[] {"ar_finarbill", "im_saloutbill"},
                new String[] {"entry.e_baseunitqty", "billentry.baseqty"}, rows(arRow.getPkValue(), "20"),
                rows(outRow.getPkValue(), "20"));
        // The order stays at zero because it is no longer the core bill.
        assertWrittenBack(order, "sm_salorder", "0", "0");
        assertWrittenBack(contract, "conm_salcontract", "20", "226");
        // Round two's record was reversed, so the type id again matches only this round's record.
        unWriteOff(BusinessDataServiceHelper.loadSingle("ar_saloutwfrecord", null,
                new QFilter("writeofftypeid", "=", HXLB_AR_SAL_CORE).toArray()));
        assertWrittenBack(contract, "conm_salcontract", "0", "0");
    }

    /**
     * Reloads the bill by pk and entity and checks the arbaseqty and aramount on its first entry
     * row.
     */
    private static void assertWrittenBack(DynamicObject bill, String entity, String qty, String amount) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entity)
                .getDynamicObjectCollection("billentry").get(0);
        // compareTo rather than equals, so a stored scale such as 226.00 against 226 does not fail
        // the check.
        assertEquals(0, new BigDecimal(qty).compareTo(row.getBigDecimal("arbaseqty")));
        assertEquals(0, new BigDecimal(amount).compareTo(row.getBigDecimal("aramount")));
    }
}
