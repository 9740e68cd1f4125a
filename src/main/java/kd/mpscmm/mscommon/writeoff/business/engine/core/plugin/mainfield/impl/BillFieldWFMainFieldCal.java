/*
 * Reads the write-off main field value directly from one bill field, at header or entry level, and
 * reports which fields must be queried for it: the field itself plus an optional related field on
 * the same entry. It handles both flattened query rows keyed by full path and bill or entry
 * objects keyed by bare property name.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.plugin.mainfield.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 核销主字段取值：取单据字段（取值方式 A）
 * <p/>
 * 字段标识含分录时为“分录.字段”，单据头字段为“字段”
 */
public class BillFieldWFMainFieldCal implements IWriteOffMainFieldCalPlugin {

    /**
     * 单据字段标识（含分录）
     */
    private final String fieldKey;

    /**
     * 字段所在分录，单据头字段为空
     */
    private final String entryKey;

    /**
     * 关联字段（数量字段的计量单位、金额字段的币别），与核销字段一起取数
     */
    private IDataEntityProperty relFieldProp;

    private BillFieldWFMainFieldCal(String fieldKey) {
        this.fieldKey = fieldKey;
        // The entry is the text before the last dot, e.g. "billentry.qty" gives entry "billentry"
        // and "qty" gives an empty entry.
        int index = fieldKey.lastIndexOf('.');
        this.entryKey = index < 0 ? "" : fieldKey.substring(0, index);
    }

    public static BillFieldWFMainFieldCal build(String fieldKey) {
        return new BillFieldWFMainFieldCal(fieldKey);
    }

    public void setRelFieldProp(IDataEntityProperty relFieldProp) {
        this.relFieldProp = relFieldProp;
    }

    /**
     * 单据字段取值不限定核销类别单据
     */
    @Override
    public Set<Long> getWfTypeBillEntryId() {
        // An empty set means this value source is not tied to any write-off type bill entry.
        return Collections.emptySet();
    }

    @Override
    public String getPluginField() {
        return fieldKey;
    }

    @Override
    public BigDecimal mainFieldCal(DynamicObject wfOb) {
        Object value;
        // The full key is tried first; e.g. a query row holding "billentry.qty" is read directly,
        // while an entry object is read by "qty".
        if (wfOb.getDataEntityType().getProperties().containsKey(fieldKey)) {
            // 查询结果行，字段为全路径
            value = wfOb.get(fieldKey);
        } else {
            // 单据（分录）行，字段为属性名
            value = wfOb.get(fieldKey.substring(fieldKey.lastIndexOf('.') + 1));
        }
        // A missing value counts as zero.
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Other values are parsed from their text, e.g. an Integer 5 becomes 5; text that is not a
        // number throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    @Override
    public List<String> calNeedFields() {
        List<String> fields = new ArrayList<>(2);
        fields.add(fieldKey);
        // The related field is included only if setRelFieldProp was called first; it takes the
        // same entry prefix, e.g. "billentry.unit".
        if (relFieldProp != null) {
            fields.add(entryKey.isEmpty() ? relFieldProp.getName() : entryKey + "." + relFieldProp.getName());
        }
        return fields;
    }

    @Override
    public String mainFieldEntry() {
        return entryKey;
    }
}
