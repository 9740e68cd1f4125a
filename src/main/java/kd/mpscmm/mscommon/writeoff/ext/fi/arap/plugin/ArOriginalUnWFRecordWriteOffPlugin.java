/*
 * Reverses invoice write-off records when they are unaudited. check rejects a record that already
 * has a voucher or has an entry marked as written off. beforeWfRecordDelete restores or strips
 * invoice numbers and codes on the linked ar_finarbill entries, rebuilds the head values and saves
 * the bills. buildBackSql builds parameterised UPDATE statements that roll back invoiced,
 * issued-invoice and pushed amounts, and returns them under "fi" and "taxc" without running them.
 * Both beforeWfRecordDelete and buildBackSql keep only records whose writeofftypeid.id is one of
 * the two _CORE ids; records of the other two registered ids pass through them untouched.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.vo.VerifyRecordVO;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * @Description:应收开票反审核核销扩展插件
 */
public class ArOriginalUnWFRecordWriteOffPlugin implements IUnWriteOffCheckPlugin, IUnWriteOffPlugin {

    /**
     * Only start and end markers and list sizes are logged; no amounts or invoice values are
     * written to the log.
     */
    private static final Log logger = LogFactory.getLog(ArOriginalUnWFRecordWriteOffPlugin.class);

    /**
     * Returned by getWriteOffTypeIds together with the other three. With AMOUNT_CORE, it is one of
     * only two ids that pass the filters in beforeWfRecordDelete and buildBackSql.
     * buildDisBillInfo routes entries of this type into the two "ByQty" lists.
     */
    private static final Long HXLB_AR_ORIGINAL_VERIFY_QTY_CORE = 1678144407779420160L;

    /**
     * Registered through getWriteOffTypeIds only; neither filter in this class admits it, so its
     * records get no back-write SQL and no invoice handling here.
     */
    private static final Long HXLB_AR_ORIGINAL_VERIFY_QTY_BOTP = 1693748335779055616L;

    /**
     * Like the QTY_BOTP id, this is only registered: records of this type are dropped by both
     * _CORE filters.
     */
    private static final Long HXLB_AR_ORIGINAL_VERIFY_AMOUNT_BOTP = 1693749472343164928L;

    /**
     * The partner of QTY_CORE. buildDisBillInfo routes entries of this type into the two "ByAmt"
     * lists, which use different column orders in the generated SQL.
     */
    private static final Long HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE = 1678148494499522560L;

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // The set holds four ids. check applies to whatever record it is given, while the other
        // entry points narrow the records to the two _CORE ids themselves.
        return CommonUtils.getIdSet(HXLB_AR_ORIGINAL_VERIFY_QTY_CORE,HXLB_AR_ORIGINAL_VERIFY_QTY_BOTP,
                HXLB_AR_ORIGINAL_VERIFY_AMOUNT_BOTP,HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        // The map is keyed by entity name. Its entry paths cover the fields read in check,
        // getCodeWriteBackRecordList, buildDisBillInfo and disposeFinBill, such as the tag fields,
        // the verify amounts and the assigned invoice number and code.
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        fieldMap.put("ar_originalwfrecord", new HashSet<>(Arrays.asList(
                "isvoucher",
                "writeofftypeid",
                "entry.e_hadwrittenoff",
                "entry.e_iswrittenoff",
                "entry.assinvoiceno",
                "entry.assinvoicecode",
                "entry.billid",
                "entry.billentryid",
                "entry.verifyqty",
                "entry.verifypricetax",
                "entry.verifylocpricetax",
                "entry.assverifyamt",
                "entry.assverifylocamt",
                "entry.assverifytax",
                "entry.assverifyloctax",
                "entry.assverifypricetax",
                "entry.assverifylocpricetax",
                "entry.assverifyqty",
                "entry.assbillid",
                "entry.assbillentryid",
                "entry.mainwfinfo_tag",
                "entry.asswfinfo_tag"
        )));
        return fieldMap;
    }

    @Override
    public boolean check(DynamicObject record) {
        // The header flag is checked before any entry, so a record with a voucher is rejected even
        // when none of its entries is written off.
        if (record.getBoolean("isvoucher")) {
            throw new KDBizException(ResManager.loadKDString("对应的应收开票核销记录已经生成凭证，不允许反审核。","ArOriginalUnWFRecordWriteOffPlugin_0",
                    "mpscmm-mscommon-writeoff"));
        }
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
        // One entry with e_hadwrittenoff set is enough to throw for the whole record. The method
        // returns true only after every entry has passed, and never returns false.
        for (DynamicObject entry : entries) {
           if (entry.getBoolean("e_hadwrittenoff")) {
                   throw new KDBizException(ResManager.loadKDString("对应的应收开票核销记录已被冲销，不允许反审核。","ArOriginalUnWFRecordWriteOffPlugin_1",
                           "mpscmm-mscommon-writeoff"));
           }
        }
        return true;
    }

    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {

        logger.info("------ArOriginalUnWFRecordWriteOffPlugin.beforeWfRecordDelete.begin------");

        // Null or empty input returns before any query runs, so no finance bill is loaded or
        // saved.
        if ( records == null || records.size() < 1 ) {
            return;
        }

        // Only the two _CORE type ids are collected. The same pair is rebuilt in buildBackSql, so
        // both paths act on the same subset of records.
        Set<Long> hxlbSet = new HashSet<>(8);
        hxlbSet.add(HXLB_AR_ORIGINAL_VERIFY_QTY_CORE);
        hxlbSet.add(HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE);

        List<DynamicObject> arOriginalRecords = records.stream()
                .filter(record -> hxlbSet.contains(record.getLong("writeofftypeid.id"))).collect(Collectors.toList());

        // When no record has a _CORE type, the method stops here and ar_finarbill is neither
        // loaded nor saved.
        if ( arOriginalRecords.size() < 1 ) {
            return;
        }

        // The list holds one billid per entry, so a bill referenced by several entries appears
        // several times; the IN filter still matches each bill only once.
        List<Long> recordsForFinArBillIds = new ArrayList<>(8);

        // 收集业务侧单据
        for (DynamicObject arOriRecord : arOriginalRecords) {
            DynamicObjectCollection entrys = arOriRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                recordsForFinArBillIds.add(entry.getLong("billid"));
            }
        }

        // 查询涉及到的财务应收单
        DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill",
                "id,invoicecode,invoiceno,entry.id,entry.e_invoicecode,entry.e_invoiceno,entry.e_iswrittenoff,entry.e_srcentryid",
                new QFilter[]{new QFilter("id", "in", recordsForFinArBillIds)});

        // 处理财务应收单上的发票号与发票代码
        disposeFinBill(finArBills,arOriginalRecords);
        // Reached only after disposeFinBill has saved the loaded bills.
        logger.info("------ArOriginalUnWFRecordWriteOffPlugin.beforeWfRecordDelete.end------");

    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>();
        // Empty or null input yields an empty outer map, with neither the "fi" nor the "taxc" key
        // present.
        if(ObjectUtils.isEmpty(records)){
            return sqlListMaps;
        }
        // This is the same _CORE pair used in beforeWfRecordDelete, so the SQL is built for the
        // same records whose invoice fields are adjusted there.
        Set<Long> hxlbSet = new HashSet<>(8);
        hxlbSet.add(HXLB_AR_ORIGINAL_VERIFY_QTY_CORE);
        hxlbSet.add(HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE);

        // Records of the two BOTP ids are discarded here, so they never produce back-write SQL.
        List<DynamicObject> coreRecordList = records.stream()
                .filter(record -> hxlbSet.contains(record.getLong("writeofftypeid.id"))).collect(Collectors.toList());

        // If no _CORE record remains, an empty map is returned before any tag is parsed.
        if(ObjectUtils.isEmpty(coreRecordList )){
            return sqlListMaps;
        }

        // This list is filled in place by getCodeWriteBackRecordList. It receives only records
        // whose entry tags report no nonzero back-write value.
        List<DynamicObject> requireCodeWriteBackRecordList = new ArrayList<>(8);

        getCodeWriteBackRecordList(requireCodeWriteBackRecordList, coreRecordList);

        // If every core record carries a nonzero tag value, no SQL is built and the outer map
        // stays empty.
        if(ObjectUtils.isEmpty(requireCodeWriteBackRecordList)){
            return sqlListMaps;
        }

        // The size logged here is the size of the unfiltered input, not of the filtered list.
        logger.info("ArOriginalUnWFRecordWriteOffPlugin-准备构建反写sql-records_size："+records.size());

        // 应收开票核销
        List<VerifyRecordVO> disMainParamByQtyList = new ArrayList<>(8);
        // There are four buckets: main versus assistant, crossed with the quantity or amount type.
        // The main buckets drive the invoiced columns of the finance bill. The assistant buckets
        // drive both the issued-invoice columns and the original-bill pushed columns.
        List<VerifyRecordVO> disMainParamByAmtList  = new ArrayList<>(8);
        List<VerifyRecordVO> disAsstParamByQtyList = new ArrayList<>(8);
        List<VerifyRecordVO> disAsstParamByAmtList = new ArrayList<>(8);

        //汇总开票核销正向核销金额
        for (DynamicObject recordBill : requireCodeWriteBackRecordList){
            // The type is read once per record, so all entries of one record land in the same pair
            // of buckets.
            long verifyTypeId = recordBill.getLong("writeofftypeid.id");
            DynamicObjectCollection recordEntrys = recordBill.getDynamicObjectCollection("entry");
            // A record without entries adds nothing and does not stop the loop.
            if(recordEntrys == null || recordEntrys.isEmpty()){
                continue;
            }
            buildDisBillInfo(disMainParamByQtyList, disMainParamByAmtList, disAsstParamByQtyList, disAsstParamByAmtList, verifyTypeId, recordEntrys);
        }
        // 开票核销反写
        Map<String, List<Object[]>> finBackSql = buildFinBackSql(disMainParamByQtyList, disMainParamByAmtList, disAsstParamByQtyList, disAsstParamByAmtList);
        // 源头开票记录反写
        Map<String, List<Object[]>> originalBackSql = buildOriginalBackSql( disAsstParamByQtyList, disAsstParamByAmtList);
        logger.info("ArOriginalVerifyUnWriteOffPlugin-构建反写fin sql完毕，sqlLists_size："+finBackSql.size());
        logger.info("ArOriginalVerifyUnWriteOffPlugin-构建反写original sql完毕，sqlLists_size："+originalBackSql.size());
        // "fi" maps SQL text to parameter rows for the finance bill tables, and "taxc" does the
        // same for the original bill tables. Both keys are added once this point is reached, even
        // if an inner map is empty.
        sqlListMaps.put("fi",finBackSql);
        sqlListMaps.put("taxc",originalBackSql);
        return sqlListMaps;
    }

    /**
     * Appends to the first list each core record in which no entry tag holds a backWriteDetailList
     * item whose value is non-null and not "0". For example, values null and "0" keep the record,
     * while "3" excludes it. Entries are checked in order, and the assistant tag is checked before
     * the main tag.
     */
    private void getCodeWriteBackRecordList(List<DynamicObject> requireCodeWriteBackRecordList, List<DynamicObject> coreRecordList) {
        for (DynamicObject record : coreRecordList) {
            // The flag starts true and is cleared by the first nonzero value found, so a record
            // with no tags at all is kept.
            boolean isNew = true;
            DynamicObjectCollection entryColl = record.getDynamicObjectCollection("entry");

            entryLoop:
            for (DynamicObject entry : entryColl) {
                // The tag is JSON text parsed into a map. Only its backWriteDetailList element is
                // inspected, and other keys are ignored.
                String assWfInfo_tag= entry.getString("asswfinfo_tag");
                if(StringUtils.isNotEmpty(assWfInfo_tag)){
                    Map<String,Object> mainInfoMap = (Map<String,Object>)SerializationUtils.fromJsonString(assWfInfo_tag, Map.class);
                    Object backWriteDetailListTemp = mainInfoMap.get("backWriteDetailList");
                    // A tag without backWriteDetailList contributes nothing and the check falls
                    // through to the main tag.
                    if(backWriteDetailListTemp != null){
                        List<Map<String,Object>> backWriteDetailList = (List<Map<String,Object>>)backWriteDetailListTemp;
                        for(Map<String,Object> infoMap : backWriteDetailList){
                            Object valueTemp = infoMap.get("value");
                            if(valueTemp != null){
                                String value = valueTemp.toString();
                                // The comparison is on the text form, so only a value whose
                                // toString is exactly "0" counts as zero.
                                if(!"0".equals(value)){
                                    isNew = false;
                                    // The labelled break leaves the entry loop, so the remaining
                                    // entries and the main tag of this entry are skipped once the
                                    // record is known to be excluded.
                                    break entryLoop;
                                }
                            }
                        }

                    }
                }

                // This check is reached only when the assistant tag of the same entry produced no
                // nonzero value.
                String mainWfInfo_tag= entry.getString("mainwfinfo_tag");
                if(StringUtils.isNotEmpty(mainWfInfo_tag)){
                    Map<String,Object> mainInfoMap = (Map<String,Object>)SerializationUtils.fromJsonString(mainWfInfo_tag, Map.class);
                    Object backWriteDetailListTemp = mainInfoMap.get("backWriteDetailList");
                    if(backWriteDetailListTemp != null){
                        List<Map<String,Object>> backWriteDetailList = (List<Map<String,Object>>)backWriteDetailListTemp;
                        for(Map<String,Object> infoMap : backWriteDetailList){
                            Object valueTemp = infoMap.get("value");
                            if(valueTemp != null){
                                String value = valueTemp.toString();
                                if(!"0".equals(value)){
                                    isNew = false;
                                    break entryLoop;
                                }
                            }
                        }
                    }
                }
            }

            // An excluded record is simply left out of the list; no exception is raised.
            if(isNew){
                requireCodeWriteBackRecordList.add(record);
            }
        }
    }

    /**
     * Builds the "taxc" statements against t_sim_original_bill and its items from the assistant
     * VOs, using asstId as fid and asstEntryId as fentryid. Each VO yields one head row and one
     * item row. Pushed columns are reduced and unpushed columns are increased by the same value.
     */
    private Map<String, List<Object[]>> buildOriginalBackSql( List<VerifyRecordVO> disAstParamByQtyList, List<VerifyRecordVO> disAstParamByAmtList) {
        Map<String, List<Object[]>> sqlLists = new HashMap<>();
        // An empty quantity bucket adds no statement, so the map can hold zero, two or four keys.
        if(disAstParamByQtyList.size()> 0){
            List<Object[]> sqlOriginalHeadParams = new ArrayList<>(disAstParamByQtyList.size());
            List<Object[]> sqlOriginalEntryParams = new ArrayList<>(disAstParamByQtyList.size());
            for (VerifyRecordVO verifyRecordVO : disAstParamByQtyList) {
                BigDecimal verifyLocPriceTaxDiff = verifyRecordVO.getVerifyLocPriceTaxDiff();
                BigDecimal verifyPriceTaxDiff = verifyRecordVO.getVerifyPriceTaxDiff();
                BigDecimal verifyAsstQtyDiff = verifyRecordVO.getVerifyAsstQtyDiff();
                Long asstId = verifyRecordVO.getAsstId();
                Long asstEntryId = verifyRecordVO.getAsstEntryId();
                // The values are ordered to match the placeholders: local pushed, local unpushed,
                // pushed, unpushed, fid. Each value appears twice so that whatever leaves a pushed
                // column returns to its unpushed partner.
                Object[] originalHeadParam = new Object[]{
                    verifyLocPriceTaxDiff,
                    verifyLocPriceTaxDiff,
                    verifyPriceTaxDiff,
                    verifyPriceTaxDiff,
                    asstId
                };
                sqlOriginalHeadParams.add(originalHeadParam);

                // The order is quantity twice, local amount twice, amount twice, then fid and
                // fentryid, mirroring the SET clause of the item statement.
                Object[] originalEntryParam = new Object[]{
                        verifyAsstQtyDiff,
                        verifyAsstQtyDiff,
                        verifyLocPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        verifyPriceTaxDiff,
                        verifyPriceTaxDiff,
                        asstId,
                        asstEntryId
                };
                sqlOriginalEntryParams.add(originalEntryParam);
            }
            // A head row is added per entry, not per bill. For example, two entries of one
            // original bill with 100 and 50 give two head rows that together move 150 from
            // fpushamount to funpushamount.
            String updateOriginalHeadSql = "update t_sim_original_bill set fpushlocalamount = fpushlocalamount - ?,funpushlocalamount = funpushlocalamount + ?, fpushamount = fpushamount - ?, funpushamount = funpushamount + ? where fid = ? ";
            String updateOriginalEntrySql = "update t_sim_original_bill_item set fpushnum = fpushnum -?,funpushnum = funpushnum +?, fpushlocalamt = fpushlocalamt - ?, funpushlocalamt = funpushlocalamt + ?,fpushamt = fpushamt -? , funpushamt = funpushamt + ? where fid = ? and fentryid = ?";
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildOriginalBackSql disAstParamByQtyList sqlOriginalHeadParams "+sqlOriginalHeadParams.size());
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildOriginalBackSql disAstParamByQtyList sqlOriginalEntryParams "+sqlOriginalEntryParams.size());
            // The map is keyed by the SQL text, so a bucket's rows stay attached to the one
            // statement whose placeholders they fit.
            sqlLists.put(updateOriginalHeadSql,sqlOriginalHeadParams);
            sqlLists.put(updateOriginalEntrySql,sqlOriginalEntryParams);
        }

        // The amount-type statements list their columns in a different order, so their text
        // differs from the quantity-type text. Both pairs therefore survive as separate keys when
        // both types occur.
        if(disAstParamByAmtList  .size() > 0){
            List<Object[]> sqlOriginalHeadParams  = new ArrayList<>(disAstParamByAmtList.size());
            List<Object[]> sqlOriginalEntryParams  = new ArrayList<>(disAstParamByAmtList.size());
            for (VerifyRecordVO verifyRecordVO : disAstParamByAmtList) {
                BigDecimal verifyPriceTaxDiff = verifyRecordVO.getVerifyPriceTaxDiff();
                BigDecimal verifyLocPriceTaxDiff = verifyRecordVO.getVerifyLocPriceTaxDiff();
                // The quantity is taken from assverifyqty here, as in the quantity branch.
                BigDecimal verifyQtyDiff = verifyRecordVO.getVerifyAsstQtyDiff();
                Long asstId = verifyRecordVO.getAsstId();
                Long asstEntryId = verifyRecordVO.getAsstEntryId();
                // The order is amount twice, local amount twice, fid, which matches this branch's
                // head statement with amounts before local amounts.
                Object[] updateHeadParam = new Object[]{
                        verifyPriceTaxDiff,
                        verifyPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        asstId
                };
                sqlOriginalHeadParams.add(updateHeadParam);
                // The order is amount twice, local amount twice, quantity twice, then fid and
                // fentryid, matching the item statement that follows.
                Object[] updateEntryParam = new Object[]{
                        verifyPriceTaxDiff,
                        verifyPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        verifyQtyDiff,
                        verifyQtyDiff,
                        asstId,
                        asstEntryId
                };
                sqlOriginalEntryParams.add(updateEntryParam);
            }
            String updateOriginalHeadSql = "update t_sim_original_bill set fpushamount = fpushamount -?,funpushamount = funpushamount + ?, fpushlocalamount = fpushlocalamount - ?, funpushlocalamount = funpushlocalamount + ? where fid = ? ";
            String updateOriginalEntrySql = "update t_sim_original_bill_item set fpushamt = fpushamt -?,funpushamt = funpushamt + ?, fpushlocalamt = fpushlocalamt - ?, funpushlocalamt = funpushlocalamt + ?, fpushnum = fpushnum - ?, funpushnum = funpushnum +? where fid = ? and fentryid = ?";
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildOriginalBackSql disAstParamByQtyList disAstParamByAmtList "+sqlOriginalHeadParams.size());
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildOriginalBackSql disAstParamByQtyList disAstParamByAmtList "+sqlOriginalEntryParams.size());
            sqlLists.put(updateOriginalHeadSql,sqlOriginalHeadParams);
            sqlLists.put(updateOriginalEntrySql,sqlOriginalEntryParams);
        }
        return sqlLists;
    }

    /**
     * Builds the "fi" statements against t_ar_finarbill_e and t_ar_finarbillentry_e, keyed by
     * mainId and mainEntryId. The main buckets move values from the invoiced columns back into the
     * uninvoiced ones. The assistant buckets only subtract from the issued-invoice columns and add
     * nothing back.
     */
    private Map<String, List<Object[]>> buildFinBackSql(
            List<VerifyRecordVO> disMainParamByQtyList, List<VerifyRecordVO> disMainParamByAmtList,
            List<VerifyRecordVO> disAsstParamByQtyList, List<VerifyRecordVO> disAsstParamByAmtList) {
        Map<String, List<Object[]>> sqlLists = new HashMap<>();
        // Quantity type, main side: verifypricetax, verifylocpricetax and verifyqty of each entry
        // are rolled back.
        if(disMainParamByQtyList.size() > 0){
            List<Object[]> sqlHeadParams = new ArrayList<>(disMainParamByQtyList.size());
            List<Object[]> sqlEntryParams = new ArrayList<>(disMainParamByQtyList.size());
            for (VerifyRecordVO verifyRecordVO : disMainParamByQtyList) {
                BigDecimal verifyPriceTaxDiff = verifyRecordVO.getVerifyPriceTaxDiff();
                BigDecimal verifyLocPriceTaxDiff = verifyRecordVO.getVerifyLocPriceTaxDiff();
                Long mainId = verifyRecordVO.getMainId();
                Long mainEntryId = verifyRecordVO.getMainEntryId();
                BigDecimal verifyMainQtyDiff = verifyRecordVO.getVerifyMainQtyDiff();
                // The order is amount twice, local amount twice, fid, matching finvoicedamt,
                // funinvoicedamt, finvoicedlocalamt, funinvoicedlocalamt.
                Object[] headParam = new Object[]{
                        verifyPriceTaxDiff,
                        verifyPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        mainId
                };
                sqlHeadParams.add(headParam);
                // The item statement lists funinvoicedamt before finvoicedamt. Because each value
                // is passed twice, the swap keeps the effect: with verifyqty 2 and verifypricetax
                // 100, the entry gets 2 and 100 moved from invoiced to uninvoiced.
                Object[] param = new Object[]{
                        verifyMainQtyDiff,
                        verifyMainQtyDiff,
                        verifyPriceTaxDiff,
                        verifyPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        mainId,
                        mainEntryId
                };
                sqlEntryParams.add(param);
            }
            String updateHeadSql = "update t_ar_finarbill_e set finvoicedamt = finvoicedamt - ?,funinvoicedamt = funinvoicedamt + ?,finvoicedlocalamt = finvoicedlocalamt - ?, funinvoicedlocalamt = funinvoicedlocalamt + ? where fid = ?";
            String updateEntrySql = "update t_ar_finarbillentry_e set finvoicedqty = finvoicedqty -?,funinvoicedqty =funinvoicedqty + ?, funinvoicedamt = funinvoicedamt + ?,finvoicedamt = finvoicedamt - ?,funinvoicedlocalamt = funinvoicedlocalamt+?, finvoicedlocalamt = finvoicedlocalamt - ? where fid = ? and fentryid = ?";
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disMainParamByQtyList sqlHeadParams "+sqlHeadParams.size());
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disMainParamByQtyList sqlEntryParams "+sqlEntryParams.size());
            sqlLists.put(updateHeadSql,sqlHeadParams);
            sqlLists.put(updateEntrySql,sqlEntryParams);
        }
        // Amount type, main side: this affects the same tables as the quantity branch, but its
        // item statement puts the quantity last.
        if(disMainParamByAmtList.size() > 0){
            List<Object[]> sqlHeadParams  = new ArrayList<>(disMainParamByAmtList.size());
            List<Object[]> sqlEntryParams  = new ArrayList<>(disMainParamByAmtList.size());
            for (VerifyRecordVO verifyRecordVO : disMainParamByAmtList) {
                BigDecimal verifyLocPriceTaxDiff = verifyRecordVO.getVerifyLocPriceTaxDiff();
                BigDecimal verifyQtyDiff = verifyRecordVO.getVerifyMainQtyDiff();
                BigDecimal verifyPriceTaxDiff = verifyRecordVO.getVerifyPriceTaxDiff();
                Long mainId = verifyRecordVO.getMainId();
                Long mainEntryId = verifyRecordVO.getMainEntryId();
                Object[] headParam = new Object[]{
                        verifyPriceTaxDiff,
                        verifyPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        mainId
                };
                sqlHeadParams.add(headParam);
                // The order is amount twice, local amount twice, quantity twice, then fid and
                // fentryid, matching this branch's item SET clause.
                Object[] entryParam = new Object[]{
                        verifyPriceTaxDiff,
                        verifyPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        verifyQtyDiff,
                        verifyQtyDiff,
                        mainId,
                        mainEntryId
                };
                sqlEntryParams.add(entryParam);
            }
            // The text differs from the quantity-branch head statement only in spacing. That is
            // still enough to make it a separate key when both types are present.
            String updateHeadSql = "update t_ar_finarbill_e set finvoicedamt = finvoicedamt -?,funinvoicedamt = funinvoicedamt+?, finvoicedlocalamt = finvoicedlocalamt - ? , funinvoicedlocalamt = funinvoicedlocalamt + ? where fid = ?";
            String updateEntrySql = "update t_ar_finarbillentry_e set finvoicedamt = finvoicedamt -?, funinvoicedamt = funinvoicedamt +?, funinvoicedlocalamt = funinvoicedlocalamt + ?, finvoicedlocalamt = finvoicedlocalamt - ?, finvoicedqty = finvoicedqty - ?, funinvoicedqty = funinvoicedqty + ? where fid = ? and fentryid = ?";
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disMainParamByAmtList sqlHeadParams "+sqlHeadParams.size());
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disMainParamByAmtList sqlEntryParams "+sqlEntryParams.size());
            sqlLists.put(updateHeadSql,sqlHeadParams);
            sqlLists.put(updateEntrySql,sqlEntryParams);
        }

        // Quantity type, assistant side: the issued-invoice totals are reduced by the assistant
        // amounts, and the quantity comes from assverifyqty.
        if(disAsstParamByQtyList.size() > 0){
            List<Object[]> sqlFinHeadParams  = new ArrayList<>(disAsstParamByQtyList.size());
            List<Object[]> sqlFinEntryParams  = new ArrayList<>(disAsstParamByQtyList.size());
            for (VerifyRecordVO verifyRecordVO : disAsstParamByQtyList) {
                BigDecimal verifyAmtDiff = verifyRecordVO.getVerifyAmtDiff();
                BigDecimal verifyLocAmtDiff = verifyRecordVO.getVerifyLocAmtDiff();
                BigDecimal verifyTaxDiff = verifyRecordVO.getVerifyTaxDiff();
                BigDecimal verifyLocTaxDiff = verifyRecordVO.getVerifyLocTaxDiff();
                BigDecimal verifyLocPriceTaxDiff = verifyRecordVO.getVerifyLocPriceTaxDiff();
                BigDecimal verifyPriceTaxDiff = verifyRecordVO.getVerifyPriceTaxDiff();
                BigDecimal verifyAsstQtyDiff = verifyRecordVO.getVerifyAsstQtyDiff();

                Long mainId = verifyRecordVO.getMainId();
                Long mainEntryId = verifyRecordVO.getMainEntryId();

                // The head receives only the local and non-local price-plus-tax values, in that
                // order, matching fissueinvreclocalamt then fissueinvrecamt.
                Object[] finHeadParam = new Object[]{
                        verifyLocPriceTaxDiff,
                        verifyPriceTaxDiff,
                        mainId,
                };
                sqlFinHeadParams.add(finHeadParam);

                // There are seven values, each used once: quantity, amount, local amount, tax,
                // local tax, local price-plus-tax, price-plus-tax, then fid and fentryid.
                Object[] finEntryParam = new Object[]{
                        verifyAsstQtyDiff,
                        verifyAmtDiff,
                        verifyLocAmtDiff,
                        verifyTaxDiff,
                        verifyLocTaxDiff,
                        verifyLocPriceTaxDiff,
                        verifyPriceTaxDiff,
                        mainId,
                        mainEntryId
                };
                sqlFinEntryParams.add(finEntryParam);
            }
            String updateFinArHeadSql = "update t_ar_finarbill_e set fissueinvreclocalamt = fissueinvreclocalamt - ?,fissueinvrecamt = fissueinvrecamt - ? where fid =?";
            String updateFinArEntrySql = "update t_ar_finarbillentry_e set fissueinvqty = fissueinvqty -?, fissueinvamt = fissueinvamt - ?,fissueinvlocalamt = fissueinvlocalamt -?, fissueinvtax = fissueinvtax - ?, fissueinvlocaltax = fissueinvlocaltax -?,fissueinvreclocalamt = fissueinvreclocalamt - ?,fissueinvrecamt = fissueinvrecamt -? where fid = ? and fentryid =? ";
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disAstParamByQtyList sqlFinHeadParams "+sqlFinHeadParams.size());
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disAstParamByQtyList sqlFinEntryParams "+sqlFinEntryParams.size());
            sqlLists.put(updateFinArHeadSql,sqlFinHeadParams);
            sqlLists.put(updateFinArEntrySql,sqlFinEntryParams);
        }

        // Amount type, assistant side: the same issued-invoice columns are reduced, but the
        // quantity here is verifyqty from the main side, not assverifyqty.
        if(disAsstParamByAmtList.size() > 0){
            List<Object[]> sqlFinHeadParams  = new ArrayList<>(disAsstParamByAmtList.size());
            List<Object[]> sqlFinEntryParams = new ArrayList<>(disAsstParamByAmtList.size());
            for (VerifyRecordVO verifyRecordVO : disAsstParamByAmtList) {
                BigDecimal verifyAmtDiff = verifyRecordVO.getVerifyAmtDiff();
                BigDecimal verifyLocAmtDiff = verifyRecordVO.getVerifyLocAmtDiff();
                BigDecimal verifyTaxDiff = verifyRecordVO.getVerifyTaxDiff();
                BigDecimal verifyLocTaxDiff = verifyRecordVO.getVerifyLocTaxDiff();
                BigDecimal verifyLocPriceTaxDiff = verifyRecordVO.getVerifyLocPriceTaxDiff();
                BigDecimal verifyQtyDiff = verifyRecordVO.getVerifyMainQtyDiff();
                BigDecimal verifyPriceTaxDiff = verifyRecordVO.getVerifyPriceTaxDiff();
                Long mainId = verifyRecordVO.getMainId();
                Long mainEntryId = verifyRecordVO.getMainEntryId();
                // The head order here is non-local then local, the reverse of the quantity branch,
                // matching fissueinvrecamt before fissueinvreclocalamt.
                Object[] updateHeadParam = new Object[]{
                        verifyPriceTaxDiff,
                        verifyLocPriceTaxDiff,
                        mainId,
                };
                sqlFinHeadParams.add(updateHeadParam);

                // The order is rec amount, amount, local amount, tax, local tax, rec local amount,
                // quantity, then fid and fentryid, matching the item statement below.
                Object[] updateEntryParam = new Object[]{
                        verifyPriceTaxDiff,
                        verifyAmtDiff,
                        verifyLocAmtDiff,
                        verifyTaxDiff,
                        verifyLocTaxDiff,
                        verifyLocPriceTaxDiff,
                        verifyQtyDiff,
                        mainId,
                        mainEntryId
                };
                sqlFinEntryParams.add(updateEntryParam);
            }
            String updateFinArHeadSql = "update t_ar_finarbill_e set fissueinvrecamt = fissueinvrecamt -?, fissueinvreclocalamt = fissueinvreclocalamt - ? where fid = ?";
            String updateFinArEntrySql = "update t_ar_finarbillentry_e set fissueinvrecamt = fissueinvrecamt - ?, fissueinvamt = fissueinvamt - ?,fissueinvlocalamt = fissueinvlocalamt -?, fissueinvtax = fissueinvtax - ?, fissueinvlocaltax = fissueinvlocaltax -?,fissueinvreclocalamt = fissueinvreclocalamt - ?,fissueinvqty = fissueinvqty-? where fid = ? and fentryid =? ";
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disAstParamByAmtList sqlFinHeadParams "+sqlFinHeadParams.size());
            logger.info("ArOriginalUnWFRecordWriteOffPlugin buildFinBackSql disAstParamByAmtList sqlFinEntryParams "+sqlFinEntryParams.size());
            sqlLists.put(updateFinArHeadSql,sqlFinHeadParams);
            sqlLists.put(updateFinArEntrySql,sqlFinEntryParams);
        }
        return sqlLists;
    }

    /**
     * Turns each record entry into two VOs and files them into the bucket pair chosen by
     * verifyTypeId. The main VO carries the finance bill ids and the verify values. The assistant
     * VO carries both id pairs and the assverify values. The lists are shared accumulators that
     * grow across calls for all records.
     */
    private void buildDisBillInfo( List<VerifyRecordVO> disMainParamByQtyList, List<VerifyRecordVO> disMainParamByAmtList, List<VerifyRecordVO> disAsstParamByQtyList, List<VerifyRecordVO> disAsstParamByAmtList, long verifyTypeId, DynamicObjectCollection recordEntrys) {
        for (DynamicObject recordEntry : recordEntrys) {
            // A fresh VO is made per entry, so no values carry over between entries.
            VerifyRecordVO mainVerifyRecordVO = new VerifyRecordVO();
            long billId = recordEntry.getLong("billid");
            long billEntryId = recordEntry.getLong("billentryid");
            BigDecimal verifyQty = recordEntry.getBigDecimal("verifyqty");
            BigDecimal verifyPriceTax = recordEntry.getBigDecimal("verifypricetax");
            BigDecimal verifyLocPriceTax = recordEntry.getBigDecimal("verifylocpricetax");

            mainVerifyRecordVO.setMainId(billId);
            mainVerifyRecordVO.setMainEntryId(billEntryId);
            mainVerifyRecordVO.setVerifyPriceTaxDiff(verifyPriceTax);
            mainVerifyRecordVO.setVerifyLocPriceTaxDiff(verifyLocPriceTax);
            // The main VO's verify quantity is later read by both main branches of
            // buildFinBackSql.
            mainVerifyRecordVO.setVerifyMainQtyDiff(verifyQty);

            BigDecimal assVerifyAmt = recordEntry.getBigDecimal("assverifyamt");
            BigDecimal assverifyLocAmt  = recordEntry.getBigDecimal("assverifylocamt");
            BigDecimal assVerifyTax = recordEntry.getBigDecimal("assverifytax");
            BigDecimal assVerifyLocTax = recordEntry.getBigDecimal("assverifyloctax");
            BigDecimal assVerifyPriceTax = recordEntry.getBigDecimal("assverifypricetax");
            BigDecimal assVerifyLocPriceTax = recordEntry.getBigDecimal("assverifylocpricetax");
            BigDecimal assVerifyQty = recordEntry.getBigDecimal("assverifyqty");
            long assBillId = recordEntry.getLong("assbillid");
            long assBillEntryId = recordEntry.getLong("assbillentryid");

            // The assistant VO keeps the main ids for the issued-invoice updates in
            // buildFinBackSql and the assistant ids for buildOriginalBackSql.
            VerifyRecordVO asstVerifyRecordVO = new VerifyRecordVO();
            asstVerifyRecordVO.setMainId(billId);
            asstVerifyRecordVO.setMainEntryId(billEntryId);
            asstVerifyRecordVO.setAsstId(assBillId);
            asstVerifyRecordVO.setAsstEntryId(assBillEntryId);
            asstVerifyRecordVO.setVerifyTaxDiff(assVerifyTax);
            asstVerifyRecordVO.setVerifyLocTaxDiff(assVerifyLocTax);
            asstVerifyRecordVO.setVerifyAmtDiff(assVerifyAmt);
            asstVerifyRecordVO.setVerifyLocAmtDiff(assverifyLocAmt);
            asstVerifyRecordVO.setVerifyPriceTaxDiff(assVerifyPriceTax);
            asstVerifyRecordVO.setVerifyLocPriceTaxDiff(assVerifyLocPriceTax);
            // verifyqty is stored as the main quantity on the assistant VO too. The amount-type
            // issued-invoice update reads it instead of assverifyqty.
            asstVerifyRecordVO.setVerifyMainQtyDiff(verifyQty);
            asstVerifyRecordVO.setVerifyAsstQtyDiff(assVerifyQty);

            // The Long constant is unboxed, so this is a numeric comparison. A type matching
            // neither _CORE id adds no VO, though the callers' filter already excludes such
            // records.
            if (HXLB_AR_ORIGINAL_VERIFY_QTY_CORE == verifyTypeId) {
                disMainParamByQtyList.add(mainVerifyRecordVO);
                disAsstParamByQtyList.add(asstVerifyRecordVO);
            } else if (HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE == verifyTypeId) {
                disMainParamByAmtList.add(mainVerifyRecordVO);
                disAsstParamByAmtList.add(asstVerifyRecordVO);
            }
        }
    }

    /**
     * Splits the record entries into written-off and ordinary groups keyed by billentryid. It
     * gathers invoices still held by other records that reference the same bills, then re-adds or
     * removes invoice values on the matching finance bill entries. doArHeadInvNoCode then runs
     * unconditionally, so the head fields are rebuilt and all loaded bills are saved even when
     * neither entry step changed anything.
     */
    private void disposeFinBill(DynamicObject[] finArBills,List<DynamicObject> arOriginalRecords) {

        logger.info("------ArOriginalUnWFRecordWriteOffPlugin.disposeFinBill.begin------");

        // 当前 冲销开票记录 获取到源单关联分录和发票信息
        Map<Long, List<DynamicObject>> entryIdRecordMap = new HashMap<>(arOriginalRecords.size());
        Map<Long, List<DynamicObject>> writeOffEntryIdRecordMap = new HashMap<>(arOriginalRecords.size());
        // The flag is set by any single written-off entry and selects the re-adding step.
        boolean writeOffUnAduit = false;

        for (DynamicObject redRecord : arOriginalRecords) {
            DynamicObjectCollection entrys = redRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                // The finance bill entry id on the record entry links it to the entry id of the
                // loaded bill.
                Long billEntryId = entry.getLong("billentryid");
                boolean isWrittenOff = entry.getBoolean("e_iswrittenoff");
                if (isWrittenOff) {
                    writeOffUnAduit = true;
                }
                // Each entry goes to exactly one map. A finance entry can appear in both when
                // different records reference it, and then it is handled by both steps.
                Map<Long, List<DynamicObject>> targetMap = isWrittenOff ? writeOffEntryIdRecordMap : entryIdRecordMap;
                // getOrDefault followed by put creates the list on the first occurrence of an id
                // and reuses it after that.
                List<DynamicObject> redRecordList = targetMap.getOrDefault(billEntryId, new ArrayList<>(entrys.size()));
                redRecordList.add(entry);
                targetMap.put(billEntryId, redRecordList);
            }
        }
        // 查询所有生成核销关系的历史开票记录,需要根据分录id去掉已被冲销的发票
        Set<Long> finArIdSet = Arrays.stream(finArBills).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // 获取历史记录时过滤当前所有指定的记录
        Set<Long> curRecordIdSet = arOriginalRecords.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        // 核销记录历史开票列表
        DynamicObjectCollection historyRecordColl = QueryServiceHelper.query("ar_originalwfrecord", "id,entry.billentryid,entry.assinvoiceno,entry.assinvoicecode", new QFilter[]{
                new QFilter("entry.billid", "in", finArIdSet)
        });
        // Records that are part of this deletion are excluded. An invoice referenced only by them
        // is treated as free to remove, while one referenced by any other record stays. Each
        // queried row holds one entry's billentryid, invoice number and code.
        Set<DynamicObject> historyRecordSet = historyRecordColl.stream().filter(e -> !curRecordIdSet.contains(e.getLong("id"))).collect(Collectors.toSet());

        // The written-off group gets its invoice values added back rather than removed.
        if (writeOffUnAduit) {
            // 冲销反审核，补回发票号与发票代码
            logger.info("------ArOriginalUnWFRecordWriteOffPlugin.dealWriteOffUnAudit.begin------");
            dealWriteOffUnAudit(finArBills, writeOffEntryIdRecordMap);
            logger.info("------ArOriginalUnWFRecordWriteOffPlugin.dealWriteOffUnAudit.end------");
        }
        // The ordinary group has its invoices removed, unless another record still holds them.
        if (!entryIdRecordMap.isEmpty()) {
            // 包含已存在的记录不能删除
            logger.info("------ArOriginalUnWFRecordWriteOffPlugin.dealUnAudit.begin------");
            dealUnAudit(finArBills, entryIdRecordMap, historyRecordSet);
            logger.info("------ArOriginalUnWFRecordWriteOffPlugin.dealUnAudit.end------");

        }
        //应收单分录变更后，汇总单据头发票号与发票代码
        doArHeadInvNoCode(finArBills);
        logger.info("------ArOriginalUnWFRecordWriteOffPlugin.disposeFinBill.end------");
    }

    /**
     * For every finance bill entry with written-off record entries, appends each record's invoice
     * number and code to the comma-space-separated entry fields when they are not already listed.
     * Entries without such records are skipped before any set, so their fields stay exactly as
     * loaded.
     */
    private void dealWriteOffUnAudit(DynamicObject[] finArBills, Map<Long, List<DynamicObject>> entryIdRecordMap) {
        // 将记录中的发票号与发票代码补回分录
        for (DynamicObject finArBill : finArBills) {
            DynamicObjectCollection finArEntries = finArBill.getDynamicObjectCollection("entry");
            for (DynamicObject finArEntry : finArEntries) {
                Long entryId = finArEntry.getLong("id");
                String invoiceCode = finArEntry.getString("e_invoicecode");
                String invoiceNo = finArEntry.getString("e_invoiceno");
                // The split uses ", ", the same separator used by the join below. An empty field
                // splits into a single "" element, which the removal inside the loop then drops.
                List<String> inNosList = new ArrayList(Arrays.asList(invoiceNo.split(", ")));
                List<String> inCodesList = new ArrayList(Arrays.asList(invoiceCode.split(", ")));
                List<DynamicObject> redRecordEntryList = entryIdRecordMap.get(entryId);
                if (ObjectUtils.isEmpty(redRecordEntryList)) {
                    continue;
                }
                for (DynamicObject entry : redRecordEntryList) {
                    // remove(Object) drops only the first "" each time. It runs once per record
                    // entry and before any value is added.
                    inCodesList.remove("");
                    inNosList.remove("");
                    String assinvoiceno = entry.getString("assinvoiceno");
                    String assinvoicecode = entry.getString("assinvoicecode");
                    // Numbers are tested with isNotEmpty and codes with isNotBlank, so a code made
                    // only of spaces is not added while such a number would be. For example, "N1,
                    // N2" plus N3 becomes "N1, N2, N3", and N2 is not added twice.
                    if (StringUtils.isNotEmpty(assinvoiceno) && !inNosList.contains(assinvoiceno)) {
                        inNosList.add(assinvoiceno);
                    }
                    if (StringUtils.isNotBlank(assinvoicecode) && !inCodesList.contains(assinvoicecode)) {
                        inCodesList.add(assinvoicecode);
                    }
                }
                // The values are only set on the loaded objects; they are persisted by the save in
                // doArHeadInvNoCode.
                finArEntry.set("e_invoicecode", String.join(", ", inCodesList));
                finArEntry.set("e_invoiceno", String.join(", ", inNosList));
            }
        }
    }

    /**
     * Removes from each finance bill entry the invoice numbers, and their codes, that belong to
     * the ordinary record entries being deleted. Numbers still held by another record in
     * historyRecordSet are kept. Entries with no record entry in the map are skipped and keep
     * their loaded values.
     */
    private void dealUnAudit(DynamicObject[] finArBills, Map<Long, List<DynamicObject>> entryIdRecordMap, Set<DynamicObject> historyRecordSet) {

        // 已被生成核销记录的发票集合
        Map<Long, Set<String>> entryIdInvNoMap = new HashMap<>(8);
        Map<Long, Set<String>> entryIdInvCodeMap = new HashMap<>(8);
        // This builds per-entry sets of invoice numbers and codes still used by other records. A
        // null number or code from a row is stored as null in the set.
        for (DynamicObject historyRecord : historyRecordSet) {
            long billEntryId = historyRecord.getLong("entry.billentryid");
            String invNo = historyRecord.getString("entry.assinvoiceno");
            String invCode = historyRecord.getString("entry.assinvoicecode");
            Set<String> invCodeSet = entryIdInvCodeMap.getOrDefault(billEntryId, new HashSet<String>(8));
            invCodeSet.add(invCode);
            entryIdInvCodeMap.put(billEntryId, invCodeSet);
            Set<String> invNoSet = entryIdInvNoMap.getOrDefault(billEntryId,new HashSet<String>(8));
            invNoSet.add(invNo);
            entryIdInvNoMap.put(billEntryId,invNoSet);
        }
        for (DynamicObject finArBill : finArBills) {
            DynamicObjectCollection finArEntries = finArBill.getDynamicObjectCollection("entry");
            for (DynamicObject finArEntry : finArEntries) {
                Long entryId = finArEntry.getLong("id");
                Set<String> invNoSet = entryIdInvNoMap.get(entryId);
                Set<String> invCodeSet = entryIdInvCodeMap.get(entryId);
                String invoiceCode = finArEntry.getString("e_invoicecode");
                String invoiceNo = finArEntry.getString("e_invoiceno");
                // The number and code strings are split into lists whose positions are assumed to
                // pair up when their lengths match.
                List<String> inNosList = new ArrayList<>(Arrays.asList(invoiceNo.split(", ")));
                List<String> inCodesList = new ArrayList<>(Arrays.asList(invoiceCode.split(", ")));
                List<DynamicObject> redRecordEntryList = entryIdRecordMap.get(entryId);
                if (ObjectUtils.isEmpty(redRecordEntryList)) {
                    continue;
                }
                for (DynamicObject entry : redRecordEntryList) {
                    inCodesList.remove("");
                    inNosList.remove("");
                    String assinvoiceno = entry.getString("assinvoiceno");
                    String assinvoicecode = entry.getString("assinvoicecode");
                    // The loop walks backwards, so removing index i does not shift the positions
                    // that are still to be visited.
                    for (int i = inNosList.size() - 1; i >= 0; i--) {
                        // A number is removed only if it is non-empty, equals the listed value and
                        // is absent from the other records' number set. An empty assinvoiceno
                        // leaves both lists unchanged.
                        if (!ObjectUtils.isEmpty(assinvoiceno) && assinvoiceno.equals(inNosList.get(i))
                                && (invNoSet == null || !invNoSet.contains(assinvoiceno))) {
                            if (!ObjectUtils.isEmpty(assinvoicecode)) {
                                // When the lists have equal length, the code at the same position
                                // is removed. For example, numbers N1, N2 and codes C1, C2 with
                                // record N2/C2 become N1 and C1.
                                if (inCodesList.size() == inNosList.size()) {
                                    inCodesList.remove(i);
                                } else if (invCodeSet == null || !invCodeSet.contains(assinvoicecode)) {
                                    inCodesList.remove(assinvoicecode);
                                }
                            }
                            // The number is removed after its code, so index i still refers to the
                            // matching position when the paired code is dropped.
                            inNosList.remove(i);
                        }
                    }
                }
                finArEntry.set("e_invoicecode", String.join(", ", inCodesList));
                finArEntry.set("e_invoiceno", String.join(", ", inNosList));
            }
        }
    }

    /**
     * For each bill, collects every non-empty invoice number and code from its entries into sets
     * and writes them, joined by ", ", to the head invoiceno and invoicecode. It then saves the
     * bills in one call.
     */
    private void doArHeadInvNoCode(DynamicObject[] arBills) {
        for (DynamicObject arBill : arBills) {
            DynamicObjectCollection entrys = arBill.getDynamicObjectCollection ("entry");
            Set<String> headNosSet = new HashSet<String>(entrys.size());
            Set<String> headCodesSet = new HashSet<String>(entrys.size());
            for (DynamicObject entry : entrys) {
                String invCode = entry.getString("e_invoicecode");
                String invNo = entry.getString("e_invoiceno");
                List<String> inNosList = new ArrayList(Arrays.asList(invNo.split(", ")));
                List<String> inCodesList = new ArrayList(Arrays.asList(invCode.split(", ")));
                // After splitting, the single "" from an empty entry field is dropped, so empty
                // entries add nothing to the head.
                inCodesList.remove("");
                inNosList.remove("");
                if (!ObjectUtils.isEmpty(inCodesList)) {
                    headCodesSet.addAll(inCodesList);
                }
                if (!ObjectUtils.isEmpty(inNosList)) {
                    headNosSet.addAll(inNosList);
                }
            }
            // HashSet merges duplicates and does not keep entry order. For example, entries "N1,
            // N2" and "N2" give a head holding N1 and N2 once each, in no fixed order.
            arBill.set("invoicecode",String.join(", ",headCodesSet));
            arBill.set("invoiceno", String.join(", ",headNosSet));
        }
        // This single save persists both these head values and the entry changes made by
        // dealWriteOffUnAudit and dealUnAudit on the same objects.
        SaveServiceHelper.save(arBills);
    }
}
