/*
 * Holds hint data for each match entry, keyed by the match entry id and the target bill alias.
 * Each add method builds a new HintData from query results, filters and configuration, then stores
 * it and replaces any earlier entry for the same key. getHintData reads an entry back using the
 * same key pair. clearCachedData empties the store so it can be filled again, and getHintDataMap
 * exposes the underlying HashMap directly.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.HintData;

public class HintDataMatcher {
    public final static Log log = LogFactory.getLog(HintDataMatcher.class);

    private Map<String, HintData> hintDataMap = new HashMap<>(16);

    /**
     * 获取提示
     *
     * @param matchEntryId
     * @param targetBillAlias
     * @return
     */
    public HintData getHintData(Long matchEntryId, String targetBillAlias) {
        // Returns null when nothing has been added for this pair, for example after
        // clearCachedData.
        return hintDataMap.get(buildKey(matchEntryId, targetBillAlias));
    }

    /**
     * 添加关联查询的数据
     *
     * @param matchEntryId
     * @param hintQueryResults
     * @param buildBotpLinkQueryFilter
     * @param srcToTgtList
     * @param trackInfo
     * @param tgtBillConf
     * @param botpFields
     */
    public void addBotpLinkMatchData(Long matchEntryId,
                                     List<DynamicObject> hintQueryResults,
                                     List<QFilter> buildBotpLinkQueryFilter,
                                     Map<Long, Set<Long>> srcToTgtList, String trackInfo,
                                     WriteOffBillConfig tgtBillConf,
                                     List<MatchConditionConfig> botpFields) {

        // The key takes the alias from the target bill config, so later lookups must pass that
        // same alias.
        String buildKey = buildKey(matchEntryId, tgtBillConf.getBillAlias());
        HintData hintData = new HintData();
        hintData.addBotpMatchData(hintQueryResults, buildBotpLinkQueryFilter,
                srcToTgtList, trackInfo, tgtBillConf, botpFields);
        // A later call with the same entry id and alias replaces this entry instead of merging
        // into it.
        hintDataMap.put(buildKey, hintData);
    }

    /**
     * 添加查询的数据
     *
     * @param matchEntryId
     * @param hintQueryResults
     * @param hintQueryFilters
     * @param tgtBillConf
     * @param hintConfigs
     */
    public void addMatchData(Long matchEntryId, List<DynamicObject> hintQueryResults,
                             List<QFilter> hintQueryFilters,
                             WriteOffBillConfig tgtBillConf,
                             List<MatchConditionConfig> hintConfigs) {
        String buildKey = buildKey(matchEntryId, tgtBillConf.getBillAlias());
        HintData hintData = new HintData();
        hintData.addMatchData(hintQueryResults, hintQueryFilters, tgtBillConf, hintConfigs);
        // Shares the key scheme and replacement rule with addBotpLinkMatchData, so the two add
        // methods overwrite each other's entries for the same pair.
        hintDataMap.put(buildKey, hintData);
    }

    private String buildKey(Long matchEntryId, String billAlias) {
        // For example, entry 1001 with alias "src" gives the key "1001#src"; a null entry id
        // becomes "null#src" through string concatenation.
        return matchEntryId + "#" + billAlias;
    }

    /**
     * 清除缓存的数据
     */
    public void clearCachedData() {
        hintDataMap.clear();
    }

    public Map<String, HintData> getHintDataMap() {
        // Returns the live map rather than a copy, so changes made through it affect later
        // getHintData calls.
        return hintDataMap;
    }
}
