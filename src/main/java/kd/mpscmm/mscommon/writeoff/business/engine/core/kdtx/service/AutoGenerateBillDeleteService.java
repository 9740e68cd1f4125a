/*
 * Eventually-consistent task body that removes the bills a write-off generated automatically when
 * that write-off is reversed. For each AutoBilParam batch, reverse write-off plugins first delete
 * bills in their own way. The service then deletes whatever ids still exist, unauditing audited
 * ones first. The task row is marked successful after all batches; on a RuntimeException it is
 * marked failed and the exception is rethrown to the transaction framework.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.Param;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.AutoBilParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffTaskHelper;
import kd.mpscmm.mscommon.writeoff.common.util.OperationUtil;

/**
 * 最终一致性服务：反核销删除核销自动生成的单据（KdtxUnWriteOffService.deleteAutoGeneBillService 按单据类型注册）
 * <p>
 * 先执行反核销插件的删除扩展，插件未处理的单据（仍存在的）反审核后删除；可删除性已在反核销校验时检查。
 */
public class AutoGenerateBillDeleteService {

    private static final Log logger = LogFactory.getLog(AutoGenerateBillDeleteService.class);

    public void execute(Param param) {
        // If the param is not a BackWfParam, the cast throws before the try, so the task row is
        // not updated.
        BackWfParam backWfParam = (BackWfParam) param;
        Long taskId = backWfParam.getTaskId();
        try {
            UnWfPluginExtFactory unWfPluginExtFactory = new UnWfPluginExtFactory();
            for (AutoBilParam autoBilParam : backWfParam.getAutoBilParams()) {
                String billType = autoBilParam.getBillType();
                // The set is copied to a list because both the plugin call and deleteBills take a
                // List.
                List<Long> ids = new ArrayList<>(autoBilParam.getIds());
                logger.info(String.format("反核销删除自动生成单据：核销类别【%s】，单据【%s】%s", autoBilParam.getWfTypeId(),
                        billType, ids));
                unWfPluginExtFactory.autoBillDelete(billType, ids, autoBilParam.getWfTypeId());
                // Runs after the plugin, so bills the plugin already removed are not found by the
                // existence query.
                deleteBills(billType, ids);
            }
            UnWriteOffTaskHelper.updateSuccessTaskInfo(taskId);
        } catch (RuntimeException e) {
            logger.error("反核销删除自动生成单据服务执行失败", e);
            UnWriteOffTaskHelper.updateFailTaskInfo(taskId, e);
            throw e;
        }
    }

    private void deleteBills(String billType, List<Long> ids) {
        QFilter idFilter = new QFilter("id", "in", ids);
        // Re-querying keeps the operations to ids that still exist. A retry after a partial run
        // sees fewer ids, and a batch whose bills are all gone returns early.
        List<Object> existIds = QueryServiceHelper.queryPrimaryKeys(billType, idFilter.toArray(), null, -1);
        if (existIds.isEmpty()) {
            return;
        }
        // Only entities that have a billstatus field are checked. Bills at status C are unaudited
        // before the delete: of ids 1, 2 and 3 with only 2 at C, bill 2 is unaudited and then all
        // three are deleted.
        if (EntityMetadataCache.getDataEntityType(billType).getProperties().containsKey("billstatus")) {
            QFilter auditFilter = new QFilter("id", "in", existIds).and("billstatus", "=", "C");
            List<Object> auditedIds = QueryServiceHelper.queryPrimaryKeys(billType, auditFilter.toArray(), null, -1);
            if (!auditedIds.isEmpty()) {
                operate("unaudit", billType, auditedIds);
            }
        }
        operate("delete", billType, existIds);
    }

    private void operate(String operationKey, String billType, List<Object> ids) {
        // A failed operation becomes a KDBizException carrying the collected error text. The
        // exception reaches execute, which marks the task failed.
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, billType, ids.toArray(),
                OperationUtil.getOption());
        if (!result.isSuccess()) {
            StringBuilder erroInfo = OperationUtil.getErroInfo(result);
            logger.error(String.format("自动生成单据【%s】%s失败：%s", billType, operationKey, erroInfo));
            throw new KDBizException(erroInfo.toString());
        }
    }
}
