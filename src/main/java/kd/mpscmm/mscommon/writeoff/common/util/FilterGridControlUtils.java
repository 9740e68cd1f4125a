/*
 * Converts saved filter settings into an ORM QFilter for a given entity, from either a bare
 * FilterCondition JSON or a CRCondition JSON that wraps one. Both public entry points deserialize
 * the text and hand off to toQFilter. Every empty or unbuildable case falls back to
 * CommonHelper.getAllFilter() instead of returning null.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;

/**
 * 过滤条件文本转换为 QFilter 的工具类
 */
public class FilterGridControlUtils {

    /**
     * 过滤面板的过滤条件（FilterCondition 的json）转换为 QFilter
     *
     * @param entityNumber 单据标识
     * @param filterText 过滤条件
     * @return 过滤条件，未设置条件时返回全部数据的过滤条件
     */
    public static QFilter filterTextToQfilter(String entityNumber, String filterText) {
        if (StringUtils.isEmpty(filterText)) {
            return CommonHelper.getAllFilter();
        }
        FilterCondition condition = SerializationUtils.fromJsonString(filterText, FilterCondition.class);
        return toQFilter(entityNumber, condition);
    }

    /**
     * 条件配置（CRCondition 的json）转换为 QFilter
     *
     * @param entityNumber 单据标识
     * @param filterText 条件配置
     * @return 过滤条件，未设置条件时返回全部数据的过滤条件
     */
    public static QFilter crFilterTextToQfilter(String entityNumber, String filterText) {
        if (StringUtils.isEmpty(filterText)) {
            return CommonHelper.getAllFilter();
        }
        CRCondition condition = SerializationUtils.fromJsonString(filterText, CRCondition.class);
        return toQFilter(entityNumber, condition.getFilterCondition());
    }

    /**
     * Builds against the entity's metadata type so that field names in the condition resolve. A
     * null condition, such as a CRCondition holding none, also yields the all-data filter.
     */
    private static QFilter toQFilter(String entityNumber, FilterCondition condition) {
        if (condition == null) {
            return CommonHelper.getAllFilter();
        }
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition);
        // getQFilter is read only after buildFilter has run, and its result can still be null; the
        // next line maps that case to the all-data filter.
        filterBuilder.buildFilter(false);
        QFilter qFilter = filterBuilder.getQFilter();
        return qFilter == null ? CommonHelper.getAllFilter() : qFilter;
    }
}
