/*
 * Builds the write-back data for one write-off record row. writeBack chooses where the value comes
 * from, either a record field or a formula, and writeBackMethod then resolves the target table,
 * column and primary key. writeBackMethod fills the detail with the field, the value and the
 * write-back type, and adds a rollback statement when the detail's flag is "1". Type "0" adds, "1"
 * subtracts and "2" overwrites; numeric values may use all three, while other values may only
 * overwrite. The returned WriteBackSqlEntity carries the table, column alias, raw value, type and
 * key.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.EntryBackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.WriteBackSqlEntity;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销反写帮助类
 *
 */
public class WriteOffWriteBackHelper {


    /**
     * 执行反写
     *
     * @param writeBackConfig 反写配置
     * @param writeOffObject  核销对象
     * @param recordEntry     当前行核销记录
     */
    public static WriteBackSqlEntity writeBack(WriteBackRuleConfig writeBackConfig, WriteOffObjectBase writeOffObject, DynamicObject recordEntry,
                                               EntryBackWriteOffDetail.BackWriteDetail detail) {
        String sourceColumn = writeBackConfig.getSourceColumn();
        // Only the last dot segment of the source column is kept, so "billentry.qty" gives "qty";
        // that name is used to read the write-off object and is stored in the detail.
        String[] sourceColumnSegments = sourceColumn.split("\\.");
        String columnSegment = sourceColumnSegments[sourceColumnSegments.length - 1];

        // Assign type "0" reads a field value; any other assign type evaluates the configured
        // expression.
        if (writeBackConfig.getAssignType().equals("0")) {
            // 按字段取值
            return writeBackByColumn(writeBackConfig, recordEntry, writeOffObject, columnSegment, detail);
        } else {
            // 按表达式取值
            return writeBackByExpression(writeBackConfig, recordEntry, writeOffObject, columnSegment, detail);
        }
    }

    private static WriteBackSqlEntity writeBackByColumn(WriteBackRuleConfig writeBackConfig, DynamicObject recordEntry,
                                                        WriteOffObjectBase srcObject,
                                                        String columnSegment,
                                                        EntryBackWriteOffDetail.BackWriteDetail detail) {
        String[] recordColumnSegments = writeBackConfig.getRecordColumn().split("\\.");
        // A record row without a parent reads its value through the bill entry row model, where
        // several values can be merged. A row with a parent reads from itself or from its parent.
        if (recordEntry.getParent() == null) {
            // 没有上级的记录行，按单据行字段取值并合并
            return buildMainAssWriteSqls(writeBackConfig, recordEntry, srcObject, columnSegment, detail);
        } else {
            Object value = getEntryRecordValue(recordEntry, recordColumnSegments);
            return writeBackMethod(writeBackConfig, srcObject, columnSegment, value, detail);
        }


    }

    private static WriteBackSqlEntity buildMainAssWriteSqls(WriteBackRuleConfig writeBackConfig,
                                                            DynamicObject recordEntry,
                                                            WriteOffObjectBase srcObject,
                                                            String columnSegment,
                                                            EntryBackWriteOffDetail.BackWriteDetail detail) {
        Object value = getHeadRecordValue(recordEntry, writeBackConfig.getRecordColumn());
        // When the row model returns an array, the values are merged according to the write-back
        // type before the write-back is built.
        if (value instanceof Object[]) {
            Object[] results = (Object[]) value;
            String writeBackType = writeBackConfig.getWriteBackType();
            Object mergeResult = mergeValueByWbType(writeBackType, results);
            return writeBackMethod(writeBackConfig, srcObject, columnSegment, mergeResult, detail);
        } else {
            return writeBackMethod(writeBackConfig, srcObject, columnSegment, value, detail);
        }

    }

    /**
     * Empty input gives null, and a single element is returned unchanged even if it is not a
     * BigDecimal. Types "0" and "1" sum only the BigDecimal elements, so [2, "x", 3] gives 5. Any
     * other type takes the last element.
     */
    public static Object mergeValueByWbType(String writeBackType, Object... results) {
        if (results.length == 0) {
            return null;
        } else if (results.length == 1) {
            return results[0];
        } else if (results.length > 1) {
            if (writeBackType.equals("0") || writeBackType.equals("1")) {
                BigDecimal count = BigDecimal.ZERO;
                for (Object object : results) {
                    if (object instanceof BigDecimal) {
                        count = count.add((BigDecimal) object);
                    }
                }
                return count;
            } else {
                return results[results.length - 1];
            }
        }
        return null;
    }

    private static Object getHeadRecordValue(DynamicObject recordEntry, String recordColumn) {
        // 获取单据行
        RowDataModel billEntry = CommonUtils.getBillEntry(recordEntry);
        // The full record column path, dots included, is passed to the row model.
        return billEntry.getValue(recordColumn);
    }

    private static Object getEntryRecordValue(DynamicObject recordEntry, String[] recordColumnSegments) {
        Object value;
        // With a path such as "entry.field", the second segment is read from the record row
        // itself, and any further segments are ignored. A single segment is read from the parent
        // instead.
        if (recordColumnSegments.length > 1) {
            // 从分录取值
            value = recordEntry.get(recordColumnSegments[1]);
        } else {
            // 从上级取值
            DynamicObject parent = (DynamicObject) recordEntry.getParent();
            // The parent is non-null here because writeBackByColumn only takes this branch when
            // the row has a parent.
            value = parent.get(recordColumnSegments[0]);
        }
        return value;
    }

    private static WriteBackSqlEntity writeBackByExpression(WriteBackRuleConfig writeBackConfig, DynamicObject recordEntry,
                                                            WriteOffObjectBase srcObject,
                                                            String columnSegment,
                                                            EntryBackWriteOffDetail.BackWriteDetail detail) {
        // An empty expression yields null, and null is not a BigDecimal, so it reaches the
        // non-numeric branch, which only accepts type "2".
        Object value = buildValue(writeBackConfig, recordEntry);
        return writeBackMethod(writeBackConfig, srcObject, columnSegment, value, detail);
    }


    private static WriteBackSqlEntity writeBackMethod(WriteBackRuleConfig writeBackConfig, WriteOffObjectBase writeOffObjectBase,
                                                      String columnSegment, Object value, EntryBackWriteOffDetail.BackWriteDetail detail) {

        String tableName = writeBackConfig.getWbBillTableName();
        IDataEntityProperty property = writeBackConfig.getWbBillProperty();
        String tableGroup = property.getTableGroup();
        String alias = property.getAlias();
        String pkField ;
        Object pkValue;
        // A target property on the bill header is keyed by the bill's primary key; otherwise the
        // row's key and field are used.
        if (writeBackConfig.isWbBillHeadProp()) {
            pkField = writeOffObjectBase.getBillPkField();
            pkValue = writeOffObjectBase.getWfBillPk();
        } else {
            pkField = writeOffObjectBase.getPkField();
            pkValue = writeOffObjectBase.getPkValue();
        }

        if (StringUtils.isNotEmpty(tableGroup)) {
            // A property stored in a split table gets the group as a suffix, so table "t_x" with
            // group "a" becomes "t_x_a".
            tableName = tableName + "_" + tableGroup;
        }

        String writeBackType = writeBackConfig.getWriteBackType();
        if (value instanceof BigDecimal) {
            BigDecimal writeBackValue = (BigDecimal) value;
            // 如果当前是红蓝对冲的话  反写值取反
            if (detail.isRedBlue()) {
                // For red-blue offsetting the amount is negated, so 10 becomes -10, and the detail
                // and rollback both use the negated amount.
                writeBackValue = BigDecimal.ZERO.subtract(writeBackValue);
            }

            if (writeBackType.equals("0")) {
                // 累加反写，是更新 alias = alias + writeBackValue
                if ("1".equals(detail.getFlag())) {
                    // The rollback subtracts the same amount that was added, binding the amount
                    // first and the key second.
                    String rollbackSql = "update " + tableName + " set " + alias + " = " + alias + " -  ?  where " + pkField + " = ? ;";
                    detail.setRollbackSql(rollbackSql);
                    Object[] objects = new Object[]{writeBackValue, pkValue};
                    detail.setSqlParam(objects);
                }
                detail.setBillField(columnSegment);
                detail.setValue(writeBackValue);
                detail.setWriteBackType("0");

            } else if (writeBackType.equals("1")) {
                // 累减反写，是更新是 alias = alias - writeBackVale
                if ("1".equals(detail.getFlag())) {
                    // The rollback reverses a subtraction by adding the same amount back.
                    String rollbackSql = "update " + tableName + " set " + alias + " = " + alias + " + ?  where " + pkField + " = ? ;";
                    detail.setRollbackSql(rollbackSql);

                    Object[] objects = new Object[]{writeBackValue, pkValue};
                    detail.setSqlParam(objects);
                }

                detail.setBillField(columnSegment);
                detail.setValue(writeBackValue);
                detail.setWriteBackType("1");
            } else if (writeBackType.equals("2")) {
                // 覆盖反写，是更新是 alias = writeBackValue
                // 反写的是源字段 所以从源里面取
                Object srcValue = writeOffObjectBase.getValue(columnSegment);
                // For an overwrite, the rollback restores the field's current value on the source
                // object, which is read before the new value is applied.
                if ("1".equals(detail.getFlag())) {
                    Object[] param = new Object[]{srcValue, pkValue};
                    String sql = "update " + tableName + " set " + alias + " = ? where " + pkField + " = ?;";
                    detail.setRollbackSql(sql);
                    detail.setSqlParam(param);
                }

                detail.setCoverOldValue(srcValue);
                detail.setBillField(columnSegment);
                // The new value is stored as a plain string, so 1E+3 is kept as "1000".
                detail.setCoverValue(writeBackValue.toPlainString());
                detail.setWriteBackType("2");
            } else {
                // 如果是其他情况，则抛错
                throw new KDBizException(String
                        .format(ResManager.loadKDString("反写方式(%s)不存在。",
                                "WfSnapShootHolder_1",
                                "mpscmm-mscommon-writeoff"),
                                writeBackType));
            }
        } else {
            // Any value that is not a BigDecimal reaches this branch, including null and integer
            // types.
            if (!writeBackType.equals("2")) {
                throw new KDBizException(ResManager.loadKDString("非数字类型字段不能使用累加、累减反写方式。",
                        "WfSnapShootHolder_0",
                        "mpscmm-mscommon-writeoff"));
            } else {
                // Reference values are reduced to their primary keys, for both the new value and
                // the old value that is restored.
                Object writeBackValue = getFieldValue(value);
                Object srcValue = writeOffObjectBase.getValue(columnSegment);
                Object oldWriteBackValue = getFieldValue(srcValue);
                if ("1".equals(detail.getFlag())) {
                    String sql = "update " + tableName + " set " + alias + " = ? where " + pkField + " = ?;";
                    Object[] param = new Object[]{oldWriteBackValue, pkValue};
                    detail.setRollbackSql(sql);
                    detail.setSqlParam(param);
                }
                detail.setCoverOldValue(oldWriteBackValue);
                detail.setBillField(columnSegment);
                detail.setCoverValue(writeBackValue);
                detail.setWriteBackType("2");
            }
        }

        // The entity carries the raw value, not the negated amount and not the primary key of a
        // reference value.
        return new WriteBackSqlEntity(tableName, alias, value, writeBackType, pkField, pkValue);

    }

    private static Object getFieldValue(Object value) {
        Object writeBackValue = value;
        if (value instanceof DynamicObject) {
            writeBackValue = ((DynamicObject) value).getPkValue();
        }
        return writeBackValue;
    }

    private static Object buildValue(WriteBackRuleConfig writeBackConfig,
                                     DynamicObject recordEntry) {
        String expression = writeBackConfig.getExpression();
        if (StringUtils.isEmpty(expression)) {
            return null;
        }
        // 反解析 CRCondition，按当前行取变量值后计算表达式
        CRCondition condition = SerializationUtils.fromJsonString(expression, CRCondition.class);
        // Each variable in the formula is resolved against the current record row.
        String[] columns = FormulaEngine.extractVariables(condition.getExpression());
        Map<String, Object> args = new HashMap<>(16);
        for (String column : columns) {
            String entryName = recordEntry.getDataEntityType().getName();
            DynamicObject parent = (DynamicObject) recordEntry.getParent();
            BillEntityType type = (BillEntityType) parent.getDataEntityType();
            // The row model is rebuilt for each variable with the same row context. The parent
            // must be a bill-typed object, or the cast above fails.
            RowDataModel rowDataModel = new RowDataModel(entryName, type);
            rowDataModel.setRowContext(recordEntry);
            args.put(column, rowDataModel.getValue(column));
        }

        // The formula is evaluated with the collected variable values; its result may be any type,
        // which then decides the numeric or non-numeric branch in writeBackMethod.
        Object result = FormulaEngine.execExcelFormula(condition.getExpression(), args);
        return result;
    }
}
