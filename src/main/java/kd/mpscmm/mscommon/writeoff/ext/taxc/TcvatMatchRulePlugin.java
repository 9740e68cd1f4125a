/*
 * Adds an organization filter to one match rule of one write-off type, so that source bills from
 * related organizations can be matched. matchCondition emits a single result carrying the
 * write-off bill's org id, and getMatchFilter later turns that id into a taxorg "in" filter.
 * matchCompare accepts every value, so the filter alone decides which bills match.
 */
package kd.mpscmm.mscommon.writeoff.ext.taxc;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * @description: <p>主要用于动态增加过滤条件，这样可以将方案配置更简单</p >
 */

public class TcvatMatchRulePlugin implements IMatchPlugin {

    @Override
    public Set<Long> getMachRuleIds() {
        return CommonUtils.getIdSet(1680449742599186432L);
    }

    /**
     * 增值税票票核销为了实现跨组织核销; 会增加获取源单据过滤条件的范围
     */
    @Override
    public List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObjectArgs) {
        WriteOffObjectBase writeOffObject = writeOffObjectArgs.getWriteOffObjectBase();
        MatchPluginResult response = new MatchPluginResult();
        String entityKey = writeOffObject.getWFBillEntityName();
        String matchValue = "";
        // Only this bill entity contributes an org id; for any other entity the match value stays
        // empty, and getMatchFilter then returns null.
        if ("tdm_recording_voucher_new".equals(entityKey)) {
            Object org = writeOffObject.getWriteOffBill().get("org");
            Long orgId;
            // The org field may hold either a bare id or a loaded org object, so both forms are
            // read.
            if (org instanceof Long) {
                orgId = (Long) org;
            } else {
                orgId = ((DynamicObject) org).getLong("id");
            }
            matchValue = orgId.toString();
        }
        response.setMatchValue(matchValue);
        response.setMatchName("ZPHX");
        response.setComparison("in");
        List<MatchPluginResult> list = Collections.singletonList(response);
        return list;
    }

    @Override
    public QFilter getMatchFilter(Object matchInValue, String mainEntity, String subEntryEntityName) {
        if (StringUtils.isNotBlank(matchInValue)) {
            Long orgId = Long.valueOf(matchInValue.toString());
            //允许跨组织核销
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "40", orgId);
            allToOrg.add(orgId);
            return new QFilter("taxorg", "in", allToOrg);
        }
        return null;
    }

    @Override
    public Boolean matchCompare(MatchPluginResult response, Object srcValue) {
        return Boolean.TRUE;
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        //核销类型
        return CommonUtils.getIdSet(1678334080959432704L);
    }


}
