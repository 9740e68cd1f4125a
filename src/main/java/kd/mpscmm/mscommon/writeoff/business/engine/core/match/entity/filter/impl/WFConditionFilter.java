/*
 * Adapts a filter configured on the write-off type bill to both forms: the builder's QFilter and
 * the first script the builder produces.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl;

import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;

/**
 * 数据条件过滤器：核销类别单据上配置的过滤条件
 */
public class WFConditionFilter extends AbstractWFFilter {

    private final FilterBuilder filterBuilder;

    public WFConditionFilter(FilterBuilder filterBuilder) {
        this.filterBuilder = filterBuilder;
    }

    @Override
    public QFilter toQFilter() {
        return filterBuilder.getQFilter();
    }

    @Override
    public String toExpression() {
        String[] filterScripts = filterBuilder.buildFilterScript();
        // When there is no script the result is an empty string, which toSingleExpression skips
        // instead of adding an empty clause.
        return filterScripts == null || filterScripts.length == 0 ? "" : filterScripts[0];
    }
}
