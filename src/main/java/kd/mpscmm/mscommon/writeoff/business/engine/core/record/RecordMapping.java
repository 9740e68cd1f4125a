/*
 * Pairs one write-off record row with the write-off object whose values fill it, plus a red-blue
 * offset flag, as collected in WriteOffRecordMapper while records are built.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销记录行与其值来源核销对象的对应关系
 */
public class RecordMapping {

    /**
     * 核销对象
     */
    private final WriteOffObjectBase writeOffObject;

    /**
     * 核销记录行（分录行，主辅模板的主方为核销记录单据头）
     */
    private final DynamicObject recordEntry;

    /**
     * 是否红蓝对冲
     */
    private final Boolean redBlue;

    public RecordMapping(WriteOffObjectBase writeOffObject, DynamicObject recordEntry, Boolean redBlue) {
        this.writeOffObject = writeOffObject;
        this.recordEntry = recordEntry;
        this.redBlue = redBlue;
    }

    public WriteOffObjectBase getWriteOffObject() {
        return writeOffObject;
    }

    public DynamicObject getRecordEntry() {
        return recordEntry;
    }

    /**
     * The flag is a Boolean object returned as stored, so it is null if constructed with null.
     */
    public Boolean getRedBlue() {
        return redBlue;
    }
}
