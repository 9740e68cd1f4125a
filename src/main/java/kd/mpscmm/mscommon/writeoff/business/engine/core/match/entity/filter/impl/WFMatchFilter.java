/*
 * Compares one field against a value, building the QFilter and the expression text from the same
 * field, comparison and value so that database and in-memory matching apply one condition.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import kd.bos.orm.query.QFilter;

/**
 * 字段比较过滤器：字段 比较符 值
 */
public class WFMatchFilter extends AbstractWFFilter {

    /**
     * 字段
     */
    private final String field;

    /**
     * 比较符
     */
    private final String compare;

    /**
     * 比较值（单值、集合或数组）
     */
    private final Object value;

    public WFMatchFilter(String field, String compare, Object value) {
        this.field = field;
        this.compare = compare;
        this.value = value;
    }

    @Override
    public QFilter toQFilter() {
        // The value goes to QFilter as stored, whether single, collection or array.
        return new QFilter(field, compare, value);
    }

    @Override
    public String toExpression() {
        return buildExpression(field, compare, value);
    }
}
