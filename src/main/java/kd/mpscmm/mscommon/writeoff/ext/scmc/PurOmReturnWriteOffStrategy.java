/*
 * Keeps every picking and completion rule of PurOmWriteOffStrategy and changes only the write-off
 * category it answers for, which becomes the outsourced purchase return category.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc;

import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 委外退货核销：委外采购退货（im_ospurinbill）与其关联的领料出库（im_osmaterialreqoutbill）按委外订单用料比核销。
 * 除名称外别无线索：与委外采购核销(PurOmWriteOffStrategy)的挑选规则相同，只用于委外退货核销类别。
 */
public class PurOmReturnWriteOffStrategy extends PurOmWriteOffStrategy {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR_OMRETURN);
    }
}
