/*
 * Inherits the reverse write-back of ReWriteBackBillByPlugin unchanged and registers it only for
 * HXLB_SIMPLE_OM and HXLB_SIMPLE_OM_RED.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 简单生产领料及退料核销记录反写应付：反核销时反向反写。
 * 除名称和注册处的注释外别无线索：按核销记录反写(ReWriteBackBillByPlugin)的做法，只为本插件的核销类别反写。
 */
public class ReMdcOminWriteBackBillByPlugin extends ReWriteBackBillByPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SIMPLE_OM, WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED);
    }
}
