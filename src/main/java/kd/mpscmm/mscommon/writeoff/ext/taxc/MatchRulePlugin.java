/*
 * Supplies write-off matching conditions for one configured match rule, limited to four write-off
 * types. For each bill, matchCondition reads the bill's entity type and turns a quantity field and
 * a unit field into name/value pairs. getMatchFilter adds no query filter, and matchCompare
 * accepts every value it is given.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 三大票--核销匹配规则封装
 */
public class MatchRulePlugin implements IMatchPlugin {


    /**
     * 需要匹配的匹配规则Ids
     *
     * @return 匹配规则Id集合
     */
    @Override
    public Set<Long> getMachRuleIds() {
        // A single fixed match rule id is wrapped in a set, so this plugin applies to exactly one
        // rule.
        return CommonUtils.getIdSet(1510155813724105728L);
    }

    /**
     * 匹配条件
     *
     * @param writeOffObjectArgs
     * @return 一条匹配规则对应多个单据的条件
     */
    @Override
    public List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObjectArgs) {
        // Only one of the three entity names below can equal the bill's name, so the list ends
        // with either two entries or none; bills of any other type get an empty list.
        List<MatchPluginResult> matchList = new ArrayList<>();
        WriteOffObjectBase writeOffObjectBase = writeOffObjectArgs.getWriteOffObjectBase();
        // The unit is read as a referenced object's name, so it must be set on the write-off
        // object or the call to getString fails.
        if (writeOffObjectBase.getWriteOffBill().getDataEntityType().getName().equals("tdm_export_declaration")) {
            DynamicObject writeOffObject = writeOffObjectBase.getWriteOffObject();
            // 数量匹配
            MatchPluginResult response = new MatchPluginResult();
            response.setMatchName("tradeqty");
            response.setMatchValue(writeOffObject.getString("tradeqty"));
            // 单位匹配
            MatchPluginResult response1 = new MatchPluginResult();
            response1.setMatchName("tradeunit");
            response1.setMatchValue(writeOffObject.getDynamicObject("tradeunit").getString("name"));
            matchList.add(response);
            matchList.add(response1);
        }
        // Here the unit is a plain string field, not a reference, so the value is passed through
        // unchanged.
        if (writeOffObjectBase.getWriteOffBill().getDataEntityType().getName().equals("rim_inv_special")) {
            DynamicObject writeOffObject = writeOffObjectBase.getWriteOffObject();
            MatchPluginResult response = new MatchPluginResult();
            response.setMatchName("num");
            response.setMatchValue(writeOffObject.getString("num"));

            MatchPluginResult response1 = new MatchPluginResult();
            response1.setMatchName("unit");
            response1.setMatchValue(writeOffObject.getString("unit"));
            matchList.add(response);
            matchList.add(response1);
        }
        // This branch builds the same "num" and "unit" pair as the branch above, for a different
        // bill type.
        if (writeOffObjectBase.getWriteOffBill().getDataEntityType().getName().equals("sim_vatinvoice")) {
            DynamicObject writeOffObject = writeOffObjectBase.getWriteOffObject();
            MatchPluginResult response = new MatchPluginResult();
            response.setMatchName("num");
            response.setMatchValue(writeOffObject.getString("num"));

            MatchPluginResult response1 = new MatchPluginResult();
            response1.setMatchName("unit");
            response1.setMatchValue(writeOffObject.getString("unit"));
            matchList.add(response);
            matchList.add(response1);
        }

        return matchList;
    }

    @Override
    public QFilter getMatchFilter(Object value, String targetEntity, String targetEntry){
        // Returning null contributes no extra filter for any target entity or entry.
        return null;
    }

    @Override
    public Boolean matchCompare(MatchPluginResult response, Object srcValue){
        // The result is true whatever the response and source value are.
        return true;
    }

    /**
     * 插件执行对应的核销类型Id
     * @return 核销类型Id
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Four type constants are gathered into one set of ids.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WMQY_SDPP,WriteOffTypeIdConst.HXLB_WMQY_SDPP_SDP,WriteOffTypeIdConst.HXLB_WMQY_LDPP,WriteOffTypeIdConst.HXLB_SCQY);
    }
}
