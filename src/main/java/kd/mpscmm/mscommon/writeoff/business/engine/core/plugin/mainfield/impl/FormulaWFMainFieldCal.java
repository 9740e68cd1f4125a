/*
 * Computes the write-off main field by evaluating a formula configured on a write-off type bill
 * entry against a bill row. build reads the bill type and formula from the configuration row, and
 * the constructor maps each formula variable to its full field path on that bill. mainFieldCal
 * looks up each variable on the row and runs the formula. calNeedFields returns the full paths so
 * callers can query those fields before calculating.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.mainfield.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 核销主字段取值：单据行公式（取值方式 B），公式配置在核销类别单据的核销字段上
 */
public class FormulaWFMainFieldCal implements IWriteOffMainFieldCalPlugin {

    /**
     * 核销类别单据分录id
     */
    private final Long wfTypeBillEntryId;

    /**
     * 公式表达式
     */
    private final String expression;

    /**
     * 公式变量（字段属性名）及其在单据上的全路径
     */
    private final Map<String, String> fieldFullKeys = new HashMap<>(8);

    /**
     * 公式字段所在分录，单据头字段为空
     */
    private String entryKey = "";

    private FormulaWFMainFieldCal(Long wfTypeBillEntryId, String billType, String expression) {
        this.wfTypeBillEntryId = wfTypeBillEntryId;
        this.expression = expression;
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billType);
        // Variables are resolved against the bill type's metadata once, at construction, so no
        // metadata lookup happens per calculation.
        for (String field : FormulaEngine.extractVariables(expression)) {
            IDataEntityProperty property = entityType.findProperty(field);
            // A variable on an entry is keyed as "entry.field"; a header field, or a name not
            // found on the bill, keeps its bare name. When variables sit on different entries,
            // entryKey ends with the entry of the last one seen.
            if (property != null && property.getParent() instanceof EntryType) {
                this.entryKey = property.getParent().getName();
                this.fieldFullKeys.put(field, this.entryKey + "." + field);
            } else {
                this.fieldFullKeys.put(field, field);
            }
        }
    }

    /**
     * @param configObj 核销类别单据的核销字段配置行（父行为核销类别单据分录）
     * @return 公式取值
     */
    public static FormulaWFMainFieldCal build(DynamicObject configObj) {
        // The configuration row's parent must be the write-off type bill entry; its primary key is
        // cast to Long and its bill type number selects the metadata.
        DynamicObject wfBillEntry = (DynamicObject) configObj.getParent();
        String billType = wfBillEntry.getDynamicObject("writeoffbilltype").getString("number");
        // The formula is stored as a JSON-serialized CRCondition in calformuladesc_tag, and only
        // its expression is used.
        CRCondition condition =
            SerializationUtils.fromJsonString(configObj.getString("calformuladesc_tag"), CRCondition.class);
        return new FormulaWFMainFieldCal((Long) wfBillEntry.getPkValue(), billType, condition.getExpression());
    }

    @Override
    public Set<Long> getWfTypeBillEntryId() {
        // Ties this formula to the single write-off type bill entry it was configured on.
        return Collections.singleton(wfTypeBillEntryId);
    }

    @Override
    public String getPluginField() {
        // The formula text serves as the field identifier for this value source.
        return expression;
    }

    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        Map<String, Object> params = new HashMap<>(fieldFullKeys.size());
        for (Map.Entry<String, String> fieldFullKey : fieldFullKeys.entrySet()) {
            // Each variable is read by full path on flattened query rows, or by bare name on bill
            // or entry objects.
            String fullKey = fieldFullKey.getValue();
            // 查询结果行字段为全路径，单据（分录）行字段为属性名
            Object value = wfOb.getDataEntityType().getProperties().containsKey(fullKey) ? wfOb.get(fullKey)
                : wfOb.get(fieldFullKey.getKey());
            // Data object values are replaced by their primary keys so the formula receives plain
            // values.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // Null variables are passed as zero, e.g. "qty * price" with price missing runs with
            // price 0.
            params.put(fieldFullKey.getKey(), value == null ? BigDecimal.ZERO : value);
        }
        Object result = FormulaEngine.execExcelFormula(expression, params);
        // A null formula result counts as zero; other non-BigDecimal results are parsed from their
        // text.
        if (result == null) {
            return BigDecimal.ZERO;
        }
        return result instanceof BigDecimal ? (BigDecimal) result : new BigDecimal(result.toString());
    }

    @Override
    public List<String> calNeedFields() {
        // A new list, so callers may change it without altering the variable mapping.
        return new ArrayList<>(fieldFullKeys.values());
    }

    @Override
    public String mainFieldEntry() {
        return entryKey;
    }
}
