/*
 * Specializes the BOTP link matcher for one AR category and its matching rule by telling the base
 * class which way to trace BOTP links between a pair of bill configurations. The ar_finarbill to
 * im_saloutbill pair traces up and the reverse pair traces down. Every other pair, including a
 * config with no bill type, gets TRACK_NONE.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.BOTPLinkMatcherNewPlugin;

/**
 * 应收单核销记录核销匹配：应收单与销售出库单按BOTP关联关系匹配（核销类别 HXLB_AR_SAL_BOTP，匹配规则 PPGZ_AR_SAL_BOTP）。
 * 应收单由销售出库单下推生成，应收单向上追溯销售出库单，销售出库单向下追溯应收单。
 * 按核心单据匹配（HXLB_AR_SAL_CORE）由 FinArSaloutWfRecordWriteOffPlugin 处理。
 * 每个核销行的匹配值同 BOTPLinkMatcherNewPlugin，只按本行的BOTP关联关系匹配。
 */
public class FiBOTPLinkMatcherNewPlugin extends BOTPLinkMatcherNewPlugin {

    private static final String AR_FINARBILL = "ar_finarbill";

    private static final String IM_SALOUTBILL = "im_saloutbill";

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_AR_SAL_BOTP);
    }

    @Override
    public Set<Long> getMachRuleIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_AR_SAL_BOTP);
    }

    @Override
    public String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj) {
        // Each side resolves to the number of the writeoffbilltype on the category's bill config.
        // It is null when the config or its bill type is missing, and null matches neither
        // constant.
        String srcBill = getBillNumber(srcConfigObj);
        String tgtBill = getBillNumber(tgtConfigObj);
        if (AR_FINARBILL.equals(srcBill) && IM_SALOUTBILL.equals(tgtBill)) {
            return TRACK_UP;
        }
        if (IM_SALOUTBILL.equals(srcBill) && AR_FINARBILL.equals(tgtBill)) {
            return TRACK_DOWN;
        }
        return TRACK_NONE;
    }

    /**
     * 核销类别单据配置对应的单据标识
     */
    private String getBillNumber(DynamicObject billConfigObj) {
        if (billConfigObj == null) {
            return null;
        }
        DynamicObject billType = billConfigObj.getDynamicObject("writeoffbilltype");
        return billType == null ? null : billType.getString("number");
    }
}
