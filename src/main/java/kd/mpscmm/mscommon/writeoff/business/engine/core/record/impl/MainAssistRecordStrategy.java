/*
 * Builds a main-assist write-off record: the object at the head of the first queue fills the
 * record header, and every object in the remaining queues becomes an entry row. Each placed object
 * is registered in the returned mapper, has its bill identifiers written to its row, and is
 * flagged as main or assist.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 构造主辅核销记录：主方核销对象记录在核销记录表头，辅方核销对象记录在分录
 * <p/>
 * 核销队列已按主辅模板拆分为一组：第一个队列为主方，其余队列为辅方
 */
public class MainAssistRecordStrategy extends AbstractWriteOffRecordStrategy {

    @Override
    protected WriteOffRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill, List<IWriteOffQueue> writeOffQueues) {
        // The queue list must be non-empty, because get(0) is read for the main side.
        WriteOffRecordMapper recordMapper = new WriteOffRecordMapper();
        setMainAssistHeadColumns(recordBill);

        // 主方：记录在表头
        WriteOffObjectBase mainWriteOffObject = writeOffQueues.get(0).poll();
        // Only one object is taken from the first queue; a null or data-less head leaves the
        // header without a main-side bill.
        if (mainWriteOffObject != null && mainWriteOffObject.getWriteOffObject() != null) {
            recordMapper.mapping(mainWriteOffObject, recordBill);
            // The header uses the billid, billentryid, billtype and billno columns, while assist
            // rows use the e_-prefixed columns.
            initWriteOffObject(mainWriteOffObject, recordBill, "billid", "billentryid", "billtype", "billno");
            setBillHeadMappingColumns(mainWriteOffObject, recordBill);
            mainWriteOffObject.setMainWriteOff(Boolean.TRUE);
        }

        // 辅方：记录在分录
        DynamicObjectCollection entries = recordBill.getDynamicObjectCollection(recordBillEntryType);
        // seq counts only rows actually added, so skipped placeholders leave no gaps, e.g. assist
        // queue [B1, placeholder, B2] gives rows 1 and 2.
        int seq = 1;
        // Starting at index 1 skips the main queue.
        for (int i = 1; i < writeOffQueues.size(); i++) {
            IWriteOffQueue assistQueue = writeOffQueues.get(i);
            // Each assist queue is drained completely.
            while (!assistQueue.isEmpty()) {
                WriteOffObjectBase assistWriteOffObject = assistQueue.poll();
                // 无数据的占位核销对象（如待生成的单据）不生成记录行
                if (assistWriteOffObject == null || assistWriteOffObject.getWriteOffObject() == null) {
                    continue;
                }
                DynamicObject entry = entries.addNew();
                entry.set("seq", seq++);
                recordMapper.mapping(assistWriteOffObject, entry);
                initWriteOffObject(assistWriteOffObject, entry, "e_billid", "e_billentryid", "e_billtype", "e_billno");
                setEntryColumns(assistWriteOffObject, entry);
                assistWriteOffObject.setMainWriteOff(Boolean.FALSE);
            }
        }
        return recordMapper;
    }

    /**
     * 主辅核销记录表头的核销流程信息
     *
     * @param recordBill 核销记录
     */
    private void setMainAssistHeadColumns(DynamicObject recordBill) {
        // The run sequence, the scheme's write-off date and the write-off type object are set
        // before the main object is mapped.
        recordBill.set("wfseq", getExecuteContext().getSeq());
        recordBill.set("createtime", getSchemeContextConfig().getWriteOffDate());
        recordBill.set("writeofftypeid", getTypeConfig().getObj());
    }
}
