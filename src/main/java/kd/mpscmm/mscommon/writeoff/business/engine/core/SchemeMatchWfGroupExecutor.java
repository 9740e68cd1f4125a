/*
 * Collects match results for a scheme-match request instead of writing anything off. Once
 * checkHintMatch passes for the promoter rules of the first group, each group's objects go through
 * the filter plugin. For each relation rule, a matcher is then created and any non-empty result is
 * added to the SchemeMatchReqParam. No lock is taken and no queue group is built.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.WriteOffBillMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.SchemeMatchReqParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * 核销分组(方案匹配)
 *
 */
public class SchemeMatchWfGroupExecutor extends AbstractWfGroupExecutor {


    /**
     * 执行方案
     */
    @Override
    public void doExecute(List<WriteOffMatchGroup> matchGroups) {
        // The context's request parameter must be a SchemeMatchReqParam, or this cast throws
        // ClassCastException.
        SchemeMatchReqParam reqParam = (SchemeMatchReqParam) getExecuteContext().getReqParam();
        //核销日志信息
        WriteOffNLogInfo logInfo = getExecuteContext().getWriteOffLogByTypeId(getTypeConfig().getId());

        //检查匹配
        WriteOffMatchGroup wfMatchGroup = matchGroups.get(0);
        WriteOffBillConfig billTypeConfig = wfMatchGroup.getBillTypeConfig();
        // Rules are read once from the first group's bill alias and reused for every group in the
        // list.
        List<MatchRelationConfig> relationConfigs = getMatchRule(wfMatchGroup).getByPromoter(billTypeConfig.getBillAlias());
        //单据逐一匹配
        if (!checkHintMatch(logInfo, wfMatchGroup, relationConfigs)) {
            return;
        }

        //执行匹配
        String tracePoint = "executeMatch";
        try (TraceSpan persist = Tracer.create("WriteOff-Matcher", tracePoint)) {
            for (WriteOffMatchGroup writeOffMatchGroup : matchGroups) {
                List<WriteOffObject> writeOffObjects = writeOffMatchGroup.getWriteOffObjects();
                getExecuteContext().getPluginFactory().createFilterPluginProxy(getTypeConfig()).filterObjCondition(writeOffObjects);
                if (CollectionUtils.isEmpty(writeOffObjects)) {
                    continue;
                }
                for (int i = 0; i < relationConfigs.size(); i++) {
                    MatchRelationConfig relationConfig = relationConfigs.get(i);
                    WriteOffBillMatcher writeOffBillMatcher = WriteOffBillMatcher.create(writeOffMatchGroup, relationConfig, getExecuteContext(), getHolder());
                    List<DynamicObject> matchObjects = writeOffBillMatcher.getMatchResult();
                    if (matchObjects != null && !matchObjects.isEmpty()) {
                        // Each non-empty rule result is stored against the group's whole filtered
                        // object list. A group matching two rules therefore adds two entries with
                        // the same object list.
                        reqParam.addMatchInfo(writeOffObjects, matchObjects);
                    }
                }
            }
        }
    }
}
