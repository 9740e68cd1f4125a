/*
 * Loads candidate target-bill data for hint matching, before matching runs. Match groups are
 * bucketed by write-off scheme. For same-bill red/blue write-off, each bucket is split again by
 * source bill config object. For each match relation that the source bill promotes, the target
 * rows come from one of two paths: rows linked through BOTP upstream or downstream tracking, or
 * rows found by a hint filter built from the groups. Both paths add the same common target filters
 * from getCommonFilter. Each path registers its rows and filters with the context's
 * HintDataMatcher under the relation's match id.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillBotpLinkInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.BillDataSource;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.HintDataMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.MatchPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * Hint查询数据：按核销方案生成Hint或Botp关联查询条件，并查询目标单数据。
 *
 */
public class HintQueryBillSetpAction extends AbstractWriteOffStepAction {

    @Override
    protected void doAction() {
        // Buckets come from a HashMap, so the order in which schemes are processed is not defined.
        WriteOffTypeContext executeContext = getExecuteContext();
        // 1、按核销方案对所有分组进行分类
        Map<Long, List<WriteOffMatchGroup>> matchGroup = sortBySchemes(executeContext.getMatchGroup());
        for (List<WriteOffMatchGroup> schemeGroup : matchGroup.values()) {
            // The red/blue split is needed because doHintQuery reads the source bill config only
            // from the first group of the list it receives. Splitting by bill config object id
            // keeps each call to one source bill.
            if (this.getExecuteContext().getTypeConfig().isRBWriteOff()) {
                //如果是同单据的红蓝，需要将单据类型的ID再分一次类
                log.info("红蓝核销Hint匹配，需要根据触发的单据再分一次。");
                Map<Object, List<WriteOffMatchGroup>> wbToGroups = new HashMap<>();
                for (WriteOffMatchGroup writeOffMatchGroup : schemeGroup) {
                    Object wbId = writeOffMatchGroup.getBillTypeConfig().getObjId();
                    MapUtils.mapGetListValue(wbToGroups, wbId).add(writeOffMatchGroup);
                }
                for(Map.Entry<Object, List<WriteOffMatchGroup>> wbGroupEntry : wbToGroups.entrySet()) {
                    log.info("红蓝核销Hint匹配：发起单据："+ wbGroupEntry.getKey());
                    this.doHintQuery(wbGroupEntry.getValue());
                }
            }else{
                // 2、根据匹配规则生成Hint查询语句
                this.doHintQuery(schemeGroup);
            }
        }
    }

    /**
     * 按核销方案对分组进行分类
     */
    private Map<Long, List<WriteOffMatchGroup>> sortBySchemes(List<WriteOffMatchGroup> all) {
        // Keyed by scheme id. Every list in the result holds at least one group, which the get(0)
        // in doHintQuery relies on.
        Map<Long, List<WriteOffMatchGroup>> schemeGroups = new HashMap<>(16);
        for (WriteOffMatchGroup writeOffMatchGroup : all) {
            MapUtils.mapGetListValue(schemeGroups, writeOffMatchGroup.getSchemeConfig().getId()).add(writeOffMatchGroup);
        }
        return schemeGroups;
    }

    private void doHintQuery(List<WriteOffMatchGroup> groups) {
        // Scheme, type and source bill config are taken from the first group only. All groups in
        // the list are expected to share them.
        WriteOffMatchGroup writeOffMatchGroup = groups.get(0);
        SchemeConfig schemeConfig = writeOffMatchGroup.getSchemeConfig();
        // Schemes without match conditions, or whose context is marked single, get no hint data
        // registered here.
        if (schemeConfig.isNoCondition()) {
            return;
        }
        SchemeContextConfig schemeContextConfig = writeOffMatchGroup.getSchemeContextConfig();
        if(schemeContextConfig != null && schemeContextConfig.isSingle()){
            return;
        }
        WriteOffTypeConfig typeConfig = writeOffMatchGroup.getTypeConfig();
        WriteOffBillConfig srcBillConf = writeOffMatchGroup.getBillTypeConfig();
        String srcBillAlias = srcBillConf.getBillAlias();
        MatchRuleConfig matchRuleConfigById = getWFExecuteContext().getConfigManager().getMatchRuleConfigById(schemeConfig.getMatchRuleId(), typeConfig.getId());
        // 2.1、根据匹配关系生成查询语句
        List<MatchRelationConfig> byPromoter = matchRuleConfigById.getByPromoter(srcBillAlias);
        // Each relation in which the source bill alias is the promoter yields one query against
        // that relation's target bill.
        for (MatchRelationConfig matchRelationConfig : byPromoter) {
            WriteOffBillConfig tgtBillConf = typeConfig.getBillConf(matchRelationConfig.getTargetBillTypeKey());
            // 用于检测单据之间是否有上下关联关系
            MatchPluginProxy matchPluginProxy = getExecuteContext().getPluginFactory().createMatchPluginProxy(typeConfig, matchRuleConfigById);
            String botpTrackRelation = matchPluginProxy.botpTrackRelation(srcBillConf.getObj(), tgtBillConf.getObj());
            // BOTP tracking takes precedence over hint settings. A relation that neither tracks
            // nor is on hint registers nothing for its match id.
            if ("trackup".equals(botpTrackRelation) || "trackdown".equals(botpTrackRelation)) {
                log.info(String.format("HintQueryBill：核销方案【%s】执行批量Botp关系查询，关系为%s", schemeConfig.getName(), botpTrackRelation));
                this.doBotpLinkQuery(botpTrackRelation, groups, schemeConfig, matchRelationConfig, tgtBillConf);
            } else if (matchRelationConfig.isOnHint()) {
                log.info(String.format("HintQueryBill：核销方案【%s】执行批量Hint条件查询", schemeConfig.getName()));
                this.doHintQuery(groups, schemeConfig, matchRelationConfig, tgtBillConf);
            }
        }
    }

    private void doBotpLinkQuery(String botpTrackRelation, List<WriteOffMatchGroup> groups,
        SchemeConfig schemeConfig, MatchRelationConfig matchRelationConfig, WriteOffBillConfig tgtBillConf) {
        WriteOffBillConfig srcBillConf = groups.get(0).getBillTypeConfig();
        // Without a write-off column config on the source bill, no BOTP data is registered at all.
        if (srcBillConf.getWriteOffColumnConfig() == null) {
            return;
        }
        // Maps each write-off bill pk to the pks of its write-off objects. The casts require both
        // pks to be Long.
        Map<Long, Set<Long>> billToFieldIds = new HashMap<>(16);
        for(WriteOffMatchGroup group : groups){
            List<WriteOffObject> writeOffObjects = group.getWriteOffObjects();
            for(WriteOffObject writeOffObject : writeOffObjects){
                MapUtils.mapGetSetValue(billToFieldIds, (Long)writeOffObject.getWriteOffBillPk()).add((Long)writeOffObject.getWriteOffObjectPk());
            }
        }
        Map<Long, List<BFRowId>> findNodes = null;
        if ("trackup".equals(botpTrackRelation)) {
            findNodes = new BillBotpLinkInfoManager().findLinkUpNodes(srcBillConf.getBillType(),
                srcBillConf.getMainFieldEntry(), billToFieldIds, tgtBillConf.getBillType());
        } else if ("trackdown".equals(botpTrackRelation)) {
           findNodes = new BillBotpLinkInfoManager().findLinkDownNodes(srcBillConf.getBillType(),
                srcBillConf.getMainFieldEntry(), billToFieldIds, tgtBillConf.getBillType());
        }
        // When nothing is linked, the match id is still registered, with no rows and the empty
        // filter. Matching then sees zero candidates rather than an absent entry.
        if (findNodes == null || findNodes.isEmpty()) {
            HintDataMatcher hintDataLoader = this.getExecuteContext().getHintDataLoader();
            hintDataLoader.addMatchData(matchRelationConfig.getMatchId(), Collections.emptyList(),
                Collections.singletonList(CommonHelper.getEmptyFilter()), tgtBillConf, Collections.emptyList());
            return;
        }
        // Keeps only the entry id of each linked row per source key. Example: key 5 with rows of
        // entry ids 10 and 11 gives 5 → {10, 11}.
        Map<Long, Set<Long>> srcToTgtList = new HashMap<>(16);
        for(Map.Entry<Long, List<BFRowId>> nodes : findNodes.entrySet()){
            Set<Long> targetIds = new HashSet<>(16);
            for(BFRowId row : nodes.getValue()){
                targetIds.add(row.getEntryId());
            }
            srcToTgtList.put(nodes.getKey(), targetIds);
        }
        String entryKey = getEntryKey(tgtBillConf, schemeConfig);
        List<QFilter> buildBotpLinkQueryFilter =
            buildBotpLinkQueryFilter(matchRelationConfig, tgtBillConf, groups, entryKey, srcToTgtList);
        // 2.2、执行查询
        List<MatchConditionConfig> botpFields = new ArrayList<>(2);
        // Example: entry key "billentry" gives "billentry.id". An empty entry key matches on the
        // header "id".
        String botpFieldKey = StringUtils.isNotEmpty(entryKey) ? entryKey + ".id" : "id";
        botpFields.add(MatchConditionConfig.build(botpFieldKey, botpFieldKey));
        BillDataSource billDataSource = getWFExecuteContext().getBillDataSource();
        DynamicObjectCollection hintQueryResults = billDataSource.queryBillData(tgtBillConf.getBillType(), entryKey,
            buildBotpLinkQueryFilter.toArray(new QFilter[buildBotpLinkQueryFilter.size()]));
        HintDataMatcher hintDataLoader = this.getExecuteContext().getHintDataLoader();
        hintDataLoader.addBotpLinkMatchData(matchRelationConfig.getMatchId(), hintQueryResults,
            buildBotpLinkQueryFilter, srcToTgtList, botpTrackRelation, tgtBillConf, botpFields);
    }

    /**
     * Builds the BOTP target filter. The linked target ids of all sources are unioned into one
     * "in" filter, and the common target filters are appended. Example: {1: {10, 11}, 2: {11, 12}}
     * gives id in {10, 11, 12}.
     */
    public List<QFilter> buildBotpLinkQueryFilter(MatchRelationConfig matchRelationConfig,
        WriteOffBillConfig tgtBillConf, List<WriteOffMatchGroup> groups, String entryKey,
        Map<Long, Set<Long>> srcToTgtList) {
        // 组装字段，有分录和无分录情况区分
        String wfMainFieldId = null;
        if (StringUtils.isNotEmpty(entryKey)) {
            wfMainFieldId = entryKey + ".id";
        } else {
            wfMainFieldId = "id";
        }
        Set<Long> ids = new HashSet<>(16);
        for(Set<Long> rows : srcToTgtList.values()){
            ids.addAll(rows);
        }
        List<QFilter> botpLinkFilters = new ArrayList<>(16);
        botpLinkFilters.add(new QFilter(wfMainFieldId, "in", ids));
        botpLinkFilters.addAll(getCommonFilter(tgtBillConf));
        return botpLinkFilters;
    }

    private void doHintQuery(List<WriteOffMatchGroup> groups, SchemeConfig schemeConfig,
        MatchRelationConfig matchRelationConfig, WriteOffBillConfig tgtBillConf) {
        String entryKey = getEntryKey(tgtBillConf, schemeConfig);
        List<QFilter> hintQueryFilters = buildHintQueryFilter(matchRelationConfig, tgtBillConf, groups, entryKey);
        // 2.1.1、选出HINT配置的字段
        List<MatchConditionConfig> hintConfigs = matchRelationConfig.getHintConfigs();
        this.queryHintData(tgtBillConf, matchRelationConfig, hintQueryFilters, entryKey, hintConfigs);
    }

    public List<QFilter> buildHintQueryFilter(MatchRelationConfig matchRelationConfig,
        WriteOffBillConfig tgtBillConf, List<WriteOffMatchGroup> groups, String entryKey) {
        // 2.1、拼装过滤条件，过滤条件是按照核销组，将所有核销条件进行或条件重构
        // 组装字段，有分录和无分录情况区分
        String wfMainFieldId = null;
        // Unlike the BOTP path, the main field stays null when there is no entry key, and it is
        // passed to getHintFilter as null.
        if (StringUtils.isNotEmpty(entryKey)) {
            wfMainFieldId = entryKey + ".id";
        }
        List<QFilter> hintQueryFilters = new ArrayList<>(16);
        // 2.1.1、按所有核销组组装Hint过滤条件
        List<QFilter> hintFilter = matchRelationConfig.getHintFilter(groups, wfMainFieldId);
        hintQueryFilters.addAll(hintFilter);
        // 2.1.2、加入目标单过滤条件
        // 1. 业务过滤条件
        // 2. 手动配置条件
        // 3. 剔除剩余为0的行
        hintQueryFilters.addAll(getCommonFilter(tgtBillConf));
        return hintQueryFilters;
    }

    /**
     * The entry comes from the target's write-off column config, which must not be null here. An
     * empty result means header-level rows.
     */
    private String getEntryKey(WriteOffBillConfig tgtBillConf, SchemeConfig schemeConfig) {
        return tgtBillConf.getWriteOffColumnConfig().mainFieldCalClass().mainFieldEntry();
    }
    /**
     * Collects filters applied to every target query. These are the target bill's own filters, the
     * manual-group filters for the same bill alias, and, when present, a nonzero check on the
     * write-off field.
     */
    private List<QFilter> getCommonFilter(WriteOffBillConfig tgtBillConf){
        List<QFilter> filters = new ArrayList<>(16);
        // 2.1.2、加入目标单过滤条件
        // 1. 业务过滤条件
        List<QFilter> wfTypeFilter = tgtBillConf.getFilters();
        filters.addAll(wfTypeFilter);
        // 2. 手动配置条件
        List<WriteOffManualGroup> manualGroups = getWFExecuteContext().getWriteOffManualGroups();
        // A manual group counts only when its bill alias equals the target's and its filter list
        // is non-empty. That list is merged into a single QFilter.
        for(WriteOffManualGroup mGroup : manualGroups){
            List<IWFFilter> filter = mGroup.getFilter();
            if(tgtBillConf.getBillAlias().equals(mGroup.getBillTypeConfig().getBillAlias()) && !filter.isEmpty()){
                filters.add(IWFFilter.toSingleQFilter(mGroup.getFilter()));
            }
        }
        WriteOffColumnConfig writeOffColumnConfig = tgtBillConf.getWriteOffColumnConfig();
        if(writeOffColumnConfig != null){
            // 3. 剔除剩余为0的行
            if(writeOffColumnConfig.getWfFieldInfo().isWfBillField()){
                String mainField = writeOffColumnConfig.getWriteOffFieldKey();
                filters.add(new QFilter(mainField, "!=", BigDecimal.ZERO));
            }
        }
        return filters;
    }

    private void queryHintData(WriteOffBillConfig tgtBillConf, MatchRelationConfig matchRelationConfig,
        List<QFilter> hintQueryFilters, String entryKey, List<MatchConditionConfig> hintConfigs) {
        // An empty filter list returns before anything is registered, so this match id gets no
        // hint data.
        if (hintQueryFilters.isEmpty()) {
            log.info("核销Hint查询错误，无法生成Hint查询过滤条件");
            return;
        }
        log.info("核销Hint查询过滤条件：" + hintQueryFilters);
        // 2.2、执行查询
        boolean isExistEmptyQFilter = isExistEmptyQFilter(hintQueryFilters);
        List<DynamicObject> hintQueryResults = null;
        // A filter that renders as "1 != 1" can match nothing. The query is skipped, and an empty
        // result is still registered with the filters.
        if (isExistEmptyQFilter) {
            hintQueryResults = Collections.emptyList();
        } else {
            BillDataSource billDataSource = getWFExecuteContext().getBillDataSource();
            hintQueryResults = billDataSource.queryBillData(tgtBillConf.getBillType(), entryKey,
                hintQueryFilters.toArray(new QFilter[hintQueryFilters.size()]));
            log.info("Hint匹配查询数据量Size：" + hintQueryResults.size());
        }
        HintDataMatcher hintDataLoader = this.getExecuteContext().getHintDataLoader();
        hintDataLoader.addMatchData(matchRelationConfig.getMatchId(), hintQueryResults, hintQueryFilters, tgtBillConf,
            hintConfigs);
    }

    /**
     * Detects the always-false filter by comparing each filter's string form, so it relies on how
     * QFilter renders itself.
     */
    private boolean isExistEmptyQFilter(List<QFilter> hintQueryFilters) {
        for (QFilter qFilter : hintQueryFilters) {
            if ("1 != 1".equals(qFilter.toString())) {
                return true;
            }
        }
        return false;
    }
}
