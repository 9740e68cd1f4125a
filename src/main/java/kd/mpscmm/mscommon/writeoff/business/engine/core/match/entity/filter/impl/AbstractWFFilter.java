/*
 * Base for match filters: it stores the condition info shown in write-off logs and offers
 * buildExpression, which subclasses use for toExpression. buildExpression turns one field,
 * comparison and value into expression text, using toValueList for in and not in and
 * toExpressionValue for each constant.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;

/**
 * 核销匹配过滤器抽象类，携带匹配条件信息（用于核销日志展示匹配过程）
 */
public abstract class AbstractWFFilter implements IWFFilter {

    /**
     * 匹配条件信息
     */
    private WriteOffMatchConditionInfo info;

    public WriteOffMatchConditionInfo getInfo() {
        return info;
    }

    public void setInfo(WriteOffMatchConditionInfo info) {
        this.info = info;
    }

    /**
     * Printing a filter shows its expression, which is what log output displays.
     */
    @Override
    public String toString() {
        return this.toExpression();
    }

    /**
     * 构建单个比较条件的表达式
     *
     * @param field   字段
     * @param compare 比较符
     * @param value   比较值
     * @return 表达式
     */
    protected static String buildExpression(String field, String compare, Object value) {
        // A null comparison defaults to "="; trimming and lowercasing let " IN " reach the "in"
        // case.
        String cp = compare == null ? "=" : compare.trim().toLowerCase();
        switch (cp) {
            case "is null":
            case "is not null":
                return field + " " + cp;
            case "in":
            case "not in":
                // Values are normalized to a list, e.g. ("qty", "in", [1, 2]) gives "qty in (1,
                // 2)".
                List<Object> values = toValueList(value);
                if (values.isEmpty()) {
                    // 空集合：in 恒不成立，not in 恒成立
                    return "in".equals(cp) ? FalseFilter.FALSE_EXPRESSION : "1 = 1";
                }
                StringBuilder builder = new StringBuilder();
                for (Object each : values) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(toExpressionValue(each));
                }
                return field + " " + cp + " (" + builder + ")";
            // "<>" is written as "!=", e.g. ("a", "<>", 5) gives "a != 5".
            case "<>":
                return field + " != " + toExpressionValue(value);
            // Any other operator, such as ">=" or "like", is placed between field and constant as
            // given after lowercasing.
            default:
                return field + " " + cp + " " + toExpressionValue(value);
        }
    }

    /**
     * 比较值转为值列表（集合、数组）
     */
    private static List<Object> toValueList(Object value) {
        // Null becomes an empty list, which buildExpression turns into a constant-true or
        // constant-false expression.
        if (value == null) {
            return new ArrayList<>(0);
        }
        if (value instanceof Collection) {
            // A collection is copied into a new list, an Object array is viewed as a list, and any
            // other value becomes a one-element list.
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        List<Object> values = new ArrayList<>(1);
        values.add(value);
        return values;
    }

    /**
     * 比较值转为表达式中的常量
     */
    protected static String toExpressionValue(Object value) {
        // Null is written as the bare word null, unquoted.
        if (value == null) {
            return "null";
        }
        if (value instanceof DynamicObject) {
            // A data object is replaced by its primary key, which is converted recursively.
            return toExpressionValue(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids scientific notation, e.g. 1E+3 is written as 1000.
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof Date) {
            // A new formatter per call shares no formatter state between threads; the date is
            // quoted like text.
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        }
        // Other values are quoted with embedded single quotes doubled, e.g. it's becomes 'it''s'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
