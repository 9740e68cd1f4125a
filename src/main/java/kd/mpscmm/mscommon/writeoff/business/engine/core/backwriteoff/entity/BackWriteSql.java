/*
 * Collects pending field updates per target row and turns them into parameterised UPDATE
 * statements grouped by database route. Callers first feed BackWriteSqlKey/BackWriteSqlVal pairs
 * through addUpdateField, which appends them to the list kept in paramMap for that key.
 * buildRouteSqlMap then walks paramMap and calls generateSql once per key. Each key yields one
 * statement that covers all of its fields, with its parameter row. The statements are then merged
 * into the map for the key's route.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

/**
 * 反写到数据库的运行期实体
 */
public class BackWriteSql {

    /**
     * One entry per distinct target row, since keys compare by route, table, key column and key
     * value; the list keeps every value added for that row, duplicates included.
     */
    private Map<BackWriteSqlKey, List<BackWriteSqlVal>> paramMap;

    public BackWriteSql() {
        paramMap = new HashMap<>(16);
    }

    /**
     * 构建需要执行的sql
     * 结构为  <路由key, <sql模板,sql参数集> >
     */
    public Map<String, Map<String, List<Object[]>>> buildRouteSqlMap() {
        // With nothing queued there is no work, and the shared immutable empty map is returned, so
        // callers must not add to the result.
        if (paramMap.isEmpty()) {
            return Collections.emptyMap();
        }

        //key -> route, 同路由下多SqlTemplate - > 对应sql参数
        Map<String, Map<String, List<Object[]>>> routeSqlMap = new HashMap<>(paramMap.size());
        for (Map.Entry<BackWriteSqlKey, List<BackWriteSqlVal>> routeSqlEntry : paramMap.entrySet()) {
            BackWriteSqlKey key = routeSqlEntry.getKey();
            List<BackWriteSqlVal> valList = routeSqlEntry.getValue();
            // Each key becomes exactly one statement text with a single parameter row; the result
            // is then merged into the inner map for the key's dbRoute through MapUtils.
            Map<String, List<Object[]>> map = this.generateSql(key, valList);
            String dbRoute = key.getDbRoute();
            Map<String, List<Object[]>> sqlMap = MapUtils.mapGetMapValue(routeSqlMap, dbRoute);
            MapUtils.mapMerge(sqlMap, map);
        }

        return routeSqlMap;
    }

    /**
     * 生成单个更新SQL及参数
     */
    private Map<String, List<Object[]>> generateSql(BackWriteSqlKey key, List<BackWriteSqlVal> valList) {
        // A key with an empty or null list gives no statement, so it adds nothing to its route.
        if (CollectionUtils.isEmpty(valList)) {
            return Collections.emptyMap();
        }

        StringBuilder sqlJoiner = new StringBuilder("update ");
        sqlJoiner.append(key.getTableName());
        sqlJoiner.append(" set ");
        //按字段及反写类型排序
        Collections.sort(valList, Comparator.comparing(BackWriteSqlVal::getTableField)
                .thenComparing(BackWriteSqlVal::getWriteBackType));

        List<String> setSqlList = new ArrayList<>(4);
        // Room for one value per field plus the primary key value appended last.
        List<Object> values = new ArrayList<>(valList.size() + 1);
        for (BackWriteSqlVal backWriteSqlVal : valList) {
            String backWriteType = backWriteSqlVal.getWriteBackType();
            String tableField = backWriteSqlVal.getTableField();

            // The value is collected before the type is checked, so placeholders and values stay
            // aligned only while every type is "0", "1" or "2".
            values.add(backWriteSqlVal.getVal());

            if("0".equals(backWriteType)){
                //反写类型0：字段减去参数值
                String setField = tableField + " = " + tableField + " - ?";
                setSqlList.add(setField);
            }else if ("1".equals(backWriteType)){
                //反写类型1：字段加上参数值
                String setField = tableField + " = " + tableField + " + ?";
                setSqlList.add(setField);
            }else if ("2".equals(backWriteType)) {
                //反写类型2：覆盖原值
                String setField = tableField + " = ?";
                setSqlList.add(setField);
            }

        }

        // Example: key (table T, key column fid, id 100) with values (type "1", qty, 5) and (type
        // "0", amt, 3) sorts to amt, qty and gives "update T set amt = amt - ?,qty = qty + ? where
        // fid = ?;" with parameters [3, 5, 100].
        sqlJoiner.append(setSqlList.stream().collect(Collectors.joining(",")));
        sqlJoiner.append(" where ");
        sqlJoiner.append(key.getPkField());
        sqlJoiner.append(" = ?");
        sqlJoiner.append(";");

        // The primary key value must come last to match the placeholder in the WHERE clause.
        values.add(key.getPkId());
        // Immutable single-entry map: the statement text maps to a one-element list holding that
        // row's parameter array.
        return Collections.singletonMap(sqlJoiner.toString(), Collections.singletonList(values.toArray()));
    }

    /**
     * 添加更新字段
     *
     * @param key       需要更新的单据存储
     * @param updateVal 具体更新字段
     */
    public void addUpdateField(BackWriteSqlKey key, BackWriteSqlVal updateVal) {
        // Values for an equal key land in the same list, so several fields of one row end up in
        // one UPDATE; nothing is deduplicated here.
        List<BackWriteSqlVal> updateValList = paramMap.get(key);
        if (null == updateValList) {
            updateValList = new ArrayList<>(4);
            paramMap.put(key, updateValList);
        }

        updateValList.add(updateVal);
    }

    /**
     * 反写sql 数据单元
     * 用于sql执行的最小单元
     */
    public static class BackWriteSqlKey {
        /**
         * Route under which the generated statement is grouped in buildRouteSqlMap.
         */
        private String dbRoute;
        private String tableName;
        private String pkField;
        private Long pkId;

        public BackWriteSqlKey() {
        }

        public BackWriteSqlKey(String dbRoute, String tableName, String pkField, Long pkId) {
            this.dbRoute = dbRoute;
            this.tableName = tableName;
            this.pkField = pkField;
            this.pkId = pkId;
        }

        public String getDbRoute() {
            return dbRoute;
        }

        public void setDbRoute(String dbRoute) {
            this.dbRoute = dbRoute;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public String getPkField() {
            return pkField;
        }

        public void setPkField(String pkField) {
            this.pkField = pkField;
        }

        public Long getPkId() {
            return pkId;
        }

        public void setPkId(Long pkId) {
            this.pkId = pkId;
        }

        /**
         * Equality over all four fields is what lets addUpdateField gather updates for the same
         * row under one paramMap entry; hashCode uses the same fields to keep HashMap lookups
         * consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            BackWriteSqlKey that = (BackWriteSqlKey) o;
            return Objects.equals(dbRoute, that.dbRoute) &&
                    Objects.equals(tableName, that.tableName) &&
                    Objects.equals(pkField, that.pkField) &&
                    Objects.equals(pkId, that.pkId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dbRoute, tableName, pkField, pkId);
        }
    }

    /**
     * 反写sql 值信息
     * 用于保存每一个更新的字段
     */
    public static class BackWriteSqlVal {
        /**
         * 反写类型
         */
        private String writeBackType;
        /**
         * Column name written into the SET clause as is and used as the first sort key.
         */
        private String tableField;
        /**
         * Bound as the parameter for this field's placeholder.
         */
        private Object val;

        public BackWriteSqlVal() {
        }

        public BackWriteSqlVal(String writeBackType, String tableField, Object val) {
            this.writeBackType = writeBackType;
            this.tableField = tableField;
            this.val = val;
        }

        public String getWriteBackType(){
            return writeBackType;
        }

        public void setWriteBackType(String writeBackType){
            this.writeBackType = writeBackType;
        }

        public String getTableField() {
            return tableField;
        }

        public void setTableField(String tableField) {
            this.tableField = tableField;
        }

        public Object getVal() {
            return val;
        }

        public void setVal(Object val) {
            this.val = val;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            BackWriteSqlVal that = (BackWriteSqlVal) o;
            return Objects.equals(writeBackType, that.writeBackType) &&
                    Objects.equals(tableField, that.tableField) &&
                    Objects.equals(val, that.val);
        }

        @Override
        public int hashCode() {
            return Objects.hash(writeBackType, tableField, val);
        }
    }

}
