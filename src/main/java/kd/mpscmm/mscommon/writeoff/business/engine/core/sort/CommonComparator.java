/*
 * Orders arbitrary field values for sorting. Data objects compare by primary key and nulls sort
 * first. Numbers, dates and booleans use their natural order, and anything else, including mixed
 * types, compares by string text.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.sort;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通用值比较器：空值最小；数值按大小、日期按先后、基础资料按主键比较，其它按文本比较
 */
public class CommonComparator implements Comparator<Object> {

    /**
     * Stateless, so one shared instance serves all callers.
     */
    private static final CommonComparator INSTANCE = new CommonComparator();

    private CommonComparator() {
    }

    public static CommonComparator getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(Object o1, Object o2) {
        Object value1 = o1 instanceof DynamicObject ? ((DynamicObject) o1).getPkValue() : o1;
        Object value2 = o2 instanceof DynamicObject ? ((DynamicObject) o2).getPkValue() : o2;
        // Nulls sort lowest, e.g. compare(null, 5) is -1, and two nulls are equal.
        if (value1 == null || value2 == null) {
            if (value1 == value2) {
                return 0;
            }
            return value1 == null ? -1 : 1;
        }
        if (value1 instanceof Number && value2 instanceof Number) {
            // Comparing through BigDecimal text orders mixed numeric types by value, e.g. Integer
            // 2 and Double 2.0 are equal.
            return new BigDecimal(value1.toString()).compareTo(new BigDecimal(value2.toString()));
        }
        if (value1 instanceof Date && value2 instanceof Date) {
            return ((Date) value1).compareTo((Date) value2);
        }
        if (value1 instanceof Boolean && value2 instanceof Boolean) {
            return ((Boolean) value1).compareTo((Boolean) value2);
        }
        // Mixed types compare as text, e.g. 10 against "9" is negative because "1" sorts before
        // "9".
        return String.valueOf(value1).compareTo(String.valueOf(value2));
    }
}
