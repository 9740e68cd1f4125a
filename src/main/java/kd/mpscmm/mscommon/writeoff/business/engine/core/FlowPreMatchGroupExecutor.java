/*
 * Builds pre-match data for a batch of match groups without performing any write-off. For each
 * group it runs the filter plugin on the source objects and queries matching bills for every
 * relation through the inherited getMatchObjs, which also writes match logs. It then sorts the
 * participant queues and flattens each queued object into a map of bill fields. The result is
 * stored in the type context under the scheme id and the group key.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

import org.apache.commons.collections.CollectionUtils;

/**
 * 工作流预匹配执行器
 *
 */
public class FlowPreMatchGroupExecutor extends FlowWfGroupExecutor {

    /**
     * 操作核销
     *
     * @param matchGroups 核销分组
     */
    @Override
    public void doExecute(List<WriteOffMatchGroup> matchGroups) {
        // The first group supplies the bill config and match rule for the batch-wide filter plugin
        // call; the rule is fetched again for each group inside the loop.
        WriteOffMatchGroup wfMatchGroup = matchGroups.get(0);
        WriteOffBillConfig billTypeConfig = wfMatchGroup.getBillTypeConfig();
        MatchRuleConfig matchRule = getMatchRule(wfMatchGroup);
        String billAlias = billTypeConfig.getBillAlias();
        //批量设置匹配单据过滤条件
        getExecuteContext().getPluginFactory().createMatchPluginProxy(getTypeConfig(), matchRule).batchSetGroupMatchFilter(billAlias, matchGroups);
        for (WriteOffMatchGroup writeOffMatchGroup : matchGroups) {
            WriteOffQueueGroup queueGroup = new WriteOffQueueGroup(writeOffMatchGroup);
            WriteOffExecuteContext executeContext = getExecuteContext();
            //获取该核销过程的匹配规则(匹配方向)
            List<MatchRelationConfig> relationConfigs = getMatchRule(writeOffMatchGroup).getByPromoter(billTypeConfig.getBillAlias());
            //获取源单(生成预匹配预核销数据)
            List<WriteOffObject> writeOffObjects = writeOffMatchGroup.getWriteOffObjects();
            // 动作中过滤高级设置条件
            getExecuteContext().getPluginFactory().createFilterPluginProxy(getTypeConfig()).filterObjCondition(writeOffObjects);
            // A group left empty by the filter plugin records no pre-match data at all.
            if (CollectionUtils.isEmpty(writeOffObjects)) {
                continue;
            }

            //提交核销参与单据构建
            for (int i = 0; i < relationConfigs.size(); i++) {
                MatchRelationConfig relationConfig = relationConfigs.get(i);
                //查询匹配单据
                List<WriteOffObject> matchObjects = getMatchObjs(writeOffMatchGroup, relationConfig);
                queueGroup.createParticipantQueue(matchObjects);
            }

            //参与核销队列排序
            queueGroup.sort();
            // Writes the same flag on every pass, so setting it once per group is harmless.
            executeContext.addParam("isWriteLog", Boolean.TRUE);

            //记录每单的预匹配预核销数据
            addPreMatchData(queueGroup, writeOffMatchGroup, executeContext);
        }
    }

    /**
     * 获取预匹配预核销数据
     *
     * @param dispatcher
     * @param writeOffMatchGroup
     * @param executeContext
     */
    private void addPreMatchData(WriteOffQueueGroup dispatcher, WriteOffMatchGroup writeOffMatchGroup, WriteOffExecuteContext executeContext) {
        // Each candidate queue becomes one inner list, in queue order.
        List<IWriteOffQueue> candidateQueues = dispatcher.getCandidateQueues();
        List<List<Map<String, Object>>> preMatchResult = new ArrayList<>(16);
        for (IWriteOffQueue queue : candidateQueues) {
            //预匹配预核销数据分配到每个单据
            List<WriteOffObjectBase> writeOffObjectBases = queue.peekAll();
            List<Map<String, Object>> objMap = writeOffObjectBases.stream().map(n -> {
                Map<String, Object> map = new HashMap<>(8);
                map.put("matchbill",n.getWfBillEntity());
                map.put("matchobjbillno",n.getWfBillBillNo());
                map.put("matchobjtype","1");
                // The type is "0" when the object's own pk equals its write-off bill pk, for
                // example 100 and 100; with 100 and 200 it stays "1".
                if (n.getWriteOffBillPk().equals(n.getPkValue())) {
                    map.put("matchobjtype","0");
                }
                map.put("matchobjbillid",n.getPkValue());
                map.put("curmatchnum",n.getCurWriteOffNumber());
                map.put("matchnum",n.getWriteOffNumber());
                return map;
            }).collect(Collectors.toList());
            preMatchResult.add(objMap);
        }

        // The target type context is found by the group's type config id, not taken from this
        // executor's holder.
        WriteOffTypeContext typeContext = executeContext.getTypeContext(writeOffMatchGroup.getTypeConfig().getId());
        Map<String, List<List<Map<String, Object>>>> map = new HashMap<>(16);
        Long typeAndscheme = writeOffMatchGroup.getSchemeConfig().getId();
        map.put(writeOffMatchGroup.getGroupKey(), preMatchResult);
        // Results are keyed first by scheme config id, then by group key, so each group
        // contributes one entry.
        typeContext.addMatchParams(typeAndscheme, map);
    }
}
