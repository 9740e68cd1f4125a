/*
 * Holds a participant bill's configuration and its condition texts for manual or automatic
 * write-off, and turns those texts into match filters. getQFilter reads up to three conditions
 * from the map and converts each to a QFilter. addFilter wraps each non-null result and attaches
 * log info labelled as a manual filter.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.QWFFilter;
import kd.mpscmm.mscommon.writeoff.common.util.FilterGridControlUtils;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;

/**
 * 人工自动核销参与方实体：参与方单据配置及页面过滤条件
 */
public class WriteOffAutoManualEntiy {

    /**
     * 页面过滤条件（QFilter 序列化串）
     */
    private static final String PAGE_FILTER = "pageFilter";

    /**
     * 核销类别单据过滤条件
     */
    private static final String WF_TYPE_FILTER = "wfTypeFilter";

    /**
     * 核销类别单据高级过滤条件
     */
    private static final String WF_TYPE_C_FILTER = "wfTypeCFilter";

    /**
     * 参与方核销单据配置
     */
    private final WriteOffBillConfig billConfig;

    /**
     * 过滤条件：pageFilter、wfTypeFilter、wfTypeCFilter
     */
    private final Map<String, String> conditionMap;

    public WriteOffAutoManualEntiy(WriteOffBillConfig billConfig, Map<String, String> conditionMap) {
        this.billConfig = billConfig;
        this.conditionMap = conditionMap;
    }

    public WriteOffBillConfig getBillConfig() {
        return billConfig;
    }

    /**
     * 页面及核销类别单据过滤条件
     *
     * @return 过滤器
     */
    public List<IWFFilter> getQFilter() {
        List<IWFFilter> filters = new ArrayList<>(3);
        // Without a condition map the result is an empty list.
        if (this.conditionMap == null) {
            return filters;
        }
        // The type-bill condition texts are converted against the participant's bill type.
        String entityNumber = this.billConfig.getBillType();
        // 核销类别单据过滤条件
        addFilter(filters, FilterGridControlUtils.crFilterTextToQfilter(entityNumber, this.conditionMap.get(WF_TYPE_FILTER)));
        // Filters are added in the order type filter, advanced type filter, page filter.
        addFilter(filters, FilterGridControlUtils.crFilterTextToQfilter(entityNumber, this.conditionMap.get(WF_TYPE_C_FILTER)));
        // 页面过滤条件
        String pageFilter = this.conditionMap.get(PAGE_FILTER);
        // The page filter is deserialized only when its text is non-empty.
        if (StringUtils.isNotEmpty(pageFilter)) {
            addFilter(filters, QFilter.fromSerializedString(pageFilter));
        }
        return filters;
    }

    private void addFilter(List<IWFFilter> filters, QFilter qFilter) {
        // A condition that converts to null is dropped, so the list can hold fewer than three
        // filters.
        if (qFilter == null) {
            return;
        }
        QWFFilter wfFilter = FilterFactory.createQFilter(qFilter);
        // The info carries the manual-filter label and the QFilter's text, so logs show which
        // condition was applied.
        wfFilter.setInfo(new WriteOffMatchConditionInfo(NounLang.manualFilter(), null, String.valueOf(qFilter)));
        filters.add(wfFilter);
    }
}
