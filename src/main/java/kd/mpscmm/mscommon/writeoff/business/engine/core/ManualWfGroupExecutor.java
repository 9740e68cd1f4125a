/*
 * Runs a manual write-off over a list of match groups. When the scheme has match conditions, it
 * first lets the match plugin set filters on every group and checks the first group with
 * checkHintMatch, stopping early if that check fails. It then locks the write-off objects of all
 * groups together and, inside a trace span, builds one WriteOffQueueGroup per group. Each queue
 * group gets a promoter queue from the group's filtered objects and participant queues from the
 * context's manual groups. Participants are taken whole when there are no conditions, or matched
 * rule by rule otherwise. All finished queue groups go to doWriteOff while the lock is still held.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.WriteOffBillMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.lock.BizLockUtils;
import kd.mpscmm.mscommon.writeoff.common.lock.BizLocker;

import org.apache.commons.collections.CollectionUtils;

/**
 * 单据核销分组(手工)
 *
 */
public class ManualWfGroupExecutor extends AbstractWfGroupExecutor {

    /**
     * 执行方案
     *
     * @param matchGroups 匹配分组
     */
    @Override
    public void doExecute(List<WriteOffMatchGroup> matchGroups) {
        //核销日志信息
        WriteOffNLogInfo logInfo = getExecuteContext().getWriteOffLogByTypeId(getTypeConfig().getId());

        //是否设置了初步条件过滤
        WriteOffMatchGroup wfMatchGroup = matchGroups.get(0);
        // Only the first group is inspected, and its scheme config decides the path for the whole
        // list. matchGroups must therefore be non-empty, or get(0) throws.
        if (!wfMatchGroup.getSchemeConfig().isNoCondition()) {

            WriteOffBillConfig billTypeConfig = wfMatchGroup.getBillTypeConfig();
            MatchRuleConfig matchRule = getMatchRule(wfMatchGroup);
            String billAlias = billTypeConfig.getBillAlias();
            // The match plugin sets the group filters on all groups in one batch, keyed by the
            // promoter bill alias, before the hint check reads them.
            getExecuteContext().getPluginFactory().createMatchPluginProxy(getTypeConfig(), matchRule)
                    .batchSetGroupMatchFilter(billAlias, matchGroups);
            List<MatchRelationConfig> relationConfigs = matchRule.getByPromoter(billAlias);

            // 单据逐一匹配
            if (!checkHintMatch(logInfo, wfMatchGroup, relationConfigs)) {
                // A failed hint check ends the run before any lock is taken or any queue is built.
                return;
            }
        }

        // Objects from every group are gathered so that one lock call covers all bills of this
        // run.
        List<WriteOffObject> allObjs = new ArrayList<>(16);
        for (WriteOffMatchGroup writeOffMatchGroup : matchGroups) {
            allObjs.addAll(writeOffMatchGroup.getWriteOffObjects());
        }

        //对核销单据加锁
        try (BizLocker ignored = BizLocker.create(BizLockUtils.getLockWfBill(allObjs, false), logInfo, this.getExecuteContext().getWfParam().isNetCtr())) {
            //生成缓存组
            List<WriteOffQueueGroup> queues = new ArrayList<>(16);
            String tracePoint = "executeManualMatch";
            try (TraceSpan persist = Tracer.create("WriteOff-Matcher", tracePoint)) {
                //执行匹配
                for (WriteOffMatchGroup writeOffMatchGroup : matchGroups) {
                    WriteOffQueueGroup queueGroup = new WriteOffQueueGroup(writeOffMatchGroup);
                    List<WriteOffObject> writeOffObjects = writeOffMatchGroup.getWriteOffObjects();
                    // The emptiness check below reads the same list after the filter plugin has
                    // run on it. Groups left empty are skipped, so createPromoterQueue, which
                    // throws on an empty list, is not reached with one.
                    getExecuteContext().getPluginFactory().createFilterPluginProxy(getTypeConfig()).filterObjCondition(writeOffObjects);
                    if (CollectionUtils.isEmpty(writeOffObjects)) {
                        continue;
                    }
                    //创建主体队列
                    queueGroup.createPromoterQueue(writeOffObjects);

                    //创建参与队列
                    List<WriteOffManualGroup> manualGroups = getExecuteContext().getWriteOffManualGroups();
                    // If some participant cannot be matched, the match flag is set to false and
                    // only this group is dropped. Later groups are still processed.
                    if (!createParticipantQueues(queueGroup, manualGroups)) {
                        // 匹配不到参与单据
                        setMatchObj(Boolean.FALSE);
                        continue;
                    }
                    //缓存组排序
                    queueGroup.sort();

                    // Only groups that have both a promoter queue and their participant queues
                    // reach doWriteOff.
                    queues.add(queueGroup);
                }
            }
            // doWriteOff runs inside the locker's try-with-resources, so the locker is closed only
            // after write-off returns or throws.
            doWriteOff(queues);
        }
    }

    /**
     * 创建参与队列
     */
    private boolean createParticipantQueues(WriteOffQueueGroup dispatcher, List<WriteOffManualGroup> manualGroups) {
        //方案配置
        SchemeConfig schemeConfig = dispatcher.getGroup().getSchemeConfig();
        //无匹配规则
        if (schemeConfig.isNoCondition()) {
            // Without rules, every manual group becomes a participant queue, so this branch always
            // reports success.
            noConditionMatchQueue(dispatcher, manualGroups);
            return true;
        } else {
            //存在匹配规则
            return createMatchQueue(dispatcher, manualGroups);
        }
    }

    /**
     * 无匹配规则的队列
     */
    protected void noConditionMatchQueue(WriteOffQueueGroup dispatcher, List<WriteOffManualGroup> manualGroups) {
        // The manual groups are shared from the context and are re-initialised for each match
        // group with that group's single flag. A manual group with no objects still yields an
        // empty participant queue.
        WriteOffMatchGroup writeOffMatchGroup = dispatcher.getGroup();
        for (int i = 0; i < manualGroups.size(); i++) {
            WriteOffManualGroup writeOffManualGroup = manualGroups.get(i);
            writeOffManualGroup.initWriteOffObject(writeOffMatchGroup.getSchemeContextConfig().isSingle());
            List<WriteOffObject> writeOffObjects = writeOffManualGroup.getWriteOffObjects();
            //创建核销队列以及候选队列
            dispatcher.createParticipantQueue(writeOffObjects);
        }
    }

    /**
     * 有匹配规则的队列
     */
    protected boolean createMatchQueue(WriteOffQueueGroup dispatcher, List<WriteOffManualGroup> manualGroups) {
        WriteOffMatchGroup writeOffMatchGroup = dispatcher.getGroup();
        WriteOffBillConfig billTypeConfig = writeOffMatchGroup.getBillTypeConfig();
        List<MatchRelationConfig> relationConfigs = getMatchRule(writeOffMatchGroup).getByPromoter(billTypeConfig.getBillAlias());
        WriteOffNLogInfo logInfo = getExecuteContext().getWriteOffLogByTypeId(writeOffMatchGroup.getTypeConfig().getId());
        //遍历匹配规则
        for (int i = 0; i < relationConfigs.size(); i++) {
            // Each relation rule produces one participant queue, in rule order. The first rule
            // that cannot be satisfied returns false, and the caller then drops the whole group,
            // including any queues already added.
            MatchRelationConfig matchRelationConfig = relationConfigs.get(i);

            String targetBillTypeKey = matchRelationConfig.getTargetBillTypeKey();

            // The participant for a rule is the manual group whose bill alias equals the rule's
            // target bill type key. If several match, only the first is used.
            WriteOffManualGroup group = manualGroups.stream()
                    .filter(manualGroup -> targetBillTypeKey.equals(manualGroup.getBillTypeConfig().getBillAlias()))
                    .findFirst().orElse(null);
            if (group == null) {
                return false;
            }
            // The matcher is narrowed by the manual group's filter and its main field value map
            // before executeMatch runs.
            WriteOffBillMatcher writeOffBillMatcher = WriteOffBillMatcher.create(writeOffMatchGroup, matchRelationConfig, getExecuteContext(), getHolder());
            // 匹配前设置过滤过滤条件
            writeOffBillMatcher.addFilters(group.getFilter());
            writeOffBillMatcher.setCurMainFieldValueMap(group.getCurMainFieldValueMap());
            List<WriteOffObject> matchObjects = writeOffBillMatcher.executeMatch();
            List<WriteOffMatchConditionInfo> matchchCondition = writeOffBillMatcher.getWriteOffMatchConditionInfos();
            if (CollectionUtils.isEmpty(matchObjects)) {
                // The log code records the outcome: "B" when the matcher found nothing, "C" when
                // the filter plugin removed every match, and "A" when matches remain.
                logInfo.setMatchLogsInfo(writeOffMatchGroup, matchObjects, matchRelationConfig, matchchCondition, writeOffBillMatcher.getMatchConditionQFilter(), "B");
                return false;
            }
            //过滤匹配结果
            getExecuteContext().getPluginFactory().createFilterPluginProxy(getTypeConfig()).filterObjCondition(matchObjects);
            if (CollectionUtils.isEmpty(matchObjects)) {
                logInfo.setMatchLogsInfo(writeOffMatchGroup, matchObjects, matchRelationConfig, matchchCondition, writeOffBillMatcher.getMatchConditionQFilter(), "C");
                return false;
            }
            logInfo.setMatchLogsInfo(writeOffMatchGroup, matchObjects, matchRelationConfig, matchchCondition, writeOffBillMatcher.getMatchConditionQFilter(), "A");
            //创建核销队列以及候选队列
            dispatcher.createParticipantQueue(matchObjects);
        }
        // Returns true only when every rule left non-empty matches. An empty rule list also
        // returns true, but adds no participant queues.
        return true;
    }
}
