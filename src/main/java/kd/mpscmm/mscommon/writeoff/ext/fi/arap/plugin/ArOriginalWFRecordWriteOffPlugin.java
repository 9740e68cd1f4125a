/*
 * Implements matching and write-off hooks for receivable bills (ar_finarbill) and the invoice
 * requests (sim_original_bill) pushed down from them. Matching only tells the engine which way to
 * trace the BOTP link between the two bill types. After records are produced,
 * afterWfRecordStrategy merges the invoice numbers and codes of core records into the receivable
 * bill entries and header and saves the bills. buildBackSql builds parameterised update statements
 * for core records the write-back rule left at zero. Each record entry becomes one main and one
 * assist VerifyRecordVO, which feed the receivable and invoice-request updates.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.vo.VerifyRecordVO;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * @Description:应收开票（应收单与开票申请单）核销扩展插件，反核销见 ArOriginalUnWFRecordWriteOffPlugin
 * 匹配：BOTP核销类别（HXLB_AR_ORIGINAL_QTY/AMT_BOTP）按应收单与其下推的开票申请单的BOTP关联关系匹配。
 * 核销：核心单据核销类别（QTY_CORE/AMT_CORE）的核销记录，在核销回写规则未回写（回写值均为0）时，由本插件回写
 * 应收单的已开票、已申请开票数量金额及开票申请单的已推送数量金额，并把开票申请单的发票号、发票代码记到应收单上；
 * 冲销的核销记录（e_iswrittenoff）则从应收单上去掉其发票号、发票代码。
 */
public class ArOriginalWFRecordWriteOffPlugin implements IMatchPlugin, IWriteOffPlugin {

    /**
     * Used only for begin, end and size trace lines around the hooks.
     */
    private static final Log logger = LogFactory.getLog(ArOriginalWFRecordWriteOffPlugin.class);

    /**
     * Together with the amount core type further down, this is one of only two types whose records
     * are written back or get invoice numbers copied; getCoreRecords and buildBillInfo both test
     * against this pair.
     */
    private static final Long HXLB_AR_ORIGINAL_VERIFY_QTY_CORE = 1678144407779420160L;

    /**
     * The two BOTP types are reported by getWriteOffTypeIds but never pass getCoreRecords, so they
     * take no part in write-back or invoice copying.
     */
    private static final Long HXLB_AR_ORIGINAL_VERIFY_QTY_BOTP = 1693748335779055616L;

    private static final Long HXLB_AR_ORIGINAL_VERIFY_AMOUNT_BOTP = 1693749472343164928L;

    private static final Long HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE = 1678148494499522560L;

    /**
     * Compared with the number of the bill type configured on each side in botpTrackRelation, and
     * used as the entity loaded in afterWfRecordStrategy.
     */
    private static final String AR_FINARBILL = "ar_finarbill";

    private static final String SIM_ORIGINAL_BILL = "sim_original_bill";

    /**
     * Registers all four types, core and BOTP, with the engine.
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(HXLB_AR_ORIGINAL_VERIFY_QTY_CORE, HXLB_AR_ORIGINAL_VERIFY_QTY_BOTP,
                HXLB_AR_ORIGINAL_VERIFY_AMOUNT_BOTP, HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE);
    }

    /**
     * Only the quantity and amount BOTP match rules are handled here.
     */
    @Override
    public Set<Long> getMachRuleIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_AR_ORIGINAL_QTY_BOTP, WriteOffTypeIdConst.PPGZ_AR_ORIGINAL_AMT_BOTP);
    }

    /**
     * 开票申请单由应收单下推生成：应收单向下追溯开票申请单，开票申请单向上追溯应收单
     */
    @Override
    public String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj) {
        // Either side may resolve to null when its config or bill type is missing; equals on the
        // constants then returns false and the method falls through to TRACK_NONE.
        String srcBill = getBillNumber(srcConfigObj);
        String tgtBill = getBillNumber(tgtConfigObj);
        // A receivable bill as source with an invoice request as target means the target was
        // pushed down from the source, so the link is followed downward.
        if (AR_FINARBILL.equals(srcBill) && SIM_ORIGINAL_BILL.equals(tgtBill)) {
            return TRACK_DOWN;
        }
        if (SIM_ORIGINAL_BILL.equals(srcBill) && AR_FINARBILL.equals(tgtBill)) {
            return TRACK_UP;
        }
        // Any other pair, including two bills of the same type, gets no BOTP tracing.
        return TRACK_NONE;
    }

    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        logger.info("------ArOriginalWFRecordWriteOffPlugin.afterWfRecordStrategy.begin------");
        // Non-core records return early here, so no bill is loaded or saved for them.
        List<DynamicObject> coreRecords = getCoreRecords(records);
        if (coreRecords.isEmpty()) {
            return;
        }
        // 收集应收单及其分录对应的核销记录分录
        Set<Long> finArBillIds = new HashSet<>(8);
        // Keyed by receivable entry id; several record entries for the same receivable entry keep
        // their record order, which matters because disposeFinBillInvoice applies additions and
        // removals in that order.
        Map<Long, List<DynamicObject>> entryIdRecordMap = new HashMap<>(8);
        for (DynamicObject record : coreRecords) {
            for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
                finArBillIds.add(entry.getLong("billid"));
                entryIdRecordMap.computeIfAbsent(entry.getLong("billentryid"), k -> new ArrayList<>(4)).add(entry);
            }
        }
        // Only the header and entry invoice fields plus ids are loaded, which is all
        // disposeFinBillInvoice reads or writes before saving.
        DynamicObject[] finArBills = BusinessDataServiceHelper.load(AR_FINARBILL,
                "id,invoicecode,invoiceno,entry.id,entry.e_invoicecode,entry.e_invoiceno",
                new QFilter[]{new QFilter("id", "in", finArBillIds)});
        disposeFinBillInvoice(finArBills, entryIdRecordMap);
        logger.info("------ArOriginalWFRecordWriteOffPlugin.afterWfRecordStrategy.end------");
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>();
        // Null or empty input yields an empty map, not null.
        if (ObjectUtils.isEmpty(records)) {
            return sqlListMaps;
        }
        // Records whose write-back rule already wrote a non-zero value are dropped, so each
        // record's figures are applied either by the rule or here, not by both.
        List<DynamicObject> requireWriteBackRecordList = getCoreRecords(records).stream()
                .filter(this::isNotWrittenBackByRule).collect(Collectors.toList());
        if (requireWriteBackRecordList.isEmpty()) {
            return sqlListMaps;
        }
        logger.info("ArOriginalWFRecordWriteOffPlugin-准备构建回写sql-records_size：" + requireWriteBackRecordList.size());

        // Main lists carry receivable-side values from the record's main columns; assist lists
        // carry invoice-request values from the ass-prefixed columns. Qty and amount lists stay
        // apart because each core type has its own column order in the statements.
        List<VerifyRecordVO> mainParamByQtyList = new ArrayList<>(8);
        List<VerifyRecordVO> mainParamByAmtList = new ArrayList<>(8);
        List<VerifyRecordVO> asstParamByQtyList = new ArrayList<>(8);
        List<VerifyRecordVO> asstParamByAmtList = new ArrayList<>(8);
        for (DynamicObject recordBill : requireWriteBackRecordList) {
            long verifyTypeId = recordBill.getLong("writeofftypeid.id");
            DynamicObjectCollection recordEntrys = recordBill.getDynamicObjectCollection("entry");
            if (recordEntrys == null || recordEntrys.isEmpty()) {
                continue;
            }
            // An entry whose record type is neither core type would be skipped inside
            // buildBillInfo, but getCoreRecords has already removed such records.
            buildBillInfo(mainParamByQtyList, mainParamByAmtList, asstParamByQtyList, asstParamByAmtList, verifyTypeId, recordEntrys);
        }
        // 应收单开票回写
        Map<String, List<Object[]>> finSql = buildFinSql(mainParamByQtyList, mainParamByAmtList, asstParamByQtyList, asstParamByAmtList);
        // 开票申请单推送回写
        Map<String, List<Object[]>> originalSql = buildOriginalSql(asstParamByQtyList, asstParamByAmtList);
        logger.info("ArOriginalWFRecordWriteOffPlugin-构建回写fin sql完毕，sqlLists_size：" + finSql.size());
        logger.info("ArOriginalWFRecordWriteOffPlugin-构建回写original sql完毕，sqlLists_size：" + originalSql.size());
        // The outer key groups statements by target: fi holds receivable bill updates, taxc holds
        // invoice-request updates; a group is left out when it has no statement.
        if (!finSql.isEmpty()) {
            sqlListMaps.put("fi", finSql);
        }
        if (!originalSql.isEmpty()) {
            sqlListMaps.put("taxc", originalSql);
        }
        return sqlListMaps;
    }

    private List<DynamicObject> getCoreRecords(List<DynamicObject> records) {
        if (records == null || records.isEmpty()) {
            return new ArrayList<>(0);
        }
        // getLong yields a primitive that is boxed to Long for contains, so the lookup compares by
        // value.
        Set<Long> hxlbSet = new HashSet<>(8);
        hxlbSet.add(HXLB_AR_ORIGINAL_VERIFY_QTY_CORE);
        hxlbSet.add(HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE);
        return records.stream().filter(record -> hxlbSet.contains(record.getLong("writeofftypeid.id")))
                .collect(Collectors.toList());
    }

    /**
     * 核销回写规则的回写明细值都为0（或没有回写明细）时，由插件回写
     */
    private boolean isNotWrittenBackByRule(DynamicObject record) {
        // One entry with a non-zero value on either the assist or the main side is enough to treat
        // the whole record as written back by the rule.
        for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
            if (hasWriteBackValue(entry.getString("asswfinfo_tag")) || hasWriteBackValue(entry.getString("mainwfinfo_tag"))) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean hasWriteBackValue(String wfInfoTag) {
        if (StringUtils.isEmpty(wfInfoTag)) {
            return false;
        }
        // The tag is parsed as a JSON map; only its backWriteDetailList array is read.
        Map<String, Object> infoMap = (Map<String, Object>) SerializationUtils.fromJsonString(wfInfoTag, Map.class);
        Object backWriteDetailList = infoMap.get("backWriteDetailList");
        if (backWriteDetailList == null) {
            return false;
        }
        for (Map<String, Object> detail : (List<Map<String, Object>>) backWriteDetailList) {
            Object value = detail.get("value");
            // A value counts as zero only when its string form is exactly "0"; a detail with a
            // null value is ignored.
            if (value != null && !"0".equals(value.toString())) {
                return true;
            }
        }
        return false;
    }

    private void buildBillInfo(List<VerifyRecordVO> mainParamByQtyList, List<VerifyRecordVO> mainParamByAmtList,
                               List<VerifyRecordVO> asstParamByQtyList, List<VerifyRecordVO> asstParamByAmtList,
                               long verifyTypeId, DynamicObjectCollection recordEntrys) {
        for (DynamicObject recordEntry : recordEntrys) {
            long billId = recordEntry.getLong("billid");
            long billEntryId = recordEntry.getLong("billentryid");
            // The main verified quantity is stored on both VOs, because the amount core type uses
            // it for quantity columns on both bills.
            BigDecimal verifyQty = getValue(recordEntry, "verifyqty");

            VerifyRecordVO mainVerifyRecordVO = new VerifyRecordVO();
            mainVerifyRecordVO.setMainId(billId);
            mainVerifyRecordVO.setMainEntryId(billEntryId);
            // Main VOs carry only price-tax totals and quantity; the receivable updates built from
            // them change no tax or net-amount columns.
            mainVerifyRecordVO.setVerifyPriceTaxDiff(getValue(recordEntry, "verifypricetax"));
            mainVerifyRecordVO.setVerifyLocPriceTaxDiff(getValue(recordEntry, "verifylocpricetax"));
            mainVerifyRecordVO.setVerifyMainQtyDiff(verifyQty);

            VerifyRecordVO asstVerifyRecordVO = new VerifyRecordVO();
            asstVerifyRecordVO.setMainId(billId);
            asstVerifyRecordVO.setMainEntryId(billEntryId);
            asstVerifyRecordVO.setAsstId(recordEntry.getLong("assbillid"));
            asstVerifyRecordVO.setAsstEntryId(recordEntry.getLong("assbillentryid"));
            asstVerifyRecordVO.setVerifyTaxDiff(getValue(recordEntry, "assverifytax"));
            asstVerifyRecordVO.setVerifyLocTaxDiff(getValue(recordEntry, "assverifyloctax"));
            asstVerifyRecordVO.setVerifyAmtDiff(getValue(recordEntry, "assverifyamt"));
            asstVerifyRecordVO.setVerifyLocAmtDiff(getValue(recordEntry, "assverifylocamt"));
            // Unlike the main VO, the assist price-tax values come from the assist columns, so
            // invoice-request figures drive the issued-invoice and push columns.
            asstVerifyRecordVO.setVerifyPriceTaxDiff(getValue(recordEntry, "assverifypricetax"));
            asstVerifyRecordVO.setVerifyLocPriceTaxDiff(getValue(recordEntry, "assverifylocpricetax"));
            asstVerifyRecordVO.setVerifyMainQtyDiff(verifyQty);
            asstVerifyRecordVO.setVerifyAsstQtyDiff(getValue(recordEntry, "assverifyqty"));

            // Comparing the Long constant with the primitive unboxes it, so this is a numeric
            // comparison and not a reference check.
            if (HXLB_AR_ORIGINAL_VERIFY_QTY_CORE == verifyTypeId) {
                mainParamByQtyList.add(mainVerifyRecordVO);
                asstParamByQtyList.add(asstVerifyRecordVO);
            } else if (HXLB_AR_ORIGINAL_VERIFY_AMOUNT_CORE == verifyTypeId) {
                mainParamByAmtList.add(mainVerifyRecordVO);
                asstParamByAmtList.add(asstVerifyRecordVO);
            }
        }
    }

    /**
     * Nulls become zero, so no statement receives a null parameter and every row adds or subtracts
     * a definite number.
     */
    private BigDecimal getValue(DynamicObject recordEntry, String key) {
        BigDecimal value = recordEntry.getBigDecimal(key);
        return value == null ? BigDecimal.ZERO : value;
    }

    private Map<String, List<Object[]>> buildFinSql(List<VerifyRecordVO> mainParamByQtyList, List<VerifyRecordVO> mainParamByAmtList,
                                                    List<VerifyRecordVO> asstParamByQtyList, List<VerifyRecordVO> asstParamByAmtList) {
        // Statement text is the map key, so the four branches must keep distinct SQL strings; two
        // identical texts would make the second put replace the first parameter list.
        Map<String, List<Object[]>> sqlLists = new HashMap<>();
        if (!mainParamByQtyList.isEmpty()) {
            List<Object[]> headParams = new ArrayList<>(mainParamByQtyList.size());
            List<Object[]> entryParams = new ArrayList<>(mainParamByQtyList.size());
            for (VerifyRecordVO vo : mainParamByQtyList) {
                // Parameter order follows the SET list: the same price-tax total is added to
                // invoiced and subtracted from uninvoiced, in document and then local currency,
                // then the header id.
                headParams.add(new Object[]{vo.getVerifyPriceTaxDiff(), vo.getVerifyPriceTaxDiff(),
                        vo.getVerifyLocPriceTaxDiff(), vo.getVerifyLocPriceTaxDiff(), vo.getMainId()});
                // For example, verifyqty 2 and verifypricetax 113 give finvoicedqty +2,
                // funinvoicedqty −2, funinvoicedamt −113 and finvoicedamt +113 on the entry, plus
                // the same local figures, matched on fid and fentryid.
                entryParams.add(new Object[]{vo.getVerifyMainQtyDiff(), vo.getVerifyMainQtyDiff(),
                        vo.getVerifyPriceTaxDiff(), vo.getVerifyPriceTaxDiff(),
                        vo.getVerifyLocPriceTaxDiff(), vo.getVerifyLocPriceTaxDiff(), vo.getMainId(), vo.getMainEntryId()});
            }
            sqlLists.put("update t_ar_finarbill_e set finvoicedamt = finvoicedamt + ?,funinvoicedamt = funinvoicedamt - ?,finvoicedlocalamt = finvoicedlocalamt + ?, funinvoicedlocalamt = funinvoicedlocalamt - ? where fid = ?", headParams);
            sqlLists.put("update t_ar_finarbillentry_e set finvoicedqty = finvoicedqty +?,funinvoicedqty =funinvoicedqty - ?, funinvoicedamt = funinvoicedamt - ?,finvoicedamt = finvoicedamt + ?,funinvoicedlocalamt = funinvoicedlocalamt-?, finvoicedlocalamt = finvoicedlocalamt + ? where fid = ? and fentryid = ?", entryParams);
        }
        if (!mainParamByAmtList.isEmpty()) {
            List<Object[]> headParams = new ArrayList<>(mainParamByAmtList.size());
            List<Object[]> entryParams = new ArrayList<>(mainParamByAmtList.size());
            for (VerifyRecordVO vo : mainParamByAmtList) {
                headParams.add(new Object[]{vo.getVerifyPriceTaxDiff(), vo.getVerifyPriceTaxDiff(),
                        vo.getVerifyLocPriceTaxDiff(), vo.getVerifyLocPriceTaxDiff(), vo.getMainId()});
                // Same values as the quantity branch, but this statement lists amount columns
                // before quantity columns, so the array is ordered amounts first.
                entryParams.add(new Object[]{vo.getVerifyPriceTaxDiff(), vo.getVerifyPriceTaxDiff(),
                        vo.getVerifyLocPriceTaxDiff(), vo.getVerifyLocPriceTaxDiff(),
                        vo.getVerifyMainQtyDiff(), vo.getVerifyMainQtyDiff(), vo.getMainId(), vo.getMainEntryId()});
            }
            sqlLists.put("update t_ar_finarbill_e set finvoicedamt = finvoicedamt +?,funinvoicedamt = funinvoicedamt-?, finvoicedlocalamt = finvoicedlocalamt + ? , funinvoicedlocalamt = funinvoicedlocalamt - ? where fid = ?", headParams);
            sqlLists.put("update t_ar_finarbillentry_e set finvoicedamt = finvoicedamt +?, funinvoicedamt = funinvoicedamt -?, funinvoicedlocalamt = funinvoicedlocalamt - ?, finvoicedlocalamt = finvoicedlocalamt + ?, finvoicedqty = finvoicedqty + ?, funinvoicedqty = funinvoicedqty - ? where fid = ? and fentryid = ?", entryParams);
        }
        if (!asstParamByQtyList.isEmpty()) {
            List<Object[]> headParams = new ArrayList<>(asstParamByQtyList.size());
            List<Object[]> entryParams = new ArrayList<>(asstParamByQtyList.size());
            for (VerifyRecordVO vo : asstParamByQtyList) {
                // This header statement sets the local column first, so the local price-tax value
                // comes first here, which is the reverse of the amount branch below.
                headParams.add(new Object[]{vo.getVerifyLocPriceTaxDiff(), vo.getVerifyPriceTaxDiff(), vo.getMainId()});
                // Issued-invoice quantity comes from the assist quantity here, while the amount
                // branch uses the main verified quantity for the same column.
                entryParams.add(new Object[]{vo.getVerifyAsstQtyDiff(), vo.getVerifyAmtDiff(), vo.getVerifyLocAmtDiff(),
                        vo.getVerifyTaxDiff(), vo.getVerifyLocTaxDiff(), vo.getVerifyLocPriceTaxDiff(), vo.getVerifyPriceTaxDiff(),
                        vo.getMainId(), vo.getMainEntryId()});
            }
            sqlLists.put("update t_ar_finarbill_e set fissueinvreclocalamt = fissueinvreclocalamt + ?,fissueinvrecamt = fissueinvrecamt + ? where fid =?", headParams);
            sqlLists.put("update t_ar_finarbillentry_e set fissueinvqty = fissueinvqty +?, fissueinvamt = fissueinvamt + ?,fissueinvlocalamt = fissueinvlocalamt +?, fissueinvtax = fissueinvtax + ?, fissueinvlocaltax = fissueinvlocaltax +?,fissueinvreclocalamt = fissueinvreclocalamt + ?,fissueinvrecamt = fissueinvrecamt +? where fid = ? and fentryid =? ", entryParams);
        }
        if (!asstParamByAmtList.isEmpty()) {
            List<Object[]> headParams = new ArrayList<>(asstParamByAmtList.size());
            List<Object[]> entryParams = new ArrayList<>(asstParamByAmtList.size());
            for (VerifyRecordVO vo : asstParamByAmtList) {
                headParams.add(new Object[]{vo.getVerifyPriceTaxDiff(), vo.getVerifyLocPriceTaxDiff(), vo.getMainId()});
                // The first value feeds fissueinvrecamt and the last value before the ids feeds
                // fissueinvqty, matching this statement's column order.
                entryParams.add(new Object[]{vo.getVerifyPriceTaxDiff(), vo.getVerifyAmtDiff(), vo.getVerifyLocAmtDiff(),
                        vo.getVerifyTaxDiff(), vo.getVerifyLocTaxDiff(), vo.getVerifyLocPriceTaxDiff(), vo.getVerifyMainQtyDiff(),
                        vo.getMainId(), vo.getMainEntryId()});
            }
            sqlLists.put("update t_ar_finarbill_e set fissueinvrecamt = fissueinvrecamt +?, fissueinvreclocalamt = fissueinvreclocalamt + ? where fid = ?", headParams);
            sqlLists.put("update t_ar_finarbillentry_e set fissueinvrecamt = fissueinvrecamt + ?, fissueinvamt = fissueinvamt + ?,fissueinvlocalamt = fissueinvlocalamt +?, fissueinvtax = fissueinvtax + ?, fissueinvlocaltax = fissueinvlocaltax +?,fissueinvreclocalamt = fissueinvreclocalamt + ?,fissueinvqty = fissueinvqty+? where fid = ? and fentryid =? ", entryParams);
        }
        return sqlLists;
    }

    /**
     * Rows are matched by the assist bill and entry ids, so each invoice request entry gets its
     * pushed figures raised and its unpushed figures lowered by the same value.
     */
    private Map<String, List<Object[]>> buildOriginalSql(List<VerifyRecordVO> asstParamByQtyList, List<VerifyRecordVO> asstParamByAmtList) {
        Map<String, List<Object[]>> sqlLists = new HashMap<>();
        if (!asstParamByQtyList.isEmpty()) {
            List<Object[]> headParams = new ArrayList<>(asstParamByQtyList.size());
            List<Object[]> entryParams = new ArrayList<>(asstParamByQtyList.size());
            for (VerifyRecordVO vo : asstParamByQtyList) {
                // Local price-tax comes first because this header statement updates the local
                // pushed amount before the document-currency one.
                headParams.add(new Object[]{vo.getVerifyLocPriceTaxDiff(), vo.getVerifyLocPriceTaxDiff(),
                        vo.getVerifyPriceTaxDiff(), vo.getVerifyPriceTaxDiff(), vo.getAsstId()});
                // For example, assverifyqty 3 gives fpushnum +3 and funpushnum −3 on the matched
                // invoice request entry.
                entryParams.add(new Object[]{vo.getVerifyAsstQtyDiff(), vo.getVerifyAsstQtyDiff(),
                        vo.getVerifyLocPriceTaxDiff(), vo.getVerifyLocPriceTaxDiff(),
                        vo.getVerifyPriceTaxDiff(), vo.getVerifyPriceTaxDiff(), vo.getAsstId(), vo.getAsstEntryId()});
            }
            sqlLists.put("update t_sim_original_bill set fpushlocalamount = fpushlocalamount + ?,funpushlocalamount = funpushlocalamount - ?, fpushamount = fpushamount + ?, funpushamount = funpushamount - ? where fid = ? ", headParams);
            sqlLists.put("update t_sim_original_bill_item set fpushnum = fpushnum +?,funpushnum = funpushnum -?, fpushlocalamt = fpushlocalamt + ?, funpushlocalamt = funpushlocalamt - ?,fpushamt = fpushamt +? , funpushamt = funpushamt - ? where fid = ? and fentryid = ?", entryParams);
        }
        if (!asstParamByAmtList.isEmpty()) {
            List<Object[]> headParams = new ArrayList<>(asstParamByAmtList.size());
            List<Object[]> entryParams = new ArrayList<>(asstParamByAmtList.size());
            for (VerifyRecordVO vo : asstParamByAmtList) {
                headParams.add(new Object[]{vo.getVerifyPriceTaxDiff(), vo.getVerifyPriceTaxDiff(),
                        vo.getVerifyLocPriceTaxDiff(), vo.getVerifyLocPriceTaxDiff(), vo.getAsstId()});
                // Amounts come before quantities here, matching this statement's SET order; the
                // quantity branch above uses the reverse.
                entryParams.add(new Object[]{vo.getVerifyPriceTaxDiff(), vo.getVerifyPriceTaxDiff(),
                        vo.getVerifyLocPriceTaxDiff(), vo.getVerifyLocPriceTaxDiff(),
                        vo.getVerifyAsstQtyDiff(), vo.getVerifyAsstQtyDiff(), vo.getAsstId(), vo.getAsstEntryId()});
            }
            sqlLists.put("update t_sim_original_bill set fpushamount = fpushamount +?,funpushamount = funpushamount - ?, fpushlocalamount = fpushlocalamount + ?, funpushlocalamount = funpushlocalamount - ? where fid = ? ", headParams);
            sqlLists.put("update t_sim_original_bill_item set fpushamt = fpushamt +?,funpushamt = funpushamt - ?, fpushlocalamt = fpushlocalamt + ?, funpushlocalamt = funpushlocalamt - ?, fpushnum = fpushnum + ?, funpushnum = funpushnum -? where fid = ? and fentryid = ?", entryParams);
        }
        return sqlLists;
    }

    /**
     * 应收单分录记上核销记录的发票号与发票代码（冲销记录去掉），再汇总到单据头
     */
    private void disposeFinBillInvoice(DynamicObject[] finArBills, Map<Long, List<DynamicObject>> entryIdRecordMap) {
        // Every loaded bill is rebuilt and saved, including entries with no record entries, which
        // keep their numbers but still feed the header union.
        for (DynamicObject finArBill : finArBills) {
            DynamicObjectCollection finArEntries = finArBill.getDynamicObjectCollection("entry");
            for (DynamicObject finArEntry : finArEntries) {
                List<DynamicObject> recordEntryList = entryIdRecordMap.get(finArEntry.getLong("id"));
                if (ObjectUtils.isEmpty(recordEntryList)) {
                    continue;
                }
                // Working lists are mutable copies, so record entries can add or remove values
                // before they are joined back.
                List<String> inNosList = splitInvoice(finArEntry.getString("e_invoiceno"));
                List<String> inCodesList = splitInvoice(finArEntry.getString("e_invoicecode"));
                for (DynamicObject recordEntry : recordEntryList) {
                    String assinvoiceno = recordEntry.getString("assinvoiceno");
                    String assinvoicecode = recordEntry.getString("assinvoicecode");
                    // For an offset record the number is removed by position and the code by
                    // value; the code is removed only when the number was found, so an unmatched
                    // number leaves both lists unchanged.
                    if (recordEntry.getBoolean("e_iswrittenoff")) {
                        int index = inNosList.indexOf(assinvoiceno);
                        if (StringUtils.isNotEmpty(assinvoiceno) && index >= 0) {
                            if (StringUtils.isNotEmpty(assinvoicecode)) {
                                inCodesList.remove(assinvoicecode);
                            }
                            // index is a primitive int, so this call removes by position rather
                            // than by object.
                            inNosList.remove(index);
                        }
                    } else {
                        // Additions skip values already present, so e.g. entry "001, 002" and a
                        // record with "002" stays "001, 002", while "003" gives "001, 002, 003".
                        if (StringUtils.isNotEmpty(assinvoiceno) && !inNosList.contains(assinvoiceno)) {
                            inNosList.add(assinvoiceno);
                        }
                        // Codes are tested with isNotBlank while numbers use isNotEmpty, so a
                        // whitespace-only code is skipped but a whitespace-only number is kept.
                        if (StringUtils.isNotBlank(assinvoicecode) && !inCodesList.contains(assinvoicecode)) {
                            inCodesList.add(assinvoicecode);
                        }
                    }
                }
                // Joining with ", " matches the separator splitInvoice splits on, so values
                // survive the next load unchanged.
                finArEntry.set("e_invoicecode", String.join(", ", inCodesList));
                finArEntry.set("e_invoiceno", String.join(", ", inNosList));
            }
            // The header is rebuilt from all entries rather than patched, so a number removed from
            // every entry also disappears from the header; the linked sets keep first-seen order
            // and drop duplicates.
            Set<String> headNosSet = new LinkedHashSet<>(finArEntries.size());
            Set<String> headCodesSet = new LinkedHashSet<>(finArEntries.size());
            for (DynamicObject finArEntry : finArEntries) {
                headNosSet.addAll(splitInvoice(finArEntry.getString("e_invoiceno")));
                headCodesSet.addAll(splitInvoice(finArEntry.getString("e_invoicecode")));
            }
            finArBill.set("invoicecode", String.join(", ", headCodesSet));
            finArBill.set("invoiceno", String.join(", ", headNosSet));
        }
        // All bills are saved in one call after every entry and header has been updated.
        SaveServiceHelper.save(finArBills);
    }

    private List<String> splitInvoice(String value) {
        List<String> values = new ArrayList<>(8);
        if (StringUtils.isEmpty(value)) {
            return values;
        }
        // Splitting uses the exact ", " separator; a value joined with another separator stays as
        // one item. Arrays.asList is copied into an ArrayList, so the result supports add and
        // remove.
        values.addAll(Arrays.asList(value.split(", ")));
        // Drops empty pieces left by leading or doubled separators.
        values.removeIf(StringUtils::isEmpty);
        return values;
    }

    /**
     * 核销类别单据配置对应的单据标识
     */
    private String getBillNumber(DynamicObject billConfigObj) {
        if (billConfigObj == null) {
            return null;
        }
        // A config without a bill type resolves to null, which botpTrackRelation treats as no
        // match.
        DynamicObject billType = billConfigObj.getDynamicObject("writeoffbilltype");
        return billType == null ? null : billType.getString("number");
    }
}
