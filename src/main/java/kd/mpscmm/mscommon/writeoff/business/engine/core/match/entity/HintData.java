/*
 * Caches target bill rows returned by a hint query and answers which cached rows match given
 * source write-off objects. addMatchData or addBotpMatchData must run first. addDataInfo indexes
 * each row twice: by id in idToDatas and by a composite hint key in matchDatas. It also records
 * the hint field configs used. Lookups by hint key, by BOTP-linked entry id or by row id gather
 * candidate rows from those maps, then getMatchDatas keeps only the rows for which the BOS
 * expression evaluates to true.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.HintDataMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;

/**
 * 缓存部分单据hint字段数据
 */
public class HintData {

    /**
     * Logs under the HintDataMatcher logger name, not under this class.
     */
    public static final Log log = LogFactory.getLog(HintDataMatcher.class);

    // 目标单据名称
    private String matchBillAlias;

    // 是否已获取过hint数据id
    private Boolean loadSnapShoot = false;

    // 缓存hint字段的计算字符串为key，该key的hint字段对应的单据列表
    private Map<String, List<HintDataInfo>> matchDatas = new HashMap<>(16);

    // 单据id -> 单据数据列表
    private Map<Long, List<HintDataInfo>> idToDatas = new HashMap<>(16);

    // hint匹配字段
    private List<MatchConditionConfig> hintFieldConfigs = new ArrayList<>(16);

    // 追踪链接信息
    private String tackInfo = null;

    // 源单分录id -> 目标单分录的id
    private Map<Long, Set<Long>> botpLinkInfo = null;

    // 匹配规则表达式对象
    private List<WriteOffMatchConditionInfo> conditionInfos = new ArrayList<>(16);

    /**
     * Turns true once getHintDataIds has been called; nothing in this class resets it.
     */
    public boolean isAlreadyGetIds() {
        return loadSnapShoot;
    }

    /**
     * Collects the distinct "id" value of every cached row across all hint-key buckets and marks
     * the ids as fetched, so callers can check isAlreadyGetIds before repeating the work.
     */
    public Set<Object> getHintDataIds() {
        Set<Object> ids = new HashSet<>(16);
        for (List<HintDataInfo> datas : matchDatas.values()) {
            for (HintDataInfo data : datas) {
                ids.add(data.getData().get("id"));
            }
        }
        loadSnapShoot = true;
        return ids;
    }

    /**
     * Unions the target entry ids linked to each object's write-off pk. Returns null, not an empty
     * set, when no BOTP link map was stored, so callers can tell "no BOTP data" from "no links".
     */
    public Set<Long> getLinkInfo(List<WriteOffObject> objs) {
        if (botpLinkInfo == null) {
            return null;
        }
        Set<Long> ids = new HashSet<>(16);
        for (WriteOffObject obj : objs) {
            Set<Long> set = botpLinkInfo.get(obj.getWriteOffObjectPk());
            if (set != null) {
                ids.addAll(set);
            }
        }
        return ids;
    }

    public List<WriteOffMatchConditionInfo> getConditionInfos() {
        return conditionInfos;
    }

    /**
     * Turns each linked entry id into the key that a single hint field would produce (5001 becomes
     * "5001@"), so this only reaches rows indexed by one hint field whose target value is that id.
     * mainFieldEntryId is not used.
     */
    public List<DynamicObject> getMatchedBillByBotpLink(String mainFieldEntryId, String bosExpression, Set<Long> linkInfo) {
        Set<String> hintKeys = new HashSet<>(16);
        for (Long linkEntryId : linkInfo) {
            hintKeys.add(linkEntryId + "@");
        }
        List<HintDataInfo> datas = new ArrayList<>(16);
        for (String hintkey : hintKeys) {
            List<HintDataInfo> mdatas = matchDatas.get(hintkey);
            if (mdatas != null) {
                datas.addAll(mdatas);
            }
        }
        return getMatchDatas(bosExpression, datas);
    }

    public List<DynamicObject> getMatchedBillByHintKey(String mainFieldEntryId, String bosExpression, List<WriteOffObject> list) {
        // Guards against addDataInfo having received a null config list: logs and yields no match
        // instead of failing inside buildHintKeys.
        if (hintFieldConfigs == null) {
            log.error("核销平台hint匹配无hint字段");
            return Collections.emptyList();
        }
        // Keys are deduplicated in a set, so objects sharing the same hint values fetch each
        // bucket once and no row is added twice.
        Set<String> hintKeys = buildHintKeys(list);
        List<HintDataInfo> datas = new ArrayList<>(16);
        for (String hintkey : hintKeys) {
            List<HintDataInfo> mdatas = matchDatas.get(hintkey);
            if (mdatas != null) {
                datas.addAll(mdatas);
            }
        }
        return getMatchDatas(bosExpression, datas);
    }

    /**
     * Builds one key per source object from the source-side value keys, in the same order and
     * format addDataInfo uses on the target side, so equal values give equal keys. With two fields
     * valued 1001 and empty, where the second config sets emptyEqual, the key is "1001@empty@".
     */
    private Set<String> buildHintKeys(List<WriteOffObject> list) {
        // 获得匹配数据的hint字段
        Set<String> hintKeys = new HashSet<>(16);
        for (WriteOffObject obj : list) {
            StringBuilder keyBuilder = new StringBuilder();
            for (MatchConditionConfig hintField : hintFieldConfigs) {
                Object value = obj.getValue(hintField.getSrcValueKey());
                // An empty value becomes the marker "empty" only when the config sets emptyEqual;
                // otherwise the raw value is appended, and a null appears as "null".
                if (hintField.getEmptyEqual() && hintField.checkEmptyValue(value)) {
                    keyBuilder.append("empty");
                } else {
                    keyBuilder.append(value);
                }
                keyBuilder.append("@");
            }
            hintKeys.add(keyBuilder.toString());
        }
        return hintKeys;
    }

    /**
     * Fetches cached rows by id; uncached ids are skipped, and an id that appeared on several
     * query rows contributes all of them.
     */
    public List<DynamicObject> getMatchedBillByIdHint(String mainFieldEntryId, String bosExpression, Set<Object> ids) {
        List<HintDataInfo> datas = new ArrayList<>(16);
        for (Object id : ids) {
            List<HintDataInfo> idDataInfo = idToDatas.get(id);
            if (idDataInfo != null) {
                datas.addAll(idDataInfo);
            }
        }
        return getMatchDatas(bosExpression, datas);
    }

    /**
     * Parses the expression once, then evaluates it against each row's values for the expression's
     * variables and keeps the rows where it returns true. A null or empty candidate list gives an
     * empty result.
     */
    private List<DynamicObject> getMatchDatas(String bosExpression, List<HintDataInfo> datas) {
        // 判断 datas 是否匹配表达式
        BOSExpression expression = new BOSExpression(bosExpression);
        List<DynamicObject> result = new ArrayList<>(16);
        if (datas != null) {
            for (HintDataInfo data : datas) {
                Set<String> vars = expression.getVars();

                // HintDataInfo reads values lazily and caches them per row, so repeated
                // evaluations over the same row reuse them.
                Map<String, Object> dataMaps = data.getValueMap(vars);
                Boolean isMatch = (Boolean) FormulaEngine.execExcelFormula(expression.getExpr(), dataMaps);
                if (isMatch) {
                    result.add(data.getData());
                }
            }
        }
        return result;
    }

    /**
     * Indexes the rows like addMatchData, then also stores the source-to-target entry link map
     * read by getLinkInfo and the track info, replacing any earlier ones.
     */
    public void addBotpMatchData(List<DynamicObject> hintQueryResults,
                                 List<QFilter> hintQueryFilters,
                                 Map<Long, Set<Long>> srcToTgtList,
                                 String trackInfo,
                                 WriteOffBillConfig tgtBillConf,
                                 List<MatchConditionConfig> hintFields) {
        addDataInfo(hintQueryResults, tgtBillConf, hintFields);
        this.botpLinkInfo = srcToTgtList;
        this.tackInfo = trackInfo;
        // Replaces the condition list with one immutable entry that records the query filters as
        // text under the BOTP-link label.
        this.conditionInfos = Collections.singletonList(
                new WriteOffMatchConditionInfo(NounLang.botpLink(), "=", String.valueOf(hintQueryFilters)));
    }

    /**
     * Indexes the query rows and records the filters as a single hint-query condition, replacing
     * any previous condition list.
     */
    public void addMatchData(List<DynamicObject> hintQueryResults,
                             List<QFilter> hintQueryFilters,
                             WriteOffBillConfig tgtBillConf,
                             List<MatchConditionConfig> hintConfigs) {
        addDataInfo(hintQueryResults, tgtBillConf, hintConfigs);
        this.conditionInfos = Collections.singletonList(
                new WriteOffMatchConditionInfo(NounLang.hintQuery(), "=", String.valueOf(hintQueryFilters)));
    }

    /**
     * Rows are appended to the existing maps, so repeated calls accumulate, while the bill alias
     * and the hint field configs are overwritten by the latest call.
     */
    private void addDataInfo(List<DynamicObject> hintQueryResults, WriteOffBillConfig tgtBillConf, List<MatchConditionConfig> hintConfigs) {
        // The target bill's localized name is passed to each HintDataInfo for its field-read error
        // messages.
        ILocaleString billName = tgtBillConf.getObj().getDynamicObject("wfbillalias").getLocaleString("wfbill.name");
        this.matchBillAlias = billName.getLocaleValue();
        for (DynamicObject queryResult : hintQueryResults) {
            StringBuilder keyBuilder = new StringBuilder();
            for (MatchConditionConfig field : hintConfigs) {
                // Target-side values come from getTgtValueKey; buildHintKeys reads the matching
                // source values through getSrcValueKey.
                Object value = queryResult.get(field.getTgtValueKey());
                if (field.getEmptyEqual() && field.checkEmptyValue(value)) {
                    keyBuilder.append("empty");
                } else {
                    keyBuilder.append(value);
                }
                keyBuilder.append("@");
            }
            HintDataInfo hintDataInfo = new HintDataInfo(matchBillAlias, queryResult);
            // Both indexes share the same HintDataInfo, so values it caches during evaluation
            // serve every lookup path.
            MapUtils.mapGetListValue(idToDatas, queryResult.getLong("id")).add(hintDataInfo);
            MapUtils.mapGetListValue(matchDatas, keyBuilder.toString()).add(hintDataInfo);
        }
        this.hintFieldConfigs = hintConfigs;
    }

    /**
     * True when no rows were indexed, either because no add method ran or because the query
     * returned nothing.
     */
    public boolean isNoMatchData() {
        return matchDatas.isEmpty();
    }

    public String getTackInfo() {
        return tackInfo;
    }

    /**
     * Returns the live map, not a copy, so caller changes alter the cache.
     */
    public Map<Long, List<HintDataInfo>> getIdToDatas() {
        return idToDatas;
    }

    public Map<String, List<HintDataInfo>> getMatchDatas() {
        return matchDatas;
    }
}
