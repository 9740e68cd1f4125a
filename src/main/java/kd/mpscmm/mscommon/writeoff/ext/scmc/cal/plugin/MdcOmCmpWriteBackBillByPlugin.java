/*
 * Reuses the WriteBackBillByPlugin write-back unchanged and narrows registration to the two
 * write-off types WFTYPE_OMCMPLIN and WFTYPE_OMCMPLIN_REDVACK.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 完工入库（im_mdc_omcmplinbill）核销记录反写应付。
 * 除名称和注册处的注释外别无线索：按核销记录反写(WriteBackBillByPlugin)的做法，只为本插件的核销类别反写。
 */
public class MdcOmCmpWriteBackBillByPlugin extends WriteBackBillByPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeObjConst.WFTYPE_OMCMPLIN, WriteOffTypeObjConst.WFTYPE_OMCMPLIN_REDVACK);
    }
}
