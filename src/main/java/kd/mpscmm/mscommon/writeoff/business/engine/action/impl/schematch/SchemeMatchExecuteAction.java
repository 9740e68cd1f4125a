/*
 * Runs the write-off for the match groups that the grouping step stored on the execute context. It
 * buckets those groups by the id of each group's type config. For each type it attaches that
 * type's groups to the type context and runs a fresh two-step pipeline through ActionProcessor:
 * first the target bill query, then core matching with a SchemeMatchWfGroupExecutor. After each
 * type it clears the hint data loader's cache before the next type starts.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.schematch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.ActionProcessor;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.HintQueryBillSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.MatchCoreSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.SchemeMatchWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * 方案匹配的核销执行Action
 * <p/>
 */
public class SchemeMatchExecuteAction extends AbstractWriteOffAction {

    
    @Override
    protected void doAction() {
        // 1、存在方案分组时，直接进行核销
        Map<Long, List<WriteOffMatchGroup>> typeToScheme = this.getTypeToScheme();
        this.doGoupeWriteOff(typeToScheme);
    }
    
    private Map<Long, List<WriteOffMatchGroup>> getTypeToScheme() {
        // Despite its name, getMatchGroupMap returns a flat list here, so the grouping by type is
        // rebuilt in this method.
        List<WriteOffMatchGroup> groupMap = ((WriteOffExecuteContext) this.getExecuteContext()).getMatchGroupMap();
        Map<Long, List<WriteOffMatchGroup>> tsMatchGroup = new HashMap<>(16);
        for (WriteOffMatchGroup group : groupMap) {
            Long typeId = group.getTypeConfig().getId();
            MapUtils.mapGetListValue(tsMatchGroup, typeId).add(group);
        }
        return tsMatchGroup;
    }



    /**
     *  按照核销类别分组执行核销
     * @param typeToScheme 类别分组的匹配结果
     */
    private void doGoupeWriteOff(Map<Long, List<WriteOffMatchGroup>> typeToScheme) {
        for (Map.Entry<Long,List<WriteOffMatchGroup>> entrySet : typeToScheme.entrySet()) {
            // Every type id found among the groups must have a type context, because the result is
            // dereferenced below without a check.
            WriteOffTypeContext typeContext = this.getExecuteContext().getTypeContext(entrySet.getKey());
            List<WriteOffMatchGroup> groups = entrySet.getValue();
            // The step actions receive only typeContext, so this type's groups are attached to it
            // before the processor runs.
            typeContext.setMatchGroup(groups);
            // A new list of step instances is built for each type, so no step object is shared
            // between types.
            List<AbstractWriteOffStepAction> actions = this.getSetpActions();
            log.info("核销平台执行核销——核销类别：【"+typeContext.getTypeConfig().getName()+"】开始");
            new ActionProcessor<AbstractWriteOffStepAction, WriteOffTypeContext>(actions).doProcess(typeContext);
            // Clearing after each type keeps hint data loaded for one type from being seen while
            // the next type runs.
            typeContext.getHintDataLoader().clearCachedData();
            log.info("核销平台执行核销——核销类别：【"+typeContext.getTypeConfig().getName()+"】结束");
        }

    }


    /**
     * 获取核销Setp-Action列表
     * @return
     */
    private List<AbstractWriteOffStepAction> getSetpActions() {
        // The target-bill query step is added before the matching step, and the processor runs
        // them in list order.
        List<AbstractWriteOffStepAction> actions = new ArrayList<>();
        // 目标单据查询
        actions.add(new HintQueryBillSetpAction());
        // 进行核销
        actions.add(new MatchCoreSetpAction(new SchemeMatchWfGroupExecutor()));
        return actions;
    }

}
