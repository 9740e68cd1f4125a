/*
 * Wraps a ready-made QFilter, returning it unchanged as the query condition. For the expression
 * form it renders the QFilter recursively, including nested conditions, and fills in any parameter
 * placeholders.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import kd.bos.orm.query.QFilter;

/**
 * 查询条件过滤器：包装扩展插件或页面给出的查询条件
 */
public class QWFFilter extends AbstractWFFilter {

    private final QFilter filter;

    public QWFFilter(QFilter filter) {
        this.filter = filter;
    }

    @Override
    public QFilter toQFilter() {
        return filter;
    }

    @Override
    public String toExpression() {
        return toExpression(filter);
    }

    /**
     * A text-form filter uses its expression with parameters filled in; otherwise its property,
     * comparison and value are rendered as a field comparison.
     */
    private static String toExpression(QFilter qFilter) {
        String expression;
        if (qFilter.getExpression() != null) {
            expression = fillParams(qFilter.getExpression(), qFilter.getExpressionParams());
        } else {
            expression = buildExpression(qFilter.getProperty(), qFilter.getCP(), qFilter.getValue());
        }
        if (qFilter.getNests().isEmpty()) {
            return expression;
        }
        // Nested filters follow the base in parentheses, e.g. base "a = 1" with a nest of operator
        // and and filter "b = 2" gives "(a = 1) and (b = 2)".
        StringBuilder builder = new StringBuilder("(").append(expression).append(')');
        for (QFilter.QFilterNest nest : qFilter.getNests()) {
            builder.append(' ').append(nest.getOp()).append(" (").append(toExpression(nest.getFilter())).append(')');
        }
        return builder.toString();
    }

    /**
     * 文本条件中的参数占位符（?）依次替换为参数值
     */
    private static String fillParams(String expression, Object[] params) {
        if (params == null || params.length == 0) {
            return expression;
        }
        StringBuilder builder = new StringBuilder();
        int paramIndex = 0;
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            // Each ? takes the next parameter in order, e.g. "a = ? and b = ?" with [1, "x"] gives
            // "a = 1 and b = 'x'"; a ? beyond the last parameter stays as is.
            if (c == '?' && paramIndex < params.length) {
                builder.append(toExpressionValue(params[paramIndex++]));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
