/*
 * Eventually-consistent task body that runs one registered reverse write-off plugin. From the
 * plugins the factory returns for the write-off type, it takes the one whose class name equals the
 * param's value. It then loads the records by id and calls kdtxBackWfPlugin on them. If no class
 * matches, it only logs. In both cases the task is marked successful; a RuntimeException marks the
 * task failed and is rethrown.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.service;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.Param;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffTaskHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 最终一致性服务：执行一个反核销分布式事务插件（KdtxUnWriteOffService.kdtxUnWfPlugin 按插件注册）
 */
public class BackWfPluginService {

    private static final Log logger = LogFactory.getLog(BackWfPluginService.class);

    public void execute(Param param) {
        BackWfParam backWfParam = (BackWfParam) param;
        Long taskId = backWfParam.getTaskId();
        try {
            IKdtxUnWfPlugin plugin = getPlugin(backWfParam);
            if (plugin == null) {
                // 注册后插件已熔断或不再适用于该核销类别
                logger.info(String.format("核销类别【%s】反核销插件【%s】方法【%s】不执行：已熔断或不适用",
                        backWfParam.getTypeId(), backWfParam.getValue(), "kdtxBackWfPlugin"));
            } else {
                // Records are loaded by id from the entity named by the param's bill number, so
                // the plugin receives the data as stored now, not a snapshot from registration.
                DynamicObject[] records = BusinessDataServiceHelper.load(backWfParam.getRecordIds().toArray(),
                        EntityMetadataCache.getDataEntityType(backWfParam.getBillNumber()));
                plugin.kdtxBackWfPlugin(Arrays.asList(records));
            }
            UnWriteOffTaskHelper.updateSuccessTaskInfo(taskId);
        } catch (RuntimeException e) {
            logger.error("反核销插件服务执行失败：" + backWfParam.getValue(), e);
            UnWriteOffTaskHelper.updateFailTaskInfo(taskId, e);
            throw e;
        }
    }

    private IKdtxUnWfPlugin getPlugin(BackWfParam backWfParam) {
        // Matching uses the fully qualified class name, so a plugin class that has been renamed or
        // moved no longer matches and is skipped.
        for (IKdtxUnWfPlugin plugin : new UnWfPluginExtFactory().kdtxBackWfPlugin(backWfParam.getTypeId())) {
            if (plugin.getClass().getName().equals(backWfParam.getValue())) {
                return plugin;
            }
        }
        // If no plugin matches, null is returned, which execute treats as "do not run".
        return null;
    }
}
