/*
 * Static helpers for write-off objects: signed quantities, updating stored quantities and
 * auxiliary values, finding an entry key from a condition expression, and reading field names. The
 * signed value from getLogicWriteOffNumber is what queue code compares and sums, and
 * setLogicWriteOffNumberNotAss is the matching writer that turns a signed amount back into a
 * stored one.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.manager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * @desc: 核销对象数量等相关静态操作类
 */
public class WriteOffObjectManager {
    /***
     * @desc: 通过表达式获取分录标识
     * @param expression 表达式字符串
     * @param billType 单据标识
     * @return：分录标识
     */
    public static String expressionEntry(String expression, String billType) {
        // Parses the JSON condition, extracts the formula's variable names, and returns the parent
        // entity name of the first variable the bill metadata knows and that has a parent; null if
        // none qualifies.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billType);
        CRCondition condition =
            (CRCondition) SerializationUtils.fromJsonString(expression, CRCondition.class);
        String[] columns = FormulaEngine.extractVariables(condition.getExpression());
        for (String column : columns) {
            IDataEntityProperty property = dataEntityType.findProperty(column);
            if (property != null) {
                // 赋值分录键
                IDataEntityType parent = property.getParent();
                if (parent != null) {
                    return parent.getName();
                }
            }
        }
        return null;
    }

    /**
     * 时刻注意使用负数核销
     *
     * @param writeOffObject 核销对象
     * @return 逻辑核销数量（反向时取负数）
     */
    public static BigDecimal getLogicWriteOffNumber(WriteOffObjectBase writeOffObject) {
        // Inverted objects store a positive quantity but count as negative: stored 5 with invert
        // set gives -5, which queue code treats as red.
        if (writeOffObject.isInvert()) {
            return BigDecimal.ZERO.subtract(writeOffObject.getWriteOffNumber());
        } else {
            return writeOffObject.getWriteOffNumber();
        }
    }

    public static void setLogicWriteOffNumber(WriteOffObjectBase writeOffObject,
        BigDecimal newWriteOffNumber) {
        // Delegates straight to the object without any sign handling, unlike
        // setLogicWriteOffNumberNotAss.
        writeOffObject.setLogicWriteOffNumber(newWriteOffNumber);
    }

    /**
     * 设置核销数量和辅助核销数量
     */
    public static void setLogicWriteOffNumberNotAss(WriteOffObjectBase writeOffObject,
        BigDecimal newWriteOffNumber, Map<String, BigDecimal> assFields) {
        // Undoes the sign convention of getLogicWriteOffNumber before storing, so for an inverted
        // object a logic amount of -3 is stored as 3.
        if (writeOffObject.isInvert()) {
            newWriteOffNumber = BigDecimal.ZERO.subtract(newWriteOffNumber);
        }
        writeOffObject.setWriteOffNumber(newWriteOffNumber);
        // 方案主键id:本次使用的核销值
        for (Map.Entry<String, BigDecimal> assValue : writeOffObject.getWriteOffValues().entrySet()) {
            String key = assValue.getKey();
            BigDecimal initValue = assValue.getValue();
            BigDecimal useValue = assFields.get(key);
            BigDecimal newValue = initValue.subtract(useValue);
            assValue.setValue(newValue);
        }
    }

    public static void setManualInitLogicWriteOffNumber(WriteOffObjectBase writeOffObject,
        BigDecimal newWriteOffNumber) {
        // Manual initial setting is identical to setting the actual logic quantity.
        setActualWriteOffNumber(writeOffObject, newWriteOffNumber);
    }

    public static void setActualWriteOffNumber(WriteOffObjectBase writeOffObject,
        BigDecimal newWriteOffNumber) {
        writeOffObject.setActualLogicWriteOffNumber(newWriteOffNumber);
    }

    /***
     * 克隆核销对象集合
     * 
     * @param writeOffObjects 核销对象集合
     */
    public static List<WriteOffObject> cloneWriteOffObjects(
        List<WriteOffObject> writeOffObjects) {
        // Only the list is new; the elements are the same objects, so a change to an element shows
        // through both lists.
        List<WriteOffObject> cloneWriteOffObjects = new ArrayList<>(writeOffObjects.size());
        // 克隆
        cloneWriteOffObjects.addAll(writeOffObjects);

        return cloneWriteOffObjects;
    }

    /**
     * 获取核销字段名称（配置了xxx.yyy的，只取最后一个字段名）
     * 
     * @param writeOffObject 核销对象
     * @return 核销字段名称
     */
    public static String getWriteOffMainFiledName(WriteOffObjectBase writeOffObject) {
        // For "a.b.c" returns "c"; a column without a dot is returned unchanged.
        String[] primaryColumnSegments = writeOffObject.getPrimaryColumn().split("\\.");
        if (primaryColumnSegments.length > 1) {
            return primaryColumnSegments[primaryColumnSegments.length - 1];
        }
        return writeOffObject.getPrimaryColumn();
    }
}
