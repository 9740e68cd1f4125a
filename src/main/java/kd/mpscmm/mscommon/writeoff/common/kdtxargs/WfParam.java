/*
 * Plain mutable bean that carries what one write-off step run by the kdtx eventual-consistency
 * service needs. That runs from the source bills and category, through write-back SQL parameter
 * sets and generated record ids, to the plugin class and its parameters. It implements the
 * framework's Param type so it can be passed to that service. Fields are reached only through
 * their accessor pairs, with no defaults or checks, so every collection stays null until its
 * setter is called.
 */
package kd.mpscmm.mscommon.writeoff.common.kdtxargs;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.kdtx.common.Param;

/**
 * 核销最终一致性服务参数（生成核销记录、反写、核销插件、自动生成单据）
 */
public class WfParam implements Param {

    private static final long serialVersionUID = -6113915011742317528L;

    // 单据编码
    private String billNumber;
    // 数据库服务
    private String dbRout;
    // 单据主键
    private List<Object> ids;
    // 核销类别id
    private Long wfTypeId;
    // 任务日志id
    private long logId;
    // 核销方式：1 流程核销，2 手工核销，3 自动核销
    private String isWfMode;
    // 核销前端指定的扩展参数
    private Map<String, Object> wfExtParams;
    // 反写sql参数集
    private Map<String, List<Object[]>> param;
    // 核销快照id
    private Set<Long> snapShootIds;
    // 核销记录：核销类别#核销记录单 -> 核销记录id
    private Map<String, List<Object>> recordMap;
    // 插件类名
    private String value;
    // 核销插件参数
    private Map<String, Object> kdtxWfPluginParam;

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

    public List<Object> getIds() {
        return ids;
    }

    public void setIds(List<Object> ids) {
        this.ids = ids;
    }

    public Long getWfTypeId() {
        return wfTypeId;
    }

    public void setWfTypeId(Long wfTypeId) {
        this.wfTypeId = wfTypeId;
    }

    /**
     * logId is a primitive long, so an unset log id reads as 0, while an unset wfTypeId reads as
     * null.
     */
    public long getLogId() {
        return logId;
    }

    public void setLogId(long logId) {
        this.logId = logId;
    }

    /**
     * The mode is kept as a string code ("1", "2" or "3" per the field comment) and is not checked
     * here.
     */
    public String getIsWfMode() {
        return isWfMode;
    }

    public void setIsWfMode(String isWfMode) {
        this.isWfMode = isWfMode;
    }

    public Map<String, Object> getWfExtParams() {
        return wfExtParams;
    }

    public void setWfExtParams(Map<String, Object> wfExtParams) {
        this.wfExtParams = wfExtParams;
    }

    public Map<String, List<Object[]>> getParam() {
        return param;
    }

    public void setParam(Map<String, List<Object[]>> param) {
        this.param = param;
    }

    public Set<Long> getSnapShootIds() {
        return snapShootIds;
    }

    public void setSnapShootIds(Set<Long> snapShootIds) {
        this.snapShootIds = snapShootIds;
    }

    public Map<String, List<Object>> getRecordMap() {
        return recordMap;
    }

    public void setRecordMap(Map<String, List<Object>> recordMap) {
        this.recordMap = recordMap;
    }

    /**
     * The field named value holds the plugin class name.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Map<String, Object> getKdtxWfPluginParam() {
        return kdtxWfPluginParam;
    }

    public void setKdtxWfPluginParam(Map<String, Object> kdtxWfPluginParam) {
        this.kdtxWfPluginParam = kdtxWfPluginParam;
    }
}
