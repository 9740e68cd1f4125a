/*
 * Records, for each dimension, the value each row id holds, so that a dimension's values across
 * rows can be gathered into batch query conditions. The set of dimensions is fixed when the table
 * is created.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 多维数据表：按行号记录各维度（字段）的取值，用于汇总批量查询条件
 */
public class DataTable {

    /**
     * 维度 -> (行号 -> 值)
     */
    private final Map<String, Map<Long, Object>> dimDatas;

    private DataTable(String[] dims) {
        this.dimDatas = new LinkedHashMap<>(dims.length);
        for (String dim : dims) {
            // Each dimension gets its own insertion-ordered map from row id to value.
            this.dimDatas.put(dim, new LinkedHashMap<>(16));
        }
    }

    /**
     * 创建数据表
     *
     * @param dims 维度
     * @return 数据表
     */
    public static DataTable create(String[] dims) {
        return new DataTable(dims);
    }

    /**
     * 添加数据
     *
     * @param rowId 行号
     * @param dim   维度
     * @param value 值
     */
    public void addData(long rowId, String dim, Object value) {
        Map<Long, Object> rows = this.dimDatas.get(dim);
        if (rows == null) {
            // Only dimensions given at creation accept data.
            throw new IllegalArgumentException("DataTable has no dim: " + dim);
        }
        // A second value for the same row and dimension replaces the first.
        rows.put(rowId, value);
    }

    /**
     * 获取维度在各行的取值（按行号顺序）
     *
     * @param dim 维度
     * @return 取值列表（新列表，可修改）
     */
    public List<Object> getDimValues(String dim) {
        Map<Long, Object> rows = this.dimDatas.get(dim);
        if (rows == null) {
            // An unknown dimension gives an empty list rather than an exception.
            return new ArrayList<>(0);
        }
        List<Long> rowIds = new ArrayList<>(rows.keySet());
        // Values come out in ascending row id order whatever the insertion order, e.g. rows added
        // as 3 then 1 give [value of 1, value of 3]; a row with no value for this dimension is
        // absent, so lists for different dimensions can differ in length.
        Collections.sort(rowIds);
        List<Object> values = new ArrayList<>(rowIds.size());
        for (Long rowId : rowIds) {
            values.add(rows.get(rowId));
        }
        return values;
    }
}
