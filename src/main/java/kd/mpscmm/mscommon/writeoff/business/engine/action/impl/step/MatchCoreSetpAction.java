/*
 * Runs the core write-off once per scheme. Match groups are bucketed by scheme id, in the order in
 * which each scheme first appears. Before each bucket, the context's "canwriteoff" match param is
 * set to true. The shared group executor is then initialised with the context and run on the
 * bucket. "ismatch" is set to true whenever the executor reports a match.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import java.util.LinkedHashMap;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * 核销核心流程
 *
 */
public class MatchCoreSetpAction extends AbstractWriteOffStepAction {

    /**
     * One executor serves every bucket. It is re-initialised before each bucket runs.
     */
    private AbstractWfGroupExecutor wfGroupExecutor;

    public MatchCoreSetpAction(AbstractWfGroupExecutor wfGroupExecutor) {
        this.wfGroupExecutor = wfGroupExecutor;
    }

    @Override
    protected void doAction() {
        // 1、获取所有核销分组
        WriteOffTypeContext executeContext = getExecuteContext();
        List<WriteOffMatchGroup> allWriteOffGourps = executeContext.getMatchGroup();
        // 2、按核销方案对所有核销组进行分类
        LinkedHashMap<String, List<WriteOffMatchGroup>> sortByFlows = sortByFlows(allWriteOffGourps);
        for (List<WriteOffMatchGroup> writeOffMatchGroup : sortByFlows.values()) {
            doWriteOff(writeOffMatchGroup);
        }

    }

    private LinkedHashMap<String, List<WriteOffMatchGroup>>
        sortByFlows(List<WriteOffMatchGroup> allWriteOffGourps) {
        // A LinkedHashMap keeps the buckets in first-seen order, so schemes run in the order their
        // groups arrive.
        LinkedHashMap<String, List<WriteOffMatchGroup>> sortedMap = new LinkedHashMap<>();
        for (WriteOffMatchGroup writeOffMatchGroup : allWriteOffGourps) {
            StringBuilder key = new StringBuilder();
            SchemeConfig schemeConfig = writeOffMatchGroup.getSchemeConfig();
            // Groups without a scheme get the empty key, so all of them land in one bucket.
            if (schemeConfig != null) {
                key.append(schemeConfig.getId());
            }
            MapUtils.mapGetListValue(sortedMap, key.toString()).add(writeOffMatchGroup);
        }
        return sortedMap;
    }

    private void doWriteOff(List<WriteOffMatchGroup> matchGroups) {
        // Buckets produced by sortByFlows always contain at least one group.
        WriteOffMatchGroup fristGroup = matchGroups.get(0);
        // 分组简单属性信息
        SchemeConfig schemeConfig = fristGroup.getSchemeConfig();

        log.info("核销平台执行核销方案"+(schemeConfig == null ? "" : schemeConfig.getName()));
        if (matchGroups.isEmpty()) {
            return;
        }
        // 默认可核销为真
        getExecuteContext().addMatchParams("canwriteoff", true);

        wfGroupExecutor.init(this.getExecuteContext());
        wfGroupExecutor.doExecute(matchGroups);
        if (wfGroupExecutor.getMatchObj()){
            getExecuteContext().addMatchParams("ismatch", true);
        }

    }

}
