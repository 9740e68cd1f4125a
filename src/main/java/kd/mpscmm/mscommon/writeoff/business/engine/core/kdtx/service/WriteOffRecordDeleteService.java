package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.kdtx.common.Param;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffTaskHelper;
import kd.mpscmm.mscommon.writeoff.common.lock.MutexLockUtils;

/**
 * 最终一致性服务：反核销删除核销记录；冲销重记时保留核销记录并标记为已冲销
 * （KdtxUnWriteOffService.kdtxDeleteWriteOffRecord / kdtxCaWriteOffRecord 按核销类别注册）
 * <p>
 * 完成后释放反核销时按核销流水加的锁。
 */
public class WriteOffRecordDeleteService {

    private static final Log logger = LogFactory.getLog(WriteOffRecordDeleteService.class);

    public void execute(Param param) {
        BackWfParam backWfParam = (BackWfParam) param;
        Long taskId = backWfParam.getTaskId();
        boolean chargeOff = Boolean.TRUE.equals(backWfParam.getChargeOff());
        try {
            MainEntityType recordType = EntityMetadataCache.getDataEntityType(backWfParam.getBillNumber());
            // 重试时已删除的记录不再加载
            DynamicObject[] records = BusinessDataServiceHelper.load(backWfParam.getRecordIds().toArray(), recordType);
            logger.info(String.format("反核销核销记录服务：核销类别【%s】，核销记录【%s】%s条，冲销重记【%s】",
                    backWfParam.getTypeId(), backWfParam.getBillNumber(), records.length, chargeOff));
            if (records.length > 0) {
                new UnWfPluginExtFactory().beforeWfRecordDelete(Arrays.asList(records), backWfParam.getTypeId(),
                        chargeOff);
                if (chargeOff) {
                    markChargedOff(records, recordType);
                } else {
                    List<Object> ids = new ArrayList<>(records.length);
                    for (DynamicObject record : records) {
                        ids.add(record.getPkValue());
                    }
                    DeleteServiceHelper.delete(recordType, ids.toArray());
                }
            }
            Set<String> wfRecordSeqLocks = backWfParam.getWfRecordSeqLocks();
            if (wfRecordSeqLocks != null && !wfRecordSeqLocks.isEmpty()) {
                MutexLockUtils.releaseLock(wfRecordSeqLocks);
            }
            UnWriteOffTaskHelper.updateSuccessTaskInfo(taskId);
        } catch (RuntimeException e) {
            logger.error("反核销核销记录服务执行失败", e);
            UnWriteOffTaskHelper.updateFailTaskInfo(taskId, e);
            throw e;
        }
    }

    /**
     * 冲销重记：核销记录保留，分录标记上次已核销冲销（e_hadwrittenoff），之后不再允许反核销
     */
    private void markChargedOff(DynamicObject[] records, MainEntityType recordType) {
        boolean marked = false;
        for (DynamicObject record : records) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                if (entry.getDataEntityType().getProperties().containsKey("e_hadwrittenoff")) {
                    entry.set("e_hadwrittenoff", Boolean.TRUE);
                    marked = true;
                }
            }
        }
        if (marked) {
            SaveServiceHelper.update(records);
        } else {
            logger.info("核销记录" + recordType.getName() + "没有冲销标记字段e_hadwrittenoff，不做标记");
        }
    }
}
