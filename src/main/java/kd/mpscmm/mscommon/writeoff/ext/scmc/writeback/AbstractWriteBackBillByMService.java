/*
 * Turns a batch of write-off records into parameter bundles grouped by write-off type id, which
 * the existing comments say are handed to the parallel processing platform. The batch entry point
 * runs in a fixed order. If any sales-outbound record is present, it first loads the per-org
 * ar_005 parameter and the pre-write-off switch into shared state. It then looks up the source
 * bill type of each revenue confirmation counterpart, and asks BotpLinkHelper for source-to-target
 * links between main and counterpart bills. A second pass sends red types to resolveSelWFRecords
 * and payable or receivable types to the six-argument resolveWFRecords; both append row maps to
 * one Object[]{CommonParam with disposeList, list of business keys} per type id.
 * copyAndAss2VerifyAmt builds a copy of such a CommonParam with verifyamt recomputed from
 * counterpart amounts.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;
import kd.mpscmm.mscommon.writeoff.common.helper.VerifyRelationHelper;
import kd.mpscmm.mscommon.writeoff.common.util.BotpLinkHelper;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.PreInvoiceVerifyHelper;

public class AbstractWriteBackBillByMService {
    protected static final Log logger = LogFactory.getLog(AbstractWriteBackBillByMService.class);
    // 按组织的ar_005参数
    private Map<Long, Object> confirmParams = new HashMap<>(8);

    // 销售出库核销应收确认单开关
    private static boolean enableArSaloutVerify = false;

    /**
     * 核销记录分发
     *
     * @param records
     * @return paramMap
     */
    protected Map<Long, Object[]> resolveWFRecords(List<DynamicObject> records) {

        // Keyed by write-off type id; each value is created lazily by the builder methods, so all
        // records of one type append to the same CommonParam and key list.
        Map<Long, Object[]> paramMap = new HashMap<>(16);

        // 销售出库预取校验参数
        preHandleSaloutRecordForValidate(records);
        // 预查询销售出库上游源单
        Map<Long, String> revcfmbillSrcType = saloutRecordFindUpBills(records);

        // 提前计算是否存在应收应付非红字核销记录，如果有则进行BOTP查询
        Set<Long> arAPAssBillIds = new HashSet<>(16);// 对方核销单据主键
        // Sets drop repeated ids, so each counterpart bill and entry is passed to the link lookup
        // once.
        Set<Long> arAPAssBillEntryIds = new HashSet<>(16);// 对方核销单据分录主键
        // 由于一次参数只处理一种单据(应收或应付)所以只需要查询一个单据实体如（ap_paybill）相关参数即可
        String mainBillentityKey = null;
        // These keys are reassigned in the loop, so the lookup uses the values from the last
        // matching record and entry, which fits one main and one counterpart entity per batch.
        String assBillEntityKey = null;

        boolean aparNotRedWriteOff = false;// 是否存在应收应付且不是红字核销
        for (DynamicObject record : records) {

            Long writeTypeId = record.getLong("writeofftypeid_id");

            aparNotRedWriteOff = isAPARNotRedWriteOff(writeTypeId);
            if (aparNotRedWriteOff) {
                mainBillentityKey = record.getDynamicObject("billtype").getPkValue().toString();
                DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
                for (DynamicObject entryVO : entry) {
                    Long assBillId = entryVO.getLong("e_billid");
                    Long assBillEntryId = entryVO.getLong("e_billentryid");
                    assBillEntityKey = entryVO.getDynamicObject("e_billtype").getPkValue().toString();
                    arAPAssBillIds.add(assBillId);
                    arAPAssBillEntryIds.add(assBillEntryId);
                }
            }
        }
        // 查询botp 关系
        Set<String> srcBillid2TargetBillidSet = new HashSet<>(2);
        if (aparNotRedWriteOff) {
            // One link lookup for the whole batch; the builder later tests the returned set for
            // keys built as mainBillId#assBillId.
            srcBillid2TargetBillidSet = BotpLinkHelper.findSrcBillid2TargetBillidSet(arAPAssBillIds.toArray(new Long[0]),
                arAPAssBillEntryIds.toArray(new Long[0]), assBillEntityKey, mainBillentityKey);
        }
        // 核销记录处理
        for (DynamicObject record : records) {

            Long writeTypeId = record.getLong("writeofftypeid_id");

            // The red test runs first, so a type id that both predicates accept takes the red
            // path; ids matching neither produce no bundle at all.
            if (isRedWriteOff(writeTypeId)) { // 红字类型
                resolveSelWFRecords(paramMap, record, writeTypeId);// 红字由于主体和从表行一 一对应无需botp关系

            } else if (isAPARNotRedWriteOff(writeTypeId)) { // 应收应付
                // A fresh empty map fills the unused revcfmUpBillMaps argument, while
                // revcfmbillSrcType carries the source types queried above.
                resolveWFRecords(paramMap, record, writeTypeId, srcBillid2TargetBillidSet, new HashMap(8),
                    revcfmbillSrcType);
            }
        }

        // An empty record list gives an empty map; callers read params[0] as the CommonParam and
        // params[1] as the list of business keys.
        return paramMap;
    }

    /**
     * 是否红字类型
     * 
     * @param writeTypeId
     * @return
     */
    protected boolean isRedWriteOff(Long writeTypeId) {
        // writeTypeId must not be null, because Long.compareTo(null) throws NullPointerException;
        // the same holds for the other type predicates.
        return (WriteOffTypeObjConst.WFTYPE_PURIN_REDBACK.compareTo(writeTypeId) == 0
            || WriteOffTypeObjConst.WFTYPE_OMCMPLIN_REDVACK.compareTo(writeTypeId) == 0
            || WriteOffTypeObjConst.WFTYPE_SALOUT_REDBACK.compareTo(writeTypeId) == 0
            || WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED.compareTo(writeTypeId) == 0);
    }

    /**
     * 是否应收应付核销:不包含红字类型
     * 
     * @param writeTypeId
     * @return
     */
    protected boolean isAPARNotRedWriteOff(Long writeTypeId) {
        // WFTYPE_REVCFM_REDBACK counts as non-red here, so it reaches the counterpart-aware
        // builder, which then appends the main bill as an extra counterpart.
        return (WriteOffTypeObjConst.WFTYPE_PURIN.compareTo(writeTypeId) == 0
            || WriteOffTypeObjConst.WFTYPE_PURRECIVE.compareTo(writeTypeId) == 0
            || WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(writeTypeId) == 0
            || WriteOffTypeObjConst.HXLB_SIMPLE_OM_RED.compareTo(writeTypeId) == 0
            || WriteOffTypeObjConst.WFTYPE_OMCMPLIN.compareTo(writeTypeId) == 0
            || WriteOffTypeObjConst.WFTYPE_REVCFM_REDBACK.compareTo(writeTypeId) == 0
            || WriteOffTypeIdConst.HXLB_OM_PUR.compareTo(writeTypeId) == 0
            || WriteOffTypeIdConst.OM_AP_FINAPBILL.compareTo(writeTypeId) == 0
            || WriteOffTypeIdConst.HXLB_SIMPLE_OM.compareTo(writeTypeId) == 0);
    }

    /**
     * 是否应付类型
     * 
     * @param writeTypeId
     * @return
     */
    protected boolean isAPWriteOff(Long writeTypeId) {
        // Unlike isAPARNotRedWriteOff, this set includes red payable types, so it tells payable
        // from receivable rather than red from non-red.
        return (WriteOffTypeObjConst.WFTYPE_PURIN.compareTo(writeTypeId) == 0
            || WriteOffTypeObjConst.WFTYPE_PURIN_REDBACK.compareTo(writeTypeId) == 0
            || WriteOffTypeObjConst.WFTYPE_PURRECIVE_REDBACK.compareTo(writeTypeId) == 0
            || WriteOffTypeObjConst.WFTYPE_AP_REDBACK.compareTo(writeTypeId) == 0
            || WriteOffTypeObjConst.WFTYPE_PURRECIVE.compareTo(writeTypeId) == 0
            || WriteOffTypeObjConst.WFTYPE_OMCMPLIN_REDVACK.compareTo(writeTypeId) == 0
            || WriteOffTypeObjConst.WFTYPE_OMCMPLIN.compareTo(writeTypeId) == 0
            || WriteOffTypeIdConst.HXLB_OM_PUR.compareTo(writeTypeId) == 0
            || WriteOffTypeIdConst.HXLB_SIMPLE_OM.compareTo(writeTypeId) == 0
            || WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED.compareTo(writeTypeId) == 0);
    }

    /**
     * 是否应收类型
     * 
     * @param writeTypeId
     * @return
     */
    protected boolean isARWriteOff(Long writeTypeId) {
        // Only the two sales-outbound types, normal and red, count as receivable here.
        return (WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(writeTypeId) == 0
            || WriteOffTypeObjConst.WFTYPE_SALOUT_REDBACK.compareTo(writeTypeId) == 0);
    }

    /***
     * 转换为出参 提供给中台并行平台
     * 
     * @param paramMap
     * @param record
     * @param writeTypeId
     */
    protected void resolveSelWFRecords(Map<Long, Object[]> paramMap, DynamicObject record, Long writeTypeId) {

        // The first record of a type creates the bundle; later records of that type find it and
        // append to the same lists.
        Object[] params = paramMap.get(writeTypeId);
        if (params == null) {
            CommonParam ecParam = new CommonParam();
            List<Map<String, Object>> disposeList = new ArrayList<>(16);// 本次处理单据数据集合
            ecParam.put("disposeList", disposeList);
            List<String> businessInfo = new ArrayList<>(16);// 核销记录单据主键集合
            params = new Object[] {ecParam, businessInfo};
            paramMap.put(writeTypeId, params);
        }

        List<Map<String, Object>> disposeList = (List<Map<String, Object>>)((CommonParam)params[0]).get("disposeList");
        List<String> businessInfo = (List<String>)params[1];
        Map<String, Object> rowMap = new HashMap<>(16);// 单个单据数据
        // Business keys are stored as strings in this order: record id, main bill id, then one
        // counterpart bill id per entry.
        businessInfo.add(record.getString("id"));
        businessInfo.add(record.getString("billid"));
        rowMap.put("entity", record.getDynamicObject("billtype").getPkValue());
        rowMap.put("orgid", record.getDynamicObject("org").getPkValue());
        rowMap.put("pk", record.getLong("billid"));
        rowMap.put("billno", record.getString("billno"));
        rowMap.put("entrypk", record.getLong("billentryid"));
        rowMap.put("measureunit", record.getDynamicObject("measureunit").getPkValue());
        rowMap.put("verifyqty", record.getBigDecimal("verifyqty"));
        rowMap.put("verifybaseqty", record.getBigDecimal("verifybaseqty"));
        // Any verify type other than "auto", including null, sets needDisposeRemain to true.
        boolean needDisposeRemain = !"auto".equals(record.getString("verifytype"));// 是否是自动核销
        rowMap.put("needDisposeRemain", needDisposeRemain);
        // The relation depends on the type id and on the sign of verifyqty, so a negative quantity
        // (signum -1) can select a different relation than a positive one.
        rowMap.put("verifyrelation",
            VerifyRelationHelper.getVerifyRelationByWriteOffTypeId(writeTypeId, record.getBigDecimal("verifyqty").signum()));
        rowMap.put("verifytype", record.getString("verifytype"));
        rowMap.put("verifyamt", record.getBigDecimal("verifytaxamount"));
        rowMap.put("verifyamtnotax", record.getBigDecimal("verifyamount"));

        rowMap.put("iswrittenoffverify", false);
        // Red records confirm zero; other records confirm the untaxed verifyamount.
        if (isRedWriteOff(writeTypeId)) {
            rowMap.put("confirmamt", BigDecimal.ZERO);
        } else {
            rowMap.put("confirmamt", record.getBigDecimal("verifyamount"));
        }
        rowMap.put("ismscommon", true);// 是否使用CMC标准核销流程标

        disposeList.add(rowMap);
        // In this builder each entry becomes its own flat row in disposeList instead of nested
        // counterpart data.
        DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
        for (DynamicObject entryVO : entry) {
            businessInfo.add(entryVO.getString("e_billid"));
            Map<String, Object> entryRowMap = new HashMap<>(16);// 单个单据分录数据
            entryRowMap.put("entity", entryVO.getDynamicObject("e_billtype").getPkValue());
            entryRowMap.put("orgid", record.getDynamicObject("org").getPkValue());
            // Here pk is the entry's bill id as a String, while the main row above stores a Long.
            entryRowMap.put("pk", entryVO.getString("e_billid"));
            entryRowMap.put("billno", entryVO.getString("e_billno"));
            entryRowMap.put("entrypk", entryVO.getLong("e_billentryid"));
            entryRowMap.put("measureunit", entryVO.getDynamicObject("e_measureunit").getPkValue());
            entryRowMap.put("verifyqty", entryVO.getBigDecimal("e_verifyqty"));
            entryRowMap.put("verifybaseqty", entryVO.getBigDecimal("e_verifybaseqty"));
            entryRowMap.put("needDisposeRemain", needDisposeRemain);
            entryRowMap.put("verifyrelation", VerifyRelationHelper.getVerifyRelationByWriteOffTypeId(writeTypeId,
                record.getBigDecimal("verifyqty").signum()));
            entryRowMap.put("verifytype", record.getString("verifytype"));
            entryRowMap.put("verifyamt", entryVO.getBigDecimal("e_verifytaxamount"));
            entryRowMap.put("verifyamtnotax", entryVO.getBigDecimal("e_verifyamount"));

            if (isRedWriteOff(writeTypeId)) {
                entryRowMap.put("confirmamt", BigDecimal.ZERO);
            } else {
                rowMap.put("confirmamt", entryVO.getBigDecimal("e_verifyamount"));
            }
            entryRowMap.put("ismscommon", true);// 是否使用CMC标准核销流程标
            disposeList.add(entryRowMap);
        }

    }

    /***
     * 转换为出参 提供给中台并行平台
     * 
     * @param paramMap
     * @param record
     * @param writeTypeId
     * @param srcBillid2TargetBillidSet
     */
    @Deprecated
    protected void resolveWFRecords(Map<Long, Object[]> paramMap, DynamicObject record, Long writeTypeId,
        Set<String> srcBillid2TargetBillidSet) {

        // Delegates with an empty revcfmUpBillMaps.
        resolveWFRecords(paramMap, record, writeTypeId, srcBillid2TargetBillidSet, new HashMap(8));
    }

    /***
     * 转换为出参 提供给中台并行平台
     * 
     * @param paramMap
     * @param record
     * @param writeTypeId
     * @param srcBillid2TargetBillidSet
     * @param revcfmUpBillMaps
     */
    @Deprecated
    protected void resolveWFRecords(Map<Long, Object[]> paramMap, DynamicObject record, Long writeTypeId,
        Set<String> srcBillid2TargetBillidSet, Map<Long, List<Long>> revcfmUpBillMaps) {

        // Delegates with an empty source-type map, so every counterpart gets hasfinar false.
        resolveWFRecords(paramMap, record, writeTypeId, srcBillid2TargetBillidSet, revcfmUpBillMaps, new HashMap(8));
    }

    /***
     * 转换为出参 提供给中台并行平台
     *
     * @param paramMap
     * @param record
     * @param writeTypeId
     * @param srcBillid2TargetBillidSet
     * @param revcfmUpBillMaps 未使用
     * @param revcfmbillSrcType 收入确认单主键到其源单类型
     */
    protected void resolveWFRecords(Map<Long, Object[]> paramMap, DynamicObject record, Long writeTypeId,
        Set<String> srcBillid2TargetBillidSet, Map<Long, List<Long>> revcfmUpBillMaps,
        Map<Long, String> revcfmbillSrcType) {

        // Same lazy bundle creation as in resolveSelWFRecords, so both builders can share one
        // paramMap.
        Object[] params = paramMap.get(writeTypeId);
        if (params == null) {
            CommonParam ecParam = new CommonParam();
            List<Map<String, Object>> disposeList = new ArrayList<>(16);// 本次处理单据数据集合
            ecParam.put("disposeList", disposeList);
            List<String> businessInfo = new ArrayList<>(16);// 核销记录单据主键集合
            params = new Object[] {ecParam, businessInfo};
            paramMap.put(writeTypeId, params);
        }
        List<Map<String, Object>> disposeList = (List<Map<String, Object>>)((CommonParam)params[0]).get("disposeList");
        List<String> businessInfo = (List<String>)params[1];
        Map<String, Object> rowMap = new HashMap<>(16);// 单个单据数据
        businessInfo.add(record.getString("id"));
        // The main bill id serves as the row pk, a business key and the left half of the isbotp
        // key.
        Long mainBillId = record.getLong("billid");
        businessInfo.add(mainBillId.toString());
        String mainBillentityKey = record.getDynamicObject("billtype").getPkValue().toString();
        // Unlike the red builder, this row also carries the write-off record id.
        rowMap.put("recordid", record.getLong("id"));
        rowMap.put("entity", mainBillentityKey);
        rowMap.put("orgid", record.getDynamicObject("org").getPkValue());
        rowMap.put("pk", mainBillId);
        rowMap.put("billno", record.getString("billno"));
        rowMap.put("entrypk", record.getLong("billentryid"));
        rowMap.put("measureunit", record.getDynamicObject("measureunit").getPkValue());
        rowMap.put("verifyqty", record.getBigDecimal("verifyqty"));
        rowMap.put("verifybaseqty", record.getBigDecimal("verifybaseqty"));
        boolean needDisposeRemain = !"auto".equals(record.getString("verifytype"));// 是否是自动核销
        rowMap.put("needDisposeRemain", needDisposeRemain);
        // The sign here comes from verifybaseqty, not from verifyqty as in resolveSelWFRecords.
        rowMap.put("verifyrelation", VerifyRelationHelper.getVerifyRelationByWriteOffTypeId(writeTypeId,
            record.getBigDecimal("verifybaseqty").signum()));
        rowMap.put("verifytype", record.getString("verifytype"));
        rowMap.put("verifyamt", record.getBigDecimal("verifytaxamount"));
        rowMap.put("verifyamtnotax", record.getBigDecimal("verifyamount"));
        // Counterpart details are nested under the main row as asstdata instead of being separate
        // rows.
        List<Map<String, Object>> asstDataList = new ArrayList<>(16);
        DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");

        rowMap.put("iswrittenoffverify", false);
        if (isRedWriteOff(writeTypeId)) {
            rowMap.put("confirmamt", BigDecimal.ZERO);
        } else if (entry.size() >= 1) {
            rowMap.put("confirmamt", ((DynamicObject)entry.get(0)).getBigDecimal("e_verifyamount"));
        }

        rowMap.put("ismscommon", true);// 是否使用CMC标准核销流程标

        // 标识分录上是否有核销冲销字段
        boolean hasChargeOffFiled = false;
        // The first entry's metadata decides whether the two write-off reversal flags are read for
        // every entry in the loop.
        if (!entry.isEmpty() && ((DynamicObject)entry.get(0)).getDataEntityType().getProperties().containsKey("e_iswrittenoff")) {
            hasChargeOffFiled = true;
        }

        for (DynamicObject entryVO : entry) {
            Long assBillId = entryVO.getLong("e_billid");
            String assBillEntityKey = entryVO.getDynamicObject("e_billtype").getPkValue().toString();
            businessInfo.add(assBillId.toString());
            Map<String, Object> asstData = new HashMap<>(16);
            Long assBillIdValue = assBillId;// 对方单据主键
            asstData.put("asstentity", assBillEntityKey);// 对方核销单据元数据
            asstData.put("asstpk", assBillIdValue);// 对方核销单据主键
            asstData.put("asstbillno", entryVO.getString("e_billno"));// 对方核销单据编号
            asstData.put("asstentrypk", entryVO.getLong("e_billentryid"));// 对方核销单据分录主键
            asstData.put("asstmeasureunit", entryVO.getDynamicObject("e_measureunit").getPkValue());// 对方核销单单位
            asstData.put("asstverifyqty", entryVO.getBigDecimal("e_verifyqty"));// 对方核销数量

            asstData.put("asstverifybaseqty", entryVO.getBigDecimal("e_verifybaseqty"));// 对方核销基本单位数量
            asstData.put("asstverifyamount", entryVO.getBigDecimal("e_verifytaxamount"));// 本次核销金额（含税）
            asstData.put("asstverifyamtnotax", entryVO.getBigDecimal("e_verifyamount"));// 本次核销金额（不含税）

            // hasfinar is true only when the counterpart id was among the queried revenue
            // confirmation bills and its source type is ar_finarbill; an id not in the map gives
            // null and so false.
            if ("ar_finarbill".equals(revcfmbillSrcType.get(assBillIdValue))) {
                asstData.put("hasfinar", Boolean.TRUE);
            } else {
                asstData.put("hasfinar", Boolean.FALSE);// 是否存在应收单
            }

            // Without the field, counterpart maps have no ischargeoff or hadchargeoff keys at all.
            if (hasChargeOffFiled) {
                asstData.put("ischargeoff", entryVO.getBoolean("e_iswrittenoff"));// 本次是否核销冲销
                asstData.put("hadchargeoff", entryVO.getBoolean("e_hadwrittenoff"));// 上次是否核销冲销
            }

            // The row holds a single isbotp flag that each entry rewrites, so it ends as the test
            // for the last entry. For example, main bill 100 with counterparts 7 then 8 gives
            // contains("100#8"). With no entries, isbotp is absent.
            asstDataList.add(asstData);
            // 计算往来对象数据botp关系{mainbillid#assBillId}
            rowMap.put("isbotp", srcBillid2TargetBillidSet.contains(mainBillId + "#" + assBillId));
        }
        // 收入确认单反核销需要加入主单据信息
        if (WriteOffTypeObjConst.WFTYPE_REVCFM_REDBACK.compareTo(writeTypeId) == 0) {
            // For a revenue confirmation reversal, the main bill is appended as one more
            // counterpart, built from the record's own header fields.
            Map<String, Object> asstData = new HashMap<>(16);
            asstData.put("asstentity", mainBillentityKey);// 对方核销单据元数据
            asstData.put("asstpk", mainBillId);// 对方核销单据主键
            asstData.put("asstbillno", record.getString("billno"));// 对方核销单据编号
            asstData.put("asstentrypk", record.getLong("billentryid"));// 对方核销单据分录主键
            asstData.put("asstmeasureunit", record.getDynamicObject("measureunit").getPkValue());// 对方核销单单位
            asstData.put("asstverifyqty", record.getBigDecimal("verifyqty"));// 对方核销数量
            asstData.put("asstverifybaseqty", record.getBigDecimal("verifybaseqty"));// 对方核销基本单位数量
            asstData.put("asstverifyamount", record.getBigDecimal("verifytaxamount"));// 本次核销金额（含税）
            asstData.put("asstverifyamtnotax", record.getBigDecimal("verifyamount"));// 本次核销金额（不含税）
            asstDataList.add(asstData);
        }

        // The list is attached after all counterparts, including the extra main-bill entry, have
        // been added.
        rowMap.put("asstdata", asstDataList);

        // 销售出库需要判断是否启用核销应收确认单
        if (WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(writeTypeId) == 0) {
            DynamicObject org = record.getDynamicObject("org");
            if (org != null) {
                // confirmParams was filled by prepareValidateData, which runs for any batch
                // containing a sales-outbound record, as this branch's record is.
                Object confirmParam = confirmParams.get(org.getLong("id"));

                // ar_005参数关闭且启用销售出库核销时,将noupdjoinqty参数置为true
                if (confirmParam != null && !(Boolean)confirmParam && enableArSaloutVerify) {
                    // noupdjoinqty is true only when this org's ar_005 value is known and false
                    // and the switch is on; a missing org value gives false, and a null org leaves
                    // the key unset.
                    rowMap.put("noupdjoinqty", Boolean.TRUE);
                } else {
                    rowMap.put("noupdjoinqty", Boolean.FALSE);
                }
            }
        }
        // One main row is added per record, after its counterparts are gathered.
        disposeList.add(rowMap);

    }

    /**
     * 组装校验数据
     * 
     * @param records
     */
    private void prepareValidateData(List<DynamicObject> records) {

        // Collects the org ids of sales-outbound records only; repeated ids are kept and passed on
        // as they are.
        List<Long> orgIds = new ArrayList<>(8);

        for (DynamicObject record : records) {
            Long writeTypeId = record.getLong("writeofftypeid_id");

            // 销售出库需要判断是否启用核销应收确认单
            if (WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(writeTypeId) == 0) {

                DynamicObject org = record.getDynamicObject("org");
                if (org != null) {
                    orgIds.add(org.getLong("id"));
                }
            }
        }

        // Replaces the whole map on each call, so values from an earlier batch do not linger.
        confirmParams = PreInvoiceVerifyHelper.batchGetAppParameter(Boolean.TRUE, orgIds, "ar_005");

        // The flag is static, so every instance shares it and it holds the value from the most
        // recent batch that had a sales-outbound record.
        enableArSaloutVerify = PreInvoiceVerifyHelper.enablePreOriginalWfConfig(false);

    }

    /**
     * 提前处理销售出库核销记录
     * 
     * @param records
     */
    private void preHandleSaloutRecordForValidate(List<DynamicObject> records) {

        // Stops at the first sales-outbound record, so parameters are loaded at most once per
        // batch and are not loaded when the batch has none.
        for (DynamicObject record : records) {
            Long writeTypeId = record.getLong("writeofftypeid_id");
            if (WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(writeTypeId) == 0) {
                prepareValidateData(records);
                break;
            }
        }
    }

    /**
     * 销售出库查询上游单据
     * 
     * @param records
     */
    private Map<Long, String> saloutRecordFindUpBills(List<DynamicObject> records) {

        // 收入确认单
        List<Long> revcfmBillIds = new ArrayList<>(8);

        // Gathers the ids of revenue confirmation counterparts on sales-outbound records, so one
        // query covers the whole batch.
        for (DynamicObject record : records) {
            Long writeTypeId = record.getLong("writeofftypeid_id");

            if (WriteOffTypeObjConst.WFTYPE_SALOUT.compareTo(writeTypeId) == 0) {

                DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");

                for (DynamicObject entryVO : entry) {
                    String assBillEntityKey = entryVO.getDynamicObject("e_billtype").getPkValue().toString();

                    if ("ar_revcfmbill".equals(assBillEntityKey)) {
                        revcfmBillIds.add(entryVO.getLong("e_billid"));
                    }
                }
            }
        }

        // Reads only id and sourcebilltype, which is all that hasfinar needs.
        DynamicObjectCollection revcfmBills = QueryServiceHelper.query("ar_revcfmbill", "id,sourcebilltype",
            new QFilter[] {new QFilter("id", "in", revcfmBillIds)});

        // Collectors.toMap rejects repeated ids and null values, so each returned id must be
        // unique and its sourcebilltype non-null; ids not found are absent from the map.
        Map<Long, String> revcfmBillSrcType =
            (Map<Long, String>)revcfmBills.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getString("sourcebilltype")));

        return revcfmBillSrcType;
    }

    /**
     * Returns a new CommonParam holding only a disposeList of shallow row copies, with verifyamt
     * rebuilt from counterpart taxed amounts and signed like verifyqty. Other keys of ecParam are
     * not carried over, and nested values such as the asstdata lists are shared with the original.
     */
    public CommonParam copyAndAss2VerifyAmt(CommonParam ecParam) {
        CommonParam ecParamCopy = new CommonParam();
        // ecParam must contain disposeList; a missing list would make the loop below throw
        // NullPointerException.
        List<Map<String, Object>> disposeList = (List<Map<String, Object>>)ecParam.get("disposeList");
        // 新的
        List<Map<String, Object>> disposeListNew = new ArrayList<>(4);

        for (Map<String, Object> map : disposeList) {

            Map<String, Object> mapNew = new HashMap<>(4);
            // putAll copies references, so changing mapNew's verifyamt leaves the original row's
            // value unchanged.
            mapNew.putAll(map);

            // 默认正
            BigDecimal signum = BigDecimal.ONE;
            // The sign comes from verifyqty alone; a null or zero quantity counts as positive.
            BigDecimal verifyqty = (BigDecimal)mapNew.get("verifyqty");
            if (verifyqty != null && verifyqty.signum() < 0) {
                signum = signum.negate();
            }

            List<Map<String, Object>> asstdata = (List<Map<String, Object>>)mapNew.get("asstdata");
            if (asstdata != null && !asstdata.isEmpty()) {

                BigDecimal verifyamt = BigDecimal.ZERO;

                for (Map<String, Object> asstdatum : asstdata) {

                    BigDecimal asstverifyamount = (BigDecimal)asstdatum.get("asstverifyamount");
                    if (asstverifyamount != null) {
                        // Sums asstverifyamount and skips nulls; for example, counterparts of 30
                        // and -50 sum to -20.
                        verifyamt = asstverifyamount.add(verifyamt);
                    }
                }

                // 同时将其记录的核销金额重新赋值
                if (verifyamt.compareTo(BigDecimal.ZERO) != 0) {
                    // Only a non-zero sum replaces verifyamt, and its absolute value takes the row
                    // sign. A sum of -20 with verifyqty -5 gives -20, and with verifyqty 5 it
                    // gives 20. Rows without asstdata, such as those from resolveSelWFRecords,
                    // keep their verifyamt.
                    mapNew.put("verifyamt", verifyamt.abs().multiply(signum));
                }
            }

            disposeListNew.add(mapNew);
        }

        // The copy keeps the rows in their original order, one copied map per row.
        ecParamCopy.put("disposeList", disposeListNew);

        return ecParamCopy;
    }

}
