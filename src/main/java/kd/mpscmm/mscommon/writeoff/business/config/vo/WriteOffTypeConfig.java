/*
 * Builds the configuration of one write-off type from its "msmod_writeofftype" data object and
 * holds the settings a write-off run needs. build wraps the object, initRecordInfo reads the
 * linked record bill, and initWriteOffBillConfig makes one WriteOffBillConfig per
 * "writeoffbillentry" row, sorts them by sequence and hangs each "autogenebillentry"
 * BillBotpConfig on its source bill config. Many getters read the wrapped object live through
 * getObj. Fields such as priority, wfseq, writeBackPluginName and the merge flag are set later by
 * callers.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.EntityParseHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

public class WriteOffTypeConfig extends AbstractObjMappingConfig {

    /** 核销是否产生左右核销记录 **/
    private boolean leftRightRecord;
    /** 左右核销记录模板类型 **/
    private WriteoffTemplateTypeEnum wfRecordTemplateEnum;
    /** 左右核销记录模板 **/
    private String wfRecordTemplateNum;
    /** 左右核销记录单据 **/
    private String recordNum;
    /** 左右核销记录子类型 **/
    private String recordEntryType;

    /** 优先级 **/
    private Integer priority = Integer.MAX_VALUE;
    /** 核销参与主单configs **/
    private List<WriteOffBillConfig> billConfigs = new ArrayList<>(16);
    /** 本次核销序号 **/
    private String wfseq;
    @Deprecated
    private Map<String, Object> wfExtParams = new HashMap<>(16);

    private boolean isMergeAutoBill = false;

    private String writeBackPluginName; //核销后处理插件
    /**
     * Loads the type through BusinessDataServiceHelper.loadSingleFromCache and hands it to build,
     * so it gets the same initialisation as a directly supplied object.
     */
    public static WriteOffTypeConfig buildById(Long typeId) {
        DynamicObject writeOffObj = BusinessDataServiceHelper.loadSingleFromCache(typeId, "msmod_writeofftype");
        WriteOffTypeConfig wfBillConfig = build(writeOffObj);
        return wfBillConfig;
    }

    /**
     * The constructor is private, so this is the way to get a fully initialised config. Each bill
     * config gets a reference to this object while it is still being built.
     */
    public static WriteOffTypeConfig build(DynamicObject writeOffTypeEntity) {
        WriteOffTypeConfig writeOffTypeConfig = new WriteOffTypeConfig(writeOffTypeEntity);
        writeOffTypeConfig.initRecordInfo();
        writeOffTypeConfig.initWriteOffBillConfig();
        return writeOffTypeConfig;
    }

    /**
     * When the type has no "writeoffrecordbill", all four record fields stay null.
     * wfRecordTemplateNum also stays null when no inherited entity is found for the record number.
     */
    private void initRecordInfo() {
        DynamicObject writeOffRecordObj = getObj().getDynamicObject("writeoffrecordbill");
        if (writeOffRecordObj != null) {
            String recordNum = writeOffRecordObj.getString("number");
            this.recordNum = recordNum;
            this.recordEntryType = "entry";
            WriteoffTemplateTypeEnum wfTemplateType = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(recordNum);
            this.wfRecordTemplateEnum = wfTemplateType;
            MainEntityType inheritEntity = EntityParseHelper.getInheritEntity(recordNum);
            if (inheritEntity != null) {
                String templateName = inheritEntity.getName();
                this.wfRecordTemplateNum = templateName;
            } 
        }
    }

    private void initWriteOffBillConfig() {
        DynamicObjectCollection writeOffBillEntities = getObj().getDynamicObjectCollection("writeoffbillentry");
        // The alias map lives only for this method and is used only to link the auto-generate
        // rows. If two rows share an alias, the later one wins in the map, but both stay in
        // billConfigs.
        Map<String, WriteOffBillConfig> billConfigMap = new HashMap<>(writeOffBillEntities.size());
        for (DynamicObject writeOffBillEntry : writeOffBillEntities) {
            WriteOffBillConfig writeOffBillConfig = WriteOffBillConfig.build(writeOffBillEntry);
            writeOffBillConfig.setTypeConfig(this);
            billConfigMap.put(writeOffBillConfig.getBillAlias(), writeOffBillConfig);
            billConfigs.add(writeOffBillConfig);
        }
        // 按顺序号正序
        billConfigs.sort(Comparator.comparingInt(WriteOffBillConfig::getSeq));
        // 匹配自动生成单
        DynamicObjectCollection autoGenerateBillEntities = getObj().getDynamicObjectCollection("autogenebillentry");
        // A BillBotpConfig whose source alias matches nothing is attached to no bill config,
        // though its target type and needGenerate may still be set from a matching target.
        for (DynamicObject autoGenerateBillEntry : autoGenerateBillEntities) {
            BillBotpConfig billBotpConfig = BillBotpConfig.build(autoGenerateBillEntry, this);
            String srcBillAlias = billBotpConfig.getSrcBillAlias();
            WriteOffBillConfig srcWFBEntry = billConfigMap.get(srcBillAlias);
            if (srcWFBEntry != null) {
                billBotpConfig.setSrcBillType(srcWFBEntry.getBillType());
                srcWFBEntry.getBillBotpConfigs().add(billBotpConfig);
            }
            String tgtBillAlias = billBotpConfig.getTargetBillAlias();
            WriteOffBillConfig tgtWFBEntry = billConfigMap.get(tgtBillAlias);
            if (tgtWFBEntry != null) {
                billBotpConfig.setTargetBillType(tgtWFBEntry.getBillType());
                // Whether the target bill must be generated comes from the target row's own
                // "isinvolved" flag.
                billBotpConfig.setNeedGenerate(tgtWFBEntry.getObj().getBoolean("isinvolved"));
            }
        }
    }

    private WriteOffTypeConfig(DynamicObject obj) {
        super(obj);
    }

    public Long getId() {
        return DynamicObjectUtil.getPkValue(getObj());
    }

    public String getName() {
        return getObj().getString("name");
    }

    /**
     * Stops at the first bill config that needs generation; an empty list gives false.
     */
    public boolean isNeedGenerate() {
        for (WriteOffBillConfig writeOffBillConfig : this.billConfigs) {
            if (writeOffBillConfig.isNeedGenerate())
                return true;
        }
        return false;
    }

    /**
     * Returns the first config whose object id equals wfBillId, or null when none matches.
     */
    public WriteOffBillConfig getBillConfigsById(Long wfBillId) {
        return billConfigs.stream().filter(n -> n.getObjId().equals(wfBillId))
                .findFirst().orElse(null);
    }

    /* 根据主表核销字段相关id匹配单据配置 */
    public WriteOffBillConfig getBillConfigsByMainFieldId(Long wfBillId) {
        // Matches on the id of each config's write-off column config rather than the bill config
        // itself; the first match wins.
        return billConfigs.stream().filter(n -> n.getWriteOffColumnConfig().getObjId().equals(wfBillId))
                .findFirst().orElse(null);
    }

    public boolean isLeftRightRecord() {
        return leftRightRecord;
    }

    public void setLeftRightRecord(boolean leftRightRecord) {
        this.leftRightRecord = leftRightRecord;
    }

    public WriteoffTemplateTypeEnum getWfRecordTemplateEnum() {
        return wfRecordTemplateEnum;
    }

    public String getWfRecordTemplateNum() {
        return wfRecordTemplateNum;
    }

    public String getRecordNum() {
        return this.recordNum;
    }

    @Deprecated
    public WriteoffTemplateTypeEnum getWfTemplateType() {
        return wfRecordTemplateEnum;
    }
    @Deprecated
    public String getWfRecordType() {
        return wfRecordTemplateNum;
    }

    @Deprecated
    public String getRecordBillType() {
        return recordNum;
    }

    public String getRecordEntryType() {
        return this.recordEntryType;
    }

    public String getWriteOffPluginName() {
        return getObj().getString("writeoffplugin");
    }

    public String getWriteBackPluginName() {
        return this.writeBackPluginName;
    }
    public void setWriteBackPluginName(String writeBackPluginName) {
        this.writeBackPluginName = writeBackPluginName;
    }
    /**
     * Returns the live list, so changes made by callers change this config.
     */
    public List<WriteOffBillConfig> getBillConfigs() {
        return billConfigs;
    }
    /**
     * Builds a new list on each call, so changing it leaves billConfigs untouched.
     */
    public List<WriteOffBillConfig> getNoAutoBillConfigs() {
        return billConfigs.stream().filter(n -> !n.isNeedGenerate()).collect(Collectors.toList());
    }

    public void setBillConfigs(List<WriteOffBillConfig> billConfigs) {
        this.billConfigs = billConfigs;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        if (priority != null) {
            this.priority = priority;
        }
    }

    /**
     * Reads the raw "writeoffbillentry" rows, not billConfigs, so the result is in row order,
     * skips rows without a "wfmapping", and does not see setBillConfigs.
     */
    public List<Long> getRecordMappingIdByWfType() {
        List<Long> mappingIds = new ArrayList<>(4);
        DynamicObjectCollection wfBills = getObj().getDynamicObjectCollection("writeoffbillentry");
        for (DynamicObject wfBill : wfBills) {
            DynamicObject mapping = wfBill.getDynamicObject("wfmapping");
            if (mapping != null) {
                mappingIds.add((Long) mapping.getPkValue());
            }
        }
        return mappingIds;
    }

    /**
     * A null alias never matches, so it yields null.
     */
    public WriteOffBillConfig getBillConf(String billAlias) {
        return billConfigs.stream().filter(n -> n.getBillAlias().equals(billAlias))
                .findFirst().orElse(null);
    }

    public String getWriteoffType() {
        return getObj().getString("writeofftype");
    }

    @Deprecated
    public boolean isFeeShare() {
        return getObj().getBoolean("isfeeshare");
    }

    public String getWfseq() {
        return wfseq;
    }

    public void setWfseq(String wfseq) {
        this.wfseq = wfseq;
    }

    public Map<String, Object> getWfExtParams() {
        return wfExtParams;
    }
    public void setWfExtParams(Map<String, Object> wfExtParams) {
        this.wfExtParams = wfExtParams;
    }

    public boolean isMergeAutoBill() {
        return this.isMergeAutoBill;
    }
    public void setMergeAutoBill(boolean isMergeAutoBill) {
        this.isMergeAutoBill = isMergeAutoBill;
    }
    /**
     * Reads the same "writeofftype" field as getWriteoffType.
     */
    public String getType() {
        return getObj().getString("writeofftype");
    }
    /**
     * Reads the same "name" field as getName.
     */
    public String getTypeName() {
        return getObj().getString("name");
    }

    //判断是否同类单据核销
    public boolean isRBWriteOff() {
        // True only for exactly two bill configs with equal bill types: types A and A give true, A
        // and B give false, and three configs give false. Any exception is logged and gives false.
        try {
            List<WriteOffBillConfig> billConfigs = getBillConfigs();
            if (billConfigs.size() != 2) {//判断左右单据个数
                return false;
            }
            return StringUtils.equals(billConfigs.get(0).getBillType(), billConfigs.get(1).getBillType());
        }catch (Exception e){
            LogFactory.getLog(this.getClass()).error("WriteOffTypeCheckRB erro:",e);
            return false;
        }
    }
}
