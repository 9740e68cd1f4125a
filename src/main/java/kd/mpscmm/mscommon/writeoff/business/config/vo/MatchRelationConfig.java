/*
 * Holds one source-to-target bill pairing of a write-off match rule and turns its match conditions
 * into query filters and an in-memory containment check. build creates it from a rule entry row
 * and its condition sub-entries. Conditions with comparison "C" or "D" go into a second list,
 * containConfigs. getHintFilter and buildMatchRuleFilter read a group's match keys by condition
 * position, so the order of matchConditionConfigs must match WriteOffMatchGroup.getMatchKeys.
 * Contain conditions never become value filters: in queries they only exclude blank target values,
 * and executeContainLogic later applies the substring test to the loaded rows.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.AbstractWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFMatchFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.DataTable;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.common.util.MatcherUtil;

/**
 * clone gives each copy its own condition objects, so a copy's conditions can be changed without
 * touching the original's; the other fields are copied shallowly by Object.clone.
 */
public class MatchRelationConfig implements Cloneable{

    protected final static Log logger = LogFactory.getLog(MatchRelationConfig.class);
    // 单据类型  源单KEY
    private String srcBillTypeKey;
    // 单据类型  目标单KEY
    private String targetBillTypeKey;
    // 单据类型  源单NUMBER
    private String srcBillType;
    // 单据类型  目标源单NUMBER
    private String targetBillType;
    /**
     * Back-reference to the owning rule; only build sets it, and there is no setter.
     */
    private MatchRuleConfig matchRuleConfig = null;

    private Long wfTypeId;

    private Long matchId;

    private Long matchEntryId;
    // 匹配条件
    private List<MatchConditionConfig> matchConditionConfigs;
    // 包含处理条件
    private List<MatchConditionConfig> containConfigs = new ArrayList<>(16);
    // 用来存储轨迹关系
    private String trackRelation = null;

    /**
     * Expects matchRelation to be an entry row whose parent is the rule header. The header pk
     * becomes matchId, the header's writeofftype pk becomes wfTypeId, and the row's own pk becomes
     * matchEntryId.
     */
    static MatchRelationConfig build(MatchRuleConfig matchRuleConfig, DynamicObject matchRelation) {
        MatchRelationConfig matchRelationConfig = new MatchRelationConfig();
        matchRelationConfig.matchRuleConfig = matchRuleConfig;
        DynamicObject srcBillTypeObject = matchRelation.getDynamicObject("srcbilltype");
        String srcBillTypeKey = CommonHelper.getWfBillKey(srcBillTypeObject);
        matchRelationConfig.setSrcBillTypeKey(srcBillTypeKey);

        // The number is read through the wfbill sub-object; a missing bill type leaves the number
        // null instead of failing here.
        String srcBillType = srcBillTypeObject == null ? null: srcBillTypeObject.getDynamicObject("wfbill").getString("number");
        matchRelationConfig.setSrcBillType(srcBillType);

        DynamicObject parent = (DynamicObject)matchRelation.getParent();

        DynamicObject wfType = parent.getDynamicObject("writeofftype");
        matchRelationConfig.setMatchId((Long) parent.getPkValue());
        matchRelationConfig.setWfTypeId((Long)wfType.getPkValue());
        matchRelationConfig.setMatchEntryId((Long)matchRelation.getPkValue());
        DynamicObject targetBillTypeObject = matchRelation.getDynamicObject("targetbilltype");
        String targetBillTypeKey = CommonHelper.getWfBillKey(targetBillTypeObject);
        matchRelationConfig.setTargetBillTypeKey(targetBillTypeKey);
        String targetBillType = targetBillTypeObject == null ? null: targetBillTypeObject.getDynamicObject("wfbill").getString("number");
        matchRelationConfig.setTargetBillType(targetBillType);
        DynamicObjectCollection conditions = matchRelation.getDynamicObjectCollection("matchcditsubentry");
        List<MatchConditionConfig> matchConditionConfigs = new ArrayList<>(16);
        // Each condition is given the relation's bill type numbers. A "C" or "D" condition is
        // added to both lists as the same instance, so clone has to rebuild the two lists
        // together.
        for (DynamicObject matchCondition : conditions) {

            MatchConditionConfig conditionConfig = MatchConditionConfig.build(matchCondition);
            conditionConfig.setSrcBillType(srcBillType);
            conditionConfig.setTargetBillType(targetBillType);
            matchConditionConfigs.add(conditionConfig);
            if("C".equals(conditionConfig.getComparison()) || "D".equals(conditionConfig.getComparison())){
                matchRelationConfig.containConfigs.add(conditionConfig);
            }
        }
        matchRelationConfig.setMatchConditionConfigs(matchConditionConfigs);
        return matchRelationConfig;
    }

    @Override
    public MatchRelationConfig clone() {
        MatchRelationConfig config;
        try {
            // super.clone copies only references; the lists are replaced below so the copy does
            // not share condition objects with this instance.
            config = (MatchRelationConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        // When matchConditionConfigs is null, both list fields keep pointing at this instance's
        // lists.
        if(this.matchConditionConfigs != null){
            List<MatchConditionConfig> list = new ArrayList<>(16);
            List<MatchConditionConfig> containList = new ArrayList<>(16);
            for (MatchConditionConfig matchConditionConfig : matchConditionConfigs) {
                MatchConditionConfig clone = matchConditionConfig.clone();
                list.add(clone);
                // The contain list is filled from the new clones, so it holds the same objects as
                // the copy's main list, just as build sets it up.
                if("C".equals(clone.getComparison())|| "D".equals(clone.getComparison())){
                    containList.add(clone);
                }
            }
            config.matchConditionConfigs = list;
            config.containConfigs = containList;
        }
        
        return config;
    }

    /**
     * Returns one source field key per condition, contain conditions included, in the same order
     * as the match keys.
     */
    public List<String> getMatchCondtionFields(){
        return matchConditionConfigs.stream().map(MatchConditionConfig::getSrcBillFieldKey).collect(Collectors.toList());
    }

    public List<MatchConditionConfig> getMatchConditionConfigs() {
        return matchConditionConfigs;
    }

    private void setMatchConditionConfigs(List<MatchConditionConfig> matchConditionConfigs) {
        this.matchConditionConfigs = matchConditionConfigs;
    }

    public String getSrcBillTypeKey() {
        return srcBillTypeKey;
    }

    public void setSrcBillTypeKey(String srcBillTypeKey) {
        this.srcBillTypeKey = srcBillTypeKey;
    }

    public String getTargetBillTypeKey() {
        return targetBillTypeKey;
    }

    public void setTargetBillTypeKey(String targetBillTypeKey) {
        this.targetBillTypeKey = targetBillTypeKey;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public Long getMatchEntryId() {
        return matchEntryId;
    }

    public void setMatchEntryId(Long matchEntryId) {
        this.matchEntryId = matchEntryId;
    }

    public Long getMatchId() {
        return matchId;
    }

    public void setMatchId(Long matchId) {
        this.matchId = matchId;
    }

    public Long getWfTypeId() {
        return wfTypeId;
    }

    public void setWfTypeId(Long wfTypeId) {
        this.wfTypeId = wfTypeId;
    }

    /**
     * Keeps only the conditions whose hint flag is set, in their original order.
     */
    public List<MatchConditionConfig> getHintConfigs(){
        return getMatchConditionConfigs().stream()
                .filter(n -> n.getHint())
                .collect(Collectors.toList());
    }

    public boolean isOnHint(){
        List<MatchConditionConfig> hintConfigs = getHintConfigs();
        return hintConfigs !=null && !hintConfigs.isEmpty();
    }

    @Override
    public String toString() {
        return "[srcBillType=" + srcBillType + ", targetBillType="+ targetBillType + "]";
    }

    /**
     * Builds one column per hint condition, keyed by its source field, and one row per group, with
     * the row id equal to the group's index. For example, with conditions [A hint, B, C hint] and
     * groups with keys [a0,b0,c0] and [a1,b1,c1], column A gets a0 at row 0 and a1 at row 1, and
     * column C gets c0 and c1. MatcherUtil.buildQueryFilter then turns the table into query
     * filters.
     */
    public List<QFilter> getHintFilter(List<WriteOffMatchGroup> groups,String wfMainFieldId){
        List<MatchConditionConfig> hintFieldConfigs =
                matchConditionConfigs.stream().filter(n -> n.getHint()).collect(Collectors.toList());
        String[] hintFields = new  String[hintFieldConfigs.size()];
        int index =0;
        for (MatchConditionConfig hintConfig : hintFieldConfigs) {
            hintFields[index]=hintConfig.getSrcBillFieldKey();
            index++;
        }
        DataTable hintDataTable = DataTable.create(hintFields);
        // i advances for every condition, not just hint ones, because a group's match keys hold
        // one value per condition.
        int i=0;
        for (MatchConditionConfig matchConditionConfig : matchConditionConfigs) {
            if(matchConditionConfig.getHint()){
                long id = 0;
                for (WriteOffMatchGroup writeOffMatchGroup : groups) {
                    Object dimValue = writeOffMatchGroup.getMatchKeys().get(i);
                    hintDataTable.addData(id, matchConditionConfig.getSrcBillFieldKey(), dimValue);
                    id +=1;
                }
            }
            i++;
        }

        List<QFilter> filters = MatcherUtil.buildQueryFilter(hintFieldConfigs,hintDataTable,wfMainFieldId);

        // 包含逻辑的字段排除空值
        for (MatchConditionConfig containConfig : containConfigs) {
            // Only these three literal blank strings are excluded in the query; other
            // whitespace-only values are still dropped later by the isBlank check in
            // executeContainLogic.
            filters.add(new QFilter(containConfig.getTargetBillFieldKey(),"not in", Arrays.asList(""," ","  ")));
        }

        return filters;
    }

    /**
     * 构建查询底层单据的过滤器
     */
    public List<IWFFilter> buildMatchRuleFilter(WriteOffMatchGroup matchGroup, String matchWfFieldId,boolean isDBFilter) {
        // Builds one filter per non-contain condition from the value at the same position in
        // matchGroup's keys. With isDBFilter set, it also adds a blank-exclusion filter per
        // contain condition; otherwise contain conditions add nothing. The result feeds both
        // database queries and in-memory matching, depending on isDBFilter.
        List<MatchConditionConfig> conditions = this.getMatchConditionConfigs();
        String targetBillType = this.getTargetBillType();
        // 构建过滤条件
        List<IWFFilter> filters = new ArrayList<>(16);
        List<Object> matchKeys = matchGroup.getMatchKeys();
        for (int i = 0; i < conditions.size(); i++) {
            MatchConditionConfig config = conditions.get(i);
            // Every branch below uses the operator returned by comparisonResver, not
            // getComparison, and this is also the operator recorded in the condition info.
            String comparison = config.comparisonResver();
            //不在这里处理
            if("C".equals(comparison) || "D".equals(comparison)){
                if (isDBFilter) {
                    filters.add(new WFMatchFilter(config.getTargetBillFieldKey(),"not in", Arrays.asList(""," ","  ")));
                }
                continue;
            }
            String fieldKey = config.getTargetBillFieldKey();
            IDataEntityProperty tgtPropType = config.getTgtPropType();
            // The ".masterid" suffix applies to every later branch except the empty-value filter,
            // which uses the unsuffixed field key.
            if (MatcherUtil.isUseMasterid(tgtPropType) && tgtPropType instanceof ItemClassProp == false) {
                fieldKey += ".masterid";
            }
            Object dataValue = matchKeys.get(i);
            Object targetValue = DynamicObjectUtil.getObjectPk(dataValue);
            // For ap_finapbill, the source-bill id and entry id fields are compared as strings, so
            // the pk is converted first. The check uses fieldKey after any masterid suffix has
            // been added.
            if ("ap_finapbill".equals(targetBillType) && ("detailentry.e_sourcebillid".equals(fieldKey)
                    || "detailentry.e_sourcebillentryid".equals(fieldKey))) {
                targetValue = String.valueOf(targetValue);
            }
            IWFFilter qFilterConditon = null;
            // An empty key value becomes an equals-empty filter when the condition treats empty as
            // equal; otherwise it becomes the filter from FilterFactory.createFalse.
            if (config.checkEmptyValue(targetValue)) {
                if (config.getEmptyEqual()) {
                    qFilterConditon = FilterFactory.createEqualsEmpty(config.getTargetBillFieldKey(), tgtPropType, targetValue);
                } else {
                    qFilterConditon = FilterFactory.createFalse();
                }
            } else if (targetValue instanceof List && "=".equals(comparison)) {
                qFilterConditon = new WFMatchFilter(fieldKey, "in", targetValue);
            } else {
                // For database queries on an ItemClassProp target with a customer or supplier
                // basedata source, the key is widened to every id that shares it as masterid, and
                // the filter becomes "in".
                if (isDBFilter && tgtPropType instanceof ItemClassProp) {
                    IDataEntityProperty srcProp = config.getSrcPropType();
                    if (srcProp instanceof BasedataProp) {
                        String srcEntity = ((BasedataProp) srcProp).getBaseEntityId();
                        if ("bd_customer".equals(srcEntity)) {
                            // For example, key 100 becomes {100, plus every customer id whose
                            // masterid is 100}.
                            targetValue = this.getControlDataIds("bd_customer", targetValue);
                        } else if ("bd_supplier".equals(srcEntity)) {
                            targetValue = this.getControlDataIds("bd_supplier", targetValue);
                        }
                        qFilterConditon = new WFMatchFilter(fieldKey, "in", targetValue);
                    }

                } else {
                    qFilterConditon = new WFMatchFilter(fieldKey, comparison, targetValue);
                }
            }
            filters.add(qFilterConditon);
            // Filters that extend AbstractWFFilter get display info: the target field name, the
            // operator, and the key value's name, or "" when it has no name.
            if (qFilterConditon instanceof AbstractWFFilter) {
                WriteOffMatchConditionInfo matchCondition = new WriteOffMatchConditionInfo();
                matchCondition.setPropName(config.getTargetBillFieldName());
                matchCondition.setComparison(comparison);
                Object name = DynamicObjectUtil.getObjectName(dataValue);
                matchCondition.setValue(name == null ? "" : name.toString());
                ((AbstractWFFilter) qFilterConditon).setInfo(matchCondition);
            }
        }
        return filters;
    }

    /**
     * Loads from cache the rows of dataEntity whose masterid equals the given value and returns
     * their ids together with the value itself. Because the result is a set, the value appears
     * once even if a row's own id equals it.
     */
    private Set<Object> getControlDataIds(String dataEntity,Object masterid){
            Map<Object, DynamicObject> values = BusinessDataServiceHelper.loadFromCache(dataEntity, "id",new QFilter("masterid", "=", masterid).toArray());
            Set<Object> ids = new HashSet<>(16);
            ids.add(masterid);
            ids.addAll(values.keySet());
            return ids;
    }

    public MatchRuleConfig getMatchRuleConfig() {
        return matchRuleConfig;
    }

    public String getTrackRelation() {
        return trackRelation;
    }

    public void setTrackRelation(String trackRelation) {
        this.trackRelation = trackRelation;
    }
    
    /**
     * True when build or clone found at least one "C" or "D" condition.
     */
    public boolean hasContainLogic(){
        return !containConfigs.isEmpty();
    }

    /**
     * Removes non-matching rows from matchedBillData in place and returns that same list. If the
     * group has no write-off objects, it returns an empty list and leaves the input untouched.
     * Only the group's first write-off object supplies source values.
     */
    public List<DynamicObject> executeContainLogic(List<DynamicObject> matchedBillData,WriteOffMatchGroup writeOffMatchGroup){
        List<WriteOffObject> objects = writeOffMatchGroup.getWriteOffObjects();
        if(objects == null || objects.isEmpty()){
            return Collections.emptyList();
        }
        Iterator<DynamicObject> iterator = matchedBillData.iterator();
        while (iterator.hasNext()) {
            DynamicObject matchEntry =  iterator.next();
            for (MatchConditionConfig cConfig : containConfigs) {
                String targetText = null;
                String containText = null;
                //如果左包含右 
                if("C".equals(cConfig.getComparison())){
                    targetText = (String)objects.get(0).getValue(cConfig.getSrcBillFieldKey());
                    containText = (String)matchEntry.get(cConfig.getTargetBillFieldKey());
                }else{
                    targetText =(String)matchEntry.get(cConfig.getTargetBillFieldKey());
                    containText = (String)objects.get(0).getValue(cConfig.getSrcBillFieldKey());
                }
                //如果包含为空 或者被包含的为空 直接移除该条数据
                if(StringUtils.isBlank(containText)|| StringUtils.isBlank(targetText)){
                    iterator.remove();
                    // The row is already removed, so the remaining contain conditions are not
                    // checked for it.
                    break;
                }
                // substring(0, length) is the whole string, so this is a plain contains test.
                if(targetText.contains(containText.substring(0,containText.length()))){
                    continue;
                }
                iterator.remove();
                break;
            }
        }
        return matchedBillData;
    }

}
