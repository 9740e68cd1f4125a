package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

/**
 * 左右核销记录回写实现
 *
 */
public class LeftRightBackWfStrategy extends AbstractBackWfStrategy {

    /**
     * 左右核销记录回写
     *
     * @param wfRecord       核销记录
     * @param deleteAutoBill 反核销删除的生成单据列表
     */
    @Override
    void wfRecordBackWf(DynamicObject wfRecord, DeleteAutoBill deleteAutoBill, WriteOffTypeConfig conf) {
        // 核销记录分录列表
        DynamicObjectCollection wfRecordEntryList = wfRecord.getDynamicObjectCollection("entry");

        // Entries are processed in collection order, each adding its SQL to the same holder.
        for (DynamicObject wfRecordEntry : wfRecordEntryList) {
            entryBackWf(wfRecordEntry, deleteAutoBill);
        }
    }

    /**
     * 核销记录分录回写(更新应收应付单据)
     *
     * @param wfRecordEntry  核销记录
     * @param deleteAutoBill 反核销删除的生成单据列表
     */
    private void entryBackWf(DynamicObject wfRecordEntry, DeleteAutoBill deleteAutoBill) {

        // 处理主单反核销
        Long billId = wfRecordEntry.getLong("billid");
        // A null or zero id means that side is absent, so only sides with a real bill are
        // reversed.
        if (null != billId && 0 != billId) {
            entryBackWfDeal(wfRecordEntry, deleteAutoBill, billId,
                    "billentryid",
                    "mainwfinfo_tag",
                    "billtype");
        }

        // 处理对单反核销
        Long assBillId = wfRecordEntry.getLong("assbillid");
        if (null != assBillId && 0 != assBillId) {
            entryBackWfDeal(wfRecordEntry, deleteAutoBill, assBillId,
                    "assbillentryid",
                    "asswfinfo_tag",
                    "assbilltype");
        }
    }

    private void entryBackWfDeal(DynamicObject wfRecordEntry,
                                 DeleteAutoBill deleteAutoBill,
                                 Long billId,
                                 String entryIdField,
                                 String mainWfInfoTag,
                                 String billTypeField) {

        // The bill type field must hold a non-null object; its number is the entity key used for
        // metadata and SQL routing.
        Long backWriteEntryId = wfRecordEntry.getLong(entryIdField);

        String wfInfo = wfRecordEntry.getString(mainWfInfoTag);
        // 实体编码
        String billType = wfRecordEntry.getDynamicObject(billTypeField).getString("number");

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
        // 回写应收应付单据字段
        backWriteBillField(entityType, billId, backWriteEntryId, wfInfo, deleteAutoBill);
        CommonUtils.bkWtEntryOtherBill(wfInfo, this.getHolder());
    }


    /**
     * 回写应收应付单据
     *
     * @param backWriteBillId    回写单据ID
     * @param wfInfo             核销记录
     * @param deleteAutoBillList 反核销删除的生成单据列表
     */
    private void backWriteBillField(MainEntityType mainEntityType, Long backWriteBillId, Long backWriteEntryId, String wfInfo, DeleteAutoBill deleteAutoBillList) {

        EntryBackWriteOffDetail writeOffDetail = JSONObject.parseObject(wfInfo, EntryBackWriteOffDetail.class);
        // A null parse result leaves the bill's fields untouched.
        if (writeOffDetail == null) {
            return;
        }

        // 生成单据不回写
        if (null != deleteAutoBillList && deleteAutoBillList.getAllAutoBilId().contains(backWriteBillId)) {
            return;
        }

        List<EntryBackWriteOffDetail.BackWriteDetail> backWriteDetailList = writeOffDetail.getWfBackWriteDetailList();

        addSql(getHolder(), mainEntityType.getName(), backWriteBillId, backWriteEntryId, backWriteDetailList);
    }

}
