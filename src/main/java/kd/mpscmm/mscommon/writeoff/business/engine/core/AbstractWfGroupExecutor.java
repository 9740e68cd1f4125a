/*
 * Runs the write-off steps shared by group executors; subclasses supply doExecute for a batch of
 * match groups. init must be called first, because every context, config and plugin lookup goes
 * through the stored type context. Subclasses resolve the match rule through getMatchRule and use
 * checkHintMatch to decide whether any matching should run. They then build queue groups and pass
 * them to doWriteOff, which hands them to a new WriteOffStrategyExecutor inside a trace span.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.vo.AbstractCondtionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.HintData;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.WriteOffStrategyExecutor;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

public abstract class AbstractWfGroupExecutor {
    private static final Log logger = LogFactory.getLog(AbstractWfGroupExecutor.class);

    /**
     * Defaults to TRUE and can only be changed by subclasses through the protected setter; nothing
     * in this class reads it apart from the getter.
     */
    private Boolean isMatchObj = Boolean.TRUE;

    /**
     * Stays null until init runs, and getTypeConfig would then throw a NullPointerException.
     */
    private WriteOffTypeContext typeContext;

    public void init(WriteOffTypeContext typeContext) {
        this.typeContext = typeContext;
    }

    public abstract void doExecute(List<WriteOffMatchGroup> matchGroups);

    /**
     * 校验hint匹配
     *
     * @param logInfo
     * @param wfMatchGroup
     * @param relationConfigs
     */
    protected boolean checkHintMatch(WriteOffNLogInfo logInfo, WriteOffMatchGroup wfMatchGroup, List<MatchRelationConfig> relationConfigs) {
        // 平台查询时，根据保存的hint数据进行过滤，如果没有，则使用框架查询逻辑重新执行。
        for (MatchRelationConfig config : relationConfigs) {
            Long matchId = config.getMatchId();
            WriteOffBillConfig targetConfig = getTypeConfig().getBillConf(config.getTargetBillTypeKey());
            // Saved hint data is keyed by the relation's match id and the target bill alias, and
            // is looked up only when the target bill config exists.
            HintData hintData = targetConfig == null ? null : getHolder().getHintDataLoader().getHintData(matchId, targetConfig.getBillAlias());
            // Returns on the first relation without a target config or hint data, so later
            // relations are not examined.
            if (targetConfig != null && hintData != null) {
                // A no-match hint logs status "B" and moves on to the next relation instead of
                // returning.
                if (hintData.isNoMatchData()) {
                    logInfo.setMatchLogsInfo(wfMatchGroup, Collections.emptyList(), config.getTargetBillType(), hintData.getConditionInfos(), "B");
                    logger.info(String.format("【%s】核销平台查询Hint匹配单据【%s】结果为空。",
                            getTypeConfig().getName(), targetConfig.getBillName()));
                } else {
                    // Copies the hint's track info onto the shared relation config;
                    // FlowWfGroupExecutor reads it later to decide whether to lock matched bills.
                    config.setTrackRelation(hintData.getTackInfo());
                    return true;
                }
            } else {
                return true;
            }

        }
        // Reached only when every relation had hint data marked as no-match, or when the list was
        // empty, so callers stop matching.
        return false;
    }

    /**
     * 获取匹配规则
     *
     * @param matchGroup 单据信息
     * @return
     */
    protected MatchRuleConfig getMatchRule(WriteOffMatchGroup matchGroup) {
        SchemeConfig schemeConfig = matchGroup.getSchemeConfig();
        // Looks up the rule by the scheme's match rule id together with its write-off type id.
        MatchRuleConfig matchRuleConfigById = getExecuteContext().getConfigManager()
                .getMatchRuleConfigById(schemeConfig.getMatchRuleId(), schemeConfig.getWriteOffTypeId());
        if (Objects.nonNull(matchRuleConfigById)) {
            return matchRuleConfigById;
        }
        // A missing rule throws instead of returning null, so callers need no null check.
        throw new KDBizException(EngineLang.matchRuleValidateFail());
    }

    /**
     * 过滤conditionConfig 条件
     *
     * @param condtionConfig 匹配条件配置
     * @param matchObjects
     * @return
     */
    protected List<WriteOffObject> filterWriteOffObject(AbstractCondtionConfig condtionConfig, List<WriteOffObject> matchObjects) {
        List<WriteOffObject> filterObjects = new ArrayList<>(16);
        for (WriteOffObject matchObject : matchObjects) {
            // Because of the short-circuit, the high condition is checked only on objects that
            // pass the basic one; matches go into a new list and the input list is not changed.
            boolean check = condtionConfig.checkCondtion(matchObject) && condtionConfig.checkHighCondtion(matchObject);
            if (check) {
                filterObjects.add(matchObject);
            }
        }
        return filterObjects;
    }

    protected WriteOffTypeContext getHolder() {
        return typeContext;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeContext.getTypeConfig();
    }

    protected WriteOffExecuteContext getExecuteContext() {
        return getHolder().getExecuteContext();
    }

    public Boolean getMatchObj() {
        return isMatchObj;
    }

    protected void setMatchObj(Boolean matchObj) {
        isMatchObj = matchObj;
    }

    public void doWriteOff(List<WriteOffQueueGroup> queueGroups) {
        if (queueGroups.isEmpty()) {
            return;
        }
        // Only the first queue group's scheme context config is used, so all groups in one call
        // are expected to share the same scheme.
        WriteOffMatchGroup group = queueGroups.get(0).getGroup();

        // The try-with-resources closes the trace span even when writeOff throws.
        try (TraceSpan trace = Tracer.create("WriteOff-StrategyExecutor", "writeOff")) {
            //生成执行方案
            WriteOffStrategyExecutor executor = new WriteOffStrategyExecutor(typeContext);
            executor.setSchemeContextConfig(group.getSchemeContextConfig());
            executor.writeOff(queueGroups);
        }
    }

}
