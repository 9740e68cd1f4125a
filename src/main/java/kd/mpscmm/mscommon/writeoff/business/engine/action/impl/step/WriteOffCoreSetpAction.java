/*
 * Runs the core write-off step by handing the context's match groups to an injected group
 * executor. When the workflow context marks the write-off as flow-driven, groups are sorted by
 * workflow priority and scheme. They are then bucketed by scheme id and workflow object id, and
 * each bucket is executed in turn. Otherwise all groups go through a single execution. For
 * red-blue write-off, objects are also indexed per bill alias and registered on the context when
 * exactly two aliases appear.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextFlowConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * 核销核心
 */
public class WriteOffCoreSetpAction extends AbstractWriteOffStepAction {

    /**
     * The same executor instance is reused for every bucket; init is called with the current
     * context before each doExecute.
     */
    private AbstractWfGroupExecutor wfGroupExecutor;

    public WriteOffCoreSetpAction(AbstractWfGroupExecutor wfGroupExecutor) {
        this.wfGroupExecutor = wfGroupExecutor;
    }

    @Override
    protected void doAction() {
        WriteOffTypeContext executeContext = (WriteOffTypeContext)getExecuteContext();
        List<WriteOffMatchGroup> allWriteOffGourps = executeContext.getMatchGroup();
        // 一组一组执行核销，判断是否启动流程
        if (getWFExecuteContext().isFlowWriteOff()) {
            // The list returned by getMatchGroup is sorted in place here, so its order changes as
            // a side effect.
            LinkedHashMap<String, List<WriteOffMatchGroup>> sortByFlows = sortByFlows(allWriteOffGourps);
            boolean isWBWf = getExecuteContext().getTypeConfig().isRBWriteOff();
            if (isWBWf) {
                Map<String, Map<Object, WriteOffObject>> billToObjs = sortByBillConfig(allWriteOffGourps);
                // Objects are registered only when the groups span exactly two bill aliases, which
                // the log message describes as red and blue bills together; one alias or three
                // leave the context unchanged.
                if (billToObjs != null && billToObjs.size() == 2) {
                    log.info("核销平台：红蓝核销——红单和蓝单一起触发核销且可能相互核销");
                    executeContext.addRedBuleSrcObject(billToObjs);
                }
            }
            for (List<WriteOffMatchGroup> writeOffMatchGroup : sortByFlows.values()) {
                doWriteOff(writeOffMatchGroup);
            }
        } else {
            doWriteOff(allWriteOffGourps);
        }
    }

    private Map<String, Map<Object, WriteOffObject>> sortByBillConfig(List<WriteOffMatchGroup> allWriteOffGourps) {
        Map<String, Map<Object, WriteOffObject>> result = new HashMap<>(16);
        for (WriteOffMatchGroup group : allWriteOffGourps) {
            String billAlias = group.getBillTypeConfig().getBillAlias();
            Map<Object, WriteOffObject> idToObj = MapUtils.mapGetMapValue(result, billAlias);
            List<WriteOffObject> writeOffObjects = group.getWriteOffObjects();
            for (WriteOffObject writeOffObject : writeOffObjects) {
                // Objects are keyed by primary key, so an object found in several groups of the
                // same alias is kept once, with the later group's instance winning.
                idToObj.put(writeOffObject.getWriteOffObjectPk(), writeOffObject);
            }
        }
        return result;
    }

    private LinkedHashMap<String, List<WriteOffMatchGroup>> sortByFlows(List<WriteOffMatchGroup> allWriteOffGourps) {
        allWriteOffGourps.sort((o1, o2) -> {
            WorkflowBillOperateConfig wfFlowConfig1 = o1.getWfFlowConfig();
            WorkflowBillOperateConfig wfFlowConfig2 = o2.getWfFlowConfig();
            // A group with no workflow config is placed before one that has a config.
            if (wfFlowConfig1 == null) {
                return -1;
            }
            if (wfFlowConfig2 == null) {
                return 1;
            }
            Integer seq1 = wfFlowConfig1.getObj().getInt("seq");
            Integer seq2 = wfFlowConfig2.getObj().getInt("seq");
            if (Integer.compare(seq1, seq2) != 0) {
                // A lower seq runs first; for example, seq 1 against seq 3 returns -2.
                return seq1 - seq2;
            } else {
                // 优先级相同，根据方案排序，方案在前面的触发流程，若相同也无所谓
                SchemeConfig schemeConfig1 = o1.getSchemeConfig();
                SchemeConfig schemeConfig2 = o2.getSchemeConfig();
                // Ties are broken by the scheme list on the first group's workflow config.
                // Whichever group's scheme id appears earlier in that list comes first, and if
                // neither appears the two are equal.
                for (SchemeContextFlowConfig configs : wfFlowConfig1.getSchemeContextConfigs()) {
                    if (schemeConfig1.getId().equals(configs.getSchemeId())) {
                        return -1;
                    } else if (schemeConfig2.getId().equals(configs.getSchemeId())) {
                        return 1;
                    }
                }
                return 0;
            }
        });
        LinkedHashMap<String, List<WriteOffMatchGroup>> sortedMap = new LinkedHashMap<>();
        for (WriteOffMatchGroup writeOffMatchGroup : allWriteOffGourps) {
            // The key has the form "schemeId-workflowObjId" with an empty side when either is
            // null; for example, scheme 100 with no workflow gives "100-". Because LinkedHashMap
            // keeps insertion order, buckets run in the sorted order of their first group.
            StringBuilder key = new StringBuilder();
            // 判断方案，不相同的方案隔开执行
            SchemeConfig schemeConfig = writeOffMatchGroup.getSchemeConfig();
            if (schemeConfig != null) {
                key.append(schemeConfig.getId());
            }
            key.append("-");
            WorkflowBillOperateConfig wfFlowConfig = writeOffMatchGroup.getWfFlowConfig();
            if (wfFlowConfig != null) {
                key.append(wfFlowConfig.getObjId());
            }
            MapUtils.mapGetListValue(sortedMap, key.toString()).add(writeOffMatchGroup);
        }
        return sortedMap;
    }

    private void doWriteOff(List<WriteOffMatchGroup> matchGroups) {
        if (!matchGroups.isEmpty() && matchGroups.get(0).getSchemeConfig() != null) {
            log.info("核销平台执行核销方案" + matchGroups.get(0).getSchemeConfig().getName());
        }
        filterMatchGroups(matchGroups);
        // An empty list is skipped unless the context is in single mode, in which case the
        // executor still runs with no groups.
        if (matchGroups.isEmpty() && !getWFExecuteContext().isSingle()) {
            return;
        }
        // canwriteoff is set before execution, and ismatch is set only when the executor reports a
        // match. ismatch is never reset here, so once one bucket matches it stays true for later
        // buckets.
        getExecuteContext().addMatchParams("canwriteoff", true);
        wfGroupExecutor.init(getExecuteContext());
        wfGroupExecutor.doExecute(matchGroups);
        if (wfGroupExecutor.getMatchObj()) {
            getExecuteContext().addMatchParams("ismatch", true);
        }
    }

    private void filterMatchGroups(List<WriteOffMatchGroup> matchGroups) {
        Iterator<WriteOffMatchGroup> iterator = matchGroups.iterator();
        while (iterator.hasNext()) {
            WriteOffMatchGroup matchGroup = iterator.next();
            // filter acts on each group itself; the iterator removes nothing, so the list keeps
            // its size.
            matchGroup.filter();
        }
    }
}
