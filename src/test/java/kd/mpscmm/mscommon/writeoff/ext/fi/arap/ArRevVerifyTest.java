/*
 * A single JUnit test runs a quantity-based revenue confirmation write-off through the platform
 * services and then reverses it. It first stores currencies, an exchange-rate table with a USD to
 * CNY rate of 7, a conversion rule that pushes the revenue confirmation bill to itself, and two
 * field mappings into the verify record. It then opens the write-off type form through
 * TestData.openType, adds both bill sides, saves it, and creates a scheme. One receivable and one
 * revenue confirmation bill are saved and written off manually. The test checks the record, the
 * generated difference bill and the written-back fields, then requires unwriteoff to undo all of
 * it.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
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

/** 收入确认核销（按数量）：应收单与收入确认单核销，回写已确认、已冲销，差额按转换规则生成调差单；反核销删除调差单并恢复 */
public class ArRevVerifyTest {

    /**
     * The same id is passed to openType as the type's key, to the scheme as its writeofftype, to
     * manualWriteOff, and to the writeofftypeid filter, so all four uses must stay equal.
     */
    private static final long HXLB_AR_REV_VERIFY_QTY = 1566715159244716032L;

    @Test
    public void revenueConfirmationIsVerifiedWithADifferenceBill() {
        // Used as the exchange-rate date on both bills. It falls after the rate's effective date
        // set below.
        Date day = new GregorianCalendar(2024, 0, 15).getTime();
        Object usd = save("bd_currency", "number", "USD", "name", "美元", "amtprecision", 2);
        Object cny = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        Object table = save("bd_exratetable", "number", "ERT01", "name", "基准汇率表");
        // The rate of 7, effective from the start of 2020, covers the bill date. It is the factor
        // behind every local amount below, for example the difference bill's 10 * 7 = 70.
        save("bd_exrate_tree", "exctable", table, "orgcur", usd, "cur", cny, "excval", new BigDecimal("7"),
                "effectdate", new GregorianCalendar(2020, 0, 1).getTime());
        // 产品预置的调差单转换规则：收入确认单自身下推
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("botp_crlist");
        rule.set("id", "1634679300408203264");
        rule.set("number", "ar_revcfmbill_revcfmbill");
        // Source and target are the same entity, so the difference bill is pushed from the revenue
        // confirmation bill itself.
        rule.set("sourceentitynumber", "ar_revcfmbill");
        rule.set("targetentitynumber", "ar_revcfmbill");
        rule.set("sourceentrykey", "entry");
        rule.set("targetentrykey", "entry");
        // Each pair is target field, then source field. Mapping entry.e_sourcebillentryid from
        // entry.id is what lets the later assertion tie the difference bill's row back to revRow.
        String[][] fields = {{"sourcebillid", "id"}, {"currency", "currency"}, {"basecurrency", "basecurrency"},
                {"exratetable", "exratetable"}, {"quotation", "quotation"}, {"entry.e_sourcebillentryid", "entry.id"},
                {"entry.e_taxrate", "entry.e_taxrate"}};
        for (String[] field : fields) {
            DynamicObject map = rule.getDynamicObjectCollection("fieldmapentry").addNew();
            map.set("targetfield", field[0]);
            map.set("sourcefield", field[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {rule});

        Object arAlias = save("msmod_billtype", "number", "R-FINAR", "wfbill", "ar_finarbill");
        Object revAlias = save("msmod_billtype", "number", "R-REVCFM", "wfbill", "ar_revcfmbill");
        // The arguments are the mapping number, the source bill, the record entity, and then
        // alternating source field and record field. The receivable side fills the plain record
        // fields, while the revenue side below fills the ass-prefixed ones.
        Object arMap = mapping("R-MAP-FINAR", "ar_finarbill", "ar_revcrm_verifyrecord", "entry.e_taxrate",
                "entry.taxrate", "quotation", "entry.quotation", "currency", "entry.currency", "basecurrency",
                "entry.basecurrency", "exchangerate", "entry.exchangerate", "exratedate", "entry.exratedate",
                "entry.e_baseunitqty", "entry.billbaseqty", "entry.e_quantity", "entry.billqty", "entry.e_amount",
                "entry.amount", "entry.e_localamt", "entry.localamt", "entry.e_tax", "entry.tax", "entry.e_taxlocalamt",
                "entry.loctax", "entry.e_pricetaxtotal", "entry.pricetaxtotal", "entry.e_pricetaxtotalbase",
                "entry.locpricetaxtotal");
        Object revMap = mapping("R-MAP-REVCFM", "ar_revcfmbill", "ar_revcrm_verifyrecord", "entry.e_taxrate",
                "entry.asstaxrate", "quotation", "entry.assquotation", "currency", "entry.asscurrency", "basecurrency",
                "entry.assbasecurrency", "exchangerate", "entry.assexchangerate", "exratedate", "entry.assexratedate",
                "entry.e_confirmbaseqty", "entry.asscfmbaseqty", "entry.e_confirmqty", "entry.asscfmqty",
                "entry.e_confirmamt", "entry.asscfmamt", "entry.e_confirmlocamt", "entry.asscfmlocamt",
                "entry.e_confirmtax", "entry.asscfmtax", "entry.e_confirmloctax", "entry.asscfmloctax",
                "entry.e_cfmpricetax", "entry.asscfmpricetax", "entry.e_cfmpricetaxbase", "entry.asscfmpricetaxbase");

        // 预置核销类别：应收单（基本数量）与收入确认单（确认基本数量），左右结构的收入确认核销记录
        FormView view = openType(HXLB_AR_REV_VERIFY_QTY, "HXLB_AR_REV_VERIFY_QTY", "ar_revcrm_verifyrecord",
                "应收调差按数量核销");
        // Index 0 and 1 place the two sides. The last argument is each side's quantity field, and
        // these must match, in the same order, the field array given to manualWriteOff.
        addBill(view, 0, arAlias, arMap, "entry.e_baseunitqty");
        addBill(view, 1, revAlias, revMap, "entry.e_confirmbaseqty");
        OperationResult saved = view.invokeOperation("save");
        // Passing the result message makes a failed save report its own error.
        assertTrue(saved.getMessage(), saved.isSuccess());
        // The scheme points at the same write-off type, and its returned id is what manualWriteOff
        // receives.
        Object schemeId = save("msmod_scheme", "number", "R-SCHEME", "name", "收入确认核销", "writeofftype",
                HXLB_AR_REV_VERIFY_QTY, "isunconditionmatch", Boolean.TRUE);

        DynamicObject ar = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
        ar.set("billno", "R-AR-001");
        ar.set("billstatus", "C");
        ar.set("currency", usd);
        ar.set("basecurrency", cny);
        ar.set("quotation", "0");
        ar.set("exchangerate", new BigDecimal("7"));
        ar.set("exratedate", day);
        DynamicObject arRow = ar.getDynamicObjectCollection("entry").addNew();
        set(arRow, "e_quantity", "10", "e_baseunitqty", "10", "e_taxrate", "13", "e_amount", "100", "e_localamt", "700",
                "e_tax", "13", "e_taxlocalamt", "91", "e_pricetaxtotal", "113", "e_pricetaxtotalbase", "791",
                "e_unconfirmqty", "10", "e_unconfirmamt", "100");
        SaveServiceHelper.save(new DynamicObject[] {ar});
        DynamicObject rev = BusinessDataServiceHelper.newDynamicObject("ar_revcfmbill");
        rev.set("billno", "R-REV-001");
        rev.set("billstatus", "C");
        rev.set("currency", usd);
        rev.set("basecurrency", cny);
        // Only the revenue bill carries the rate table, and the conversion rule copies exratetable
        // into the difference bill.
        rev.set("exratetable", table);
        rev.set("quotation", "0");
        rev.set("exchangerate", new BigDecimal("7"));
        rev.set("exratedate", day);
        DynamicObject revRow = rev.getDynamicObjectCollection("entry").addNew();
        set(revRow, "e_taxrate", "13", "e_confirmqty", "10", "e_confirmbaseqty", "10", "e_confirmamt", "90",
                "e_confirmlocamt", "630", "e_confirmtax", "11.7", "e_confirmloctax", "81.9", "e_cfmpricetax", "101.7",
                "e_cfmpricetaxbase", "711.9", "e_unrecqty", "10", "e_unrecamt", "90");
        SaveServiceHelper.save(new DynamicObject[] {rev});

        // 手工核销：应收单 10 与收入确认单 10
        manualWriteOff(HXLB_AR_REV_VERIFY_QTY, schemeId, new String[] {"ar_finarbill", "ar_revcfmbill"},
                new String[] {"entry.e_baseunitqty", "entry.e_confirmbaseqty"}, rows(arRow.getPkValue(), "10"),
                rows(revRow.getPkValue(), "10"));

        // 核销记录：手工核销，应收核销 100，收入确认核销 90，差额 10 生成已审核的调差单（确认金额 10，本位币按汇率 7 为 70）
        DynamicObject record = BusinessDataServiceHelper.loadSingle("ar_revcrm_verifyrecord", null,
                new QFilter("writeofftypeid", "=", HXLB_AR_REV_VERIFY_QTY).toArray());
        assertEquals("manual", record.getString("verifytype"));
        DynamicObject row = record.getDynamicObjectCollection("entry").get(0);
        // compareTo is used instead of equals so a stored scale such as 100.00 still matches 100.
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("verifyamt")));
        assertEquals(0, new BigDecimal("90").compareTo(row.getBigDecimal("assverifyamt")));
        assertEquals(0, new BigDecimal("10").compareTo(row.getBigDecimal("verifydiffamt")));
        // revbillid on the record row points at the generated difference bill, not the original
        // revenue bill, and its bill number must match revbillno.
        DynamicObject diff = BusinessDataServiceHelper.loadSingle(row.getLong("revbillid"), "ar_revcfmbill");
        assertEquals(row.getString("revbillno"), diff.getString("billno"));
        assertEquals("C", diff.getString("billstatus"));
        DynamicObject diffRow = diff.getDynamicObjectCollection("entry").get(0);
        assertEquals(revRow.getPkValue(), diffRow.get("e_sourcebillentryid"));
        // The difference is 100 - 90 = 10 in currency and 10 * 7 = 70 in local currency.
        assertEquals(0, new BigDecimal("10").compareTo(diffRow.getBigDecimal("e_confirmamt")));
        assertEquals(0, new BigDecimal("70").compareTo(diffRow.getBigDecimal("e_confirmlocamt")));
        // 应收单已确认 10 / 100，收入确认单已冲销 10 / 90
        assertEquals(0, new BigDecimal("100").compareTo(arEntry(ar).getBigDecimal("e_confirmedamt")));
        assertEquals(0, BigDecimal.ZERO.compareTo(arEntry(ar).getBigDecimal("e_unconfirmqty")));
        assertEquals(0, new BigDecimal("90").compareTo(revEntry(rev).getBigDecimal("e_recamt")));

        // 反核销：删除调差单，恢复已确认与已冲销
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "ar_revcrm_verifyrecord",
                new Object[] {record.getPkValue()}, OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());
        assertFalse(QueryServiceHelper.exists("ar_revcrm_verifyrecord", new QFilter("id", "=", record.getPkValue()).toArray()));
        // The difference bill must be deleted together with the record.
        assertFalse(QueryServiceHelper.exists("ar_revcfmbill", new QFilter("id", "=", diff.getPkValue()).toArray()));
        // Every value returns to its pre-write-off state: confirmed 0, unconfirmed quantity 10,
        // unrecognized amount 90.
        assertEquals(0, BigDecimal.ZERO.compareTo(arEntry(ar).getBigDecimal("e_confirmedamt")));
        assertEquals(0, new BigDecimal("10").compareTo(arEntry(ar).getBigDecimal("e_unconfirmqty")));
        assertEquals(0, new BigDecimal("90").compareTo(revEntry(rev).getBigDecimal("e_unrecamt")));
    }

    /**
     * Reloads from storage so the assertion sees persisted values rather than the in-memory
     * fixture. It takes the first row because each bill has only one.
     */
    private static DynamicObject arEntry(DynamicObject ar) {
        return BusinessDataServiceHelper.loadSingle(ar.getPkValue(), "ar_finarbill").getDynamicObjectCollection("entry").get(0);
    }

    private static DynamicObject revEntry(DynamicObject rev) {
        return BusinessDataServiceHelper.loadSingle(rev.getPkValue(), "ar_revcfmbill").getDynamicObjectCollection("entry").get(0);
    }
}
