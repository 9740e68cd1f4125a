/*
 * Static helpers that build write-off match filter objects. The main logic turns "field is empty"
 * into a comparison that depends on the field type.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.FalseFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.QWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFConditionFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFMatchFilter;

public class FilterFactory {

    /**
     * targetEntity is not used; the filter holds only the field, the operator and the value.
     */
    public static WFMatchFilter create(String targetEntity, String fieldKey,
                                       String comparsion, Object value) {
        return new WFMatchFilter(fieldKey, comparsion, value);
    }

    public static QWFFilter createQFilter(QFilter filter) {
        return new QWFFilter(filter);
    }

    /**
     * Property type is checked before targetValue: base data and decimal fields count as empty at
     * 0, and text fields at "" or a single space. For any other property, or a null one, the
     * target value decides: a string such as "N/A" gives in {"", " ", "N/A"}, another non-null
     * value gives an equality, and null gives is null.
     */
    public static WFMatchFilter createEqualsEmpty(String fieldKey, IDataEntityProperty property, Object targetValue) {
        if (property instanceof BasedataProp) {
            return new WFMatchFilter(fieldKey, "=", 0);
        }
        if (property instanceof DecimalProp) {
            return new WFMatchFilter(fieldKey, "=", 0);
        }
        if (property instanceof TextProp) {
            return new WFMatchFilter(fieldKey, "in", new Object[]{"", " "});
        }
        if (targetValue != null) {
            // 适配非模型字段
            if (targetValue instanceof String) {
                // A set, so a target value of "" or " " adds no duplicate entry.
                Set<String> emptySet = new HashSet<>(3);
                emptySet.add("");
                emptySet.add(" ");
                emptySet.add((String) targetValue);
                return new WFMatchFilter(fieldKey, "in", emptySet);
            }
            return new WFMatchFilter(fieldKey, "=", targetValue);
        } else {
            return new WFMatchFilter(fieldKey, "is null", null);
        }
    }

    public static WFConditionFilter createCondition(FilterBuilder buildFilter) {
        WFConditionFilter filter = new WFConditionFilter(buildFilter);
        return filter;
    }

    public static FalseFilter createFalse() {
        return new FalseFilter();
    }
}
