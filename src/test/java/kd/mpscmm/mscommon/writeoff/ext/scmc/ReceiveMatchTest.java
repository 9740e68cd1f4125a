package kd.mpscmm.mscommon.writeoff.ext.scmc;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.unWriteOff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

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

    @Test
    public void orderReceiptIsMatchedAndTheContractWrittenBack() {
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("conm_salcontract");
        contract.set("billno", "R-CON-001");
        contract.set("billstatus", "C");
        contract.set("sumreceivedamount", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {contract});
        DynamicObject order = bill("sm_salorder", "R-SO-001", "amountandtax", "10");
        order.getDynamicObjectCollection("billentry").get(0).set("conbillid", contract.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {order});

        DynamicObject record = writeOff(WriteOffTypeIdConst.HXLB_ORDER_PLAN, "R-ORDER", order, "sm_somatch");
        assertEquals(0, new BigDecimal("6").compareTo(received(contract)));

        unWriteOff(record);
        assertEquals(0, BigDecimal.ZERO.compareTo(received(contract)));
    }

    @Test
    public void contractReceiptIsMatchedAndCancelled() {
        DynamicObject contract = bill("conm_salcontract", "R-CON-002", "amountandtax", "10");
        unWriteOff(writeOff(WriteOffTypeIdConst.HXLB_REC_PLAN, "R-CONTRACT", contract, "conm_scmatch"));
    }

    /** 在核销类别表单上按预置ID建类别，无条件方案；收款对象 10 与销售出库单 6 手工核销，返回收款匹配记录 */
    private static DynamicObject writeOff(Long typeId, String number, DynamicObject main, String recordEntity) {
        String mainEntity = main.getDataEntityType().getName();
        Object mainAlias = save("msmod_billtype", "number", number + "-M", "wfbill", mainEntity);
        Object outAlias = save("msmod_billtype", "number", number + "-O", "wfbill", "im_saloutbill");
        Object mainMap = save("sbs_billfieldmapping", "number", number + "-MM", "sourcebill", mainEntity,
                "targetobj", recordEntity, "isenable", Boolean.TRUE);
        Object outMap = save("sbs_billfieldmapping", "number", number + "-OM", "sourcebill", "im_saloutbill",
                "targetobj", recordEntity, "isenable", Boolean.TRUE);
        FormView view = openType(typeId, number, recordEntity, number);
        addBill(view, 0, mainAlias, mainMap, "billentry.amountandtax");
        addBill(view, 1, outAlias, outMap, "billentry.baseqty");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        assertEquals(typeId, view.getModel().getDataEntity().getPkValue());
        Object schemeId = save("msmod_scheme", "number", number + "-S", "name", number, "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);
        DynamicObject out = bill("im_saloutbill", number + "-OUT", "baseqty", "6");

        manualWriteOff(typeId, schemeId, new String[] {mainEntity, "im_saloutbill"},
                new String[] {"billentry.amountandtax", "billentry.baseqty"},
                rows(main.getDynamicObjectCollection("billentry").get(0).getPkValue(), "10"),
                rows(out.getDynamicObjectCollection("billentry").get(0).getPkValue(), "6"));

        // 收款匹配记录：收款对象与出库单各 6，匹配明细ID已由匹配插件记下
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordEntity, null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        DynamicObject row = record.getDynamicObjectCollection("entry").get(0);
        assertEquals(main.getPkValue(), row.get("billid"));
        assertEquals(0, new BigDecimal("6").compareTo(row.getBigDecimal("curwfamount")));
        assertEquals(0, new BigDecimal("6").compareTo(row.getBigDecimal("asscurwfamount")));
        assertTrue(row.getLong("sallDetailId") > 0);
        return record;
    }

    private static BigDecimal received(DynamicObject contract) {
        return BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "conm_salcontract").getBigDecimal("sumreceivedamount");
    }

    private static DynamicObject bill(String entity, String billNo, String field, String value) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("billstatus", "C");
        bill.getDynamicObjectCollection("billentry").addNew().set(field, new BigDecimal(value));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }
}
