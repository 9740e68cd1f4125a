/*
 * Carries a scheme-match request: the chosen scheme ids, plus a map that addMatchInfo fills from
 * each source bill number to the set of target bill numbers matched with it.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

public class SchemeMatchReqParam extends FlowWriteOffReqParam{

    private List<Long> schemes;

    private Map<Object, Set<Object>> matchInfoList = new HashMap<>(16);

    public SchemeMatchReqParam(List<Long> schemes, String reqbillEntity, List<Object> reqbillIds) {
        // The parent receives the fixed request kind "schemematch" along with the requesting
        // entity and bill ids.
        super(reqbillEntity, reqbillIds, "schemematch");
        this.schemes = schemes;
    }

    public List<Long> getSchemes() {
        return schemes;
    }

    public Map<Object, Set<Object>> getMatchInfoList() {
        return matchInfoList;
    }

    public void addMatchInfo(List<WriteOffObject> writeOffObjects, List<DynamicObject> matchObjects){
        Set<Object> srcIds = new HashSet<>(16);
        for(WriteOffObject writeOffObject : writeOffObjects){
            srcIds.add(writeOffObject.getValue("billno"));
        }
        Set<Object> targetIds = new HashSet<>(16);
        for(DynamicObject targetObj : matchObjects){
            targetIds.add(targetObj.get("billno"));
        }
        //数据填充
        for(Object srcId : srcIds){
            Set<Object> matchInfos = MapUtils.mapGetSetValue(matchInfoList, srcId);
            matchInfos.addAll(targetIds);
        }
    }
}
