/*
 * Matches and writes off a batch of match groups. The first group fixes the bill config, match
 * rule and relation list, and the hint check can end the call before anything is locked. All
 * promoter bills are locked together. Each group then gets a promoter queue plus one participant
 * queue per relation, and matched bills are locked as they are found. Only groups with at least
 * one match are sent to doWriteOff, which runs while the locks are still held. getMatchObjs runs
 * one matcher query, applies the filter plugin and logs the outcome.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.WriteOffBillMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.lock.BizLockUtils;
import kd.mpscmm.mscommon.writeoff.common.lock.BizLocker;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

import org.apache.commons.collections.CollectionUtils;

/**
 * 工作流匹配执行器
 *
 */
public class FlowWfGroupExecutor extends AbstractWfGroupExecutor {

    /**
     * 操作核销
     *
     * @param matchGroups 核销分组
     */
    @Override
    public void doExecute(List<WriteOffMatchGroup> matchGroups) {

        // One log object for the executor's type is shared by the hint check and the locker.
        WriteOffNLogInfo logInfo = getExecuteContext().getWriteOffLogByTypeId(getTypeConfig().getId());

        WriteOffMatchGroup wfMatchGroup = matchGroups.get(0);

        WriteOffBillConfig billTypeConfig = wfMatchGroup.getBillTypeConfig();
        MatchRuleConfig matchRule = getMatchRule(wfMatchGroup);
        String billAlias = billTypeConfig.getBillAlias();
        //批量设置匹配单据过滤条件
        getExecuteContext().getPluginFactory()
                .createMatchPluginProxy(getTypeConfig(), matchRule)
                .batchSetGroupMatchFilter(billAlias, matchGroups);

        List<MatchRelationConfig> relationConfigs = matchRule.getByPromoter(billAlias);

        // A false result returns before any lock is taken or any match query is run.
        if (!checkHintMatch(logInfo, wfMatchGroup, relationConfigs)) {
            return;
        }

        // Promoter objects are collected before the filter plugin runs, so the lock also covers
        // objects that are filtered out later.
        List<WriteOffObject> allObjs = new ArrayList<>(16);
        for (WriteOffMatchGroup writeOffMatchGroup : matchGroups) {
            allObjs.addAll(writeOffMatchGroup.getWriteOffObjects());
        }
        //锁定发起单据
        try (BizLocker locker = BizLocker.create(BizLockUtils.getLockWfBill(allObjs, true), logInfo, getExecuteContext().getWfParam().isNetCtr())) {
            List<WriteOffQueueGroup> queues = new ArrayList<>(16);
            //匹配核销单据
            try (TraceSpan trace = Tracer.create("WriteOff-Matcher", "executeMatch")) {
                for (WriteOffMatchGroup writeOffMatchGroup : matchGroups) {
                    WriteOffQueueGroup queueGroup = new WriteOffQueueGroup(writeOffMatchGroup);
                    //获取源单
                    List<WriteOffObject> writeOffObjects = writeOffMatchGroup.getWriteOffObjects();
                    // 动作中过滤高级设置条件
                    getExecuteContext().getPluginFactory().createFilterPluginProxy(getTypeConfig()).filterObjCondition(writeOffObjects);
                    if (CollectionUtils.isEmpty(writeOffObjects)) {
                        continue;
                    }

                    //生成发起单据队列
                    queueGroup.createPromoterQueue(writeOffObjects);
                    boolean isMatched = false;
                    for (int i = 0; i < relationConfigs.size(); i++) {
                        MatchRelationConfig relationConfig = relationConfigs.get(i);
                        //查询匹配单据
                        List<WriteOffObject> matchObjects = getMatchObjs(writeOffMatchGroup, relationConfig);
                        if (CollectionUtils.isNotEmpty(matchObjects)) {
                            isMatched = true;
                            // Matched bills are locked unless the relation's track relation is
                            // "trackup" or the type's writeofftype field is "B".
                            if (!"trackup".equals(relationConfig.getTrackRelation()) && !"B".equals(writeOffMatchGroup.getTypeConfig().getObj().getString("writeofftype"))) {
                                // 锁匹配单据
                                locker.doLock(BizLockUtils.getLockWfBill(matchObjects, false));
                            }
                        }
                        // An empty result still adds a queue, so there is one participant queue
                        // per relation, in relation order.
                        queueGroup.createParticipantQueue(matchObjects);
                    }

                    // A group whose relations all came back empty is left out of the write-off.
                    if (isMatched) {
                        //参与核销队列排序
                        queueGroup.sort();
                        queues.add(queueGroup);
                    }

                }
            }
            // Write-off runs outside the matcher trace span but inside the locker block.
            if (!queues.isEmpty()) {
                //对队列进行核销
                doWriteOff(queues);
            }
        }
    }


    /**
     * 查询匹配单据并记录匹配日志
     *
     * @param relationConfig  匹配关系
     * @param writeOffMatchGroup 核销分组
     * @return
     */
    protected List<WriteOffObject> getMatchObjs(WriteOffMatchGroup writeOffMatchGroup, MatchRelationConfig relationConfig) {

        // A new matcher is created for each group and relation pair, and its condition info and
        // QFilter are read back for logging.
        WriteOffBillMatcher writeOffBillMatcher = WriteOffBillMatcher.create(writeOffMatchGroup, relationConfig, getExecuteContext(), getHolder());
        //查询匹配单据
        List<WriteOffObject> matchObjects = writeOffBillMatcher.executeMatch();
        List<WriteOffMatchConditionInfo> matchchCondition = writeOffBillMatcher.getWriteOffMatchConditionInfos();
        WriteOffNLogInfo logInfo = getExecuteContext().getWriteOffLogByTypeId(writeOffMatchGroup.getTypeConfig().getId());
        // The failure text is built every time but is only used on the two empty paths.
        String failInfo = EngineLang.matchBillFail(writeOffMatchGroup, relationConfig);
        //匹配单据为空
        if (matchObjects.isEmpty()) {
            // The failure is attached to the promoter objects, not to the match objects.
            getExecuteContext().getExecuteInfo().addInfo(writeOffMatchGroup.getWriteOffObjects(), failInfo);
            logInfo.setMatchLogsInfo(writeOffMatchGroup, matchObjects, relationConfig, matchchCondition, writeOffBillMatcher.getMatchConditionQFilter(), "B");
            return matchObjects;
        }
        // 匹配单据插件过滤
        getExecuteContext().getPluginFactory().createFilterPluginProxy(getTypeConfig()).filterObjCondition(matchObjects);
        if (matchObjects.isEmpty()) {
            getExecuteContext().getExecuteInfo().addInfo(writeOffMatchGroup.getWriteOffObjects(), failInfo);
            logInfo.setMatchLogsInfo(writeOffMatchGroup, matchObjects, relationConfig, matchchCondition, writeOffBillMatcher.getMatchConditionQFilter(), "C");
            return matchObjects;
        }
        logInfo.setMatchLogsInfo(writeOffMatchGroup, matchObjects, relationConfig, matchchCondition, writeOffBillMatcher.getMatchConditionQFilter(), "A");
        // The same list is returned on every path, so callers must check for empty results
        // themselves.
        return matchObjects;
    }


}
