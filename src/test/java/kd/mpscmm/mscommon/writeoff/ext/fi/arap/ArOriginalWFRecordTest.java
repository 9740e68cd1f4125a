/*
 * Runs an invoice write-off by quantity between a receivable and an invoice application bill, then
 * several reversals, checking what each step writes back. The type is saved under the fixed key
 * QTY_CORE. The two field mappings copy quantities, amounts, the invoice number and the invoice
 * code into record entries. After one full write-off and its undo, the receivable is written off
 * in two halves against two applications that share an invoice code. The test then checks which
 * invoice number remains after reversing one record, and again after charging against one record
 * and reversing the charge-against record together with a regular record.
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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;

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
import kd.mpscmm.mscommon.writeoff.business.engine.ReverseWriteOffEngine;

/** 应收开票核销（核心单据，按数量）：应收单与开票申请单核销，回写已开票、已申请开票与已推送，记下发票号；反核销撤回 */
public class ArOriginalWFRecordTest {

    /**
     * Fixed key for the type, passed to openType so the scheme and the record lookups can use it
     * directly.
     */
    private static final long QTY_CORE = 1678144407779420160L;

    @Test
    public void receivableIsVerifiedAgainstInvoiceApplication() {
        Object arAlias = save("msmod_billtype", "number", "O-FINAR", "wfbill", "ar_finarbill");
        Object simAlias = save("msmod_billtype", "number", "O-ORIGINAL", "wfbill", "sim_original_bill");
        // Field pairs run bill field first, then record field: quantity goes to verifyqty, and the
        // tax-inclusive total and its base amount go to the two verified price-tax fields.
        Object arMap = mapping("O-MAP-FINAR", "ar_finarbill", "ar_originalwfrecord", "entry.e_quantity",
                "entry.verifyqty", "entry.e_pricetaxtotal", "entry.verifypricetax", "entry.e_pricetaxtotalbase",
                "entry.verifylocpricetax");
        // The application side also carries its invoice number and code into the record entry as
        // assinvoiceno and assinvoicecode.
        Object simMap = mapping("O-MAP-ORIGINAL", "sim_original_bill", "ar_originalwfrecord",
                "sim_original_bill_item.num", "entry.assverifyqty", "sim_original_bill_item.amount",
                "entry.assverifyamt", "sim_original_bill_item.tax", "entry.assverifytax",
                "sim_original_bill_item.taxamount", "entry.assverifypricetax", "invoiceno", "entry.assinvoiceno",
                "invoicecode", "entry.assinvoicecode");
        // This openType overload also takes the type's primary key and number.
        FormView view = openType(QTY_CORE, "HXLB_AR_ORIGINAL_QTY_CORE", "ar_originalwfrecord", "应收开票按数量核销");
        addBill(view, 0, arAlias, arMap, "entry.e_quantity");
        addBill(view, 1, simAlias, simMap, "sim_original_bill_item.num");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        // The scheme is unconditional, so the write-off needs no match rule.
        Object schemeId = save("msmod_scheme", "number", "O-SCHEME", "name", "应收开票核销", "writeofftype", QTY_CORE,
                "isunconditionmatch", Boolean.TRUE);

        // 应收单 10 个、价税合计 113，未开票；开票申请单 10 个、价税合计 113，发票 INV-001
        DynamicObject ar = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
        ar.set("billno", "O-AR-001");
        ar.set("billstatus", "C");
        ar.set("uninvoicedamt", new BigDecimal("113"));
        DynamicObject arRow = ar.getDynamicObjectCollection("entry").addNew();
        set(arRow, "e_quantity", "10", "e_pricetaxtotal", "113", "e_pricetaxtotalbase", "113", "e_uninvoicedqty", "10",
                "e_uninvoicedamt", "113");
        SaveServiceHelper.save(new DynamicObject[] {ar});
        DynamicObject sim = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        sim.set("billno", "O-SIM-001");
        sim.set("billstatus", "C");
        sim.set("invoiceno", "INV-001");
        sim.set("invoicecode", "CODE-1");
        sim.set("unpushamount", new BigDecimal("113"));
        DynamicObject simRow = sim.getDynamicObjectCollection("sim_original_bill_item").addNew();
        set(simRow, "num", "10", "amount", "100", "tax", "13", "taxamount", "113", "unpushnum", "10", "unpushamt", "113");
        SaveServiceHelper.save(new DynamicObject[] {sim});

        // Both rows are written off in full, 10 against 10.
        manualWriteOff(QTY_CORE, schemeId, new String[] {"ar_finarbill", "sim_original_bill"},
                new String[] {"entry.e_quantity", "sim_original_bill_item.num"}, rows(arRow.getPkValue(), "10"),
                rows(simRow.getPkValue(), "10"));

        // 应收单记下发票号，已开票 10 个 / 113，已申请开票 113；开票申请单已推送 10 个 / 113
        DynamicObject arAfter = BusinessDataServiceHelper.loadSingle(ar.getPkValue(), "ar_finarbill");
        assertEquals("INV-001", arAfter.getString("invoiceno"));
        DynamicObject arRowAfter = arAfter.getDynamicObjectCollection("entry").get(0);
        assertEquals("CODE-1", arRowAfter.getString("e_invoicecode"));
        // Traced: e_invoicedqty goes from 0 to 10, e_uninvoicedamt from 113 to 0 and the header
        // invoicedamt reaches 113, while the application's pushnum reaches 10 and its unpushamt
        // falls to 0.
        assertEquals(0, BigDecimal.TEN.compareTo(arRowAfter.getBigDecimal("e_invoicedqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(arRowAfter.getBigDecimal("e_uninvoicedamt")));
        assertEquals(0, new BigDecimal("113").compareTo(arRowAfter.getBigDecimal("e_issueinvrecamt")));
        assertEquals(0, new BigDecimal("113").compareTo(arAfter.getBigDecimal("invoicedamt")));
        assertEquals(0, BigDecimal.TEN.compareTo(simRow(sim).getBigDecimal("pushnum")));
        assertEquals(0, BigDecimal.ZERO.compareTo(simRow(sim).getBigDecimal("unpushamt")));

        // 反核销：去掉发票号，开票与推送数量金额恢复
        DynamicObject record = BusinessDataServiceHelper.loadSingle("ar_originalwfrecord", null,
                new QFilter("writeofftypeid", "=", QTY_CORE).toArray());
        // The unwriteoff operation deletes the record, as the exists check shows, and undoes each
        // write-back.
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "ar_originalwfrecord",
                new Object[] {record.getPkValue()}, OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());
        assertFalse(QueryServiceHelper.exists("ar_originalwfrecord", new QFilter("id", "=", record.getPkValue()).toArray()));
        arAfter = BusinessDataServiceHelper.loadSingle(ar.getPkValue(), "ar_finarbill");
        // The invoice number is cleared and reads back as an empty string.
        assertEquals("", arAfter.getString("invoiceno"));
        arRowAfter = arAfter.getDynamicObjectCollection("entry").get(0);
        assertEquals(0, BigDecimal.ZERO.compareTo(arRowAfter.getBigDecimal("e_invoicedqty")));
        assertEquals(0, new BigDecimal("113").compareTo(arRowAfter.getBigDecimal("e_uninvoicedamt")));
        // Traced: e_invoicedqty returns to 0, e_uninvoicedamt to 113 and unpushnum to 10.
        assertEquals(0, BigDecimal.TEN.compareTo(simRow(sim).getBigDecimal("unpushnum")));

        // 应收单分两次核销：5 个对 INV-001，5 个对同一发票代码的 INV-002；应收单分录记下一个代码、两个发票号
        DynamicObject sim2 = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        sim2.set("billno", "O-SIM-002");
        sim2.set("billstatus", "C");
        sim2.set("invoiceno", "INV-002");
        sim2.set("invoicecode", "CODE-1");
        DynamicObject sim2Row = sim2.getDynamicObjectCollection("sim_original_bill_item").addNew();
        set(sim2Row, "num", "5", "amount", "50", "tax", "6.5", "taxamount", "56.5", "unpushnum", "5", "unpushamt",
                "56.5");
        SaveServiceHelper.save(new DynamicObject[] {sim2});
        // The first application is back at 10 unpushed after the reversal, so it can supply 5
        // again, and the receivable row's 10 is split into 5 and 5.
        manualWriteOff(QTY_CORE, schemeId, new String[] {"ar_finarbill", "sim_original_bill"},
                new String[] {"entry.e_quantity", "sim_original_bill_item.num"}, rows(arRow.getPkValue(), "5"),
                rows(simRow.getPkValue(), "5"));
        manualWriteOff(QTY_CORE, schemeId, new String[] {"ar_finarbill", "sim_original_bill"},
                new String[] {"entry.e_quantity", "sim_original_bill_item.num"}, rows(arRow.getPkValue(), "5"),
                rows(sim2Row.getPkValue(), "5"));
        // 反核销 INV-002 那张：只去掉 INV-002，代码仍为 INV-001 所用
        unWriteOff(recordFor(sim2, false));
        arAfter = BusinessDataServiceHelper.loadSingle(ar.getPkValue(), "ar_finarbill");
        assertEquals("INV-001", arAfter.getString("invoiceno"));
        arRowAfter = arAfter.getDynamicObjectCollection("entry").get(0);
        // Traced: with INV-002 removed only INV-001 is left, at both header and entry level, and
        // CODE-1 stays.
        assertEquals("INV-001", arRowAfter.getString("e_invoiceno"));
        assertEquals("CODE-1", arRowAfter.getString("e_invoicecode"));

        // 再核销 INV-002，并冲销重记 INV-001 那张；冲销记录与普通记录一并反核销：补回 INV-001，去掉 INV-002
        manualWriteOff(QTY_CORE, schemeId, new String[] {"ar_finarbill", "sim_original_bill"},
                new String[] {"entry.e_quantity", "sim_original_bill_item.num"}, rows(arRow.getPkValue(), "5"),
                rows(sim2Row.getPkValue(), "5"));
        // The charge against keeps the INV-001 record and adds a negative record whose entries are
        // flagged e_iswrittenoff.
        ReverseWriteOffEngine.execute(new DynamicObject[] {recordFor(sim, false)}, "chargeAgainstRecordKey",
                new HashMap<>());
        // Both records go into one operation: the negative INV-001 record and the regular INV-002
        // record.
        result = OperationServiceHelper.executeOperate("unwriteoff", "ar_originalwfrecord", new Object[] {
                recordFor(sim, true).getPkValue(), recordFor(sim2, false).getPkValue()}, OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());
        arAfter = BusinessDataServiceHelper.loadSingle(ar.getPkValue(), "ar_finarbill");
        // Traced: the receivable ends with INV-001 alone, in both the header and the entry.
        assertEquals("INV-001", arAfter.getString("invoiceno"));
        assertEquals("INV-001", arAfter.getDynamicObjectCollection("entry").get(0).getString("e_invoiceno"));
    }

    /**
     * Loads the record whose entry names this application bill; chargeOff true picks the negative
     * charge-against record and false picks the regular one.
     */
    private static DynamicObject recordFor(DynamicObject sim, boolean chargeOff) {
        return BusinessDataServiceHelper.loadSingle("ar_originalwfrecord", null, new QFilter("entry.assbillid", "=",
                sim.getPkValue()).and("entry.e_iswrittenoff", "=", chargeOff).toArray());
    }

    /**
     * Reloads the application so its row shows the quantities written back by the operations.
     */
    private static DynamicObject simRow(DynamicObject sim) {
        return BusinessDataServiceHelper.loadSingle(sim.getPkValue(), "sim_original_bill")
                .getDynamicObjectCollection("sim_original_bill_item").get(0);
    }
}
