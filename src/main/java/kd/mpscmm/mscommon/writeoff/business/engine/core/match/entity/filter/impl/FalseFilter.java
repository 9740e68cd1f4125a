/*
 * A filter that never matches in expression form ("1 != 1"); its query form is
 * CommonHelper.getEmptyFilter().
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;

/**
 * 恒不成立的过滤器：匹配条件值为空且空值不参与匹配，或扩展插件指定不匹配时使用
 */
public class FalseFilter extends AbstractWFFilter {

    /**
     * 恒不成立的表达式
     */
    static final String FALSE_EXPRESSION = "1 != 1";

    @Override
    public QFilter toQFilter() {
        return CommonHelper.getEmptyFilter();
    }

    @Override
    public String toExpression() {
        // The same constant is also returned by AbstractWFFilter.buildExpression for an in over an
        // empty value list.
        return FALSE_EXPRESSION;
    }
}
