/*
 * Collects what one BOTP push needs: the source bill and its entity name taken from a write-off
 * object, the rule id, the target bill type, the source entry name, and the target field that
 * takes part in write-off. The constructor also seeds pushParam with the entry and field keys as
 * string parameters for the push. addParam later merges caller extras into the same map.
 */
package kd.mpscmm.mscommon.writeoff.common.billgenerate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 单据下推参数入参
 */
@Deprecated
public class GenerateBillArgs {

    /**
     * 转换规则id
     */
    private String botpId;

    /**
     * 原始单据
     */
    private DynamicObject sourceBill;

    /**
     * 源单分录
     */
    private String entryName;

    /**
     * 生单的单据
     */
    private List<WriteOffObjectBase> writeOffObjectList;

    /**
     * 原单类型
     */
    private String sourceBillType;

    /**
     * 生单类型
     */
    private String tagBillType;

    /**
     * 目标单据参与核销的业务字段
     */
    private String tagMainKey;

    /**
     * 目标单据参与核销的业务分录
     */
    private String tagEntryName;

    /**
     * Copied from the column config's calculation rule. It stays null when there is no config or
     * no write-off field key, so getReversed can return null.
     */
    private Boolean isReversed;

    public GenerateBillArgs(WriteOffObjectBase writeOffBill,
                            String tagBillType,
                            String botpId,
                            String entryName,
                            WriteOffColumnConfig writeOffColumnConfig,
                            List<WriteOffObjectBase> writeOffObjectList) {
        this.sourceBill = writeOffBill.getWriteOffObject();
        this.sourceBillType = writeOffBill.getWFBillEntityName();
        this.botpId = botpId;
        this.tagBillType = tagBillType;
        this.entryName = entryName;
        this.writeOffObjectList = writeOffObjectList;
        // A null column config is allowed and behaves like a config without a write-off field key.
        String tagMainKey = writeOffColumnConfig == null ? null : writeOffColumnConfig.getWriteOffFieldKey();
        if (tagMainKey != null) {
            // Splits a dotted field path and keeps only its last two segments. "entryentity.qty"
            // gives entry "entryentity" and key "qty". "a.b.c" gives "b" and "c". A key with no
            // dot leaves the entry null and the key whole.
            String[] fields = tagMainKey.split("\\.");
            String entry = null;
            String mainKey = tagMainKey;
            if(fields.length > 1){
                entry = fields[fields.length-2];
                mainKey = fields[fields.length-1];
            }
            this.tagEntryName = entry;
            this.tagMainKey = mainKey;
            this.isReversed = writeOffColumnConfig.getCalculationRule();
            // pushParam already exists here: field initializers run before the constructor body,
            // even though the field is declared further down.
            this.pushParam.put("entryKey", this.tagEntryName);
            this.pushParam.put("writeoff_mainKey", this.tagMainKey);
        }
        // Put on every path, even when entryName is null, which HashMap accepts as a value.
        this.pushParam.put("srcbillentrykey", this.entryName);
    }

    /**
     *  下推参数
     *
     */
    private Map<String, String> pushParam = new HashMap<>(16);

    /**
     * Incoming keys overwrite ones already present, including the three the constructor set.
     */
    public void addParam(Map<String, String> pushParam) {
        this.pushParam.putAll(pushParam);
    }

    public DynamicObject getSourceBill() {
        return sourceBill;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public Boolean getReversed() {
        return isReversed;
    }

    public String getBotpId() {
        return botpId;
    }

    public String getTagBillType() {
        return tagBillType;
    }

    public String getEntryName() {
        return entryName;
    }
    public String getTagMainKey() {
        return tagMainKey;
    }

    public String getTagEntryName() {
        return tagEntryName;
    }


    public List<WriteOffObjectBase> getWriteOffObjectList() {
        return writeOffObjectList;
    }


    public Map<String, String> getPushParam() {
        return pushParam;
    }
}
