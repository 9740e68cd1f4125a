/*
 * Maps a measurement unit's precisionaccount value to a RoundingMode: 1 rounds half up, 2
 * truncates toward zero and 3 rounds away from zero.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im;

import java.math.RoundingMode;

/**
 * 计量单位精度处理方式（计量单位的 precisionaccount）与舍入方式的对应。
 */
public enum PrecisionAccountEnum {
    /** 四舍五入 */
    ROUND_HALF_UP(1, RoundingMode.HALF_UP),
    /** 舍位 */
    ROUND_DOWN(2, RoundingMode.DOWN),
    /** 进位 */
    ROUND_UP(3, RoundingMode.UP);

    private final int value;
    private final RoundingMode roundingMode;

    PrecisionAccountEnum(int value, RoundingMode roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    /**
     * 按精度处理方式取舍入方式，未设置时按四舍五入处理
     * @param value 计量单位的精度处理方式
     * @return 舍入方式
     */
    public static RoundingMode getEnumByVal(int value) {
        for (PrecisionAccountEnum precisionAccount : values()) {
            if (precisionAccount.value == value) {
                return precisionAccount.roundingMode;
            }
        }
        // Any other value, such as 0, falls back to half-up rounding, so the lookup never returns
        // null.
        return ROUND_HALF_UP.roundingMode;
    }
}
