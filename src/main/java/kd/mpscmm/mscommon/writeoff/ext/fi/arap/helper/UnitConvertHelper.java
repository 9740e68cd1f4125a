/*
 * Converts quantities between a measure unit and the base unit, where base quantity equals unit
 * quantity times the rate. Results are rounded with the target unit's precision and rounding mode.
 * getUnitRateConv supplies the rate from base data; getUnitQty divides by it and getBaseunitqty
 * multiplies by it, and both finish in round. A null quantity yields zero, and a null or zero rate
 * leaves the quantity unconverted, only rounded.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 计量单位换算：换算率为一个计量单位折合的基本单位数量（基本数量 = 数量 * 换算率），结果按单位精度和舍入方式处理
 */
public class UnitConvertHelper {

    /**
     * 基本单位数量换算为计量单位数量
     * @param baseQty 基本单位数量
     * @param rate 换算率
     * @param unit 计量单位
     * @return 计量单位数量
     */
    public static BigDecimal getUnitQty(BigDecimal baseQty, BigDecimal rate, DynamicObject unit) {
        if (baseQty == null) {
            return BigDecimal.ZERO;
        }
        if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
            return round(baseQty, unit);
        }
        // The quotient keeps 10 decimals before unit rounding. For example, 10 base units at rate
        // 3 give 3.3333333333, which becomes 3.33 for a unit of precision 2 that rounds half up.
        return round(baseQty.divide(rate, 10, RoundingMode.HALF_UP), unit);
    }

    /**
     * 计量单位数量换算为基本单位数量
     * @param qty 计量单位数量
     * @param coefficient 换算率
     * @param baseUnit 基本单位
     * @return 基本单位数量
     */
    public static BigDecimal getBaseunitqty(BigDecimal qty, BigDecimal coefficient, DynamicObject baseUnit) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        if (coefficient == null || coefficient.compareTo(BigDecimal.ZERO) == 0) {
            return round(qty, baseUnit);
        }
        return round(qty.multiply(coefficient), baseUnit);
    }

    /**
     * 获取物料计量单位到基本单位的换算率
     * @param materialId 物料
     * @param measureUnitId 计量单位
     * @param baseUnitId 基本单位
     * @return 换算率
     */
    public static BigDecimal getUnitRateConv(Long materialId, Long measureUnitId, Long baseUnitId) {
        // No unit, or the same unit, needs no lookup and gives rate 1. A missing or zero rate from
        // base data raises an error rather than becoming 1.
        if (measureUnitId == null || measureUnitId.equals(baseUnitId)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = BaseDataServiceHelper.getUnitRateConv(materialId, measureUnitId, baseUnitId);
        if (rate == null || rate.compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("物料[%1$s]的计量单位[%2$s]到基本单位[%3$s]没有换算关系。",
                    "UnitConvertHelper_0", "mpscmm-mscommon-writeoff"), materialId, measureUnitId, baseUnitId));
        }
        return rate;
    }

    /**
     * 按单位精度和舍入方式处理数量：precisionaccount 2-舍位，3-进位，其他-四舍五入；无单位时保留10位小数
     */
    private static BigDecimal round(BigDecimal qty, DynamicObject unit) {
        if (unit == null) {
            return qty.setScale(10, RoundingMode.HALF_UP);
        }
        int precision = unit.getInt("precision");
        int precisionaccount = unit.getInt("precisionaccount");
        // For example, 1.231 at precision 2 gives 1.23 with mode 2, 1.24 with mode 3, and 1.23
        // otherwise.
        if (precisionaccount == 2) {
            return qty.setScale(precision, RoundingMode.DOWN);
        } else if (precisionaccount == 3) {
            return qty.setScale(precision, RoundingMode.UP);
        }
        return qty.setScale(precision, RoundingMode.HALF_UP);
    }
}
