/*
 * Field selection strategy that rejects any field whose key is in a given exclude set. The keys
 * are built the same way as the ids of field-tree nodes.
 */
package kd.mpscmm.mscommon.writeoff.common.cols;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

/**
 * 排除字段的选择策略：已经配置过的字段不可再选
 * <p>
 * 字段标识与字段树节点的标识一致：单据头字段为字段名，分录字段为 "分录标识.字段名"
 */
public class ExcludeFieldStrategy implements IColsSelectStrategy {

    /** 排除的字段标识 */
    private final Set<String> excludeFields;

    public ExcludeFieldStrategy(Collection<String> excludeFields) {
        // Copied into a HashSet, so later changes to the caller's collection have no effect here
        // and lookups stay fast.
        this.excludeFields = new HashSet<>(excludeFields);
    }

    @Override
    public boolean filterPro(IDataEntityProperty property) {
        return !excludeFields.contains(getFieldKey(property));
    }

    private static String getFieldKey(IDataEntityProperty property) {
        IDataEntityType parent = property.getParent();
        // Head fields and fields with no parent use the bare name; an entry field qty under
        // billentry gives billentry.qty.
        if (parent == null || parent instanceof MainEntityType) {
            return property.getName();
        }
        return parent.getName() + "." + property.getName();
    }
}
