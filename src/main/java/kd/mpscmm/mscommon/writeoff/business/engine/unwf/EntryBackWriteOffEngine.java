package kd.mpscmm.mscommon.writeoff.business.engine.unwf;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 分录反核销维度：(不支持有自动生成单据的核销记录在分录上反核销)
 */
public class EntryBackWriteOffEngine extends AbstractUnWriteOffEngine {

    private static final Log logger = LogFactory.getLog(EntryBackWriteOffEngine.class);
    /**
     * Type "0" marks a field the write-off increased, so reversing subtracts the stored value.
     * Type "1" marks a field it decreased, so reversing adds the value back.
     */
    private static final String WRITE_BACK_TYPE_ADD = "0";
    private static final String WRITE_BACK_TYPE_SUB = "1";
    private DynamicObject[] recordEntries;

    public EntryBackWriteOffEngine(DynamicObject[] recordEntries) {
        this.recordEntries = recordEntries;
    }

    @Override
    protected UnWriteOffLog initUnWFLog() {
        UnWriteOffLog unWriteOffLog = new UnWriteOffLog();
        UnWriteOffLogHelper.fillHeadLog(unWriteOffLog, getSeq(),
                "chargeAgainstRecordKey", "M");
        UnWriteOffLogHelper.addMatchCondition(unWriteOffLog, recordEntries);
        UnWriteOffLogHelper.addSrcBillInfo(unWriteOffLog, recordEntries, null);
        return unWriteOffLog;
    }

    @Override
    protected void execute() {
        // Only the first entry is reversed. An empty array throws ArrayIndexOutOfBoundsException
        // here before any data changes.
        DynamicObject entry = recordEntries[0];
        DynamicObject parent = (DynamicObject) entry.getParent();
        // 1.检查核销记录是否有自动生成的单据
        this.checkEntryData(parent);
        // 2.回写源单和目标单的分录
        this.entryBackWf(entry);
        // 3.更新流水记录
        this.updateWfRecord(entry, parent);
    }

    private void checkEntryData(DynamicObject parent) {
        String wfInfoTag = parent.getString("headwfinfo_tag");
        BackWriteOffDetail backWriteOffDetail = JSONObject.parseObject(wfInfoTag, BackWriteOffDetail.class);
        if (backWriteOffDetail == null) {
            return;
        }
        if (CollectionUtils.isNotEmpty(backWriteOffDetail.getAutoList())) {
            String message = ResManager.loadKDString("该条核销记录有自动生成单据，不能在分录上进行反核销。", "AbstractBackWfStrategy_0",
                    "mpscmm-mscommon-writeoff", new Object[0]);
            logger.warn(message);
            // 核销记录有自动生成单据，不能在分录上进行反核销。
            throw new KDBizException(message);
        }
    }

    /**
     * 回写源单和目标单的分录数据
     *
     * @param entry
     */
    private void entryBackWf(DynamicObject entry) {
        Long billId = entry.getLong("billid");
        // A bill id of zero means the entry has no bill on that side, so that side is skipped.
        if (billId != 0) {
            //源单
            String billEntryId = entry.getString("billentryid");
            String billNo = entry.getString("billno");
            String wfInfo = entry.getString("mainwfinfo_tag");
            String billType = entry.getDynamicObject("billtype").getString("number");
            backWriteBill(billId, billEntryId, wfInfo, billType, billNo);
        }
        Long assBillId = entry.getLong("assbillid");
        if (assBillId != 0) {
            //目标单
            String assBillEntryId = entry.getString("assbillentryid");
            // The target side's error messages also use the entry's billno.
            String billNo = entry.getString("billno");
            String assWfInfo = entry.getString("asswfinfo_tag");
            String assBillType = entry.getDynamicObject("assbilltype").getString("number");
            backWriteBill(assBillId, assBillEntryId, assWfInfo, assBillType, billNo);
        }
    }

    private void backWriteBill(Long billId, String billEntryId, String wfInfo,
                               String billType, String billNo) {
        // The tag holds the bill's entry name and the list of field adjustments. If it parses to
        // null, the bill is left untouched.
        EntryBackWriteOffDetail writeOffDetail = JSONObject.parseObject(wfInfo, EntryBackWriteOffDetail.class);
        if (writeOffDetail == null) {
            return;
        }
        DynamicObject dynamicObject = null;
        try {
            // A load failure is logged and rethrown with the bill number and the cause's message.
            // This stops the reversal before the record entry is removed.
            dynamicObject = BusinessDataServiceHelper.loadSingle(billId, billType);
        } catch (Exception e) {
            logger.error("读取单据报错：" + billNo, e);
            throw new KDBizException(String.format(ResManager.loadKDString("读取单据%s报错。", "UpDownBackWfStrategy_0",
                    "mpscmm-mscommon-writeoff", new Object[0]), billNo) + e.getMessage());
        }
        // Finds the row with id `billEntryId` inside the entry collection named by the tag.
        DynamicObject entryDynamicObject = CommonUtils.getEntryDynamicObject(dynamicObject,
                writeOffDetail.getEntryName(), billEntryId);
        List<EntryBackWriteOffDetail.BackWriteDetail> backWriteDetailList = writeOffDetail.getBackWriteDetailList();
        for (EntryBackWriteOffDetail.BackWriteDetail backWriteDetail : backWriteDetailList) {
            // Example: the field holds 10 and the detail value is 4. Type "0" gives 6 and type "1"
            // gives 14. Any other type writes the unchanged 10 back.
            BigDecimal result = entryDynamicObject.getBigDecimal(backWriteDetail.getBillField());
            if (WRITE_BACK_TYPE_ADD.equals(backWriteDetail.getWriteBackType())) {
                result = result.subtract(backWriteDetail.getValue());
            } else if (WRITE_BACK_TYPE_SUB.equals(backWriteDetail.getWriteBackType())) {
                result = result.add(backWriteDetail.getValue());
            }
            entryDynamicObject.set(backWriteDetail.getBillField(), result);
        }
        // Only the located entry row is saved, after all of its fields are adjusted.
        SaveServiceHelper.update(entryDynamicObject);
    }

    /**
     * 删除流水记录的分录信息
     *
     * @param entry
     * @param parent
     */
    private void updateWfRecord(DynamicObject entry, DynamicObject parent) {
        DynamicObjectCollection collection = parent.getDynamicObjectCollection("entry");
        // Removing the entry from the parent's collection is what detaches it. If the last entry
        // is gone, the record is deleted through the "delete" operation on its own entity type;
        // otherwise the reduced record is saved.
        collection.remove(entry);
        if (CollectionUtils.isEmpty(collection)) {
            OperationServiceHelper.executeOperate("delete", parent.getDataEntityType().getName(),
                    new Object[]{parent.getPkValue()}, OperateOption.create());
        } else {
            SaveServiceHelper.save(new DynamicObject[]{parent});
        }
    }

}
