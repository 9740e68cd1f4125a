package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

/**
 * 主辅核销记录回写实现
 *
 */
public class MainAssistBackWfStrategy extends AbstractBackWfStrategy {

    /**
     * 主辅核销记录回写
     *
     * @param wfRecord      核销记录
     * @param deleteAutoBill 反核销删除的生成单据列表
     */
    @Override
    void wfRecordBackWf(DynamicObject wfRecord, DeleteAutoBill deleteAutoBill, WriteOffTypeConfig conf) {
        // 核销记录分录列表
        DynamicObjectCollection wfRecordEntryList = wfRecord.getDynamicObjectCollection("entry");
        // 头回写
        headRevertWrite(wfRecord);

        // Entries are handled after the header, so header SQL is queued on the holder first.
        for (DynamicObject wfRecordEntry : wfRecordEntryList) {
            // 分录回写
            entryRevertWrite(wfRecordEntry, deleteAutoBill);
        }
    }


    private void headRevertWrite(DynamicObject record) {

        // 核销记录回写信息
        String headWfInfo = record.getString("headwfinfo_tag");
        // Empty header info means neither the header bill nor its other bills are written back.
        if (StringUtils.isEmpty(headWfInfo)) {
            return;
        }
        BackWriteOffDetail headWriteOffDetail = JSONObject.parseObject(headWfInfo, BackWriteOffDetail.class);
        // A null inner detail returns before bkWtHeadOtherBill, so the header's other-bill
        // write-back is skipped as well.
        EntryBackWriteOffDetail writeOffDetail = headWriteOffDetail.getDetail();
        if (writeOffDetail == null) {
            return;
        }
        // 实体编码
        String billType = record.getDynamicObject("billtype").getString("number");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
        // The header write-back targets the bill and entry ids stored on the record itself; unlike
        // entries, they are not checked against the auto-bill list.
        Long billId = record.getLong("billid");
        Long billEntryId = record.getLong("billentryid");
        backWriteBillField(dataEntityType, billId, billEntryId, writeOffDetail);
        CommonUtils.bkWtHeadOtherBill(headWfInfo, this.getHolder());
    }

    /**
     * 核销记录分录回写(更新应收应付单据)
     *
     * @param wfRecordEntry 核销记录
     * @param deleteAutoBill   反核销删除的生成单据列表
     */
    private void entryRevertWrite(DynamicObject wfRecordEntry, DeleteAutoBill deleteAutoBill) {
        Long billId = wfRecordEntry.getLong("e_billid");

        // 生成单据不回写
        Set<Long> allAutoBilId = deleteAutoBill.getAllAutoBilId();
        if (allAutoBilId.contains(billId)) {
            return;
        }

        // 核销记录回写信息
        String wfInfo = wfRecordEntry.getString("wfinfo_tag");
        // No write-back info means there is nothing to restore for this entry.
        if (StringUtils.isEmpty(wfInfo)) {
            return;
        }
        // The entry's own bill fields are queued before its other-bill write-back.
        revertWriteData(wfRecordEntry, wfInfo);
        CommonUtils.bkWtEntryOtherBill(wfInfo, this.getHolder());
    }

    private void revertWriteData(DynamicObject wfRecordEntry, String wfInfo) {
        Long billId = wfRecordEntry.getLong("e_billid");
        Long billEntryId = wfRecordEntry.getLong("e_billentryid");
        DynamicObject billTypeOb = wfRecordEntry.getDynamicObject("e_billtype"); // 实体编码
        String billType = billTypeOb.getString("number");
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billType);
        // wfInfo is non-empty here, and the parsed detail is passed straight to
        // backWriteBillField, which reads its list, so the text must parse to an object.
        EntryBackWriteOffDetail writeOffDetail = JSONObject.parseObject(wfInfo, EntryBackWriteOffDetail.class);
        backWriteBillField(mainEntityType, billId, billEntryId, writeOffDetail);
    }

    /**
     * 回写应收应付单据
     *
     * @param backWriteBillId 回写单据ID
     * @param writeOffDetail  回写详情
     */
    private void backWriteBillField(MainEntityType backWriteEntityType, Long backWriteBillId, Long backWriteEntryId, EntryBackWriteOffDetail writeOffDetail) {

        // An empty or null list makes addSql return without queuing anything.
        List<EntryBackWriteOffDetail.BackWriteDetail> backWriteDetailList = writeOffDetail.getWfBackWriteDetailList();

        addSql(getHolder(), backWriteEntityType.getName(), backWriteBillId, backWriteEntryId, backWriteDetailList);
    }

}
