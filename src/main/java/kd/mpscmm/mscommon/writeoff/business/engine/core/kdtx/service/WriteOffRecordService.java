/*
 * Loads the write-off records named by the transaction parameter and passes them to the
 * record-completion strategy plugins, as one step of an eventually consistent transaction. After
 * the plugins run, the task log for the parameter's log id is marked successful. If a runtime
 * exception is thrown, the task log is marked failed and the exception is rethrown.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.service;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.Param;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;

/**
 * 最终一致性服务：核销记录生成后（记录已在独立事务中保存），执行核销记录完成策略插件
 * （KdtxWriteOffService.kdtxWriteOffRecord 注册）
 */
public class WriteOffRecordService {

    private static final Log logger = LogFactory.getLog(WriteOffRecordService.class);

    /**
     * The parameter must be a WfParam; any other Param subtype fails the cast before the log id is
     * read, so no task log is updated.
     */
    public void execute(Param param) {
        WfParam wfParam = (WfParam) param;
        long logId = wfParam.getLogId();
        try {
            DynamicObject[] records = BusinessDataServiceHelper.load(wfParam.getIds().toArray(),
                    EntityMetadataCache.getDataEntityType(wfParam.getBillNumber()));
            logger.info(String.format("核销记录生成服务：核销类别【%s】，核销记录【%s】%s条", wfParam.getWfTypeId(),
                    wfParam.getBillNumber(), records.length));
            // When no records load, the plugins are skipped but the task log is still marked
            // successful.
            if (records.length > 0) {
                WfPluginExtFactory.afterWfRecordStrategy(Arrays.asList(records), wfParam.getWfTypeId(),
                        wfParam.getIsWfMode(), wfParam.getWfExtParams());
            }
            WriteOffLogHelper.updateTaskLogSuccess(logId);
        } catch (RuntimeException e) {
            logger.error("核销记录生成服务执行失败", e);
            WriteOffLogHelper.updateTaskLogFail(logId, e);
            // Rethrown after the failure is recorded so the caller's transaction handling sees the
            // error.
            throw e;
        }
    }
}
