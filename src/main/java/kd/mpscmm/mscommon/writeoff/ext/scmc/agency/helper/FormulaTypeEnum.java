/*
 * Pairs each write-back direction with the SQL operator text that getOperator returns, so ADD
 * yields "+" and SUBTRACT yields "-".
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper;

/**
 * 回写公式类型：回写字段在原值上加或减核销数量。
 */
public enum FormulaTypeEnum {
    /** 加 */
    ADD("+"),
    /** 减 */
    SUBTRACT("-");

    private final String operator;

    FormulaTypeEnum(String operator) {
        this.operator = operator;
    }

    /**
     * sql中的运算符
     */
    public String getOperator() {
        return operator;
    }
}
