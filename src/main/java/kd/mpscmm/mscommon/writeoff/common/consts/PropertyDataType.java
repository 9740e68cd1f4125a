/*
 * Maps a field to one of three data types by its property class, so the field tree can be filtered
 * by type. of returns null for any other field.
 */
package kd.mpscmm.mscommon.writeoff.common.consts;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;

/**
 * 字段数据类型，用于字段树选择时按类型过滤字段
 * <p>
 * 取值与 CommonUtils.getProDataType 返回的类型一致
 */
public enum PropertyDataType {

    /** 金额 */
    AMOUNT("amount"),

    /** 数量 */
    QTY("qty"),

    /** 布尔（复选框） */
    BOOLEAN("boolean");

    private final String dataType;

    PropertyDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * 字段的数据类型
     *
     * @param property 字段
     * @return 数据类型，不属于上述类型时返回 null
     */
    public static PropertyDataType of(IDataEntityProperty property) {
        // The price check comes before the amount check, so a price field returns null even if it
        // is also an AmountProp.
        if (property instanceof BooleanProp) {
            return BOOLEAN;
        } else if (property instanceof PriceProp) {
            // 单价不是金额
            return null;
        } else if (property instanceof AmountProp) {
            return AMOUNT;
        } else if (property instanceof QtyProp) {
            return QTY;
        }
        return null;
    }
}
