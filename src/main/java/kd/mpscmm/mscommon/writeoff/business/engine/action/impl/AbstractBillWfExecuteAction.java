/*
 * Runs the write-off on already matched groups one write-off type at a time, then saves the
 * resulting logs. doAction splits the context's match groups by type id and orders the type ids by
 * configured priority. For each type it hands that type's groups to the type context and runs a
 * fixed chain of four step actions on it. Logs are read from the shared WriteOffExecuteContext
 * after all types finish. Errors route through handleException, which persists the context's error
 * logs together with the exception, and subclasses only supply the group executor used by the core
 * step.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.ActionProcessor;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.HintQueryBillSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.UpdateWriteOffNumberSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.WriteBackBillSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.WriteOffCoreSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 按账单分组执行类，执行前默认账单根据核销方案分组
 */
public abstract class AbstractBillWfExecuteAction extends AbstractWriteOffAction {

    private static final Log logger = LogFactory.getLog(AbstractBillWfExecuteAction.class);

    @Override
    protected void doAction() {
        // 获取核销类别与核销方案的映射关系
        Map<Long, List<WriteOffMatchGroup>> typeToScheme = getTypeToScheme();

        // 获取核销类别排序
        List<Long> writeOffType = sortWriteOffType(typeToScheme.keySet());

        // 按核销类别分组处理
        doGoupeWriteOff(typeToScheme, writeOffType);

        // 上下文参数为true时不保存日志
        Boolean param = (Boolean)this.getExecuteContext().getParam("isWriteLog");
        // A true isWriteLog parameter skips both saving the logs and calling the log view plugins;
        // a missing or false value lets both run.
        if (param != null && param) {
            return;
        }

        // 保存日志
        List<WriteOffNLogInfo> logs = ((WriteOffExecuteContext)this.getExecuteContext()).getLogs();
        WriteOffLogHelper.saveLogs(logs);
        // Each log gets a plugin proxy built from its own type config. The try wraps the whole
        // loop, so one failing plugin stops the calls for the remaining logs, and the error is
        // only logged while the already saved logs stay in place.
        try {
            for (WriteOffNLogInfo log : logs) {
                WriteOffPluginProxy pluginProxy = getExecuteContext().getPluginFactory().createWriteOffPluginProxy(log.getTypeConfig());
                pluginProxy.viewWfLog(Collections.singletonList(log.getWfLogObj()));
            }
        } catch (Exception e) {
            logger.error("核销日志扩展插执行报错" + e.getMessage());
        }
    }

    /**
     * 获取核销类别与核销方案的映射关系
     *
     * @return key：核销类别id;value:核销匹配分组
     */
    private Map<Long, List<WriteOffMatchGroup>> getTypeToScheme() {
        List<WriteOffMatchGroup> groupMap = ((WriteOffExecuteContext) this.getExecuteContext()).getMatchGroupMap();
        // Keys live in a HashMap, so their iteration order carries no meaning; sortWriteOffType
        // sets the run order afterwards.
        Map<Long, List<WriteOffMatchGroup>> tsMatchGroup = new HashMap<>(16);

        for (WriteOffMatchGroup group : groupMap) {
            Long typeId = group.getTypeConfig().getId();
            MapUtils.mapGetListValue(tsMatchGroup, typeId).add(group);
        }
        return tsMatchGroup;
    }

    /**
     * 按核销类别的优先级排序
     *
     * @param wfTypeIds 核销类别id
     * @return 排序后的核销类别id
     */
    private List<Long> sortWriteOffType(Collection<Long> wfTypeIds) {
        List<Long> sortWfTypeIds = new ArrayList<>(wfTypeIds);

        // Zero or one type needs no ordering, so the copy is returned without looking up any
        // config.
        if (wfTypeIds.size() <= 1) {
            return sortWfTypeIds;
        }
        sortWfTypeIds.sort(new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                WriteOffTypeConfig wfType1 = getConfigManager().getWfTypeConfigById(o1);
                WriteOffTypeConfig wfType2 = getConfigManager().getWfTypeConfigById(o2);

                // Sorting is by ascending priority, so a type with priority 1 runs before one with
                // priority 3. Each comparison reads both configs from the config manager, and
                // because List.sort is stable, equal priorities keep their relative order.
                return wfType1.getPriority().compareTo(wfType2.getPriority());
            }
        });
        return sortWfTypeIds;
    }

    /**
     * 按核销类别执行核销分组
     *
     * @param typeToScheme 核销类别与核销方案
     * @param writeOffType 核销类别
     */
    private void doGoupeWriteOff(Map<Long, List<WriteOffMatchGroup>> typeToScheme, List<Long> writeOffType) {
        for (Long wfTypeId : writeOffType) {
            WriteOffTypeContext typeContext = getExecuteContext().getTypeContext(wfTypeId);

            // The ids come from typeToScheme's own keys, so this lookup always finds a list.
            List<WriteOffMatchGroup> groups = typeToScheme.get(wfTypeId);
            typeContext.setMatchGroup(groups);
            // 添加核销日志的源数据信息
            for (WriteOffMatchGroup group : groups) {
                List<WriteOffObject> writeOffObjects = group.getWriteOffObjects();

                // Every bill behind every group of this type is recorded as source data in the
                // type's write-off log before any step runs.
                for (WriteOffObject writeOffObject : writeOffObjects) {
                    WriteOffNLogInfo writeOffLog = typeContext.getWriteOffLog();
                    WriteOffObjectBase writeOffObjectBase = writeOffObject.getWriteOffObjectBase();
                    writeOffLog.addSrcBillInfo(typeContext.getBillTypeKey(), writeOffObjectBase
                            .getWfBillBillNo(), writeOffObjectBase.getWfBillPk());
                }
            }

            // A fresh chain of step instances is built for each type, so no step object is shared
            // between types.
            List<AbstractWriteOffStepAction> actions = this.getSetpActions();
            log.info("核销平台执行核销——核销类别：【" + typeContext.getTypeConfig().getName() + "】开始");
            new ActionProcessor<AbstractWriteOffStepAction, WriteOffTypeContext>(actions).doProcess(typeContext);

            // Clearing the hint loader's cache after the steps keeps this type's cached data out
            // of the next type's run.
            typeContext.getHintDataLoader().clearCachedData();
            log.info("核销平台执行核销——核销类别：【" + typeContext.getTypeConfig().getName() + "】结束");
        }
    }

    private List<AbstractWriteOffStepAction> getSetpActions() {
        // The steps are handed to ActionProcessor in this order, and only the core step receives
        // the subclass's group executor.
        List<AbstractWriteOffStepAction> actions = new ArrayList<>();
        // 更新核销数
        actions.add(new UpdateWriteOffNumberSetpAction());
        // 提示账单数据加载步骤
        actions.add(new HintQueryBillSetpAction());
        // 核销执行步骤
        actions.add(new WriteOffCoreSetpAction(this.getWfGroupExecutor()));
        // 回写账单
        actions.add(new WriteBackBillSetpAction());
        return actions;
    }

    /**
     * Supplies the executor that WriteOffCoreSetpAction uses; it is called once per write-off
     * type, each time the step chain is built.
     */
    protected abstract AbstractWfGroupExecutor getWfGroupExecutor();

    @Override
    protected void handleException(Exception e) {
        // The parent handling runs first, then the context's error logs are persisted together
        // with the exception.
        super.handleException(e);
        List<WriteOffNLogInfo> logs = ((WriteOffExecuteContext) this.getExecuteContext()).getErrorLogs();
        WriteOffLogHelper.saveLogsWithExeption(logs, e);
    }
}
