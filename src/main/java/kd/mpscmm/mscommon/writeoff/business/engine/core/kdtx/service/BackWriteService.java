/*
 * Eventually-consistent task body for one database route of a write-off. First, in a new
 * transaction, it runs the batched write-back SQL, deletes this write-off's snapshots and records
 * the written-back state. Then it runs the end write-back plugins and marks the task successful.
 * Because the written-back state commits together with the SQL, a retry that finds it skips
 * straight to the plugins, so the SQL is not applied twice. Each phase records its own failure and
 * rethrows.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.Param;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WfSnapShootConst;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;

/**
 * 最终一致性服务：按数据库路由执行核销反写sql，删除本次核销快照，再执行结束回写插件
 * （KdtxWriteOffService.kdtxBackWriteBill 按路由注册）
 * <p>
 * 任务状态 W 表示反写已完成：重试时不再执行反写sql，只执行结束回写插件。
 */
public class BackWriteService {

    private static final Log logger = LogFactory.getLog(BackWriteService.class);

    public void execute(Param param) {
        WfParam wfParam = (WfParam) param;
        long logId = wfParam.getLogId();
        String dbRout = wfParam.getDbRout();
        // This check is what makes retries idempotent for the SQL phase. It depends on the state
        // that updateTaskLogWriteBack committed.
        if (WriteOffLogHelper.isSuccessWriteBack(logId)) {
            logger.info(String.format("核销反写服务：任务【%s】路由【%s】已反写，不再执行反写sql", logId, dbRout));
        } else {
            // 反写sql与状态 W 一起提交：结束回写插件失败重试时不再反写，成功状态也不会等待本分支事务中已更新的任务行
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    writeBack(wfParam);
                    WriteOffLogHelper.updateTaskLogWriteBack(logId, dbRout);
                } catch (RuntimeException e) {
                    // Marking rollback discards the SQL, the snapshot delete and the state update
                    // together, so the next retry runs the whole write-back again.
                    tx.markRollback();
                    logger.error("核销反写服务执行反写失败", e);
                    WriteOffLogHelper.updateTaskLogFail(logId, e);
                    throw e;
                }
            }
        }
        // This phase runs outside the write-back transaction, so a plugin failure leaves the SQL
        // and the written-back state committed.
        try {
            endWriteBack(wfParam);
            WriteOffLogHelper.updateTaskLogSuccess(logId);
        } catch (RuntimeException e) {
            logger.error("核销反写服务执行结束回写插件失败", e);
            // Failure here goes through updateTaskLogFailInfo, not updateTaskLogFail as in the SQL
            // phase.
            WriteOffLogHelper.updateTaskLogFailInfo(logId, e);
            throw e;
        }
    }

    private void writeBack(WfParam wfParam) {
        DBRoute route = new DBRoute(wfParam.getDbRout());
        // Each map key is an SQL text and its value the parameter rows. Each entry runs as one
        // batch on the route, and null or empty row lists are skipped.
        Map<String, List<Object[]>> sqlMap = wfParam.getParam();
        if (sqlMap != null) {
            for (Map.Entry<String, List<Object[]>> sql : sqlMap.entrySet()) {
                if (sql.getValue() != null && !sql.getValue().isEmpty()) {
                    DB.executeBatch(route, sql.getKey(), sql.getValue());
                }
            }
        }
        // 反写完成，本次核销数量已体现在单据上，删除核销快照
        Set<Long> snapShootIds = wfParam.getSnapShootIds();
        // The snapshot delete happens inside the same transaction as the SQL, so the two commit or
        // roll back together.
        if (snapShootIds != null && !snapShootIds.isEmpty()) {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(WfSnapShootConst.ENTITY),
                    snapShootIds.toArray());
        }
    }

    private void endWriteBack(WfParam wfParam) {
        Map<String, List<Object>> recordMap = wfParam.getRecordMap();
        // A null record map means no plugins are called, and the task is still marked successful.
        if (recordMap == null) {
            return;
        }
        String dbRout = wfParam.getDbRout();
        // key：核销类别id#核销记录单
        for (Map.Entry<String, List<Object>> recordEntry : recordMap.entrySet()) {
            // Keys have the form typeId#recordEntity: for example, "123#rec" splits into type 123
            // and the entity rec whose records are loaded.
            String[] typeAndEntity = recordEntry.getKey().split("#");
            Long typeId = Long.valueOf(typeAndEntity[0]);
            // Types without end write-back for this route are skipped before any records are
            // loaded.
            if (!WfPluginExtFactory.isEndWriteBack(typeId, dbRout)) {
                continue;
            }
            DynamicObject[] records = BusinessDataServiceHelper.load(recordEntry.getValue().toArray(),
                    EntityMetadataCache.getDataEntityType(typeAndEntity[1]));
            WfPluginExtFactory.createEndWriteBackProxy(typeId, wfParam.getWfExtParams())
                    .endWriteBack(dbRout, Arrays.asList(records));
        }
    }
}
