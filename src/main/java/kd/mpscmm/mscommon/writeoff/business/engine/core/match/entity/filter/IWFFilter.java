/*
 * Defines a match condition that can become both a database query condition and an expression
 * evaluated on rows already fetched in bulk. Two static helpers AND a list of such conditions
 * together, one for each form.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;

/**
 * 核销匹配过滤器
 * <p/>
 * 同一个匹配条件既可以转为数据库查询条件（QFilter），也可以转为表达式在批量查询（Hint）的数据上进行匹配
 */
public interface IWFFilter {

    /**
     * 转为数据库查询条件
     *
     * @return 查询条件
     */
    QFilter toQFilter();

    /**
     * 转为匹配表达式
     *
     * @return 表达式
     */
    String toExpression();

    /**
     * 将过滤器列表按“且”合并为一个查询条件
     *
     * @param filters 过滤器列表
     * @return 合并后的查询条件
     */
    static QFilter toSingleQFilter(List<? extends IWFFilter> filters) {
        // Starts from CommonHelper.getAllFilter() and ANDs in each non-null QFilter; a filter
        // returning null adds nothing, and an empty list yields the starting filter as is.
        QFilter singleFilter = CommonHelper.getAllFilter();
        for (IWFFilter filter : filters) {
            QFilter qFilter = filter.toQFilter();
            if (qFilter != null) {
                singleFilter.and(qFilter);
            }
        }
        return singleFilter;
    }

    /**
     * 将过滤器列表按“且”合并为一个匹配表达式
     *
     * @param filters 过滤器列表
     * @return 合并后的表达式，无过滤器时为空字符串
     */
    static String toSingleExpression(List<? extends IWFFilter> filters) {
        StringBuilder expression = new StringBuilder();
        for (IWFFilter filter : filters) {
            String filterExpression = filter.toExpression();
            // Null or empty expressions are skipped without adding an " and ", e.g. "a = 1", "",
            // "b > 2" give "(a = 1) and (b > 2)", and an empty list gives "".
            if (StringUtils.isEmpty(filterExpression)) {
                continue;
            }
            if (expression.length() > 0) {
                expression.append(" and ");
            }
            // Parentheses keep each part's own and/or precedence inside the combined text.
            expression.append('(').append(filterExpression).append(')');
        }
        return expression.toString();
    }
}
