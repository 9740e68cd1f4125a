/*
 * Strategy that accepts only fields of exactly the reference field's class. For base-data fields,
 * the field must also reference the same base entity.
 */
package kd.mpscmm.mscommon.writeoff.common.cols;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * 按字段类型选择的策略：只可选择与指定字段类型相同的字段（基础资料字段还需引用同一基础资料）
 */
public class TypeSelectStategy implements IColsSelectStrategy {

    /** 作为类型参照的字段 */
    private final IDataEntityProperty typeProperty;

    public TypeSelectStategy(IDataEntityProperty typeProperty) {
        this.typeProperty = typeProperty;
    }

    @Override
    public boolean filterPro(IDataEntityProperty property) {
        if (typeProperty == null) {
            // 参照字段不存在时不限制类型
            return true;
        }
        // The class comparison is exact, so a subclass of the reference field's type is rejected.
        if (property.getClass() != typeProperty.getClass()) {
            return false;
        }
        if (typeProperty instanceof BasedataProp) {
            // Casting property cannot fail here, since the check above already found its class
            // equal to the reference field's class.
            return ((BasedataProp) typeProperty).getBaseEntityId()
                .equals(((BasedataProp) property).getBaseEntityId());
        }
        return true;
    }
}
