/*
 * Keeps the write-back details produced for one entry of a write-off record, and drives the
 * write-back rules for it. For each rule, backWriteBill creates a BackWriteDetail carrying the
 * red-blue flag. It passes that detail with the write-off object and record entry to
 * WriteOffWriteBackHelper.writeBack, and receives one WriteBackSqlEntity. The rule is attached to
 * each entity, and the detail is stored in this object's list. The entities go back to the caller
 * for grouping into SQL. getWfBackWriteDetailList later filters that list, and the entry name and
 * main field are held as plain settings.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackRuleConfig;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffWriteBackHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class EntryBackWriteOffDetail {

    //生成到正常分录的反写明细数据
    private List<BackWriteDetail> backWriteDetailList;
    //分录实体编码
    private String entryName;
    //冲销单据主要字段
    private String mainField;

    //获取到实际执行的反写数据，用于生成sql（排除标识为"1"的明细）
    public List<BackWriteDetail> getWfBackWriteDetailList(){
        // Details whose flag is exactly "1" are dropped; a null flag is kept. The list is null
        // until a detail is added or set, so calling this earlier throws NullPointerException.
        List<BackWriteDetail> list = backWriteDetailList.stream()
                .filter(n -> !"1".equals(n.getFlag()))
                .collect(Collectors.toList());
        return list;
    }

    //执行反写动作
    public List<WriteBackSqlEntity> backWriteBill(WriteOffObjectBase writeOffObject,
                                                  List<WriteBackRuleConfig> backRuleConfigs,
                                                  DynamicObject recordEntry,
                                                  Boolean isRedBlue){
        //每条反写规则生成的反写sql
        List<WriteBackSqlEntity> tableToMergeSqls = new ArrayList<>(16);
        // One detail and one SQL entity per rule, in rule order; an empty rule list returns an
        // empty list and adds no details.
        for (WriteBackRuleConfig writeBackConfig : backRuleConfigs) {

            BackWriteDetail detail = new BackWriteDetail();
            // isRedBlue is a Boolean unboxed into a boolean here, so passing null throws
            // NullPointerException.
            detail.setRedBlue(isRedBlue);
            WriteBackSqlEntity sqlEntity = WriteOffWriteBackHelper.writeBack(writeBackConfig,
                    writeOffObject,
                    recordEntry,
                    detail);
            // The rule is attached after the helper returns, so a null entity from the helper
            // would fail at this line.
            sqlEntity.setWbruleConfig(writeBackConfig);
            //反写明细
            this.addBackWriteDetail(detail);
            tableToMergeSqls.add(sqlEntity);
        }
        return tableToMergeSqls;
    }

    public List<BackWriteDetail> getBackWriteDetailList() {
        return backWriteDetailList;
    }

    public void setBackWriteDetailList(List<BackWriteDetail> backWriteDetailList) {
        this.backWriteDetailList = backWriteDetailList;
    }

    /**
     * Creates the list on first use, which is why a detail list may be absent until backWriteBill
     * or this method runs.
     */
    public void addBackWriteDetail(BackWriteDetail detail){
        if( backWriteDetailList == null ){
            backWriteDetailList = new ArrayList<>();
        }
        backWriteDetailList.add(detail);
    }

    public String getMainField() {
        return mainField;
    }

    public void setMainField(String mainField) {
        this.mainField = mainField;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public static class BackWriteDetail {
        /**
         * The value "1" keeps this detail out of getWfBackWriteDetailList.
         */
        private String flag;
        private String otherBillNo;
        private String rollbackSql;
        private Object[] sqlParam;
        private String dbRouteKey;
        //反写字段
        private String billField;
        //反写值
        private BigDecimal value;
        //反写类型
        private String writeBackType;
        //反写前旧值 BigDecimal
        private BigDecimal oldValue;
        //反写前旧值 某些字段可能为整型或者基础资料
        private Object coverOldValue;
        //反写后新值 某些字段可能为整型或者基础资料
        private Object coverValue;
        //是否红蓝
        private boolean isRedBlue;
        public String getOtherBillNo() {
            return otherBillNo;
        }

        public void setOtherBillNo(String otherBillNo) {
            this.otherBillNo = otherBillNo;
        }

        /**
         * Null value gives an empty string; otherwise toPlainString avoids exponent notation, so
         * 1E+3 prints as "1000".
         */
        public String changeValueString() {
            if (value == null) {
                return "";
            }
            return value.toPlainString();
        }

        public Object[] getSqlParam() {
            return sqlParam;
        }

        public void setSqlParam(Object[] sqlParam) {
            this.sqlParam = sqlParam;
        }

        public String getRollbackSql() {
            return rollbackSql;
        }

        public void setRollbackSql(String rollbackSql) {
            this.rollbackSql = rollbackSql;
        }

        public String getDbRouteKey() {
            return dbRouteKey;
        }

        public void setDbRouteKey(String dbRouteKey) {
            this.dbRouteKey = dbRouteKey;
        }

        public String getFlag() {
            return flag;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        public String getBillField() {
            return billField;
        }

        public void setBillField(String billField) {
            this.billField = billField;
        }

        public BigDecimal getValue() {
            return value;
        }

        public void setValue(BigDecimal value) {
            this.value = value;
        }

        public Object getCoverValue() {
            return coverValue;
        }

        public void setCoverValue(Object coverValue) {
            this.coverValue = coverValue;
        }

        public BigDecimal getOldValue() {
            return oldValue;
        }

        public void setOldValue(BigDecimal oldValue) {
            this.oldValue = oldValue;
        }

        public Object getCoverOldValue() {
            return coverOldValue;
        }

        public void setCoverOldValue(Object coverOldValue) {
            this.coverOldValue = coverOldValue;
        }

        public String getWriteBackType() {
            return writeBackType;
        }

        public void setWriteBackType(String writeBackType) {
            this.writeBackType = writeBackType;
        }

        public boolean isRedBlue() {
            return isRedBlue;
        }

        public void setRedBlue(boolean redBlue) {
            isRedBlue = redBlue;
        }
    }
}
