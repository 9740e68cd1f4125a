/*
 * Orders write-off objects by the value of the scheme's configured sort field, using
 * CommonComparator and reversing its result for descending order.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.sort;

import java.util.Comparator;

import kd.mpscmm.mscommon.writeoff.business.config.vo.BillSortConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销对象比较器：按核销方案的单据排序字段及排序方向比较核销对象
 */
public class WriteOffComparator implements Comparator<WriteOffObjectBase> {

    private final BillSortConfig sortConfig;

    public WriteOffComparator(BillSortConfig sortConfig) {
        this.sortConfig = sortConfig;
    }

    @Override
    public int compare(WriteOffObjectBase o1, WriteOffObjectBase o2) {
        // The field and direction are read from the config on every comparison.
        String fieldNo = sortConfig.getFieldNo();
        int result = CommonComparator.getInstance().compare(o1.getValue(fieldNo), o2.getValue(fieldNo));
        // Descending flips the sign, e.g. -1 becomes 1.
        return sortConfig.isAsc() ? result : -result;
    }
}
