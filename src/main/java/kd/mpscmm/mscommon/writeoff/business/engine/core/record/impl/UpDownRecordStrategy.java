/*
 * Builds an up-down write-off record: each object drained from the queues becomes one entry row,
 * in queue order, numbered from 1. For each row, the object is registered in the mapper and the
 * header mapping columns and entry columns are filled from it. setDefaultValue then writes the
 * bill identifiers and the written-off number, and flags whether the object belongs to the type's
 * main bill.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 构造上下分录：每个核销对象生成一行核销记录分录，按核销队列顺序（主核销单据在前）排列
 */
public class UpDownRecordStrategy extends AbstractWriteOffRecordStrategy {

    @Override
    protected WriteOffRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill, List<IWriteOffQueue> writeOffQueues) {
        WriteOffRecordMapper recordMapper = new WriteOffRecordMapper();
        DynamicObjectCollection entries = recordBill.getDynamicObjectCollection(recordBillEntryType);
        // seq counts added rows only, e.g. queues [[A1, placeholder], [B1]] give A1 as row 1 and
        // B1 as row 2.
        int seq = 1;
        for (IWriteOffQueue writeOffQueue : writeOffQueues) {
            // Every queue is drained, so all queues are empty afterwards.
            while (!writeOffQueue.isEmpty()) {
                WriteOffObjectBase writeOffObject = writeOffQueue.poll();
                // 无数据的占位核销对象不生成记录行
                if (writeOffObject == null || writeOffObject.getWriteOffObject() == null) {
                    continue;
                }
                DynamicObject entry = entries.addNew();
                entry.set("seq", seq++);
                recordMapper.mapping(writeOffObject, entry);
                // 设置表头字段映射的关系
                setBillHeadMappingColumns(writeOffObject, recordBill);
                // 设置核销过程中所得到的值
                setEntryColumns(writeOffObject, entry);
                // setDefaultValue runs after the entry columns are set, so its qty or curwfamount
                // value is the last one written to the row.
                setDefaultValue(entry, writeOffObject);
            }
        }
        return recordMapper;
    }

    /**
     * 设置默认值：核销单据信息及本次核销数量
     *
     * @param entry          分录行
     * @param writeOffObject 核销对象
     */
    private void setDefaultValue(DynamicObject entry, WriteOffObjectBase writeOffObject) {
        WriteOffTypeConfig typeConfig = getTypeConfig();
        WriteOffBillConfig writeOffBillConfig = getBillConfig(writeOffObject);
        initWriteOffObject(writeOffObject, entry, "billid", "billentryid", "billtype", "billno");
        // Only the msmod_updownamounttpl template stores the number as the current write-off
        // amount; other templates store it as quantity.
        if ("msmod_updownamounttpl".equals(typeConfig.getWfRecordTemplateNum())) {
            entry.set("curwfamount", writeOffObject.getWriteOffNumber());
        } else {
            entry.set("qty", writeOffObject.getWriteOffNumber());
        }
        // 核销类别的第一个核销单据为主核销单据
        WriteOffBillConfig mainWfBill = typeConfig.getBillConfigs().get(0);
        // Bills are matched by alias, so each object from the first configured bill is flagged
        // main and all others are flagged assist.
        writeOffObject.setMainWriteOff(mainWfBill.getBillAlias().equals(writeOffBillConfig.getBillAlias()));
    }
}
