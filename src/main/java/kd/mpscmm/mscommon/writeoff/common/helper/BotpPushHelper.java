/*
 * Builds push arguments for a bill conversion from write-off data, runs the push through
 * ConvertServiceHelper, and loads the bills it generates, with or without their referenced data.
 * The config-based buildPushArgs records the source entry key and splits the target write-off
 * field key into an entry and a main field. It then selects one row per source primary key and
 * sends each row's summed write-off quantity as a custom parameter named by that key. The
 * deprecated overloads build the same kind of PushArgs from a GenerateBillArgs block. Callers
 * build the arguments, push them, and then read the result with getTargetObject or
 * getTargetObjectWithRefence; showConvertRuleEdit separately makes a base-data field open the
 * chosen rule read-only.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.GenerateBillArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * <p>Title:单据转换工具类</p>.
 */
public class BotpPushHelper {

    /**
     * 通过转换规则ID转换单据
     *
     * @param args      转换所需要的参数
     * @param botpId    转换ID
     * @return botp target bills
     * @deprecated Please use push or buildPushArgs
     */
    @Deprecated
    public static ConvertOperationResult botpGenetateTargetBillByResult(GenerateBillArgs args, String targetEntityNumber, String botpId) {
        // 从数据块构造 PushArgs
        PushArgs botp = buildPushArgs(args, targetEntityNumber, botpId);
        // The result only describes the conversion, so the generated bills still have to be loaded
        // with one of the getTargetObject methods.
        return push(botp);
    }

    /**
     * 单据转换PushArgs
     *
     * @param pushArgs 转换信息 PushArgs
     * @return 转换结果
     */
    public static ConvertOperationResult push(PushArgs pushArgs) {
        // Every conversion in this helper runs through this call; its result is what both
        // getTargetObject methods read.
        return ConvertServiceHelper.push(pushArgs);
    }

    /**
     * 获取下推后的目标单数据（不加载引用数据）
     *
     * @param result 转换结果
     * @return 目标单数据
     */
    public static List<DynamicObject> getTargetObject(ConvertOperationResult result) {
        // A failed conversion yields null rather than an empty list, so callers must null-check
        // before iterating.
        if (!result.isSuccess()) {
            return null;
        }
        // The target entity named in the result supplies the metadata used to build the returned
        // bill objects.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(result.getTargetEntityNumber());
        // The provider's fillReferenceData is empty, so no reference data is loaded for the
        // returned bills.
        List<DynamicObject> targetOrder = result.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] paramArrayOfObject, IDataEntityType paramIDataEntityType) {
            }
        }, mainType);
        return targetOrder;
    }

    /**
     * 获取下推后的目标单数据（加载引用数据）
     *
     * @param result 转换结果
     * @return 目标单数据
     */
    public static List<DynamicObject> getTargetObjectWithRefence(ConvertOperationResult result) {
        // Same contract as getTargetObject: null on failure, never an empty list.
        if (!result.isSuccess()) {
            return null;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(result.getTargetEntityNumber());
        List<DynamicObject> targetOrder = result.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] paramArrayOfObject, IDataEntityType paramIDataEntityType) {
                // Unlike getTargetObject, each batch handed to the provider has its references
                // loaded through BusinessDataServiceHelper, so fields reached through base data
                // can be read on the returned bills.
                BusinessDataServiceHelper.loadRefence(paramArrayOfObject, paramIDataEntityType);
            }
        }, mainType);
        return targetOrder;
    }

    /**
     * 从转换参数 构造 PushArgs 转换参数
     *
     * @param sourceBillConfig   源单据配置
     * @param targetBillConfig   目标单据配置
     * @param botpId             转换规则Id
     * @param writeOffObjectList 回写数据列表
     * @param pushParam          下推其他参数
     * @return PushArgs
     */
    public static PushArgs buildPushArgs(WriteOffBillConfig sourceBillConfig, WriteOffBillConfig targetBillConfig,
                                         String botpId, List<WriteOffObjectBase> writeOffObjectList, Map<String, String> pushParam) {
        PushArgs botp = new PushArgs();
        // 需要转单的数量
        Map<Object, BigDecimal> idToNumbers = new HashMap<>(16);
        // 待转换行Key
        WriteOffColumnConfig sourceColumn = sourceBillConfig.getWriteOffColumnConfig();
        // A null entry key means the source is selected at bill level, and then no per-row
        // quantity parameters are sent.
        String srcEntryKey = sourceColumn.getWfFieldInfo().getMainFieldCalClass().mainFieldEntry();

        // entryKey  srcbillentrykey
        botp.addCustomParam("srcbillentrykey", srcEntryKey);
        // 待生成分录Key
        WriteOffColumnConfig targetColumn = targetBillConfig.getWriteOffColumnConfig();
        // A target with no column config leaves this null, so the entryKey and writeoff_mainKey
        // parameters are not added and quantities keep their sign.
        String tgtMainFullKey = targetColumn == null ? null : targetColumn.getWriteOffFieldKey();
        Boolean targetReverse = false;
        if (tgtMainFullKey != null) {
            // Only the last two dot-separated segments are used: "billentry.qty" gives entry
            // "billentry" and main key "qty", and "a.b.c" gives "b" and "c". A key with no dot
            // stays whole, and the entry stays null.
            String[] fields = tgtMainFullKey.split("\\.");
            String tgtEntry = null;
            String tgtMainKey = tgtMainFullKey;
            if (fields.length > 1) {
                tgtEntry = fields[fields.length - 2];
                tgtMainKey = fields[fields.length - 1];
            }

            // When the target key has no dot, entryKey is passed with a null value.
            botp.addCustomParam("entryKey", tgtEntry);
            botp.addCustomParam("writeoff_mainKey", tgtMainKey);
            // This flag decides whether each quantity below is forced negative.
            targetReverse = targetColumn.getCalculationRule();
        }

        // Keyed by primary key, so several write-off objects for the same row collapse into one
        // selected row, with the later row object replacing the earlier one.
        Map<Object, ListSelectedRow> sourceBill = new HashMap<>();
        for (WriteOffObjectBase writeOffObject : writeOffObjectList) {
            Object pkValue = writeOffObject.getPkValue();
            if (srcEntryKey == null) {
                // Bill-level selection: the write-off object's own pk is taken as the bill id.
                ListSelectedRow row = new ListSelectedRow(pkValue, true);
                sourceBill.put(pkValue, row);
            } else {
                // Entry-level selection: the row points at the owning bill through getWfBillPk and
                // names the entry row by the object's pk.
                ListSelectedRow row = new ListSelectedRow(writeOffObject.getWfBillPk(), true);
                row.setEntryEntityKey(srcEntryKey);
                row.setEntryPrimaryKeyValue(pkValue);
                sourceBill.put(pkValue, row);
                BigDecimal writeOffNumber = writeOffObject.getWriteOffNumber();
                // Quantities for the same entry pk are accumulated, so objects of 3 and 2 on one
                // row send 5.
                BigDecimal srcBigDecimal = idToNumbers.get(pkValue);
                if (srcBigDecimal == null) {
                    srcBigDecimal = BigDecimal.ZERO;
                }
                // 正反向转换识别
                if (targetReverse) {
                    // Reverse conversion negates the absolute value whatever the original sign, so
                    // 3 and -2 become -3 and -2 and sum to -5.
                    writeOffNumber = BigDecimal.ZERO.subtract(writeOffNumber.abs());
                }
                idToNumbers.put(pkValue, srcBigDecimal.add(writeOffNumber));
            }
        }
        // 构造内存单据源单信息
        botp.setSourceEntityNumber(sourceBillConfig.getBillType());
        botp.setTargetEntityNumber(targetBillConfig.getBillType());
        // Rows follow HashMap iteration order, not the order of writeOffObjectList.
        botp.setSelectedRows(new ArrayList<>(sourceBill.values()));
        botp.setRuleId(botpId);

        // 设置参数 具体参数
        for (Map.Entry<Object, BigDecimal> entry : idToNumbers.entrySet()) {
            // Each parameter name is the entry pk in string form and its value is the summed
            // quantity as a plain decimal string.
            botp.addCustomParam(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }

        // Extra parameters are optional and are added after all the quantity and key parameters.
        if (pushParam != null) {
            for (Map.Entry<String, String> entry : pushParam.entrySet()) {
                botp.addCustomParam(entry.getKey(), entry.getValue());
            }
        }
        return botp;
    }

    /**
     * 从数据块构造 PushArgs
     *
     * @param args             转换信息
     * @param targetEntityNumber 目标
     * @return PushArgs
     * @deprecated please use the buildPushArgs(sourceBillConfig,targetBilLConfig,botpId,writeOffObjectBaseList,params)
     */
    @Deprecated
    public static PushArgs buildPushArgs(GenerateBillArgs args, String targetEntityNumber, String botpId) {
        // The source entry key is taken from the argument block itself.
        return buildPushArgs(args, args.getEntryName(), targetEntityNumber, botpId);
    }

    /**
     * 从数据块构造 PushArgs
     *
     * @param args             转换信息
     * @param entryKey         源分录key
     * @param targetEntityNumber 目标
     * @return PushArgs
     * @deprecated please use the buildPushArgs(sourceBillConfig,targetBilLConfig,botpId,writeOffObjectBaseList,params)
     */
    @Deprecated
    public static PushArgs buildPushArgs(GenerateBillArgs args, String entryKey, String targetEntityNumber, String botpId) {
        PushArgs botp = new PushArgs();
        // -----------------------------------------------------------------------------
        // 构造内存单据源单信息
        // -----------------------------------------------------------------------------
        // 单据PK信息
        List<ListSelectedRow> sourceBill = new ArrayList<>();
        List<WriteOffObjectBase> writeOffObjectList = args.getWriteOffObjectList();
        // Without an entry key only the source bill's id is selected, so the write-off list is not
        // read and no per-entry quantities are sent.
        if (entryKey == null) {
            DynamicObject sourceBill1 = args.getSourceBill();
            ListSelectedRow row = new ListSelectedRow(sourceBill1.get("id"), true);
            sourceBill.add(row);
        } else {
            for (WriteOffObjectBase writeOffObject : writeOffObjectList) {
                // Rows go into a list, so unlike the config-based overload a repeated entry pk
                // gives a repeated row, and its quantity parameter is added again rather than
                // summed.
                ListSelectedRow row = new ListSelectedRow(writeOffObject.getWfBillPk(), true);
                row.setEntryEntityKey(entryKey);
                Object entryId = writeOffObject.getPkValue();
                row.setEntryPrimaryKeyValue(entryId);
                sourceBill.add(row);
                // A null reversed flag is treated as a forward conversion.
                if(args.getReversed()!=null && args.getReversed()){
                    // Reversed quantities are sent as minus their absolute value, so 4 and -4 both
                    // send -4.
                    BigDecimal subtract = BigDecimal.ZERO.subtract(writeOffObject.getWriteOffNumber().abs());
                    botp.addCustomParam(String.valueOf(entryId), subtract.toString());
                }else{
                    botp.addCustomParam(String.valueOf(entryId), writeOffObject.getWriteOffNumber().toString());
                }

            }
        }
        // 构造内存单据源单信息
        botp.setSourceEntityNumber(args.getSourceBillType());
        botp.setTargetEntityNumber(targetEntityNumber);
        botp.setSelectedRows(sourceBill);
        botp.setRuleId(botpId);
        // Caller-supplied parameters are added last, after the per-entry quantities.
        Map<String, String> pushParam = args.getPushParam();
        if (pushParam != null) {
            for (Map.Entry<String, String> entry : pushParam.entrySet()) {
                botp.addCustomParam(entry.getKey(), entry.getValue());
            }
        }
        return botp;
    }


    /**
     * 显示转换规则
     *
     * @param view     form view
     * @param botpEdit botp edit id
     */
    public static void showConvertRuleEdit(IFormView view, String botpEdit) {
        // Nothing is wired if the view has no control under that key.
        BasedataEdit botpIdEdit = view.getControl(botpEdit);
        if(botpIdEdit!=null){
            // Cancelling the event stops the default detail view, and the conversion-rule form
            // below is opened in its place.
            botpIdEdit.addBeforeF7ViewDetailListener(t->{
                t.setCancel(true);
                Object pkId = t.getPkId();
                // The selected pk is looked up in botp_crlist to get the source and target entity
                // numbers that the rule form needs.
                DynamicObject botpObj =  BusinessDataServiceHelper.loadSingleFromCache(pkId,"botp_crlist");
                String srcEntity = botpObj.getString("sourceentitynumber.number");
                String tgtEntity = botpObj.getString("targetentitynumber.number");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("botp_convertrule");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("SourceBill", srcEntity);
                showParameter.setCustomParam("TargetBill", tgtEntity);
                showParameter.setCustomParam("ruleId", pkId);
                showParameter.getCustomParams().put("checkRightAppId", "bpm");
                // Rule id plus both entity numbers make the page id, so one rule between the same
                // two bills always gets the same page id.
                showParameter.setPageId(pkId + "_" + srcEntity + "_" + tgtEntity);
                showParameter.setStatus(OperationStatus.VIEW);
                showParameter.setAppId("sbs");
                //通过插件让转换规则所有字段和行只读
                showParameter.addCustPlugin("kd.mpscmm.mscommon.writeoff.form.ConvertRuleLockEdit");
                view.showForm(showParameter);

            });
        }

    }

}
