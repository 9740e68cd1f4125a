/*
 * Builds the error code for a price-and-tax total above the allowed maximum, with a localized
 * message; each call creates a new ErrorCode.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 库存单据计算的错误码
 */
public class InvBillErrorCode {

    /**
     * 含税金额超过允许的最大值
     */
    public ErrorCode getERROR_MAX_TAX_AMOUNT() {
        return new ErrorCode("ERROR_MAX_TAX_AMOUNT", ResManager.loadKDString("价税合计超过允许的最大值，请检查数量和单价。",
                "InvBillErrorCode_0", "mpscmm-mscommon-writeoff"));
    }
}
