/*
 * Registers the WriteBackBillByPlugin write-back for HXLB_PRODUCT_OM_RED alone. It overrides two
 * checks so that this type is treated both as a red write-off and as a payable write-off, while
 * every other id still gets the parent's answer.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 成品进仓退料（产品入库红字）核销记录反写应付。
 * 除名称和注册处的注释外别无线索：按核销记录反写(WriteBackBillByPlugin)的做法，只为本插件的核销类别反写。
 */
public class SctmWriteBackBillByPlugin extends WriteBackBillByPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PRODUCT_OM_RED);
    }

    /**
     * 成品进仓退料为红字核销，主体与分录一一对应
     */
    @Override
    protected boolean isRedWriteOff(Long writeTypeId) {
        // A null id makes compareTo throw NullPointerException before the parent is consulted.
        return WriteOffTypeIdConst.HXLB_PRODUCT_OM_RED.compareTo(writeTypeId) == 0 || super.isRedWriteOff(writeTypeId);
    }

    /**
     * 成品进仓退料按应付反写
     */
    @Override
    protected boolean isAPWriteOff(Long writeTypeId) {
        return WriteOffTypeIdConst.HXLB_PRODUCT_OM_RED.compareTo(writeTypeId) == 0 || super.isAPWriteOff(writeTypeId);
    }
}
