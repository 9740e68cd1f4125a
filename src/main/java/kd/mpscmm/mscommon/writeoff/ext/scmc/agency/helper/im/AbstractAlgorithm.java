/*
 * Gives subclasses read and write access to one bill's header fields and to the rows of the entry
 * collection named by entryKey. Both bill and entryKey must be set before any accessor runs,
 * because every call goes through bill. The numeric getters turn null into zero and turn any
 * non-BigDecimal value into a BigDecimal through its string form.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 单据字段联动计算的取值与赋值：表头字段取自单据，分录字段取自单据的分录行。
 */
public abstract class AbstractAlgorithm {

    /** 计算的单据 */
    protected DynamicObject bill;

    /** 计算的分录标识 */
    protected String entryKey;

    protected DynamicObjectCollection getEntries() {
        return bill.getDynamicObjectCollection(entryKey);
    }

    /**
     * 分录行数
     */
    protected int getEntrySize() {
        DynamicObjectCollection entries = getEntries();
        // A bill with no collection under entryKey reports zero rows, so a loop bounded by
        // getEntrySize runs no iterations.
        return entries == null ? 0 : entries.size();
    }

    /**
     * 表头字段值
     */
    protected Object getValue(String key) {
        return bill.get(key);
    }

    /**
     * 分录字段值
     */
    protected Object getValue(String key, int index) {
        return getEntries().get(index).get(key);
    }

    /**
     * 给分录字段赋值
     */
    protected void setValue(String key, Object value, int index) {
        getEntries().get(index).set(key, value);
    }

    /**
     * 表头数值字段，为空时取0
     */
    protected BigDecimal getNullToZero(String key) {
        return toDecimal(getValue(key));
    }

    /**
     * 分录数值字段，为空时取0
     */
    protected BigDecimal getNullToZero(String key, int index) {
        return toDecimal(getValue(key, index));
    }

    private static BigDecimal toDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other types go through toString: an Integer 3 gives 3 and the String "2.50" gives 2.50.
        // A non-numeric string makes the BigDecimal constructor throw NumberFormatException.
        return new BigDecimal(value.toString());
    }
}
