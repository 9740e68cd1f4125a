/*
 * Eventually-consistent task body for the write-off records of a reversed write-off. It loads the
 * records by id and calls the before-delete plugin hook. Then it either deletes the records, or in
 * the charge-off case keeps them flagged and saves a negated offsetting copy of each. It then
 * releases the record-sequence locks from the param and marks the task. The charge-off path skips
 * records whose entries are all already flagged. It negates every decimal on the copy and blanks
 * write-back tags on both records before flagging their entries.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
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
 * 最终一致性服务：反核销删除核销记录；冲销重记时保留核销记录并标记为已冲销，另建负数的冲销核销记录
 * （KdtxUnWriteOffService.kdtxDeleteWriteOffRecord / kdtxCaWriteOffRecord 按核销类别注册）
 * <p>
 * 完成后释放反核销时按核销流水加的锁。
 */
public class WriteOffRecordDeleteService {

    private static final Log logger = LogFactory.getLog(WriteOffRecordDeleteService.class);

    public void execute(Param param) {
        BackWfParam backWfParam = (BackWfParam) param;
        Long taskId = backWfParam.getTaskId();
        // Boolean.TRUE.equals treats null as false, so a missing flag means the records are
        // deleted.
        boolean chargeOff = Boolean.TRUE.equals(backWfParam.getChargeOff());
        try {
            MainEntityType recordType = EntityMetadataCache.getDataEntityType(backWfParam.getBillNumber());
            // 重试时已删除的记录不再加载
            DynamicObject[] records = BusinessDataServiceHelper.load(backWfParam.getRecordIds().toArray(), recordType);
            logger.info(String.format("反核销核销记录服务：核销类别【%s】，核销记录【%s】%s条，冲销重记【%s】",
                    backWfParam.getTypeId(), backWfParam.getBillNumber(), records.length, chargeOff));
            // When no records remain, the plugin hook and both branches are skipped, but the locks
            // are still released and the task is marked successful.
            if (records.length > 0) {
                new UnWfPluginExtFactory().beforeWfRecordDelete(Arrays.asList(records), backWfParam.getTypeId(),
                        chargeOff);
                if (chargeOff) {
                    markChargedOff(records, recordType, backWfParam.getParamMap());
                } else {
                    List<Object> ids = new ArrayList<>(records.length);
                    for (DynamicObject record : records) {
                        ids.add(record.getPkValue());
                    }
                    // Ids are taken from the loaded records rather than from the param, so ids
                    // already gone are not passed to the delete.
                    DeleteServiceHelper.delete(recordType, ids.toArray());
                }
            }
            // The locks are released only after the chosen branch succeeds; an exception leaves
            // them held.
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
     * 冲销重记：核销记录保留，分录标记上次已核销冲销（e_hadwrittenoff），反写详情已退回故清空；
     * 另建一张负数的冲销核销记录（分录标记本次核销冲销 e_iswrittenoff），调用方参数中记录表头有的字段写到冲销记录上
     */
    private void markChargedOff(DynamicObject[] records, MainEntityType recordType, Map<String, Object> paramMap) {
        // Offset records are collected and saved in one call after all originals have been
        // processed.
        List<DynamicObject> caRecords = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            if (isChargedOff(record)) {
                // 已冲销过的记录不再另建冲销记录
                continue;
            }
            // The offset record is built from a clone, so the original keeps its positive values
            // and its identity.
            DynamicObject caRecord = (DynamicObject) OrmUtils.clone(record, false, true);
            // Every BigDecimal on the header and entries changes sign, for example 100.00 becomes
            // -100.00, so the original and the copy net to zero.
            negate(caRecord);
            if (paramMap != null) {
                for (Map.Entry<String, Object> param : paramMap.entrySet()) {
                    // Only param keys that are properties of the record type are copied onto the
                    // copy; other keys are ignored.
                    if (recordType.getProperties().containsKey(param.getKey())) {
                        caRecord.set(param.getKey(), param.getValue());
                    }
                }
            }
            clearTags(record);
            // The copy is cleared too, since it would otherwise carry the same tags that were
            // copied from the original.
            clearTags(caRecord);
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                setFlag(entry, "e_hadwrittenoff");
            }
            for (DynamicObject entry : caRecord.getDynamicObjectCollection("entry")) {
                setFlag(entry, "e_iswrittenoff");
            }
            caRecords.add(caRecord);
        }
        // All loaded records are passed to update, including skipped ones, which are written back
        // unchanged.
        SaveServiceHelper.update(records);
        SaveServiceHelper.save(caRecords.toArray(new DynamicObject[0]));
    }

    /**
     * Returns true only when there is at least one entry and every entry has e_hadwrittenoff set.
     * An entry type without that field counts as not charged off, and an empty entry collection
     * returns false.
     */
    private static boolean isChargedOff(DynamicObject record) {
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entries) {
            if (!entry.getDataEntityType().getProperties().containsKey("e_hadwrittenoff")
                    || !entry.getBoolean("e_hadwrittenoff")) {
                return false;
            }
        }
        return !entries.isEmpty();
    }

    private static void setFlag(DynamicObject entry, String flag) {
        // Entry types that lack the flag field are logged and left unflagged, so the save does not
        // fail on a missing property.
        if (entry.getDataEntityType().getProperties().containsKey(flag)) {
            entry.set(flag, Boolean.TRUE);
        } else {
            logger.info("核销记录分录" + entry.getDataEntityType().getName() + "没有冲销标记字段" + flag + "，不做标记");
        }
    }

    /** 数值取负（表头与分录） */
    private static void negate(DynamicObject row) {
        // Recurses into every entry collection, so decimals in nested collections at any depth are
        // negated too; values that are not decimals are left unchanged.
        for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
            Object value = row.get(prop.getName());
            if (value instanceof BigDecimal) {
                row.set(prop.getName(), ((BigDecimal) value).negate());
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    negate(entry);
                }
            }
        }
    }

    /** 清空表头及分录上的反写详情标记（同 BackWfKdtxParamHolder 反核销时的清空） */
    private static void clearTags(DynamicObject record) {
        // The header tag is set without a property check, while entry tags are blanked only when
        // the entry type has them.
        record.set("headwfinfo_tag", "");
        for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
            for (String tag : new String[] {"mainwfinfo_tag", "asswfinfo_tag", "wfinfo_tag"}) {
                if (entry.getDataEntityType().getProperties().containsKey(tag)) {
                    entry.set(tag, "");
                }
            }
        }
    }
}
