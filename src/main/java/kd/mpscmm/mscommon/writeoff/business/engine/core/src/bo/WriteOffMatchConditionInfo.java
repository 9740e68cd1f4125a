/*
 * Plain holder of one match condition as three strings: the field name, the comparison operator
 * and the value. They can be set through the constructor or the setters.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

/**
 * 核销匹配条件信息：记录匹配时使用的条件（字段、比较符、值），用于核销日志展示
 */
public class WriteOffMatchConditionInfo {

    /**
     * 条件字段名称
     */
    private String propName;

    /**
     * 比较符
     */
    private String comparison;

    /**
     * 条件值
     */
    private String value;

    /**
     * The no-argument constructor leaves all three fields null until the setters fill them.
     */
    public WriteOffMatchConditionInfo() {
    }

    public WriteOffMatchConditionInfo(String propName, String comparison, String value) {
        this.propName = propName;
        this.comparison = comparison;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getComparison() {
        return comparison;
    }

    public void setComparison(String comparison) {
        this.comparison = comparison;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
