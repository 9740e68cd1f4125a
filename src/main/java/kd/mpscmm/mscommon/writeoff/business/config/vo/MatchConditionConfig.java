/*
 * Describes one matching condition between a field of a source bill and a field of a target bill,
 * with a comparison operator and flags for empty-value equality and error hints. Instances come
 * from one of the two build methods, either a plain key pair compared with "=" or a configured row
 * whose parent supplies both bill type numbers. fieldExchange turns the condition around so it can
 * be applied from the target side. Property metadata for each side is looked up on first use and
 * cached, and the empty-value checks, empty-value set and value keys build on that metadata.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MatcherUtil;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * 匹配规则
 */
public class MatchConditionConfig implements Cloneable {
    /**
     * 源单名称
     */
    private String srcBillFieldName;
    /**
     * 源单字段
     */
    private String srcBillFieldKey;
    /**
     * 比较规则
     */
    private String comparison;
    /**
     * 目标单匹配字段
     */
    private String targetBillFieldName;
    /**
     * 目标单表达式
     */
    private String targetBillFieldKey;
    /**
     * 是否提示异常
     */
    private Boolean hint;

    /**
     * 关联单据
     */
    private String targetBillType;

    /**
     * Number of the source bill, taken from wfbill.number of the parent row's srcbilltype and used
     * as the entity name when the source property is looked up.
     */
    private String srcBillType;

    /**
     * 空值是否相等
     */
    private Boolean emptyEqual;

    /**
     * 源单键类型
     */
    private IDataEntityProperty srcPropType;
    /**
     * 目标键类型
     */
    private IDataEntityProperty tgtPropType;

    /**
     * Defaults for a plain key pair: equality, empty values not treated as equal, hint switched
     * on; names and bill types stay null.
     */
    public static MatchConditionConfig build(String srcFieldKey, String targetFieldKey) {
        MatchConditionConfig conditionConfig = new MatchConditionConfig();
        conditionConfig.setSrcBillFieldKey(srcFieldKey);
        conditionConfig.setComparison("=");
        conditionConfig.setTargetBillFieldKey(targetFieldKey);
        conditionConfig.setEmptyEqual(false);
        conditionConfig.setHint(true);
        return conditionConfig;
    }


    public static MatchConditionConfig build(DynamicObject matchCondition) {
        MatchConditionConfig conditionConfig = new MatchConditionConfig();
        String srcFieldKey = matchCondition.getString("srcbillfieldkey");
        String targetFieldKey = matchCondition.getString("targetbillfieldkey");
        // A side keyed "id,entryid" is rejected before anything is copied, so no half-filled
        // condition is returned.
        if ("id,entryid".equals(targetFieldKey) || "id,entryid".equals(srcFieldKey)) {
            throw new KDBizException(EngineLang.NotSupportDoLargetTextMatch());
        }
        conditionConfig.setSrcBillFieldName(matchCondition.getString("srcbillfieldname"));
        conditionConfig.setSrcBillFieldKey(srcFieldKey);
        conditionConfig.setComparison(matchCondition.getString("comparison"));
        conditionConfig.setTargetBillFieldName(matchCondition.getString("targetbillfieldname"));
        conditionConfig.setTargetBillFieldKey(targetFieldKey);
        conditionConfig.setEmptyEqual(matchCondition.getBoolean("emptyequal"));
        conditionConfig.setHint(matchCondition.getBoolean("hint"));
        // The row's parent must be a DynamicObject holding srcbilltype and targetbilltype, because
        // the bill type numbers come from there.
        DynamicObject parent = (DynamicObject) matchCondition.getParent();
        conditionConfig.setSrcBillType(parent.getDynamicObject("srcbilltype").getString("wfbill.number"));
        conditionConfig.setTargetBillType(parent.getDynamicObject("targetbilltype").getString("wfbill.number"));
        return conditionConfig;
    }

    private MatchConditionConfig() {
    }

    @Override
    protected MatchConditionConfig clone() {
        try {
            // Object.clone copies fields shallowly, so the clone shares the cached property
            // objects; the exception cannot occur since the class implements Cloneable.
            return (MatchConditionConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 匹配字段调换
     */
    public void fieldExchange() {
        // Swaps keys, names, bill types and cached property types between the two sides and
        // mirrors the operator, so source.qty >= target.qty becomes target.qty <= source.qty with
        // the new source first.
        String srcBillFieldKey = getSrcBillFieldKey();
        String srcBillFieldName = getSrcBillFieldName();
        String targetBillFieldKey = getTargetBillFieldKey();
        String targetBillFieldName = getTargetBillFieldName();
        String srcBillType = getSrcBillType();
        String targetBillType = getTargetBillType();
        setSrcBillFieldKey(targetBillFieldKey);
        setSrcBillFieldName(targetBillFieldName);
        setTargetBillFieldKey(srcBillFieldKey);
        setTargetBillFieldName(srcBillFieldName);
        setSrcBillType(targetBillType);
        setTargetBillType(srcBillType);
        IDataEntityProperty srcPropType = getSrcPropType();
        this.srcPropType = this.tgtPropType;
        this.tgtPropType = srcPropType;
        setComparison(comparisonResver());
    }

    /**
     * Mirrors an operator for swapped sides: >= and <=, > and <, C and D trade places; = and any
     * other value come back unchanged.
     */
    public String comparisonResver() {
        if (">=".equals(comparison)) {
            return "<=";
        } else if ("<=".equals(comparison)) {
            return ">=";
        } else if (">".equals(comparison)) {
            return "<";
        } else if ("<".equals(comparison)) {
            return ">";
        } else if ("C".equals(comparison)) {
            return "D";
        } else if ("D".equals(comparison)) {
            return "C";
        }
        return comparison;
    }

    public String getSrcBillFieldName() {
        return srcBillFieldName;
    }

    void setSrcBillFieldName(String srcBillFieldName) {
        this.srcBillFieldName = srcBillFieldName;
    }

    public String getSrcBillFieldKey() {
        return srcBillFieldKey;
    }

    void setSrcBillFieldKey(String srcBillFieldKey) {
        this.srcBillFieldKey = srcBillFieldKey;
    }

    public String getComparison() {
        return comparison;
    }

    void setComparison(String comparison) {
        this.comparison = comparison;
    }

    public String getTargetBillFieldName() {
        return targetBillFieldName;
    }

    void setTargetBillFieldName(String targetBillFieldName) {
        this.targetBillFieldName = targetBillFieldName;
    }

    public String getTargetBillFieldKey() {
        return targetBillFieldKey;
    }

    void setTargetBillFieldKey(String targetBillFieldKey) {
        this.targetBillFieldKey = targetBillFieldKey;
    }

    public Boolean getEmptyEqual() {
        return emptyEqual;
    }

    void setEmptyEqual(Boolean emptyEqual) {
        this.emptyEqual = emptyEqual;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public Boolean getHint() {
        return hint;
    }

    void setHint(Boolean hint) {
        this.hint = hint;
    }

    @Override
    public String toString() {
        // Prints name[key] operator name[key], for example Qty[qty] >= Qty[qty2]; a null name
        // prints as null.
        return String.format("%s[%s] %s %s[%s]",
                srcBillFieldName, srcBillFieldKey,
                comparison,
                targetBillFieldName, targetBillFieldKey);
    }

    /**
     * 获取字段类型
     */
    public IDataEntityProperty getSrcPropType() {
        // Looked up once from the bill type and field key; fieldExchange swaps the cached value
        // rather than clearing it.
        if (this.srcPropType == null) {
            this.srcPropType = getProp(this.srcBillType, this.srcBillFieldKey);
        }
        return this.srcPropType;
    }

    /**
     * 获取目标字段类型
     */
    public IDataEntityProperty getTgtPropType() {
        if (this.tgtPropType == null) {
            this.tgtPropType = getProp(this.targetBillType, this.targetBillFieldKey);
        }
        return this.tgtPropType;
    }

    private IDataEntityProperty getProp(String entity, String key) {
        // 取字段路径的最后一段查找属性
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entity);
        // Only the last path segment is searched, so billentry.material looks up material in the
        // bill's metadata.
        String[] splitSrcField = key.split("\\.");
        return dataEntityType.findProperty(splitSrcField[splitSrcField.length - 1]);
    }

    /**
     * 所有为空
     */
    public boolean checkAllEmptyValues(Collection<Object> values) {
        // True only when every value is empty, which includes an empty collection.
        for (Object value : values) {
            if (!checkEmptyValue(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否为空值
     */
    public boolean checkEmptyValues(Collection<Object> values) {
        // True as soon as one value is empty; an empty collection gives false.
        for (Object value : values) {
            if (checkEmptyValue(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否为空
     */
    public boolean checkEmptyValue(Object value) {
        // Null, an empty string, a BigDecimal equal to zero by compareTo (so 0.00 counts), and
        // Long or Integer zero are empty; any other type, such as a Boolean, is never empty.
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return StringUtils.isEmpty((String) value);
        } else if (value instanceof BigDecimal) {
            return BigDecimal.ZERO.compareTo((BigDecimal) value) == 0;
        } else if (value instanceof Long) {
            return Long.compare(0, (Long) value) == 0;
        } else if (value instanceof Integer) {
            return Integer.compare(0, (Integer) value) == 0;
        }
        return false;
    }

    /**
     * 空值
     */
    public Set<Object> getEmptyValue() {
        // The set depends on the source property, resolved here if not yet cached: basedata gives
        // {0L}, text gives {"", " ", null}, anything else {null}; HashSet accepts the null
        // element.
        Set<Object> emptValueSet = new HashSet<>(16);
        // 根据字段不同，设置不同数值
        IDataEntityProperty srcProp = getSrcPropType();
        if (srcProp instanceof BasedataProp) {
            // 基础资料
            emptValueSet.add(0L);
        } else if (srcProp instanceof TextProp) {
            emptValueSet.add("");
            emptValueSet.add(" ");
            emptValueSet.add(null);
        } else {
            emptValueSet.add(null);
        }
        return emptValueSet;
    }

    /**
     * 源单取值的关键词
     */
    public String getSrcValueKey() {
        // Adds .masterid when MatcherUtil.isUseMasterid accepts the source property, so material
        // becomes material.masterid.
        String srcKey = getSrcBillFieldKey();
        if (MatcherUtil.isUseMasterid(srcPropType)) {
            srcKey += ".masterid";
        }
        return srcKey;
    }

    /**
     * 目标单取值的关键词
     */
    public String getTgtValueKey() {
        String tgtKey = getTargetBillFieldKey();
        // The suffix follows the same source-property test as getSrcValueKey, so both keys gain or
        // lack .masterid together.
        if (MatcherUtil.isUseMasterid(srcPropType)) {
            tgtKey += ".masterid";
        }
        return tgtKey;
    }
}
