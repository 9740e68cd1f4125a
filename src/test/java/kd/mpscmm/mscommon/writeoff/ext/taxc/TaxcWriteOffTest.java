/*
 * Tests export tax refund and VAT write-off types; each test registers a type through the type
 * form, builds a scheme and write-back rule, creates bills, writes off, checks plugin-computed
 * record fields and written-back values, then reverses. The type helpers add one form row per
 * entity with entry ids firstEntryId + i and choose plugin or field main values per row. writeOff
 * reads those rows back to build page-style parameters for WriteOffService.startManualWriteOff, so
 * the entity array, the type rows and the entry ids must share one order. The delegation test uses
 * manualWriteOff instead. BILLS names the export declaration and two invoice entities that helpers
 * test against.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.presetMatchRule;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.writeBackRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

/** 出口退税与增值税核销：按预置类别的核销与反核销，插件算出的记录字段与回写的数量、金额 */
public class TaxcWriteOffTest {

    /**
     * Index 0 is the export declaration; helpers compare against it to choose the entry name,
     * entryentity for declarations and items for everything else.
     */
    private static final String[] BILLS = {"tdm_export_declaration", "rim_inv_special", "sim_vatinvoice"};

    @Test
    public void exportDeclarationIsMatchedWithInputAndSalesInvoices() {
        Object org = save("bos_org", "number", "T-ORG", "name", "外贸公司");
        Object unit = save("bd_measureunits", "number", "T-BOX", "name", "箱");
        // 换汇成本按关联关系控制，上下限 8 与 5
        save("bos_appparameter", "appid", "tcetr", "orgid", org, "paramkey", "hhcbkz", "paramvalue", "byrelation");
        assist("hhcbsx", "换汇成本上限", "8");
        assist("hhcbxx", "换汇成本下限", "5");

        // 预置的三单匹配类别：报关单按成交数量、两张发票按数量（均为插件取数），另有数电专票按数量
        String[] bills = {BILLS[0], BILLS[1], BILLS[2], "rim_inv_electric"};
        // Rows 0–2 take their main value from the qty plugin; row 3 reads items.num because the
        // helper switches to field values for i > 2.
        Object typeId = type(WriteOffTypeIdConst.HXLB_WMQY_SDPP, 1509999024349125632L, "tcetr_updownwfrecord", bills);
        // 报关单主字段插件按其预置的第一个类别单据分录取数量字段，两个三单匹配类别都随产品预置
        type(WriteOffTypeIdConst.HXLB_WMQY_SDPP_SDP, 1910107960009316352L);
        // An unconditional scheme plus a write-back rule that adds entry.qty to each row's
        // writeoffqty.
        Object schemeId = scheme(typeId);
        DynamicObject export = export(org, unit);
        // The two invoice entities use different keys: detail_amount with a numeric rate for rim,
        // and amount with the text rate "13%" for sim.
        DynamicObject rim = invoice(BILLS[1], "detail_amount", "7000", "tax_rate", new BigDecimal("0.13"));
        DynamicObject sim = invoice(BILLS[2], "amount", "6500", "taxrate", "13%");

        // Only three entities and ids are passed, so the type's fourth row is not used in this
        // run; each side gets 10.
        writeOff(typeId, schemeId, BILLS, entryId(export, "entryentity"), entryId(rim, "items"), entryId(sim, "items"));

        // 核销记录：换汇成本 7000 / 1000 = 7，外贸企业；报关单行按美元离岸价分摊
        DynamicObject record = BusinessDataServiceHelper.loadSingle("tcetr_updownwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        // The first exchange cost of 7 lies between the lower bound 5 and upper bound 8 saved
        // above; the second run lands exactly on 8.
        assertEquals(0, new BigDecimal("7").compareTo(record.getBigDecimal("hhcb")));
        assertEquals("wmqy", record.getString("qylx"));
        assertEquals(org, record.get("taxorg_id"));
        assertEquals("sghx", record.getString("type"));
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entry");
        // One record row per bill row is written off: declaration, special invoice and sales
        // invoice.
        assertEquals(3, rows.size());
        // The trade name is the consignee customer's name that export() saves.
        assertEquals("海外贸易商", rows.get(0).getString("trade"));
        // The declaration row's ftje matches its mylaj of 1000.
        assertEquals(0, new BigDecimal("1000").compareTo(rows.get(0).getBigDecimal("ftje")));
        assertEquals("出口发票", rows.get(2).getString("billname"));
        // The sales invoice's text rate "13%" is held on the record as 0.13.
        assertEquals(0, new BigDecimal("0.13").compareTo(rows.get(2).getBigDecimal("taxrate")));
        // 回写：报关单已核销 10、未核销 0
        assertEquals(0, BigDecimal.TEN.compareTo(exportQty(export, "writeoffqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(exportQty(export, "unwriteoffqty")));

        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "tcetr_updownwfrecord",
                new Object[] {record.getPkValue()}, OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());
        // Unwriteoff deletes the record, so the write-off type holds none until the next run.
        assertFalse(QueryServiceHelper.exists("tcetr_updownwfrecord", new QFilter("id", "=", record.getPkValue()).toArray()));
        assertEquals(0, BigDecimal.ZERO.compareTo(exportQty(export, "writeoffqty")));
        assertEquals(0, BigDecimal.TEN.compareTo(exportQty(export, "unwriteoffqty")));

        // 专票 7000 与数电专票 1000 一起完全核销：换汇成本 (7000 + 1000) / 1000 = 8
        DynamicObject electric = invoice(bills[3], "detail_amount", "1000", "tax_rate", new BigDecimal("0.13"));
        // whole is true and all four entities and ids are passed, with 10 for each side.
        writeOff(typeId, schemeId, true, bills, BigDecimal.TEN, entryId(export, "entryentity"), entryId(rim, "items"),
                entryId(sim, "items"), entryId(electric, "items"));
        // The first record was deleted, so loading by type finds the new one.
        record = BusinessDataServiceHelper.loadSingle("tcetr_updownwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        assertEquals(0, new BigDecimal("8").compareTo(record.getBigDecimal("hhcb")));
    }

    /** 生产企业：报关单与出口发票按预置类别核销，记录为生产企业，报关单未核销数量回写并在反核销后恢复 */
    @Test
    public void productionCompanyExportIsMatchedWithSalesInvoice() {
        Object org = save("bos_org", "number", "P-ORG", "name", "生产企业");
        Object unit = save("bd_measureunits", "number", "P-BOX", "name", "箱");
        String[] bills = {BILLS[0], BILLS[2]};
        // The production-company type writes its records to tcetr_wfrecord_scqy and has two bill
        // rows.
        Object typeId = type(WriteOffTypeIdConst.HXLB_SCQY, 1510001457817073664L, "tcetr_wfrecord_scqy", bills);
        Object schemeId = scheme(typeId);
        DynamicObject export = export(org, unit);
        DynamicObject sim = invoice(BILLS[2], "amount", "6500", "taxrate", "13%");

        // Two ids in type-row order: declaration first, then invoice.
        writeOff(typeId, schemeId, bills, entryId(export, "entryentity"), entryId(sim, "items"));

        DynamicObject record = BusinessDataServiceHelper.loadSingle("tcetr_wfrecord_scqy", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        assertEquals("scqy", record.getString("qylx"));
        assertEquals(org, record.get("taxorg_id"));
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entry");
        // Row 0 is the declaration and row 1 the invoice.
        assertEquals(2, rows.size());
        assertEquals("出口报关单", rows.get(0).getString("billname"));
        // The invoice row's ftje equals its amount of 6500.
        assertEquals(0, new BigDecimal("6500").compareTo(rows.get(1).getBigDecimal("ftje")));
        assertEquals(0, BigDecimal.ZERO.compareTo(exportQty(export, "unwriteoffqty")));

        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "tcetr_wfrecord_scqy",
                new Object[] {record.getPkValue()}, OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());
        // After reversal the declaration's unwriteoffqty is back to its original 10.
        assertEquals(0, BigDecimal.TEN.compareTo(exportQty(export, "unwriteoffqty")));
    }

    /** 进项税额转出：凭证勾选与发票勾选按插件取未核销金额核销，反写凭证未核销金额与发票已核销税额，反核销后恢复 */
    @Test
    public void inputVoucherIsMatchedWithInputInvoiceTax() {
        String[] bills = {"tdm_recording_voucher_new", "rim_invoice"};
        // A null preset id lets the form assign the type key; the main value comes from the
        // unwfamount plugin on both rows.
        Object typeId = type(null, 1781958315098647552L, "tcetr_updownwfrecord", "unwfamount", bills);
        // The scheme is built inline rather than through scheme(), because the write-back targets
        // here are header amounts, not entry quantities.
        Object schemeId = save("msmod_scheme", "number", "V-S", "name", "进项转出", "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);
        DynamicObject rule = writeBackRule("V-WB", typeId);
        DynamicObject type = BusinessDataServiceHelper.loadSingle(typeId, "msmod_writeofftype");
        // For each type row the voucher gets nowriteoff with method "1" and the invoice gets
        // writeofftax with method "0".
        for (DynamicObject row : type.getDynamicObjectCollection("writeoffbillentry")) {
            // A row is told apart by its bill entity id, compared with the voucher entity name.
            boolean voucher = row.getString("writeoffbilltype.id").equals(bills[0]);
            DynamicObject bill = rule.getDynamicObjectCollection("rewritebillentity").addNew();
            bill.set("alias", row.get("wfbillalias"));
            DynamicObject formula = bill.getDynamicObjectCollection("rewtformulentity").addNew();
            formula.set("rewtfieldnum", voucher ? "nowriteoff" : "writeofftax");
            formula.set("selectval", "0");
            formula.set("wffieldnum", "entry.qty");
            formula.set("rewtmethod", voucher ? "1" : "0");
        }
        SaveServiceHelper.save(new DynamicObject[] {rule});
        // Both bills are saved at header level, and their bill keys are passed to writeOff in
        // place of entry ids.
        Object voucher = save(bills[0], "billno", "V-001", "billstatus", "C", "nowriteoff", new BigDecimal("300"));
        Object invoice = save(bills[1], "billno", "V-INV", "billstatus", "C", "total_tax_amount", new BigDecimal("130"));

        // 130 is written off on each side, which equals the invoice's total tax amount.
        writeOff(typeId, schemeId, false, bills, new BigDecimal("130"), voucher, invoice);

        // The voucher's method "1" takes 130 off: 300 - 130 = 170; the invoice's method "0" adds
        // 130 to 0.
        assertEquals(0, new BigDecimal("170").compareTo(amount(voucher, bills[0], "nowriteoff")));
        assertEquals(0, new BigDecimal("130").compareTo(amount(invoice, bills[1], "writeofftax")));
        DynamicObject record = BusinessDataServiceHelper.loadSingle("tcetr_updownwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "tcetr_updownwfrecord",
                new Object[] {record.getPkValue()}, OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());
        // The reversal restores 300 on the voucher and 0 on the invoice.
        assertEquals(0, new BigDecimal("300").compareTo(amount(voucher, bills[0], "nowriteoff")));
        assertEquals(0, BigDecimal.ZERO.compareTo(amount(invoice, bills[1], "writeofftax")));
    }

    /** 两单匹配：报关单与同一组织的出口发票按预置匹配规则核销，核销结果插件补记录明细（贸易商、货物、单位、原单数量），反核销后恢复 */
    @Test
    public void exportDeclarationIsMatchedWithSalesInvoiceByRule() {
        Object org = save("bos_org", "number", "L-ORG", "name", "外贸公司");
        Object unit = save("bd_measureunits", "number", "L-BOX", "name", "箱");
        String[] bills = {BILLS[0], BILLS[2]};
        // A null field makes every row read a bill field: entryentity.unwriteoffqty for the
        // declaration and items.num for the invoice.
        Object typeId = type(WriteOffTypeIdConst.HXLB_WMQY_LDPP, 1510000409358514177L, "tcetr_updownwfrecord", null, bills);
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("msmod_matchrule");
        // The match rule is saved under a fixed id.
        rule.set("id", 1510155813724105728L);
        rule.set("number", "L-MATCH");
        rule.set("writeofftype", typeId);
        DynamicObject relation = rule.getDynamicObjectCollection("matchrelateentry").addNew();
        DynamicObjectCollection billRows = BusinessDataServiceHelper.loadSingle(typeId, "msmod_writeofftype")
                .getDynamicObjectCollection("writeoffbillentry");
        // The source is the declaration alias (row 0) and the target is the invoice alias (row 1).
        relation.set("srcbilltype", billRows.get(0).get("wfbillalias"));
        relation.set("targetbilltype", billRows.get(1).get("wfbillalias"));
        DynamicObject condition = relation.getDynamicObjectCollection("matchcditsubentry").addNew();
        // The single condition requires the declaration's org to equal the invoice's org.
        condition.set("srcbillfieldkey", "org");
        condition.set("srcbillfieldname", "税务组织");
        condition.set("comparison", "=");
        condition.set("targetbillfieldkey", "org");
        condition.set("targetbillfieldname", "销售组织");
        SaveServiceHelper.save(new DynamicObject[] {rule});
        // Passing a rule makes scheme() set matchrule instead of isunconditionmatch.
        Object schemeId = scheme(typeId, rule.getPkValue());
        DynamicObject export = export(org, unit);
        DynamicObject sim = invoice(BILLS[2], "amount", "6500", "taxrate", "13%");
        // invoice() sets no org, so the org is added here and the invoice is saved again so that
        // the org condition holds.
        sim.set("org", org);
        // 发票数量带小数，记录的原单数量不截断
        sim.getDynamicObjectCollection("items").get(0).set("num", new BigDecimal("10.5"));
        SaveServiceHelper.save(new DynamicObject[] {sim});

        writeOff(typeId, schemeId, bills, entryId(export, "entryentity"), entryId(sim, "items"));

        DynamicObject record = BusinessDataServiceHelper.loadSingle("tcetr_updownwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        DynamicObjectCollection rows = record.getDynamicObjectCollection("entry");
        assertEquals("海外贸易商", rows.get(0).getString("trade"));
        assertEquals("棉布", rows.get(0).getString("goodsname"));
        assertEquals("出口发票", rows.get(1).getString("billname"));
        // The record row's unit id is the unit saved in this test, although the invoice line holds
        // only the text unit.
        assertEquals(unit, rows.get(1).get("unit_id"));
        assertEquals(0, new BigDecimal("10.5").compareTo(rows.get(1).getBigDecimal("billqty")));
        assertEquals(0, BigDecimal.TEN.compareTo(exportQty(export, "writeoffqty")));

        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "tcetr_updownwfrecord",
                new Object[] {record.getPkValue()}, OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());
        assertEquals(0, BigDecimal.ZERO.compareTo(exportQty(export, "writeoffqty")));
    }

    /**
     * 增票核销：凭证按其组织委托的税务组织（10 到 40）匹配发票，无关组织 C 的发票不参与；
     * 组织 A、D 都委托 B，B 的发票（同一购买方）只留在先核销的一组
     */
    @Test
    public void voucherIsMatchedWithInvoicesOfDelegatedTaxOrgs() {
        // "ACBD".charAt(i) names orgs[0] A, orgs[1] C, orgs[2] B and orgs[3] D.
        Object[] orgs = new Object[4];
        for (int i = 0; i < 4; i++) {
            orgs[i] = save("bos_org", "number", "Z-ORG-" + i, "name", "组织" + "ACBD".charAt(i));
        }
        // A (index 0) and D (index 3) each delegate to B (index 2), from view type 10 to 40; C
        // delegates to nobody.
        for (int from : new int[] {0, 3}) {
            save("bos_org_biz_relation", "fromviewtype", "10", "toviewtype", "40", "fromorg", orgs[from], "toorg", orgs[2]);
        }
        String[] bills = {"tdm_recording_voucher_new", BILLS[2]};
        // The main fields are the voucher header's nowriteoff and the invoice entry's
        // items.amount, in type-row order.
        String[] fields = {"nowriteoff", "items.amount"};
        FormView view = openType(WriteOffTypeIdConst.HXLB_ZPHX_XXFP, "Z-T", "tcetr_updownwfrecord", "增票核销");
        Object[] aliases = new Object[2];
        for (int i = 0; i < 2; i++) {
            aliases[i] = save("msmod_billtype", "number", "Z-" + i, "wfbill", bills[i]);
            // Each mapping passes no field pairs.
            addBill(view, i, aliases[i], mapping("Z-MAP-" + i, bills[i], "tcetr_updownwfrecord"), fields[i]);
        }
        assertTrue(view.invokeOperation("save").isSuccess());
        Object typeId = view.getModel().getDataEntity().getPkValue();
        // The preset rule compares billstatus on both sides; every bill here is saved with status
        // C, so this condition alone separates none of them.
        Object rule = presetMatchRule(1680449742599186432L, "Z-MATCH", typeId, aliases[0], aliases[1],
                "billstatus", "单据状态", "billstatus", "单据状态").getPkValue();
        Object schemeId = save("msmod_scheme", "number", "Z-S", "name", "增票核销", "writeofftype", typeId, "matchrule", rule);
        // 核销加载单据字段配置：发票加载购买方名称
        DynamicObject load = BusinessDataServiceHelper.newDynamicObject("msmod_loadbillfield");
        load.set("billentity", BILLS[2]);
        load.getDynamicObjectCollection("entryentity").addNew().set("fieldkey", "buyername");
        SaveServiceHelper.save(new DynamicObject[] {load});
        // Voucher A holds 40 and voucher D holds 10.
        Object voucherA = save(bills[0], "billno", "Z-VA", "billstatus", "C", "org", orgs[0], "nowriteoff", new BigDecimal("40"));
        Object voucherD = save(bills[0], "billno", "Z-VD", "billstatus", "C", "org", orgs[3], "nowriteoff", BigDecimal.TEN);
        Object[] invoices = new Object[3];
        // Invoice i has taxorg orgs[i]: invoice 0 is A, 1 is C and 2 is B, each with 30 and its
        // own buyer name.
        for (int i = 0; i < 3; i++) {
            DynamicObject invoice = invoice(BILLS[2], "amount", "30", "taxrate", "13%");
            invoice.set("taxorg", orgs[i]);
            invoice.set("buyername", "购买方" + i);
            SaveServiceHelper.save(new DynamicObject[] {invoice});
            invoices[i] = entryId(invoice, "items");
        }

        // Both vouchers and all three invoices go into one manual write-off, with each row's full
        // amount as its quantity.
        manualWriteOff(typeId, schemeId, bills, fields, rows(voucherA, "40", voucherD, "10"),
                rows(invoices[0], "30", invoices[1], "30", invoices[2], "30"));

        // A 的发票 30 全部核销；C 的发票不参与；B 的发票只在先核销的一组核销 10
        assertEquals(0, new BigDecimal("30").compareTo(done(invoices[0])));
        // C is delegated by no voucher org, so its invoice stays at 0.
        assertEquals(0, BigDecimal.ZERO.compareTo(done(invoices[1])));
        // B's invoice gives 10 to A's group only; D gets none of the 20 that remain on it.
        assertEquals(0, BigDecimal.TEN.compareTo(done(invoices[2])));
    }

    /**
     * Sums the entry.qty of every record row pointing at this entry id; it returns 0 when no
     * record references it.
     */
    private static BigDecimal done(Object entryId) {
        BigDecimal done = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("tcetr_updownwfrecord", "entry.qty",
                new QFilter("entry.billentryid", "=", entryId).toArray())) {
            done = done.add(row.getBigDecimal("entry.qty"));
        }
        return done;
    }

    /**
     * Reloads the bill by key so the value written back by the operation is seen.
     */
    private static BigDecimal amount(Object id, String entity, String field) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getBigDecimal(field);
    }

    /** 无条件匹配的方案；反写规则：各单据累加已核销数量 */
    private static Object scheme(Object typeId) {
        return scheme(typeId, null);
    }

    /** 有匹配规则时按规则匹配，否则无条件匹配 */
    private static Object scheme(Object typeId, Object matchRule) {
        // The number contains the type id so schemes for different types in one run stay distinct;
        // a rule switches the flag key to matchrule.
        Object schemeId = save("msmod_scheme", "number", "T-S-" + typeId, "name", "出口退税核销", "writeofftype", typeId,
                matchRule == null ? "isunconditionmatch" : "matchrule", matchRule == null ? Boolean.TRUE : matchRule);
        DynamicObject rule = writeBackRule("T-WB-" + typeId, typeId);
        DynamicObject type = BusinessDataServiceHelper.loadSingle(typeId, "msmod_writeofftype");
        for (DynamicObject row : type.getDynamicObjectCollection("writeoffbillentry")) {
            // Declarations write back on entryentity and invoices on items; rewtmethod "0" adds
            // the record's entry.qty to writeoffqty.
            String entry = row.getString("writeoffbilltype.id").equals(BILLS[0]) ? "entryentity" : "items";
            DynamicObject bill = rule.getDynamicObjectCollection("rewritebillentity").addNew();
            bill.set("alias", row.get("wfbillalias"));
            DynamicObject formula = bill.getDynamicObjectCollection("rewtformulentity").addNew();
            formula.set("rewtfieldnum", entry + ".writeoffqty");
            formula.set("selectval", "0");
            formula.set("wffieldnum", "entry.qty");
            formula.set("rewtmethod", "0");
        }
        SaveServiceHelper.save(new DynamicObject[] {rule});
        return schemeId;
    }

    /** 报关单：成交数量 10 箱，美元离岸价 1000，退税率 13% */
    private static DynamicObject export(Object org, Object unit) {
        DynamicObject export = BusinessDataServiceHelper.newDynamicObject(BILLS[0]);
        // The bill number includes the unit key, so each test, having its own unit, gets its own
        // declaration number.
        export.set("billno", "T-BGD-" + unit);
        export.set("billstatus", "C");
        export.set("org", org);
        export.set("billdate", new Date());
        export.set("consignee", save("bd_customer", "number", "T-C", "name", "海外贸易商"));
        DynamicObject line = export.getDynamicObjectCollection("entryentity").addNew();
        line.set("itemno", "01");
        line.set("hscode", save("bd_hscode", "number", "T-HS", "name", "棉布", "edrate", new BigDecimal("13")));
        line.set("tradeunit", unit);
        line.set("tradeqty", new BigDecimal("10"));
        line.set("mylaj", new BigDecimal("1000"));
        // unwriteoffqty starts equal to tradeqty of 10, because it is the declaration's main field
        // whenever the type reads fields.
        line.set("unwriteoffqty", new BigDecimal("10"));
        SaveServiceHelper.save(new DynamicObject[] {export});
        return export;
    }

    /**
     * Saves one assist row, with status "1", a start date of zero epoch milliseconds and the given
     * value.
     */
    private static void assist(String number, String classtype, String value) {
        DynamicObject assist = BusinessDataServiceHelper.newDynamicObject("tpo_tcvat_assist");
        assist.set("number", number);
        assist.set("classtype", classtype);
        DynamicObject row = assist.getDynamicObjectCollection("entryentity").addNew();
        row.set("fstatus1", "1");
        row.set("startdate", new Date(0));
        row.set("fvalue1", value);
        SaveServiceHelper.save(new DynamicObject[] {assist});
    }

    /** 在核销类别页面上录入预置类别：三张单据，报关单映射单位、数量与日期 */
    private static Object type(Long typeId, long firstEntryId) {
        return type(typeId, firstEntryId, "tcetr_updownwfrecord", BILLS);
    }

    /**
     * Defaults the main-value plugin to "qty".
     */
    private static Object type(Long typeId, long firstEntryId, String record, String... bills) {
        return type(typeId, firstEntryId, record, "qty", bills);
    }

    private static Object type(Long typeId, long firstEntryId, String record, String field, String... bills) {
        // A null typeId opens the form without a preset id; the number is derived from
        // firstEntryId.
        FormView view = openType(typeId, "T-" + firstEntryId, record, "出口退税核销");
        for (int i = 0; i < bills.length; i++) {
            // The alias and mapping numbers include firstEntryId and the row index, so they stay
            // distinct across every type registered here.
            Object alias = save("msmod_billtype", "number", "T-" + firstEntryId + "-" + i, "wfbill", bills[i]);
            DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("sbs_billfieldmapping");
            mapping.set("number", "T-MAP-" + firstEntryId + "-" + i);
            mapping.set("sourcebill", bills[i]);
            mapping.set("targetobj", record);
            mapping.set("isenable", Boolean.TRUE);
            // Only declaration mappings carry columns: trade unit, trade quantity and bill date.
            if (BILLS[0].equals(bills[i])) {
                col(mapping, "entryentity.tradeunit", "entry.unit");
                col(mapping, "entryentity.tradeqty", "entry.billqty");
                col(mapping, "billdate", "entry.billdate");
            }
            SaveServiceHelper.save(new DynamicObject[] {mapping});
            view.addEntryRow("writeoffbillentry");
            // Row ids are fixed as firstEntryId + i, so the first row's id is firstEntryId itself.
            view.getModel().getEntryRowEntity("writeoffbillentry", i).set("id", firstEntryId + i);
            view.setValue("wfbillalias", alias, i);
            view.setValue("wfmapping", mapping.getPkValue(), i);
            view.setValue("isinvolved", Boolean.TRUE, i);
            int fieldRow = view.addEntryRow("wffieldsubentry");
            // 无主字段插件的类别及预置插件之外的第四张单据取单据字段：报关单未核销数量、发票数量
            boolean byField = field == null || i > 2;
            // "A" means read a bill field and "C" means use a plugin; writeOff turns these back
            // into the page's main-field strings.
            view.setValue("valuemethod", byField ? "A" : "C", fieldRow);
            if (byField) {
                view.setValue("writeofffieldkey", BILLS[0].equals(bills[i]) ? "entryentity.unwriteoffqty" : "items.num", fieldRow);
            } else {
                view.setValue("wffieldplugin", field, fieldRow);
            }
            view.setValue("writeoffcalcfield", Boolean.TRUE, fieldRow);
        }
        OperationResult result = view.invokeOperation("save");
        assertTrue(String.valueOf(result.getMessage()), result.isSuccess());
        // Returns the key of the saved type, which equals typeId when a preset id was given.
        return view.getModel().getDataEntity().getPkValue();
    }

    private static void col(DynamicObject mapping, String source, String target) {
        DynamicObject col = mapping.getDynamicObjectCollection("colsmap").addNew();
        col.set("sourcebillcol", source);
        col.set("targetobjcol", target);
        // Every column pair is saved with selectvalue "0".
        col.set("selectvalue", "0");
    }

    /**
     * Builds one line with text unit "箱" and quantity 10; the amount and rate keys vary by invoice
     * entity.
     */
    private static DynamicObject invoice(String entity, String amountKey, String amount, String rateKey, Object rate) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", "T-" + entity);
        bill.set("billstatus", "C");
        DynamicObject line = bill.getDynamicObjectCollection("items").addNew();
        line.set("unit", "箱");
        line.set("num", BigDecimal.TEN);
        line.set(amountKey, new BigDecimal(amount));
        line.set(rateKey, rate);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    /**
     * Returns the key of the first row of the named entry.
     */
    private static Object entryId(DynamicObject bill, String entry) {
        return bill.getDynamicObjectCollection(entry).get(0).getPkValue();
    }

    /**
     * Reloads the declaration so values written back by the operations are read.
     */
    private static BigDecimal exportQty(DynamicObject export, String field) {
        return BusinessDataServiceHelper.loadSingle(export.getPkValue(), BILLS[0])
                .getDynamicObjectCollection("entryentity").get(0).getBigDecimal(field);
    }

    /** 像手工核销页面一样：三方各选一行，本次核销数量 10，主字段为插件取数 */
    private static void writeOff(Object typeId, Object schemeId, String[] bills, Object... entryIds) {
        // Writes off 10 on each side without the complete write-off option.
        writeOff(typeId, schemeId, false, bills, BigDecimal.TEN, entryIds);
    }

    /** whole：页面勾选完全核销 */
    private static void writeOff(Object typeId, Object schemeId, boolean whole, String[] bills, BigDecimal curValue,
            Object... entryIds) {
        // Scheme row 0 has every option off except sub_whole, which follows the caller.
        Map<String, Object> schemaMap = new HashMap<>();
        schemaMap.put("sub_wf_scheme", schemeId);
        schemaMap.put("seq", 0);
        for (String key : new String[] {"sub_unilateral", "sub_rbpriority", "sub_equalsfirst", "sub_onlyequals",
                "sub_lastwhole"}) {
            schemaMap.put(key, Boolean.FALSE);
        }
        schemaMap.put("sub_whole", whole);
        List<Map<Object, BigDecimal>> cur = new ArrayList<>();
        Map<String, String> entryBill = new HashMap<>();
        Map<String, String> mainField = new HashMap<>();
        Map<Integer, String> entries = new HashMap<>();
        DynamicObjectCollection billRows = BusinessDataServiceHelper.loadSingle(typeId, "msmod_writeofftype")
                .getDynamicObjectCollection("writeoffbillentry");
        for (int i = 0; i < entryIds.length; i++) {
            // Entry i maps its id to curValue and, as entry_i, to bills[i], so bills must be at
            // least as long as entryIds.
            cur.add(Collections.singletonMap(entryIds[i], curValue));
            entryBill.put("entry_" + i, bills[i]);
            // 如手工核销页面：主字段按类别的取值方式，插件取数为 plugin@@C，取单据字段为 字段@@A
            DynamicObject field = billRows.get(i).getDynamicObjectCollection("wffieldsubentry").get(0);
            // For example, a field-based declaration row gives "entryentity.unwriteoffqty@@A" and
            // a plugin row gives "plugin@@C".
            mainField.put("entry_" + i, "A".equals(field.getString("valuemethod"))
                    ? field.getString("writeofffieldkey") + "@@A" : "plugin@@C");
            entries.put(i, "entry_" + i);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("entrybillmap", entryBill);
        params.put("entrywfmainfieldmap", mainField);
        params.put("entry", entries);
        // Runs the manual write-off with the type, the scheme settings, the current date, the
        // per-entry quantities and the page maps.
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startManualWriteOff",
                new Object[] {typeId, schemaMap, new Date(), cur, params});
    }
}
