package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.kdtx.common.Param;

public class BackWfParam implements Param {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 3331020084624769452L;
    // 数据库服务
    private String dbRout;
    //单据编码
    private String billNumber;
    private List<Object> recordIds;
    //需要删除的自动生成单据
    private List<AutoBilParam> autoBilParams;
    //反写sql参数集
    private Map<String, List<Object[]>> param;
    private String value;
    //销账原因
    private String caReason;
    private Boolean isChargeOff;
    // 类型id
    private Long typeId;
    // 查询列
    private String selectFields;
    // 存储扩展值
    private Map<String, String[]> recordMap;
    // 插件方法名
    private String pluginMethodName;
    // 参数map
    private Map<String, Object> paramMap;
    // 需要进行撤销的校验结果集
    private Set<Long> verifyRecordIds;
    private List<Long> redVerifyRecordIds;
    // 任务id
    private Long taskId;
    // 销账数据锁
    private Set<String> wfRecordSeqLocks;

    public List<AutoBilParam> getAutoBilParams() {
        return autoBilParams;
    }

    public void setAutoBilParams(List<AutoBilParam> autoBilParams) {
        this.autoBilParams = autoBilParams;
    }

    public Map<String, List<Object[]>> getParam() {
        return param;
    }

    /**
     * Same Map<String, List<Object[]>> shape as one route's inner map in
     * BackWfKdtxParamHolder.sqlListMap.
     */
    public void setParam(Map<String, List<Object[]>> param) {
        this.param = param;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getDbRout() {
        return dbRout;
    }

    public void setDbRout(String dbRout) {
        this.dbRout = dbRout;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<Object> getRecordIds() {
        return recordIds;
    }

    public void setRecordIds(List<Object> recordIds) {
        this.recordIds = recordIds;
    }

    public Map<String, String[]> getRecordMap() {
        return recordMap;
    }

    public void setRecordMap(Map<String, String[]> recordMap) {
        this.recordMap = recordMap;
    }

    public String getCaReason() {
        return caReason;
    }

    public void setCaReason(String caReason) {
        this.caReason = caReason;
    }

    /**
     * Returns the boxed flag as stored, so it is null until setChargeOff is called; unboxing it
     * then throws NullPointerException.
     */
    public Boolean getChargeOff() {
        return isChargeOff;
    }

    public void setChargeOff(Boolean chargeOff) {
        isChargeOff = chargeOff;
    }

    public String getPluginMethodName() {
        return pluginMethodName;
    }

    public void setPluginMethodName(String pluginMethodName) {
        this.pluginMethodName = pluginMethodName;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public Set<Long> getVerifyRecordIds() {
        return verifyRecordIds;
    }

    public void setVerifyRecordIds(Set<Long> verifyRecordIds) {
        this.verifyRecordIds = verifyRecordIds;
    }

    public List<Long> getRedVerifyRecordIds() {
        return redVerifyRecordIds;
    }

    public void setRedVerifyRecordIds(List<Long> redVerifyRecordIds) {
        this.redVerifyRecordIds = redVerifyRecordIds;
    }

    public Long getTaskId() {
        return taskId;
    }

    /**
     * Unlike the other setters, this one returns the instance so calls can be chained.
     */
    public BackWfParam setTaskId(Long taskId) {
        this.taskId = taskId;
        return this;
    }

    public void setWfRecordSeqLocks(Set<String> wfRecordSeqLocks) {
        this.wfRecordSeqLocks = wfRecordSeqLocks;
    }

    public Set<String> getWfRecordSeqLocks() {
        return wfRecordSeqLocks;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }
}
