/*
 * Describes one field update of one row and renders it as SQL text. The table, column, value,
 * write-back type, key column and key value are fixed at construction, while the rule config is
 * set afterwards. genUpdatePart maps the type to a SET fragment. genSqlTemplate wraps that
 * fragment into a single-row UPDATE, and genParam supplies the matching value and key in
 * placeholder order.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackRuleConfig;

/**
 * 仅用于反写单据运行期对象转换
 */
public class WriteBackSqlEntity {

    private WriteBackRuleConfig wbruleConfig;
    //被更新的表
    private String tableName = null;
    //更新字段
    private String fieldName = null;
    //更新值
    private Object updateValue = null;
    //更新类型
    private String writeBackType = null;
    //表主键
    private String pkField = null;
    //更新的对应被更新的表的主键Value
    private Object pkValue = null;

    public WriteBackSqlEntity(String tableName, String fieldName, Object updateValue, String writeBackType, String pkField, Object pkValue) {
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.updateValue = updateValue;
        this.writeBackType = writeBackType;
        this.pkField = pkField;
        this.pkValue = pkValue;
    }

    /**
     * 生成结构化更新sql
     *
     * @return sql模板
     */
    public String genSqlTemplate() {
        // Example: table T, field qty, type "0", key column fid gives "update T set qty = qty + ?
        // where fid = ? ;".
        return "update " + tableName + " set " + this.genUpdatePart() + " where " + pkField + " = ? ;";
    }

    /**
     * 生成参数值
     *
     * @return 参数数组
     */
    public Object[] genParam() {
        // Order matches the two placeholders: the SET value first, then the key; each of the three
        // supported types has exactly one placeholder in its fragment.
        return new Object[]{this.updateValue, this.pkValue};
    }

    public String genUpdatePart() {
        // Switching on a null writeBackType throws NullPointerException before any case is tested.
        switch (writeBackType) {
            case "0":
                //反写相加
                return fieldName + " = " + fieldName + " + ? ";
            case "1":
                //反写相减
                return fieldName + " = " + fieldName + " - ? ";
            case "2":
                //重写，覆盖原值
                return fieldName + " = ?";
            default:
                // Any other type code stops SQL generation with a business exception, which also
                // propagates out of genSqlTemplate and from group SQL building.
                throw new KDBizException("not support wbtype :" + writeBackType);
        }
    }

    public String getTableName() {
        return tableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getUpdateValue() {
        return updateValue;
    }

    public String getWriteBackType() {
        return writeBackType;
    }

    public String getPkField() {
        return pkField;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public WriteBackRuleConfig getWbruleConfig() {
        return wbruleConfig;
    }

    public void setWbruleConfig(WriteBackRuleConfig wbruleConfig) {
        this.wbruleConfig = wbruleConfig;
    }
}
