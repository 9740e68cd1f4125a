/*
 * Eventually-consistent task body that runs one registered write-off plugin. getPlugin picks, from
 * the plugins the factory builds for the type and extension params, the one whose class name
 * equals the param's value. It returns null when the param manager marks that plugin's
 * kdtxWfPlugin method as broken off. A found plugin receives the records loaded by id plus the
 * stored plugin param. Success or failure is written to the task log, and failures are rethrown.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.service;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.Param;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractWriteOffExtPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 最终一致性服务：执行一个核销分布式事务插件（KdtxWriteOffService.kdtxWfPlugin 按插件注册）
 */
public class WriteOffPluginService {

    private static final Log logger = LogFactory.getLog(WriteOffPluginService.class);

    public void execute(Param param) {
        WfParam wfParam = (WfParam) param;
        long logId = wfParam.getLogId();
        Long wfTypeId = wfParam.getWfTypeId();
        try {
            IKdtxWfPlugin plugin = getPlugin(wfTypeId, wfParam);
            if (plugin == null) {
                // 注册后插件已熔断或不再适用于该核销类别
                logger.info(String.format("核销类别【%s】插件【%s】方法【%s】不执行：已熔断或不适用", wfTypeId,
                        wfParam.getValue(), "kdtxWfPlugin"));
            } else {
                // Only the extension base class has a type config setter; other IKdtxWfPlugin
                // implementations run without one.
                if (plugin instanceof AbstractWriteOffExtPlugin) {
                    ((AbstractWriteOffExtPlugin) plugin).setWftConfig(WriteOffTypeConfig.buildById(wfTypeId));
                }
                // Records are loaded by id from the entity named by the param's bill number, at
                // the time this task runs.
                DynamicObject[] records = BusinessDataServiceHelper.load(wfParam.getIds().toArray(),
                        EntityMetadataCache.getDataEntityType(wfParam.getBillNumber()));
                plugin.kdtxWfPlugin(Arrays.asList(records), wfParam.getKdtxWfPluginParam());
            }
            WriteOffLogHelper.updateTaskLogSuccess(logId);
        } catch (RuntimeException e) {
            logger.error("核销插件服务执行失败：" + wfParam.getValue(), e);
            WriteOffLogHelper.updateTaskLogFail(logId, e);
            throw e;
        }
    }

    private IKdtxWfPlugin getPlugin(Long wfTypeId, WfParam wfParam) {
        WriteOffParamManager paramManager = WriteOffParamManager.create();
        for (IKdtxWfPlugin plugin : WfPluginExtFactory.kdtxWfPlugin(wfTypeId, wfParam.getWfExtParams())) {
            if (plugin.getClass().getName().equals(wfParam.getValue())) {
                // The break check is keyed by the simple class name, while matching uses the fully
                // qualified name.
                boolean breakPlugin = paramManager.isBreakPlugin(wfTypeId, plugin.getClass().getSimpleName(),
                        "kdtxWfPlugin");
                // A broken-off plugin is treated the same as a missing one: execute logs it and
                // still marks the task successful.
                return breakPlugin ? null : plugin;
            }
        }
        return null;
    }
}
