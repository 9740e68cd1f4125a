/*
 * Registers the WriteBackBillByPlugin write-back for WFTYPE_PURRECIVE_REDBACK and
 * WFTYPE_AP_REDBACK. It makes isRedWriteOff return true for both and defers to the parent for
 * every other id.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 收料退料、应付红冲核销记录反写应付（核销详情）。
 * 除名称和注册处的注释外别无线索：按核销记录反写(WriteBackBillByPlugin)的做法，只为本插件的核销类别反写。
 * 这两种核销类别按应付类反写，但未列入红字核销，核销记录不会被分发，故在此按红字核销分发。
 */
public class WriteBackMainBillPlugin extends WriteBackBillByPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeObjConst.WFTYPE_PURRECIVE_REDBACK, WriteOffTypeObjConst.WFTYPE_AP_REDBACK);
    }

    /**
     * 收料退料、应付红冲为红字核销
     */
    @Override
    protected boolean isRedWriteOff(Long writeTypeId) {
        // The checks run left to right and stop at the first match, so the parent is consulted
        // only for ids other than these two.
        return WriteOffTypeObjConst.WFTYPE_PURRECIVE_REDBACK.compareTo(writeTypeId) == 0
                || WriteOffTypeObjConst.WFTYPE_AP_REDBACK.compareTo(writeTypeId) == 0 || super.isRedWriteOff(writeTypeId);
    }
}
