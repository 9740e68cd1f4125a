/*
 * Default strategy that accepts every property except entry properties, which stand for entries
 * rather than fields.
 */
package kd.mpscmm.mscommon.writeoff.common.cols;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 默认的字段选择策略：单据的字段都可选，分录（子分录）本身不是字段，不可选
 */
public class SimpleStrategy implements IColsSelectStrategy {

    @Override
    public boolean filterPro(IDataEntityProperty property) {
        return !(property instanceof EntryProp);
    }
}
