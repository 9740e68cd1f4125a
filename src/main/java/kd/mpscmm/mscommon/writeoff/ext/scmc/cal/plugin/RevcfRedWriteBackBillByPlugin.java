/*
 * Runs the WriteBackBillByPlugin write-back for the single type WFTYPE_REVCFM_REDBACK and widens
 * isARWriteOff so that this type counts as receivable.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 红字收票（收入确认单）核销记录反写应收。
 * 除名称和注册处的注释外别无线索：按核销记录反写(WriteBackBillByPlugin)的做法，只为本插件的核销类别反写。
 */
public class RevcfRedWriteBackBillByPlugin extends WriteBackBillByPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeObjConst.WFTYPE_REVCFM_REDBACK);
    }

    /**
     * 红字收票核销按应收反写
     */
    @Override
    protected boolean isARWriteOff(Long writeTypeId) {
        // compareTo returning zero means the Long ids are numerically equal; any other id gets the
        // parent's answer.
        return WriteOffTypeObjConst.WFTYPE_REVCFM_REDBACK.compareTo(writeTypeId) == 0 || super.isARWriteOff(writeTypeId);
    }
}
