/*
 * Rounds a quantity to the number of decimals configured on its measurement unit, using the
 * RoundingMode that PrecisionAccountEnum derives from the unit's precisionaccount.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按计量单位的精度和精度处理方式处理数量
 */
public class PrecisionAccountHelper {

    /**
     * 按计量单位的精度(precision)及精度处理方式(precisionaccount)处理数量
     * @param unit 计量单位
     * @param qty 数量
     * @return 处理后的数量；单位或数量为空时原样返回
     */
    public static BigDecimal dealWithprecision(DynamicObject unit, BigDecimal qty) {
        if (unit == null || qty == null) {
            return qty;
        }
        // For example, precision 2 with precisionaccount 3 turns 1.231 into 1.24, and with
        // precisionaccount 2 it turns it into 1.23.
        return qty.setScale(unit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
    }
}
