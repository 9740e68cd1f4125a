/*
 * Recalculates an inventory bill's entry amounts after a conversion has changed quantities.
 * reCalFields wraps the bill in a BillTaxAlgorithm bound to the "billentry" collection. It then
 * runs the recalculation that a change to the "qty" field triggers, row by row in index order.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 库存单据转换后的字段重算
 */
public class ImBillBotpHelp {

    private static final Log log = LogFactory.getLog(ImBillBotpHelp.class);

    /** 库存单据的物料明细分录 */
    private static final String BILL_ENTRY = "billentry";

    /**
     * 分录数量变化后，按数量重新计算单据各分录的单价、折扣、金额、税额和本位币金额
     * @param bill 库存单据
     * @param entityNumber 单据标识
     */
    public static void reCalFields(DynamicObject bill, String entityNumber) {
        BillTaxAlgorithm algorithm = new BillTaxAlgorithm(bill);
        int size = algorithm.getEntrySize();
        log.info(entityNumber + " reCalFields, entry size: " + size);
        for (int i = 0; i < size; i++) {
            algorithm.calByEntryChange("qty", i);
        }
    }

    /**
     * 按库存单据的物料明细计算
     */
    private static class BillTaxAlgorithm extends AbstractTaxAlgorithm {

        BillTaxAlgorithm(DynamicObject bill) {
            this.bill = bill;
            this.entryKey = BILL_ENTRY;
            // Precision is initialised in the constructor, so it is in place before any row is
            // recalculated.
            initPrecision();
        }
    }
}
