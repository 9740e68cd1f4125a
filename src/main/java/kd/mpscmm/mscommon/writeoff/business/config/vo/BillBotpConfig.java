/*
 * Holds one row of the automatic bill-generation settings, linking a source bill and a target bill
 * by their alias keys and the conversion rule between them. The static build method wraps the row,
 * resolves the alias of each side through the write-off type's bill configuration, and stores both
 * configurations so later steps can read them without another lookup. Aliases, rule number and
 * filter text are read from the wrapped row on each call, while the entity names and the generate
 * flag live only in this object's fields.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据关联信息
 */
public class BillBotpConfig extends AbstractObjMappingConfig {

    /**
     * 源单据
     */
    private String srcBillEntity;

    /**
     * 核销单据配置信息
     */
    private WriteOffBillConfig srcBillConfig;

    /**
     * 目标单据
     */
    private String targetBillEntity;

    /**
     * 核销单据配置信息
     */
    private WriteOffBillConfig tgtBillConfig;

    /**
     * 是否需要生成
     */
    private Boolean needGenerate = Boolean.FALSE;

    /**
     * 是否删除目标单据
     */
    private Boolean isDelete = Boolean.TRUE;

    /**
     * 构建botp配置信息
     */
    static BillBotpConfig build(DynamicObject autoGenerateBillEntry, WriteOffTypeConfig typeConfig) {
        // The constructor has to run first, because both alias lookups below read the row it
        // wraps.
        BillBotpConfig botpConfig = new BillBotpConfig(autoGenerateBillEntry);
        WriteOffBillConfig srcBillConfig = typeConfig.getBillConf(botpConfig.getSrcBillAlias());
        botpConfig.srcBillConfig = srcBillConfig;
        WriteOffBillConfig tgtBillConfig = typeConfig.getBillConf(botpConfig.getTargetBillAlias());
        botpConfig.tgtBillConfig = tgtBillConfig;
        return botpConfig;
    }

    private BillBotpConfig(DynamicObject obj) {
        super(obj);
    }

    public Boolean getNeedGenerate() {
        return needGenerate;
    }

    public void setNeedGenerate(Boolean needGenerate) {
        this.needGenerate = needGenerate;
    }

    public String getSrcBillType() {
        return srcBillEntity;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillEntity = srcBillType;
    }

    public String getTargetBillType() {
        return targetBillEntity;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillEntity = targetBillType;
    }

    @Deprecated
    public String getSrcBillTypeKey() {
        return getSrcBillAlias();
    }

    @Deprecated
    public String getTargetBillTypeKey() {
        return getTargetBillAlias();
    }


    /**
     * The alias is the primary key of the referenced source bill type, turned into text; a numeric
     * key 1001 gives "1001".
     */
    public String getSrcBillAlias() {
        return String.valueOf(getObj().getDynamicObject("srcbilltype").getPkValue());
    }

    public String getTargetBillAlias() {
        return String.valueOf(getObj().getDynamicObject("targetbilltype").getPkValue());
    }

    /**
     * Returns null when no conversion rule is referenced, otherwise the rule's number.
     */
    public String getBotpRule() {
        DynamicObject botp = getObj().getDynamicObject("botprule");
        return botp == null ? null : botp.getString("number");
    }

    public Boolean getDelete() {
        return isDelete;
    }

    public String getFilterString() {
        return getObj().getString("isdeletefilterdesc_tag");
    }

    public WriteOffBillConfig getSrcBillConfig() {
        return srcBillConfig;
    }

    public WriteOffBillConfig getTgtBillConfig() {
        return tgtBillConfig;
    }

    public void setSrcBillConfig(WriteOffBillConfig srcBillConfig) {
        this.srcBillConfig = srcBillConfig;
    }

    public void setTgtBillConfig(WriteOffBillConfig tgtBillConfig) {
        this.tgtBillConfig = tgtBillConfig;
    }
}
