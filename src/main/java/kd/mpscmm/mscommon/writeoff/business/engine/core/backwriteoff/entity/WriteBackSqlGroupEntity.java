/*
 * Groups single-field update entities by table name and turns each table's group into one
 * multi-field UPDATE with its parameters. The constructor sorts the entities into per-table lists
 * in the order they arrive. genSqlAndParam then joins the SET fragments from each entity's
 * genUpdatePart, lists the update values in the same order, and appends the key value. The
 * write-back config and entity name are only held for callers.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackConfig;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * 仅用于反写单据运行期对象分组
 * 按表分组，同一表的更新字段合并到一条sql中，主键取该表第一条的值。
 */
public class WriteBackSqlGroupEntity {

    private WriteBackConfig writeBackConfig;

    private String entityName;

    // <Table, List<WriteBackSqlEntity>>
    private Map<String, List<WriteBackSqlEntity>> tableBWBillSqls = new HashMap<>(16);

    public WriteBackSqlGroupEntity(WriteBackConfig writeBackConfig, String entityName, List<WriteBackSqlEntity> bwBillSqls) {
        this.writeBackConfig = writeBackConfig;
        this.entityName = entityName;
        // Entity order within a table is kept, and that order decides both the SET clause order
        // and the parameter order.
        for (WriteBackSqlEntity bwSql : bwBillSqls) {
            MapUtils.mapGetListValue(tableBWBillSqls, bwSql.getTableName()).add(bwSql);
        }
    }

    /**
     * 生成结构化单据分录sql - 注意更新语句顺序
     *
     * @return sql模板 <k, V> :
     * k  - sql ： update table set a = ?, b = ? where id = ?;
     * v - param ： [1, 2, 3]
     */
    public Map<String, Object[]> genSqlAndParam() {
        // Keys are statement texts; different tables give different texts, so no table overwrites
        // another. Map iteration order follows HashMap, not table insertion order.
        Map<String, Object[]> sqls = new HashMap<>(16);
        for (Map.Entry<String, List<WriteBackSqlEntity>> tableWBBillSqlEntry : tableBWBillSqls.entrySet()) {
            String tableName = tableWBBillSqlEntry.getKey();
            List<WriteBackSqlEntity> SqlEntities = tableWBBillSqlEntry.getValue();
            if (SqlEntities == null || SqlEntities.isEmpty()) {
                continue;
            }
            StringBuilder sql = new StringBuilder();
            sql.append("update ");
            sql.append(tableName);
            sql.append(" set ");
            List<String> updatePartSqls = new ArrayList<>(16);
            List<Object> params = new ArrayList<>(16);
            String pkField = null;
            Object pkValue = null;
            for (WriteBackSqlEntity writeBackSqlEntity : SqlEntities) {
                // Only the first entity's key column and value are read; later entities of the
                // same table are taken to target that same row.
                if (pkField == null) {
                    pkField = writeBackSqlEntity.getPkField();
                    pkValue = writeBackSqlEntity.getPkValue();
                }
                updatePartSqls.add(writeBackSqlEntity.genUpdatePart());
                params.add(writeBackSqlEntity.getUpdateValue());
            }
            // Example: entities (qty, "0", 2) and (amt, "2", 7) on table T with key fid = 9 give
            // "update T set qty = qty + ? ,amt = ? where fid = ? ;" with parameters [2, 7, 9].
            sql.append(String.join(",", updatePartSqls));
            sql.append(" where ");
            sql.append(pkField);
            sql.append(" = ? ;");
            // The key value is added after all update values to match the trailing WHERE
            // placeholder.
            params.add(pkValue);
            sqls.put(sql.toString(), params.toArray());
        }
        return sqls;
    }

    public String getEntityName() {
        return entityName;
    }

    public WriteBackConfig getWriteBackConfig() {
        return writeBackConfig;
    }

}
