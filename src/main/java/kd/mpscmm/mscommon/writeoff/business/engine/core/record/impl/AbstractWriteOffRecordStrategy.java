/*
 * Builds one write-off record bill from the queues it is given. The entry rows come from a
 * subclass; this class fills the header, the sequence number and the reversal-detail tag itself.
 * generate creates the empty bill, lets generateRecordEntries add rows and the value mapping, then
 * sets the fixed header values, the entry ids, the detail tag and the number, and finally hands
 * the mapper to the plugin proxy. Subclasses fill rows through setEntryColumns,
 * setBillHeadMappingColumns and initWriteOffObject, which take each column either from a
 * configured formula in setByExpression or straight from the write-off object. The type config,
 * execute context and scheme config fields are read throughout, so all three setters must be
 * called before generate.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordColumnFunctionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.IWriteOffRecordStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WriteOffRecordMapper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteSeqHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 构造核销分录抽象类.
 */
public abstract class AbstractWriteOffRecordStrategy implements IWriteOffRecordStrategy {

    private static final String CUR_DATA = "curdata";// 当前核销数字段在公式中的默认名称

    /**
     * Read by setBillHeadColumns, getBillConfig and subclasses. generate uses its own typeConfig
     * argument for the bill types and the plugin proxy, so header values and bill lookups follow
     * this field instead.
     */
    private WriteOffTypeConfig typeConfig;
    private WriteOffExecuteContext executeContext;
    private SchemeContextConfig schemeContextConfig;

    /**
     * 核销记录单抽象构造方法
     *
     * @param typeConfig           核销类型配置
     * @param writeOffQueues       核销队列{@link IWriteOffQueue}
     * @param writeDetail JSON字符串
     * @return 核销记录单值来源集合
     */
    @Override
    public WriteOffRecordMapper generate(WriteOffTypeConfig typeConfig, List<IWriteOffQueue> writeOffQueues, String writeDetail) {
        String recordBillType = typeConfig.getRecordNum();
        String recordEntryType = typeConfig.getRecordEntryType();
        DynamicObject recordBill = BusinessDataServiceHelper.newDynamicObject(recordBillType);
        // 生成分录，写对象
        WriteOffRecordMapper recordMapping = generateRecordEntries(recordEntryType, recordBill, writeOffQueues);
        // 表头值
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST != typeConfig.getWfRecordTemplateEnum()) {
            // Runs after the entries are built, so these fixed values overwrite any header field
            // of the same name that mapping set while the rows were filled. The main-assist
            // template skips them entirely.
            setBillHeadColumns(recordBill);
        }
        //分录默认值
        DynamicObjectUtil.setBillId(recordBill, "entry");
        // 反核销详情tag
        if (StringUtils.isEmpty(writeDetail)) {
            // A null or empty detail is replaced by a serialized empty BackWriteOffDetail, so the
            // tag field is never left empty.
            writeDetail = JSONObject.toJSONString(new BackWriteOffDetail());
        }
        recordBill.set("headwfinfo_tag",writeDetail);
        // 核销序号
        String seq = buidSeq(recordBillType, recordBill,typeConfig.getWfRecordTemplateEnum());
        // The number is computed only after the entries and ids exist, because buidSeq may fall
        // back to the bill's pk value.
        recordBill.set("wfnumber",seq);
        recordMapping.setRecordBill(recordBill);

        // The plugin hook runs last, after the bill is attached to the mapper, so plugins see the
        // finished header, rows and number.
        WriteOffPluginProxy iWriteOffPluginProxy= getExecuteContext().getPluginFactory().createWriteOffPluginProxy(typeConfig);
        iWriteOffPluginProxy.setSchemeContextConfig(schemeContextConfig);
        iWriteOffPluginProxy.beforeWfRecordGenerate(recordMapping);

        return recordMapping;
    }

    /**
     * Main-assist bills use their pk value as the number. Other templates take the next sequence
     * for the record bill type and fall back to the pk value when that sequence comes back empty.
     */
    private String buidSeq(String recordBillType, DynamicObject recordBill, WriteoffTemplateTypeEnum templateTypeEnum) {
        // 核销序号
        if (WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == templateTypeEnum) {// 主辅模板
            return String.valueOf(recordBill.getPkValue());
        }
        String seq = WriteSeqHelper.getSeq(recordBillType);
        if (StringUtils.isEmpty(seq)) {
            seq = String.valueOf(recordBill.getPkValue());
        }
        return seq;
    }

    /**
     * 生成核销记录单分录
     * @param recordBillEntryType 核销记录单分录
     * @param recordBill 核销记录单
     * @param writeOffQueues 核销队列
     * @return 核销记录单值来源集合
     */
    abstract WriteOffRecordMapper generateRecordEntries(String recordBillEntryType, DynamicObject recordBill, List<IWriteOffQueue> writeOffQueues);

    /**
     * 初始化加核销对象-计划核销对象
     *
     * @param wfobj          - 核销对象
     * @param recordObj      - 记录
     * @param billIdField    - 单据id 字段
     * @param wfObjectIdField- 分录id 字段
     * @param billEntityField- 单据实体 字段
     * @param billNoField    - 单据号 字段
     */
    protected final void initWriteOffObject(WriteOffObjectBase wfobj, DynamicObject recordObj, String billIdField, String wfObjectIdField, String billEntityField, String billNoField) {
        // Copies the object's bill pk, entry pk, bill entity object and bill number into the four
        // named fields, so one routine can fill either the main side or the assist side of a row.
        Object billPkValue = wfobj.getWfBillPk();
        recordObj.set(billIdField, billPkValue);
        Object entryPkValue = wfobj.getPkValue();
        recordObj.set(wfObjectIdField, entryPkValue);
        DynamicObject bosEntity = wfobj.getWFBillEntityObj();
        recordObj.set(billEntityField, bosEntity);
        String billNo = wfobj.getWfBillBillNo();
        recordObj.set(billNoField, billNo);
    }

    /**
     * 设置分录公式、映射字段值
     * @param writeOffObject 核销对象
     * @param entry 分录行
     */
    protected void setEntryColumns(WriteOffObjectBase writeOffObject, DynamicObject entry) {
        // A null object is ignored, so callers can pass a side that has no object for this row.
        if (writeOffObject == null) {
            return;
        }
        WriteOffBillConfig writeOffBillConfig = getBillConfig(writeOffObject);
        // Column configs come from the mapping of the object's own bill config, so main and assist
        // objects are filled through different mappings.
        List<RecordColumnConfig> recordColumnConfigs = getBillWfMapping(writeOffBillConfig).getRecordEntryColumnConfigs();
        setEntryColumn(writeOffObject, entry, recordColumnConfigs);
    }

    /**
     * 用于获取映射公式，解析后给核销单表头赋值
     * @param writeOffObject 核销对象
     * @param recordBill 核销记录单
     */
    protected void setBillHeadMappingColumns(WriteOffObjectBase writeOffObject, DynamicObject recordBill) {
        // Header columns are written once per object, so when both the main and the assist object
        // map the same target, the one processed last wins.
        if (writeOffObject != null) {
            WriteOffBillConfig writeOffBillConfig = getBillConfig(writeOffObject);
            List<RecordColumnConfig> recordHeadColumnConfigs = getBillWfMapping(writeOffBillConfig).getRecordHeadColumnConfigs();
            // 设置用户给定的映射关系，采用直接赋值
            for (RecordColumnConfig columnConfig : recordHeadColumnConfigs) {
                String targetColumn = columnConfig.getTargetColumn();
                String sourceColumn = columnConfig.getSourceColumn();
                // A select value of "1" sends the column through its configured formula. Any other
                // value copies the source column through the bill field manager.
                if ("1".equals(columnConfig.getSelectValue())) {
                    setByExpression(writeOffObject, recordBill, targetColumn, columnConfig);
                } else {
                    BillFieldInfoManager billFieldInfo = getExecuteContext().getBillFieldInfo();
                    Object value = billFieldInfo.getObjWithTransDO(writeOffObject, sourceColumn);
                    recordBill.set(targetColumn, value);
                }
            }
        }
    }

    /**
     * 给分录行赋值
     * @param writeOffObject 核销对象
     * @param recordEntry 核销记录单
     * @param recordColumnConfigs 核销的映射关系
     */
    protected final void setEntryColumn(WriteOffObjectBase writeOffObject, DynamicObject recordEntry, List<RecordColumnConfig> recordColumnConfigs) {
        // 设置用户给定的映射关系，采用直接赋值
        for (RecordColumnConfig recordColumnConfig : recordColumnConfigs) {
            // Target columns hold an entity prefix and a field separated by a dot, and only the
            // part after the first dot is used, e.g. x.qty becomes qty. A target without a dot
            // throws ArrayIndexOutOfBoundsException.
            String targetColumn = recordColumnConfig.getTargetColumn().split("\\.")[1];
            String sourceColumn = recordColumnConfig.getSourceColumn();
            if ("1".equals(recordColumnConfig.getSelectValue())) {
                setByExpression(writeOffObject, recordEntry, targetColumn, recordColumnConfig);
            } else {
                // Without a formula, values computed during write-off win. Otherwise, when
                // last-whole is on, e_verifyqty gets the current write-off number. Every other
                // case reads the source column from the object.
                boolean isLastWhole = getSchemeContextConfig().isLastWhole();
                // 根据核销的字段获取核销的值
                if (writeOffObject.getWriteOffValues().containsKey(sourceColumn)) {
                    // Assumes the computed write-off values are BigDecimal; any other type throws
                    // ClassCastException.
                    BigDecimal bigDecimal = (BigDecimal) writeOffObject.getWriteOffValues().get(sourceColumn);
                    recordEntry.set(targetColumn, bigDecimal);
                } else {
                    if ("e_verifyqty".equals(targetColumn) && isLastWhole) {
                        recordEntry.set(targetColumn, writeOffObject.getWriteOffNumber());
                    } else {
                        BillFieldInfoManager billFieldInfo = getExecuteContext().getBillFieldInfo();
                        Object value = billFieldInfo.getObjWithTransDO(writeOffObject, sourceColumn);
                        recordEntry.set(targetColumn, value);
                    }

                }
            }
        }

    }

    /**
     * 表达式运算 赋值
     * @param writeOffObject 核销对象
     * @param entry 赋值目标
     * @param targetColumn 目标字段
     * @param recordColumnConfig 字段映射配置
     */
    protected void setByExpression(WriteOffObjectBase writeOffObject, DynamicObject entry, String targetColumn,
                                 RecordColumnConfig recordColumnConfig) {
        // Parameters are resolved in layers. curdata holds the current write-off number. Each
        // formula parameter is looked up by its full key among the write-off values and falls back
        // to the object's own field value. Finally all write-off values are added under their own
        // keys, overriding parameters of the same name.
        RecordColumnFunctionConfig fucntionConfig = recordColumnConfig.getFucntionConfig();
        BOSExpression function = fucntionConfig.getBosExpression();
        Expr expr = fucntionConfig.getExpr();
        Map<String, Object> exprParams = new HashMap<>(16);
        BigDecimal writeOffNumber = writeOffObject.getWriteOffNumber();
        exprParams.put(CUR_DATA, writeOffNumber);
        Map<String, Object> wfNumberParam = new HashMap<>(writeOffObject.getWriteOffValues());
        wfNumberParam.putAll(writeOffObject.getWriteOffValues());
        // The primary column is mapped to the current write-off number, so a formula that refers
        // to it by full key sees the number being written off in this row.
        wfNumberParam.put(writeOffObject.getPrimaryColumn(), writeOffNumber);
        for (Map.Entry<String, String> paramNameEntry : fucntionConfig.getParamFullKey().entrySet()) {
            String paramColumn = paramNameEntry.getKey();
            String paramColumnFullKey = paramNameEntry.getValue();
            Object result = wfNumberParam.get(paramColumnFullKey);
            if (result == null) {
                result = writeOffObject.getValue(paramColumn);
            }
            exprParams.put(paramColumn, result);
        }
        exprParams.putAll(wfNumberParam);
        BOSExpressionContext expContext = new BOSExpressionContext(null);
        BOSUDFunction[] udFunctions = ConditionHelper.createUdFunctions(function, expContext);
        Object result = FormulaEngine.execExcelFormula(expr, exprParams, udFunctions);
        // Results that are not BigDecimal, including null, are stored unchanged without rounding.
        if (!(result instanceof BigDecimal)) {
            entry.set(targetColumn,result);
            return;
        }
        // 如果目标字段也为数量或金额类型，需要根据精度设置金额或数量
        BigDecimal resultBig = (BigDecimal) result;
        // Defaults give 10 decimal places with half-up rounding (mode 1). These apply when the
        // target is neither a quantity nor an amount, or when its related object is missing.
        Integer precision=10;
        Integer preciSionAccount=1;
        RowDataModel rowDataModel = CommonUtils.getBillEntry(entry);
        IDataEntityProperty property = recordColumnConfig.getTgtProp();
        // Quantity targets take both precision and rounding mode from the unit held in the
        // property's control field. Amount targets take only amtprecision and keep half-up
        // rounding.
        if( property instanceof QtyProp) {
            QtyProp qtyProp = (QtyProp)property;
            String relatedUnit = qtyProp.getControlPropName();
            DynamicObject unit = (DynamicObject)rowDataModel.getValue(relatedUnit);
            if(unit != null ) {
                precision = unit.getInt("precision");
                preciSionAccount = unit.getInt("precisionaccount");
            }
        }else if (property instanceof AmountProp) {
            AmountProp amountProp = (AmountProp)property;
            String controlPropName = amountProp.getControlPropName();
            DynamicObject amount = (DynamicObject)rowDataModel.getValue(controlPropName);
            if(amount != null ) {
                precision = amount.getInt("amtprecision");
            }
        }
        BigDecimal newAssistValue =BigDecimal.ZERO;
        // Mode 1 rounds half up, mode 2 rounds down, and mode 3 or any other value rounds up. E.g.
        // 2.341 at precision 2 gives 2.34, 2.34 and 2.35 respectively.
        if(preciSionAccount == 1) {
            newAssistValue = resultBig.setScale(precision,RoundingMode.HALF_UP);
        } else if(preciSionAccount == 2) {
            newAssistValue = resultBig.setScale(precision,RoundingMode.DOWN);
        } else if(preciSionAccount == 3) {
            newAssistValue = resultBig.setScale(precision,RoundingMode.UP);
        } else {
            newAssistValue = resultBig.setScale(precision,RoundingMode.UP);
        }
        entry.set(targetColumn,newAssistValue);
    }

    /**
     * 给核对记录表头赋值
     * @param recordBill 核销记录单
     */
    private void setBillHeadColumns(DynamicObject recordBill) {
        // createtime takes the scheme's write-off date, while createdate is the current clock
        // time. creator is the logged-in user and wfseq comes from the execute context.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        recordBill.set("wfseq",executeContext.getSeq());
        recordBill.set("createtime",schemeContextConfig.getWriteOffDate());
        recordBill.set("createdate",new Date());
        recordBill.set("creator", currentUserId);
        recordBill.set("writeofftypeid", typeConfig.getObj());
        recordBill.set("wfscheme",schemeContextConfig.getSchemeId());
        recordBill.set("billstatus", "C");
    }

    /**
     * 获取映射
     * @param writeOffBillConfig 核销单配置信息
     * @return 映射配置
     */
    protected final RecordMappingConfig getBillWfMapping(WriteOffBillConfig writeOffBillConfig) {
        // A missing mapping raises KDBizException naming the mapping number, which aborts building
        // the record bill.
        RecordMappingConfig configById = executeContext.getConfigManager().getMappingConfigById(writeOffBillConfig.getWfMappingId());
        if (configById == null) {
            throw new KDBizException(EngineLang.wfMappingFail(writeOffBillConfig.getWfMappingNumber()));
        }
        return configById;
    }

    /**
     * 获取核销对象 核销单配置
     *
     * @param writeOffObject 核销对象
     * @return 核销对象所属单据
     */
    protected final WriteOffBillConfig getBillConfig(WriteOffObjectBase writeOffObject) {
        // The bill config is keyed by the pk of the object's bill entity cast to Long; a pk of
        // another type throws ClassCastException.
        return getTypeConfig().getBillConfigsById((Long) writeOffObject.getWfBillEntity().getPkValue());
    }

    protected final WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public void setTypeConfig(WriteOffTypeConfig typeConfig) {
        this.typeConfig = typeConfig;
    }

    protected final WriteOffExecuteContext getExecuteContext() {
        return executeContext;
    }

    public void setExecuteContext(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    protected final SchemeContextConfig getSchemeContextConfig() {
        return schemeContextConfig;
    }

    public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig) {
        this.schemeContextConfig = schemeContextConfig;
    }

}
