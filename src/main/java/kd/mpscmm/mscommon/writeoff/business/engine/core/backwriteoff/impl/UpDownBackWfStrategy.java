package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

/**
 * 上下核销记录回写实现
 *
 */
public class UpDownBackWfStrategy extends AbstractBackWfStrategy {

    /**
     * 上下核销记录回写
     *
     * @param wfRecord      核销记录
     * @param deleteAutoBill 反核销删除的生成单据列表
     */
    @Override
    void wfRecordBackWf(DynamicObject wfRecord, DeleteAutoBill deleteAutoBill, WriteOffTypeConfig conf) {
        // 核销记录分录列表
        DynamicObjectCollection wfRecordEntryRows = wfRecord.getDynamicObjectCollection("entry");

        for (DynamicObject wfRecordEntryRow : wfRecordEntryRows) {
            // 处理主单反核销
            Long billId = wfRecordEntryRow.getLong("billid");

            Set<Long> allAutoBilId = deleteAutoBill.getAllAutoBilId();
            if (allAutoBilId.contains(billId)) {
                continue;
            }

            String wfInfo = wfRecordEntryRow.getString("wfinfo_tag");
            // Rows without write-back info are skipped.
            if (StringUtils.isEmpty(wfInfo)) {
                continue;
            }
            // Field SQL for the row's own bill is queued before its other-bill write-back.
            revertWriteData(wfRecordEntryRow, wfInfo);
            CommonUtils.bkWtEntryOtherBill(wfInfo, this.getHolder());
        }
    }

    private void revertWriteData(DynamicObject wfRecordEntry, String wfInfo) {
        Long backWriteBillId = wfRecordEntry.getLong("billid");
        // The entry id is used for fields owned by an entry type and the bill id for main-entity
        // fields, as decided in addSql.
        Long backWriteEntryId = wfRecordEntry.getLong("billentryid");
        // 实体编码
        String billType = wfRecordEntry.getDynamicObject("billtype").getString("number");
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billType);
        // The parsed detail is used without a null check, so the non-empty wfInfo must parse to an
        // object.
        EntryBackWriteOffDetail writeOffDetail = JSONObject.parseObject(wfInfo, EntryBackWriteOffDetail.class);
        backWriteBillField(mainEntityType, backWriteBillId, backWriteEntryId, writeOffDetail);
    }

    /**
     * 回写应收应付单据
     *
     * @param backWriteBillId    回写单据ID
     * @param writeOffDetail     回写详情
     */
    private void backWriteBillField(MainEntityType mainEntityType, Long backWriteBillId, Long backWriteEntryId, EntryBackWriteOffDetail writeOffDetail) {
        // A null or empty list queues nothing, since addSql returns early.
        List<EntryBackWriteOffDetail.BackWriteDetail> backWriteDetailList = writeOffDetail.getWfBackWriteDetailList();

        addSql(getHolder(), mainEntityType.getName(), backWriteBillId, backWriteEntryId, backWriteDetailList);
    }

}
