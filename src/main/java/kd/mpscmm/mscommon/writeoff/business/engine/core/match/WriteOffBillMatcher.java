/*
 * Finds the target-side bill rows for one write-off group and turns them into WriteOffObject
 * instances that can take part in write-off. create resolves the target bill configuration, and
 * the constructor reads the main-field settings. executeMatch then calls getMatchResult, which
 * takes one of three paths: it stops early on an extension "no match" result, queries through hint
 * data (optionally narrowed by BOTP link ids), or builds a QFilter and queries the bill data
 * source. After that it loads snapshots and applies contain logic, and handleMatchResult converts
 * and screens the rows. Filters from addFilter/addFilters and the map from setCurMainFieldValueMap
 * only take effect if set before executeMatch. Every filter description met on the way is appended
 * to writeOffMatchConditionInfos, which callers read afterwards.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.HintData;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.AbstractWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFConditionFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFMatchFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager.WriteOffObjectManager;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.MatchPluginProxy;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.ExtMatchInfo;

/**
 *匹配方单据，依据核销分组中业务对象信息与匹配关系配置进行过滤，匹配出满足条件的单据，进行结果转换。
 */
public class WriteOffBillMatcher {

    protected static final Log logger = LogFactory.getLog(WriteOffBillMatcher.class);

    /**
     * Key used to read each queried row's bill id when collecting ids for snapshot loading.
     */
    protected static final String ID = "id";

    protected static final String WF_MAINFIELD_ID = "wfCalcFieldId";
    /**
     * 匹配关系配置
     */
    private MatchRelationConfig relationConfig;
    /**
     * 当前核销类型配置
     */
    private WriteOffTypeConfig writeOffTypeConfig;
    /**
     * 当前分组
     */
    private WriteOffMatchGroup writeOffMatchGroup;
    /**
     * 核销上下文
     */
    private WriteOffExecuteContext executeContext;

    private WriteOffTypeContext writeOffTypeContext;

    /**
     * Extra filters supplied through addFilter/addFilters; they are added only on the plain
     * QFilter path, never to the hint expression.
     */
    private List<IWFFilter> additionQFilter = new ArrayList<>(16);

    /**
     * When set, maps a calc-row key (the row's wfCalcFieldIdName value) to a manual write-off
     * number; handleMatchResult then uses it in place of the red-blue reuse logic.
     */
    private Map<Object, BigDecimal> curMainFieldValueMap = null;

    /**
     * 匹配方当前单据类型配置信息。
     */
    private final WriteOffBillConfig writeOffBillConfig;

    /**
     * Entity name of the target bill, set in initMatchInfo; used for queries, snapshot loading and
     * extension/plugin filter lookups.
     */
    private String billTypeEntity = null;

    /**
     * 核销主字段
     */
    private String mainField;

    /**
     * 是否为业务字段
     */
    private boolean isWfBillField = true;

    /**
     * 核销计算行主键字段名
     */
    private String wfCalcFieldIdName;

    // 核销计算插件
    private IWriteOffMainFieldCalPlugin mainFieldCalClass;

    /**
     * 匹配条件信息
     */
    protected List<WriteOffMatchConditionInfo> writeOffMatchConditionInfos = new ArrayList<>(16);

    /**
     * 匹配条件过滤器
     */
    private QFilter matchConditionQFilter;

    /**
     * 创建匹配器
     *
     * @param writeOffMatchGroup 核销分组信息
     * @param relationConfig     匹配关系配置
     * @param executeContext     核销上下文
     * @return 匹配器
     */
    public static WriteOffBillMatcher create(WriteOffMatchGroup writeOffMatchGroup, MatchRelationConfig relationConfig,
                                             WriteOffExecuteContext executeContext, WriteOffTypeContext writeOffTypeContext) {
        // The type config comes from the group, and the target bill key from the relation config.
        final WriteOffTypeConfig writeOffTypeConfig = writeOffMatchGroup.getTypeConfig();
        String tarBillTypeKey = relationConfig.getTargetBillTypeKey();

        // An unknown target bill key yields null here and aborts matching with a business
        // exception.
        WriteOffBillConfig targetBillConfig = writeOffTypeConfig.getBillConf(tarBillTypeKey);
        if (null == targetBillConfig) {
            throw new KDBizException(ResManager.loadKDString("找不到匹配方单据配置。", "WriteOffBillMatcher_0", "mpscmm-mscommon-writeoff",
                    new Object[0]));
        }
        return new WriteOffBillMatcher(writeOffTypeConfig, targetBillConfig, relationConfig, writeOffMatchGroup,
                executeContext, writeOffTypeContext, false);
    }

    protected WriteOffBillMatcher(WriteOffTypeConfig writeOffTypeConfig, WriteOffBillConfig writeOffBillConfig,
                                  MatchRelationConfig relationConfig, WriteOffMatchGroup writeOffMatchGroup,
                                  WriteOffExecuteContext executeContext, WriteOffTypeContext writeOffTypeContext, boolean isSelf) {

        this.relationConfig = relationConfig;
        this.writeOffTypeConfig = writeOffMatchGroup.getTypeConfig();
        this.writeOffMatchGroup = writeOffMatchGroup;
        this.executeContext = executeContext;
        this.writeOffTypeContext = writeOffTypeContext;
        this.writeOffBillConfig = writeOffBillConfig;

        // Must run after relationConfig and writeOffBillConfig are assigned, since it reads both.
        initMatchInfo();
    }

    /**
     * 初始化匹配信息
     */
    private void initMatchInfo() {
        this.billTypeEntity = relationConfig.getTargetBillType();
        WriteOffColumnConfig writeOffColumnConfig = writeOffBillConfig.getWriteOffColumnConfig();
        // A column config is required: mainField and wfCalcFieldIdName feed every filter built
        // later, so a missing one fails at construction rather than mid-query.
        if (writeOffColumnConfig != null) {
            isWfBillField = writeOffColumnConfig.isWfBillField();
            this.mainField = writeOffColumnConfig.getWriteOffFieldKey();
            this.wfCalcFieldIdName = writeOffBillConfig.getWfCalcFieldIdName();
            mainFieldCalClass = writeOffColumnConfig.mainFieldCalClass();
        } else {
            throw new KDBizException(EngineLang.NotCongfigMainField(writeOffBillConfig));
        }

    }

    /**
     * 执行匹配
     *
     * @return 匹配到的单据列表
     */
    public List<WriteOffObject> executeMatch() {
        // 根据匹配主字段、匹配规则查询单据
        List<DynamicObject> matchEntryDatas = getMatchResult();
        // No rows means nothing to convert, so the caller gets an empty list.
        if (matchEntryDatas.isEmpty()) {
            return Collections.emptyList();
        }
        // 将查询出的单据组装
        return handleMatchResult(matchEntryDatas);
    }

    /**
     * Returns the matched rows, or an empty list whenever a path finds nothing. Apart from the
     * extension early exit, each path also appends condition descriptions to
     * writeOffMatchConditionInfos. On a non-empty result it has loaded the snapshots it needs.
     */
    public List<DynamicObject> getMatchResult() {
        HintDataMatcher hintDataLoader = null;
        // Uses the shared hint loader of the type context when there is one; otherwise a fresh
        // HintDataMatcher is used.
        if (writeOffTypeContext != null) {
            hintDataLoader = writeOffTypeContext.getHintDataLoader();
        } else {
            hintDataLoader = new HintDataMatcher();
        }

        Long matchId = relationConfig.getMatchId();
        String targetAlias = this.writeOffBillConfig.getBillAlias();
        ExtMatchInfo extMatchInfo = writeOffMatchGroup.getExtMatchInfo(billTypeEntity);
        // An extension plugin has already decided there is no match: record its filters'
        // descriptions so the result can be explained, and skip all querying.
        if (extMatchInfo != null && extMatchInfo.isNotMatch()) {
            logger.info("核销平台扩展插件匹配单据结果为空。");
            List<AbstractWFFilter> wfFilter = extMatchInfo.getWfFilter();
            for (AbstractWFFilter iwfFilter : wfFilter) {
                writeOffMatchConditionInfos.add(iwfFilter.getInfo());
            }
            return Collections.emptyList();
        } else {
            // Hint data is looked up by match id and target bill alias; null sends control to the
            // plain query branch below.
            HintData hintData = hintDataLoader.getHintData(matchId, targetAlias);
            List<DynamicObject> matchedBillData = null;
            if (hintData != null) {
                // The hint already knows there is no data; its own condition descriptions are
                // recorded instead of this matcher's filters.
                if (hintData.isNoMatchData()) {
                    logger.info("核销平台查询Hint匹配单据结果为空。");
                    writeOffMatchConditionInfos.addAll(hintData.getConditionInfos());
                    return Collections.emptyList();
                }
                // 构建Hint匹配表达式
                String expressionStr = buildMatchExpression();
                // A null set means no BOTP link restriction applies. An empty set means a link is
                // required but none exists, so nothing can match.
                Set<Long> linkInfo = hintData.getLinkInfo(writeOffMatchGroup.getWriteOffObjects());
                if (linkInfo != null) {
                    if (linkInfo.isEmpty()) {
                        logger.info("核销平台查询BotpLink匹配单据结果为空。");
                        writeOffMatchConditionInfos.add(new WriteOffMatchConditionInfo(NounLang.botpLink(), "=", EngineLang.noBotpLink()));
                        return Collections.emptyList();

                    }
                    // Link ids become an "in" condition on the calc-row key, ANDed to the rule
                    // expression; for an expression "a = 1" the result is "a = 1 and " followed by
                    // the link condition.
                    String botpLinkExpr = new WFMatchFilter(wfCalcFieldIdName, "in", linkInfo).toExpression();
                    if (StringUtils.isNotEmpty(expressionStr)) {
                        expressionStr = expressionStr + " and " + botpLinkExpr;
                    } else {
                        expressionStr = botpLinkExpr;
                    }
                    writeOffMatchConditionInfos.add(new WriteOffMatchConditionInfo(NounLang.botpLink(), "=", botpLinkExpr));

                    matchedBillData = hintData.getMatchedBillByBotpLink(wfCalcFieldIdName, expressionStr, linkInfo);

                } else {
                    Set<Object> ids;
                    // Ids from an extension take priority over the hint key built from the group's
                    // objects; an empty id set falls back to the hint key.
                    if (extMatchInfo != null && !(ids = extMatchInfo.getIds()).isEmpty()) {
                        matchedBillData = hintData.getMatchedBillByIdHint(wfCalcFieldIdName, expressionStr, ids);
                    } else {
                        matchedBillData = hintData.getMatchedBillByHintKey(wfCalcFieldIdName, expressionStr, writeOffMatchGroup.getWriteOffObjects());
                    }
                }

                if (CollectionUtils.isEmpty(matchedBillData)) {
                    logger.info("核销平台Hint匹配单据结果为空：" + billTypeEntity + ":" + expressionStr);
                    return Collections.emptyList();
                }

                // Snapshots are loaded here only when the hint data has not already collected its
                // ids. This path never checks the maximum bill count.
                if (!hintData.isAlreadyGetIds()) {
                    writeOffTypeContext.loadSnapShootMap(hintData.getHintDataIds(), billTypeEntity);
                }
            } else {
                // This filter also carries the addition filters and the bill config's condition
                // filters. The query targets the entry named by the main-field calc plugin.
                QFilter queryFilter = buildMatchQFilter();
                matchedBillData = executeContext.getBillDataSource().queryBillData(billTypeEntity,
                        mainFieldCalClass.mainFieldEntry(), queryFilter);
                if (CollectionUtils.isEmpty(matchedBillData)) {
                    logger.info("核销平台查询匹配单据结果为空：" + billTypeEntity + ":" + queryFilter.toString());
                    return Collections.emptyList();
                }
                // 加载快照
                List<Object> idList = getMatchBillIds(matchedBillData);
                writeOffTypeContext.loadSnapShootMap(idList, billTypeEntity);
            }

            // Contain logic runs last, on rows from both the hint and the query paths.
            if (this.relationConfig.hasContainLogic()) {
                matchedBillData = this.relationConfig.executeContainLogic(matchedBillData, writeOffMatchGroup);
            }
            return matchedBillData;
        }
    }

    /**
     * Maps each row to its "id" value. If there are more ids than the configured maximum it
     * throws; for example, with the default of 5000, a result of 5001 rows fails.
     */
    private List<Object> getMatchBillIds(List<DynamicObject> matchedBillData) {
        List<Object> idList = matchedBillData.stream()
                .map(n -> n.get(ID))
                .collect(Collectors.toList());
        //校验配置的最大处理单据数
        if (idList.size() > this.getMaxHandleSize().intValue()) {
            throw new KDBizException(EngineLang.overMaxHandleBillSize(getMaxHandleSize()));
        }
        return idList;
    }

    /**
     * Hint variant: the same filters rendered as a single expression string, without the addition
     * and condition filters.
     */
    private String buildMatchExpression() {
        List<IWFFilter> filters = buildMatchWFFilter(true);
        return IWFFilter.toSingleExpression(filters);
    }


    /**
     * 构建匹配条件。
     *
     * @return QFilter 单据查询条件
     */
    private QFilter buildMatchQFilter() {
        List<IWFFilter> filters = buildMatchWFFilter(false);
        return IWFFilter.toSingleQFilter(filters);
    }

    /**
     * @param isHint 是否为HintExpression
     * @return 匹配过滤器列表
     */
    private List<IWFFilter> buildMatchWFFilter(boolean isHint) {
        // Filters are gathered in a fixed order: match rule, non-zero main field, extension, group
        // plugin, then (QFilter path only) addition and condition filters. The rule filter
        // receives !isHint as its last argument.
        List<IWFFilter> filters = new ArrayList<>();

        List<IWFFilter> matchRuleFilter = this.relationConfig.buildMatchRuleFilter(writeOffMatchGroup, wfCalcFieldIdName, !isHint);
        filters.addAll(matchRuleFilter);

        // Only when the main field is a bill field is "main field != 0" added, so rows with
        // nothing left to write off are not fetched.
        if (isWfBillField) {
            WFMatchFilter qtyFilter = new WFMatchFilter(mainField, "!=", BigDecimal.ZERO);
            qtyFilter.setInfo(new WriteOffMatchConditionInfo(NounLang.mainField(mainField), "!=", String.valueOf(BigDecimal.ZERO)));
            filters.add(qtyFilter);
        }

        List<IWFFilter> wfExtQfilter = wfExtQfilter(billTypeEntity, wfCalcFieldIdName);
        if (wfExtQfilter != null) {
            filters.addAll(wfExtQfilter);
        }

        List<AbstractWFFilter> pluginFilter = writeOffMatchGroup.getPluginFilter(billTypeEntity);
        if (pluginFilter != null) {
            filters.addAll(pluginFilter);
        }

        // Addition and condition filters are applied only to the database query, not to the hint
        // expression.
        if (!isHint) {
            // 添加附加条件
            if (!additionQFilter.isEmpty()) {
                filters.addAll(additionQFilter);
            }

            // 数据条件过滤
            List<WFConditionFilter> wfConditionFilters = writeOffBillConfig.getWfConditionFilters();
            filters.addAll(wfConditionFilters);

        }

        // Each AbstractWFFilter with a description adds it to the shared info list, so repeated
        // builds keep appending to it.
        for (IWFFilter filter : filters) {
            if (filter instanceof AbstractWFFilter) {
                AbstractWFFilter wfFilter = (AbstractWFFilter) filter;
                WriteOffMatchConditionInfo info = wfFilter.getInfo();
                if (info != null) {
                    writeOffMatchConditionInfos.add(info);
                }
            }
        }

        return filters;
    }

    /**
     * 核销平台扩展过滤器
     *
     * @param billTypeEntity    匹配方单据实体
     * @param wfCalcFieldIdName 核销计算行主键字段名
     * @return 扩展过滤器，无则返回null
     */
    protected List<IWFFilter> wfExtQfilter(String billTypeEntity, String wfCalcFieldIdName) {
        //当前业务对象的唯一字段集合，即分组关键信息，用于获取核销扩展过滤条件
        List<Object> fieldValue = writeOffMatchGroup.getMatchKeys();
        // The last match key of the group is what the plugin proxy receives; the key list is
        // assumed non-empty, since get(-1) would throw.
        List<IWFFilter> wfExtQfilter = getMatchPluginProxy().getMatchFilters(fieldValue.get(fieldValue.size() - 1),
                billTypeEntity, wfCalcFieldIdName);
        // An empty plugin result is turned into null so the caller can skip adding it.
        if (wfExtQfilter != null && !wfExtQfilter.isEmpty()) {
            return wfExtQfilter;
        }
        return null;
    }

    /**
     * 处理匹配结果
     *
     * @param matchEntryDatas 匹配到的单据
     * @return 可参与核销的单据对象
     */
    private List<WriteOffObject> handleMatchResult(List<DynamicObject> matchEntryDatas) {
        // Each row is built into a WriteOffObject, optionally given a manual amount or replaced by
        // a red-blue object, and kept only if it still has something to write off and passes the
        // high condition.
        List<WriteOffObject> targetBillList = new ArrayList<>(12);
        for (DynamicObject entryDynamicObject : matchEntryDatas) {
            // 转成WriteOffObject
            WriteOffObject writeOffObject = WriteOffGroupHelper.buildWriteOffObject(this.writeOffTypeConfig, this.writeOffBillConfig,
                    entryDynamicObject, this.writeOffTypeContext);
            // The manual-amount map takes precedence. A row whose key is missing from the map
            // passes null as the amount.
            if (curMainFieldValueMap != null) {
                Object entryPk = entryDynamicObject.get(wfCalcFieldIdName);
                BigDecimal curWFDecimal = curMainFieldValueMap.get(entryPk);
                WriteOffObjectManager.setManualInitLogicWriteOffNumber(writeOffObject.getWriteOffObjectBase(), curWFDecimal);
            } else if (writeOffTypeContext.isRBWriteOffTogether()) {
                WriteOffObject rbWriteOffObject = writeOffTypeContext.getRBWriteOffObject(writeOffObject.getWriteOffObjectPk());
                if (rbWriteOffObject != null) {
                    if (rbWriteOffObject.isWfComplete()) {
                        continue;
                    } else {
                        writeOffObject = rbWriteOffObject;
                    }
                }
            }
            // Rows whose current or write-off amount is zero, or that fail the bill config's high
            // condition, are dropped.
            if (!writeOffObject.isCurWriteOffZero() && !writeOffObject.isWfNumZero() && writeOffBillConfig.checkHighCondtion(writeOffObject)) {
                targetBillList.add(writeOffObject);
            }
        }
        return targetBillList;
    }

    /**
     * A new proxy is created on each call from the plugin factory, using the type config and match
     * rule config.
     */
    private MatchPluginProxy getMatchPluginProxy() {
        return this.executeContext.getPluginFactory().createMatchPluginProxy(writeOffTypeConfig,
                this.relationConfig.getMatchRuleConfig());
    }

    /**
     * 获取批量处理的单据最大数
     *
     * @return 批量处理的最大数
     */
    private Integer getMaxHandleSize() {
        // Falls back to 5000 bills when the write-off parameter leaves the limit unset.
        Integer maxHandleBillSize = this.executeContext.getWfParam().getMaxHandleBillSize();
        if (maxHandleBillSize != null) {
            return maxHandleBillSize;
        } else {
            return 5000;
        }
    }


    /**
     * 添加过滤条件
     *
     * @param additionQFilter 过滤条件
     */
    public void addFilter(IWFFilter additionQFilter) {
        // Takes effect only on the plain query path, and only if added before executeMatch.
        this.additionQFilter.add(additionQFilter);
    }

    /**
     * 添加过滤条件
     *
     * @param additionQFilters 过滤条件
     */
    public void addFilters(List<IWFFilter> additionQFilters) {
        // Same rule as addFilter: used only on the plain query path, and only if added before
        // executeMatch.
        this.additionQFilter.addAll(additionQFilters);
    }


    /**
     * Must be set before executeMatch. While set, it overrides the red-blue handling in
     * handleMatchResult.
     */
    public void setCurMainFieldValueMap(Map<Object, BigDecimal> curMainFieldValueMap) {
        this.curMainFieldValueMap = curMainFieldValueMap;
    }

    public QFilter getMatchConditionQFilter() {
        return matchConditionQFilter;
    }

    /**
     * Returns the live list, which grows with every build or match run on this matcher.
     */
    public List<WriteOffMatchConditionInfo> getWriteOffMatchConditionInfos() {
        return writeOffMatchConditionInfos;
    }
}
