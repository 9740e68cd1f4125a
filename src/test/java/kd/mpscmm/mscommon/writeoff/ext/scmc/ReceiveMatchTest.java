/*
 * Runs order receipt and contract receipt write-off types against sales out bills and checks the
 * receipt-match writeback. `writeOff()` builds the type from the main bill's entity: the main bill
 * is written off on billentry.amountandtax and the out bill on billentry.baseqty. It then saves an
 * unconditional scheme, creates an out bill with the given quantities and writes off by hand. It
 * also checks the first record row before returning the record. The order test then checks the
 * amounts written back to each contract and that unWriteOff clears them.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.bill;
import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.unWriteOff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

/** 收款匹配：订单收款、合同收款类别核销时调用收款单匹配接口（订单回写合同累计收款金额），反核销时取消匹配 */
public class ReceiveMatchTest {

    /** 订单 30、20 各有合同，收款 25、15：记录行 XR-SO-1 25、5，XR-SO-2 10，各回写其订单行的合同 */
    @Test
    public void orderReceiptsAreMatchedAndEachContractWrittenBack() {
        // Both contracts start at zero, so the received amounts asserted later are exactly the
        // matched sums.
        Object con1 = save("conm_salcontract", "billno", "XR-CON-1", "sumreceivedamount", BigDecimal.ZERO);
        Object con2 = save("conm_salcontract", "billno", "XR-CON-2", "sumreceivedamount", BigDecimal.ZERO);
        DynamicObject order = order("XR-SO-1", "30", con1);
        // Two order rows, 30 on XR-SO-1 and 20 on XR-SO-2, against out rows of 25 and 15, which
        // are 40 in total.
        DynamicObject record = writeOff(WriteOffTypeIdConst.HXLB_ORDER_PLAN, "XR", "sm_somatch", order,
                rows(entry(order), "30", entry(order("XR-SO-2", "20", con2)), "20"), "25", "15");
        // XR-SO-1 takes all of the 25 and 5 of the 15, which is 30 on con1; XR-SO-2 takes the
        // remaining 10 on con2.
        assertEquals(0, new BigDecimal("30").compareTo(received(con1)));
        assertEquals(0, new BigDecimal("10").compareTo(received(con2)));

        unWriteOff(record);
        assertEquals(0, BigDecimal.ZERO.compareTo(received(con1)));
        assertEquals(0, BigDecimal.ZERO.compareTo(received(con2)));
    }

    @Test
    public void contractReceiptIsMatchedAndCancelled() {
        // A contract row of 10 against one out row of 6. Apart from the checks inside `writeOff`,
        // the only checks here are any made by `unWriteOff`.
        DynamicObject contract = bill("conm_salcontract", "R-CON-002", "billentry", "amountandtax", "10");
        unWriteOff(writeOff(WriteOffTypeIdConst.HXLB_REC_PLAN, "R-CONTRACT", "conm_scmatch", contract,
                rows(entry(contract), "10"), "6"));
    }

    /**
     * 在核销类别表单上按预置ID建类别，无条件方案；收款对象各行与销售出库单各行（数量依次给出）手工核销，
     * 返回收款匹配记录，其首行为 main 的
     */
    private static DynamicObject writeOff(Long typeId, String number, String recordEntity, DynamicObject main,
            Map<Object, BigDecimal> mainRows, String... outQtys) {
        // The alias and mapping use the main bill's own entity, so the same helper serves both
        // sales orders and contracts.
        String mainEntity = main.getDataEntityType().getName();
        Object mainAlias = save("msmod_billtype", "number", number + "-M", "wfbill", mainEntity);
        Object outAlias = save("msmod_billtype", "number", number + "-O", "wfbill", "im_saloutbill");
        Object mainMap = save("sbs_billfieldmapping", "number", number + "-MM", "sourcebill", mainEntity,
                "targetobj", recordEntity, "isenable", Boolean.TRUE);
        Object outMap = save("sbs_billfieldmapping", "number", number + "-OM", "sourcebill", "im_saloutbill",
                "targetobj", recordEntity, "isenable", Boolean.TRUE);
        FormView view = openType(typeId, number, recordEntity, number);
        // The main bill offers amounts and the out bill offers base quantities, so the write-off
        // pairs amounts with quantities one for one.
        addBill(view, 0, mainAlias, mainMap, "billentry.amountandtax");
        addBill(view, 1, outAlias, outMap, "billentry.baseqty");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        // The saved type must keep the preset id passed to `openType`, because the scheme and the
        // record query both use typeId.
        assertEquals(typeId, view.getModel().getDataEntity().getPkValue());
        Object schemeId = save("msmod_scheme", "number", number + "-S", "name", number, "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);
        Map<Object, BigDecimal> outRows = new HashMap<>();
        // The out rows are collected as primary key to baseqty, read back from the saved bill.
        for (DynamicObject row : bill("im_saloutbill", number + "-OUT", "billentry", "baseqty", outQtys)
                .getDynamicObjectCollection("billentry")) {
            outRows.put(row.getPkValue(), row.getBigDecimal("baseqty"));
        }

        manualWriteOff(typeId, schemeId, new String[] {mainEntity, "im_saloutbill"},
                new String[] {"billentry.amountandtax", "billentry.baseqty"}, mainRows, outRows);

        // 收款匹配记录：首行收款对象与出库单各为首行出库数，匹配明细ID已由匹配插件记下
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordEntity, null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        // The first row belongs to main and carries the first out quantity in both amount fields:
        // 25 in the order test and 6 in the contract test.
        DynamicObject row = record.getDynamicObjectCollection("entry").get(0);
        assertEquals(main.getPkValue(), row.get("billid"));
        assertEquals(0, new BigDecimal(outQtys[0]).compareTo(row.getBigDecimal("curwfamount")));
        assertEquals(0, new BigDecimal(outQtys[0]).compareTo(row.getBigDecimal("asscurwfamount")));
        assertTrue(row.getLong("sallDetailId") > 0);
        return record;
    }

    /**
     * Reloads the contract so that the stored writeback is read.
     */
    private static BigDecimal received(Object contractId) {
        return BusinessDataServiceHelper.loadSingle(contractId, "conm_salcontract").getBigDecimal("sumreceivedamount");
    }

    /** 已审核的销售订单，一行价税合计，该行的合同已给出 */
    private static DynamicObject order(String billNo, String amount, Object contractId) {
        DynamicObject order = bill("sm_salorder", billNo, "billentry", "amountandtax", amount);
        // The contract is set on the row after `bill()` and saved again, so each order row points
        // at its own contract.
        order.getDynamicObjectCollection("billentry").get(0).set("conbillid", contractId);
        SaveServiceHelper.save(new DynamicObject[] {order});
        return order;
    }

    private static Object entry(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry").get(0).getPkValue();
    }
}
