/*
 * Matches write-off lines by their conversion (BOTP) link. The plugin registers for purchase,
 * receipt, outsourced production, sales, simple outsourcing and outsourced inbound write-off
 * types, with their red-flush counterparts, and for the matching BOTP rules. botpTrackRelation
 * picks the tracing direction by checking whether conversion rules exist between the two
 * configured bill types. matchCondition gives every line its own key, built from its bill and
 * entry identity and compared with "in", so each line is matched only through its own links.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QCP;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销记录核销匹配：按单据转换关系(BOTP)匹配核销单据。
 * 核销单据由对方单据下推生成时向上追溯(trackup)，下推生成对方单据时向下追溯(trackdown)，由引擎按BOTP关联关系查询对方单据。
 * 除名称和注册处的注释外别无线索：核销类别和匹配规则取核销类别常量中各“BOTP匹配关系”(PPGZ_*_BOTP_MATCH)及其核销类别。
 */
public class BOTPLinkMatcherNewPlugin implements IMatchPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Eleven write-off types are returned as a set, so their order here carries no meaning.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR, WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH,
                WriteOffTypeIdConst.HXLB_PURRECEIVE, WriteOffTypeIdConst.HXLB_PURRECEIVE_RED_FLUSH,
                WriteOffTypeIdConst.HXLB_PRODUCT_OM, WriteOffTypeIdConst.HXLB_PRODUCT_OM_RED,
                WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH,
                WriteOffTypeIdConst.HXLB_SIMPLE_OM, WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED,
                WriteOffTypeIdConst.HXLB_PUR_OMIN);
    }

    @Override
    public Set<Long> getMachRuleIds() {
        // Eleven rule ids, likewise returned as a set.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_INRED_BOTP_MATCH, WriteOffTypeIdConst.PPGZ_PUR_BOTP_MATCH,
                WriteOffTypeIdConst.PPGZ_RECEIVE_BOTP_MATCH, WriteOffTypeIdConst.PPGZ_RECEIVERED_BOTP_MATCH,
                WriteOffTypeIdConst.PPGZ_PRODUCT_BOTP_MATCH, WriteOffTypeIdConst.PPGZ_PRODUCTRED_BOTP_MATCH,
                WriteOffTypeIdConst.PPGZ_SALE_BOTP_MATCH, WriteOffTypeIdConst.PPGZ_OUTRED_BOTP_MATCH,
                WriteOffTypeIdConst.PPGZ_SIMPLE_OM_BOTP_MATCH, WriteOffTypeIdConst.PPGZ_SIMPLE_OM_RED_BOTP_MATCH,
                WriteOffTypeIdConst.PPGZ_PUR_OMIN_BOTP_MATCH);
    }

    /**
     * 按两张核销单据之间的转换规则确定追溯方向
     * @param srcConfigObj 发起方核销单据配置
     * @param tgtConfigObj 对方核销单据配置
     * @return trackup：发起方由对方下推生成；trackdown：发起方下推生成对方；trackNone：无转换关系
     */
    @Override
    public String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj) {
        // Both configurations must carry a writeoffbilltype, because its number is read with no
        // null check.
        String srcBillType = srcConfigObj.getDynamicObject("writeoffbilltype").getString("number");
        String tgtBillType = tgtConfigObj.getDynamicObject("writeoffbilltype").getString("number");
        // Rules from target to source are checked first. If A and B convert both ways, source A
        // with target B gives TRACK_UP.
        if (hasRule(tgtBillType, srcBillType)) {
            return TRACK_UP;
        }
        if (hasRule(srcBillType, tgtBillType)) {
            return TRACK_DOWN;
        }
        // Reached only when no rule exists in either direction; each call may load rules twice.
        return TRACK_NONE;
    }

    /**
     * 每个核销行单独成组，只按本行的BOTP关联关系匹配
     */
    @Override
    public List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObjectArgs) {
        WriteOffObjectBase writeOffObject = writeOffObjectArgs.getWriteOffObjectBase();
        MatchPluginResult response = new MatchPluginResult();
        // The value joins four parts with '#': bill entity name, bill primary key, entry entity
        // name and row primary key, for example "X#100#Y#200".
        response.setMatchValue(writeOffObject.getWFBillEntityName() + '#' + writeOffObject.getWfBillPk() + '#'
                + writeOffObject.getMainFieldEntityType().getName() + '#' + writeOffObject.getPkValue());
        response.setMatchName("botplink");
        response.setComparison(QCP.in);
        return Collections.singletonList(response);
    }

    private boolean hasRule(String sourceEntity, String targetEntity) {
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(sourceEntity, targetEntity);
        // A null rule list and an empty one both count as no conversion.
        return rules != null && !rules.isEmpty();
    }
}
