/*
 * Eventually-consistent task body for one database route of a reverse write-off. It runs the
 * batched SQL, then calls the end write-back plugins with records deserialized from the param, and
 * marks the task. A task already recorded as written back returns at once without doing any work.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.Param;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.DynamicSerializeHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffTaskHelper;

/**
 * 最终一致性服务：按数据库路由执行反核销反写sql，再执行反核销结束回写插件
 * （KdtxUnWriteOffService.kdtxBackWriteBill 按路由注册）
 * <p>
 * 核销记录在本服务前可能已被删除，插件使用注册时序列化的核销记录。
 */
public class ReWfBackWriteService {

    private static final Log logger = LogFactory.getLog(ReWfBackWriteService.class);

    public void execute(Param param) {
        BackWfParam backWfParam = (BackWfParam) param;
        Long taskId = backWfParam.getTaskId();
        String dbRout = backWfParam.getDbRout();
        // A null taskId skips the already-done check, and execution goes ahead.
        if (taskId != null && UnWriteOffTaskHelper.isSuccessWriteBack(taskId)) {
            logger.info(String.format("反核销反写服务：任务【%s】路由【%s】已执行成功，不再执行", taskId, dbRout));
            return;
        }
        try {
            DBRoute route = new DBRoute(dbRout);
            Map<String, List<Object[]>> sqlMap = backWfParam.getParam();
            if (sqlMap != null) {
                // Each map key is an SQL text with its parameter rows, run as one batch on the
                // route; null or empty row lists are skipped.
                for (Map.Entry<String, List<Object[]>> sql : sqlMap.entrySet()) {
                    if (sql.getValue() != null && !sql.getValue().isEmpty()) {
                        DB.executeBatch(route, sql.getKey(), sql.getValue());
                    }
                }
            }
            // The plugins run in the same try as the SQL, so a plugin failure marks the whole task
            // failed.
            endWriteBack(backWfParam);
            UnWriteOffTaskHelper.updateSuccessTaskInfo(taskId);
        } catch (RuntimeException e) {
            logger.error("反核销反写服务执行失败", e);
            UnWriteOffTaskHelper.updateFailTaskInfo(taskId, e);
            throw e;
        }
    }

    private void endWriteBack(BackWfParam backWfParam) {
        Map<String, String[]> recordMap = backWfParam.getRecordMap();
        if (recordMap == null) {
            return;
        }
        UnWfPluginExtFactory unWfPluginExtFactory = new UnWfPluginExtFactory();
        // key：核销类别id#核销记录单
        for (Map.Entry<String, String[]> recordEntry : recordMap.entrySet()) {
            String[] typeAndEntity = recordEntry.getKey().split("#");
            Long typeId = Long.valueOf(typeAndEntity[0]);
            // Records are rebuilt from the serialized strings in the param, not read from the
            // database; the typeId#entity key gives the type id and the entity type for
            // deserializing.
            DynamicObject[] records = DynamicSerializeHelper.deserializeTwo(
                    EntityMetadataCache.getDataEntityType(typeAndEntity[1]), recordEntry.getValue());
            // One end write-back call is made per typeId#entity key, for example two keys give two
            // calls.
            unWfPluginExtFactory.endWriteBack(backWfParam.getDbRout(), Arrays.asList(records), typeId);
        }
    }
}
