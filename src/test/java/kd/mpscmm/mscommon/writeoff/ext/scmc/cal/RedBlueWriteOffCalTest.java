/*
 * Tests the purchase red/blue flush write-off of type HXLB_PUR_RED_FLUSH, in which a negative
 * purchase receipt is offset against a positive one. setUpType runs once and saves the shared
 * master data, two bill-type aliases over im_purinbill, a field mapping, the type and an
 * unconditional scheme into static fields that every helper reads. Each test creates its own red
 * (-4) and blue (10) receipts through bill, then writeOff pairs the first rows at -4 and 4 through
 * manualWriteOff. The first test checks the record, the written-back quantities and the
 * pur_collaverify row, and shows that a reconciled collaboration row blocks unwriteoff until it is
 * cleared. The second test shows that a row already reconciled before write-off keeps any record
 * from being produced.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.qty;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.ext.scmc.cal.PurTestData.purIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

/** 采购退料核销（预置类别 HXLB_PUR_RED_FLUSH）：红字入库单与蓝字入库单对冲，回写两张入库单与供应商协同；协同已对账时不能反核销 */
public class RedBlueWriteOffCalTest {

    @Test
    public void redAndBluePurchaseInAreFlushedAndCollaborationReconcileBlocksUnWriteOff() {
        // 红字入库 -4 个，蓝字入库 10 个，单价 5：红字全部冲掉蓝字 4 个
        DynamicObject redIn = bill("R-IN-RED", "-4");
        DynamicObject blueIn = bill("R-IN-BLUE", "10");
        // writeOff always sends -4 and 4 whatever the bills hold, so these quantities must stay in
        // step with the ones hard-coded there.
        writeOff(schemeId, redIn, blueIn);

        // 记录：红字 -20，蓝字部分核销按算法服务 20；两张入库单与供应商协同都已回写
        DynamicObject record = BusinessDataServiceHelper.loadSingle("cal_purwfrecord", null,
                new QFilter("writeofftypeid", "=", WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH).toArray());
        // The header is fed from the red (main) row, because the mapping sends header targets such
        // as org and verifyqty from the red side; the negative sign follows the red quantity of
        // -4.
        assertEquals(0, new BigDecimal("-20").compareTo(record.getBigDecimal("localverifyamt")));
        assertEquals(0, new BigDecimal("20").compareTo(
                record.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_localverifyamt")));
        // The red row is fully consumed: -4 unverified minus the -4 written off leaves 0.
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(redIn, "billentry", "unverifyqty")));
        // Only 4 of the blue row's 10 are offset, so 10 - 4 = 6 remains unverified.
        assertEquals(0, new BigDecimal("6").compareTo(qty(blueIn, "billentry", "unverifyqty")));
        // The collaboration row is found by the blue row's entry id; only the blue side is checked
        // here.
        DynamicObject collab = BusinessDataServiceHelper.loadSingle("pur_collaverify", null,
                new QFilter("billentryid", "=", row(blueIn).getPkValue()).toArray());
        // The collaboration row's verified quantity equals the 4 written off on the blue side.
        assertEquals(0, new BigDecimal("4").compareTo(collab.getBigDecimal("verifyqty")));

        // 供应商已对账：反核销被拒
        collab.set("isreconciled", Boolean.TRUE);
        // The flag is saved before the operation runs, because unwriteoff receives only the
        // record's primary key and not this object.
        SaveServiceHelper.save(new DynamicObject[] {collab});
        OperationResult refused = OperationServiceHelper.executeOperate("unwriteoff", "cal_purwfrecord",
                new Object[] {record.getPkValue()}, null);
        assertFalse(refused.isSuccess());
        // The refusal message must name the blue bill; String.valueOf turns a null message into
        // the text "null", so the assertion fails cleanly instead of throwing.
        assertTrue(String.valueOf(refused.getMessage()), String.valueOf(refused.getMessage()).contains("R-IN-BLUE"));

        // 取消对账后反核销：数量与协同状态退回
        collab.set("isreconciled", Boolean.FALSE);
        // The flag is cleared and saved again so the same record can now be reversed.
        SaveServiceHelper.save(new DynamicObject[] {collab});
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "cal_purwfrecord",
                new Object[] {record.getPkValue()}, null);
        assertTrue(String.valueOf(result.getMessage()), result.isSuccess());
        // The reversal restores both original quantities, -4 on the red row and 10 on the blue
        // row.
        assertEquals(0, new BigDecimal("-4").compareTo(qty(redIn, "billentry", "unverifyqty")));
        assertEquals(0, new BigDecimal("10").compareTo(qty(blueIn, "billentry", "unverifyqty")));
        // The collaboration row is reloaded by key, because the in-memory collab still holds the 4
        // it was loaded with.
        assertEquals(0, BigDecimal.ZERO.compareTo(BusinessDataServiceHelper.loadSingle(collab.getPkValue(),
                "pur_collaverify").getBigDecimal("verifyqty")));
    }

    @Test
    public void rowReconciledBySupplierIsLeftOutOfTheFlush() {
        DynamicObject redIn = bill("R-IN-RED2", "-4");
        DynamicObject blueIn = bill("R-IN-BLUE2", "10");
        // 供应商已对账蓝字行：该组不参与核销，手工核销无记录产生
        save("pur_collaverify", "billentity", "im_purinbill", "billid", blueIn.getPkValue(), "billentryid",
                row(blueIn).getPkValue(), "verifyqty", BigDecimal.ZERO, "isreconciled", Boolean.TRUE);
        // fail() makes the throw mandatory: a write-off that went through would end the test right
        // here.
        try {
            writeOff(schemeId, redIn, blueIn);
            fail();
        } catch (KDBizException e) {
            assertEquals("无核销记录产生。", e.getMessage());
        }
        // The blue row's unverified quantity stays at 10, so nothing was written back.
        assertEquals(0, new BigDecimal("10").compareTo(qty(blueIn, "billentry", "unverifyqty")));
    }

    /**
     * These are set once by setUpType and read by bill and the tests, so no test may run before
     * it.
     */
    private static Object cny;
    private static Object pcs;
    private static Object org;
    private static Object supplier;
    private static Object schemeId;

    /**
     * Runs once per class, so both tests share one type and one scheme; they avoid clashes by
     * giving their bills different numbers.
     */
    @BeforeClass
    public static void setUpType() {
        cny = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        pcs = save("bd_measureunits", "number", "PCS", "name", "个", "precision", 2);
        org = save("bos_org", "number", "R-ORG", "name", "采购组织");
        // issuppcolla is set on the only supplier that bill passes to purIn.
        supplier = save("bd_supplier", "number", "R-SUP", "name", "协同供应商", "issuppcolla", Boolean.TRUE);
        // Two aliases over the same im_purinbill entity let one entity serve as both the main and
        // the secondary side of the type.
        Object red = save("msmod_billtype", "number", "R-PURIN-RED", "wfbill", "im_purinbill");
        Object blue = save("msmod_billtype", "number", "R-PURIN-BLUE", "wfbill", "im_purinbill");
        // 红字为主方记在表头，蓝字为辅方记在分录；核销关系为采购自身红蓝对冲
        Object map = mapping("R-MAP-IN", "im_purinbill", "cal_purwfrecord", "org", "org", "invoicesupplier", "asstact",
                "exchangerate", "exchangerate", "billentry.unit", "measureunit", "=curdata", "verifyqty", "=curdata",
                "verifybaseqty", "=\"purself\"", "verifyrelation", "exchangerate", "entry.e_exchangerate", "billentry.unit",
                "entry.e_measureunit", "=curdata", "entry.e_verifyqty", "=curdata", "entry.e_verifybaseqty");

        FormView view = openType(WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH, "HXLB_PUR_RED_FLUSH", "cal_purwfrecord", "采购退料核销");
        // Row 0 is the red alias (main side) and row 1 the blue alias; both read billentry.qty as
        // their main field.
        addBill(view, 0, red, map, "billentry.qty");
        addBill(view, 1, blue, map, "billentry.qty");
        // calculationrule is set only on row 0, the red row.
        view.setValue("calculationrule", Boolean.TRUE, 0);
        OperationResult saved = view.invokeOperation("save");
        // The type must save before the scheme below can reference it.
        assertTrue(saved.getMessage(), saved.isSuccess());
        // No match rule is attached; the scheme is flagged isunconditionmatch instead.
        schemeId = save("msmod_scheme", "number", "R-SCHEME", "name", "红蓝对冲", "writeofftype", WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH,
                "isunconditionmatch", Boolean.TRUE);

    }

    /**
     * Both sides use the same entity and main field; only the signs differ, -4 for red and 4 for
     * blue.
     */
    private static void writeOff(Object schemeId, DynamicObject redIn, DynamicObject blueIn) {
        manualWriteOff(WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH, schemeId, new String[] {"im_purinbill", "im_purinbill"},
                new String[] {"billentry.qty", "billentry.qty"}, rows(row(redIn).getPkValue(), "-4"),
                rows(row(blueIn).getPkValue(), "4"));
    }

    /**
     * Relies on the static master data, so it only works after setUpType has run.
     */
    private static DynamicObject bill(String number, String qty) {
        return purIn(number, qty, org, cny, pcs, supplier);
    }

    /**
     * Returns the first billentry row, whose id both writeOff and the collaboration lookups use.
     */
    private static DynamicObject row(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry").get(0);
    }
}
