/*
 * Extends the receivable adjustment write-off. After the write-off strategy builds the record
 * bills, it computes what each entry verifies on the receivable bill and on the adjustment bill,
 * settles tail differences, stores the differences, updates both bills' confirmed and unconfirmed
 * figures by SQL, and pushes new adjustment bills for nonzero amount differences.
 * afterWfRecordStrategy drives the whole path, and its fill step must run first because
 * fillMainVerifyRecord and fillAsstVerifyRecord fill the two instance lists of entry ids that the
 * stored-record queries and the tail-difference methods read. Running totals per bill entry live
 * in VerifyRecordParam maps, and DisposeParam rows carry per-entry deltas into batched updates.
 * autoPushRevBill then converts, edits and saves the new bills, and may submit and audit them,
 * deleting them again if submit or audit fails.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.BOTPHelper;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.BookDateHelper;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.OperationHelper;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.UnitConvertHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 应收调差核销单据核销扩展
 * 1.核销单据策略生成过程后扩展,填充核销产生的差异到核销记录单
 * 2.回写应收单与调差单的核销数据，并按差额自动生成调差单
 */
public class ArRevVerifyWriteOffPlugin implements IWriteOffPlugin {
    private static final Log logger = LogFactory.getLog(ArRevVerifyWriteOffPlugin.class);
    /**
     * Receivable bill entry ids whose write-off in this batch is partial. fillMainVerifyRecord
     * adds them; the stored-record query and disposeMainTailDifference read them. Ids are only
     * ever added and nothing in this class clears the list, so ids collect across every call on
     * one instance.
     */
    private final List<Long> needDisTailDiffMainBillEntryIds = new ArrayList<>(8);
    /**
     * Adjustment bill entry ids with a partial write-off. fillAsstVerifyRecord fills it and the
     * adjustment-side query and disposeAsstTailDifference read it. Like the receivable list, it is
     * only appended to.
     */
    private final List<Long> needDisTailDiffAsstBillEntryIds = new ArrayList<>(8);
    /**
     * 应收调差按数量核销
     */
    private static final long HXLB_AR_REV_VERIFY_QTY = 1566715159244716032L;
    /**
     * 应收调差按金额核销
     */
    private static final long HXLB_AR_REV_VERIFY_AMOUNT = 1569651463666271232L;
    /**
     * 核销模式：
     * 1   :  自动核销
     * 2、3 :  手工核销
     */
    private String wfMode;

    /**
     * Stores the mode that beforeWfRecordGenerate maps to the record bill's verifytype; the setter
     * below can replace it later.
     */
    public ArRevVerifyWriteOffPlugin(String wfMode) {
        this.wfMode = wfMode;
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // These two ids are the only type ids the other methods test. Any type id other than the
        // quantity one is handled by the amount branches throughout the class.
        return CommonUtils.getIdSet(HXLB_AR_REV_VERIFY_QTY, HXLB_AR_REV_VERIFY_AMOUNT);
    }

    /**
     * Modes "2" and "3" both mark the record as manual and "1" marks it auto. Any other value,
     * including null, leaves verifytype as it was.
     */
    @Override
    public void beforeWfRecordGenerate(DynamicObject recordBill) {
        //1:自动; 2、3:手工的
        if ("2".equals(wfMode)) {
            recordBill.set("verifytype", "manual");
        } else if ("3".equals(wfMode)) {
            recordBill.set("verifytype", "manual");
        } else if ("1".equals(wfMode)) {
            recordBill.set("verifytype", "auto");
        }
    }

    /**
     * Runs three passes over the same records. First, each entry's verify values are computed from
     * its own bill data. Then stored verify records are queried and summed per bill entry so that
     * partial write-offs can absorb tail differences. Finally the record bills are saved, and the
     * bill tables and new adjustment bills are written from the adjusted values.
     */
    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        logger.info("ArRevVerifyWriteOffPlugin.afterWfRecordStrategy start");
        BookDateHelper.setVerifyDate(records, true);
        // The first pass must finish for every entry before the queries below, because it decides
        // which entry ids go into the two instance lists those queries filter on.
        for (DynamicObject record : records) {
            long verifyTypeId = record.getLong("writeofftypeid.id");
            DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : recordEntry) {
                // The receivable side is filled before the adjustment side, but the two write
                // separate field sets on the same entry, so their order does not change the
                // results.
                fillMainVerifyRecord(entry, verifyTypeId);
                fillAsstVerifyRecord(entry, verifyTypeId);
            }
        }
        // Reads the verify fields of stored write-off record entries for each partially verified
        // receivable entry. These rows are the amounts verified earlier, which the tail-difference
        // step subtracts from the bill totals.
        DynamicObjectCollection mainVerifyInfo = QueryServiceHelper.query("ar_revcrm_verifyrecord",
                String.join(",", getMainSelectors()),
                new QFilter[]{new QFilter("entry.billentryid", "in", needDisTailDiffMainBillEntryIds)});
        // Same query for the adjustment side, filtered on the adjustment entry ids and selecting
        // the ass-prefixed verify fields.
        DynamicObjectCollection asstVerifyInfo = QueryServiceHelper.query("ar_revcrm_verifyrecord",
                String.join(",", getAsstSelectors()),
                new QFilter[]{new QFilter("entry.assbillentryid", "in", needDisTailDiffAsstBillEntryIds)});
        // Collapses the rows into one running total per entry id. The second pass mutates these
        // maps further as it walks the entries.
        Map<Long, VerifyRecordParam> mainEntryIdToVerifyFieldTotal = buildMainVerifyFieldTotalMap(mainVerifyInfo);
        Map<Long, VerifyRecordParam> asstEntryIdToVerifyFieldTotal = buildAsstVerifyFieldTotalMap(asstVerifyInfo);
        // Quantity and amount write-offs update different columns, so each bill side keeps two
        // lists.
        List<DisposeParam> disMainParamByQtyList = new ArrayList<>(8);
        List<DisposeParam> disMainParamByAmtList = new ArrayList<>(8);
        List<DisposeParam> disAsstParamByQtyList = new ArrayList<>(8);
        List<DisposeParam> disAsstParamByAmtList = new ArrayList<>(8);
        // The second pass walks the entries in the same order as the first, so entries of one bill
        // entry consume the running totals in record order.
        for (DynamicObject record : records) {
            long verifyTypeId = record.getLong("writeofftypeid.id");
            DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : recordEntry) {
                // Tail differences are settled before the dispose parameters and differences are
                // built, so the SQL deltas and the stored differences both use the adjusted
                // values.
                disposeMainTailDifference(mainEntryIdToVerifyFieldTotal, entry, verifyTypeId);
                disposeAsstTailDifference(asstEntryIdToVerifyFieldTotal, entry, verifyTypeId);
                buildDisMainBillParam(disMainParamByQtyList, disMainParamByAmtList, entry, verifyTypeId);
                buildDisAsstBillParam(disAsstParamByQtyList, disAsstParamByAmtList, entry, verifyTypeId);
                fillVerifyRecordDifference(entry); //核销记录的差异填充
            }
        }
        // Saves the filled record bills before touching the bill tables. autoPushRevBill later
        // reads verifydiffamt from these same in-memory objects and saves them again after writing
        // the new bill numbers.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        // Receivable rows are updated first, then adjustment rows, both only after the save above
        // has returned.
        disposeMainBill(disMainParamByQtyList, disMainParamByAmtList);
        disposeAsstBill(disAsstParamByQtyList, disAsstParamByAmtList);
        //差额自动生成应收调差单
        autoPushRevBill(records);
    }

    /**
     * Pushes the source adjustment bills that have an entry with a nonzero amount difference. It
     * then splits and rewrites the result into one new bill per record and receivable bill pair.
     */
    private void autoPushRevBill(List<DynamicObject> records) {
        logger.info("ArRevVerifyWriteOffPlugin.autoPushRevBill start");
        // Read once up front. After the save it decides how far each new bill is taken: "save"
        // stops there, "submit" stops after submit, and any other value also audits.
        String generateRevBillStatus = getGenerateRevBillStatus();//save：保存；submit：提交；其他：审核；
        // Source adjustment bill ids to push. An id is added once per qualifying entry, so it can
        // appear more than once.
        List<Long> needPushRevBillIds = new ArrayList<>(8);
        // Keys of entries whose amount difference is nonzero, built by concatenating the
        // receivable entry id and the adjustment entry id as strings; for example, 101 and 202
        // give "101202". The loop below rebuilds the same concatenation to pick entries.
        List<String> needPushRevBillKey = new ArrayList<>(8);
        for (DynamicObject record : records) {
            DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : recordEntry) {
                //过滤金额差为0的分录
                if (entry.getBigDecimal("verifydiffamt").compareTo(BigDecimal.ZERO) != 0) {
                    Long assbillid = entry.getLong("assbillid");
                    needPushRevBillIds.add(assbillid);
                    needPushRevBillKey.add(entry.getLong("billentryid") + "" + entry.getLong("assbillentryid"));
                }
            }
        }
        // With no nonzero differences, nothing is pushed and this method touches neither the
        // record bills nor any adjustment bill.
        if (needPushRevBillIds.size() > 0) {
            logger.info("ArRevVerifyWriteOffPlugin.autoPushRevBill:needPushRevBillIds.size > 0");
            List<DynamicObject> trgBills = new ArrayList<>(needPushRevBillIds.size());
            List<DynamicObject> needSaveTrgBills = new ArrayList<>(needPushRevBillIds.size());
            // Converts the listed adjustment bills into new bills of the same entity using the
            // conversion rule id given here. The code treats a non-null "convertResult" entry as a
            // failure and otherwise reads the converted bills from "trgBills".
            Map<String, Object> resultMap = BOTPHelper.push4Result("ar_revcfmbill", "ar_revcfmbill",
                    "1634679300408203264", needPushRevBillIds);
            Object convertResult = resultMap.get("convertResult");
            // A conversion failure aborts this step with a business exception carrying the
            // conversion message, before any adjustment bill is saved.
            if (convertResult != null) {
                ConvertOperationResult result = (ConvertOperationResult) convertResult;
                ErrorCode ec = new ErrorCode("botp", result.getMessage());
                throw new KDBizException(ec);
            }
            trgBills = (List<DynamicObject>) resultMap.get("trgBills");
            // Indexes the converted bills by their source adjustment bill id. Collectors.toMap
            // throws IllegalStateException if two converted bills share one source id, so one
            // converted bill per source bill is expected.
            Map<Long, DynamicObject> srcIdToRevBillMap = trgBills.stream().collect(Collectors.toMap(trgBill -> trgBill.getLong("sourcebillid"), trgBill -> trgBill));
            Map<String, DynamicObject> uniqueIdToRevBillMap = new HashMap<>(8);
            for (DynamicObject record : records) {
                // The record's creation time becomes the new bill's business date in
                // repairRevCfmBill.
                Date verifyDate = record.getDate("createtime");
                DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
                // Groups the record's entries by receivable bill id and adjustment bill id,
                // concatenated as a string, so each pair gets its own new adjustment bill copy.
                Map<String, List<DynamicObject>> idToEntryMap = entrys.stream().collect(Collectors.groupingBy(e -> e.getLong("billid") + "" + e.getLong("assbillid")));
                for (Map.Entry<String, List<DynamicObject>> row : idToEntryMap.entrySet()) {
                    List<DynamicObject> recordEntrys = row.getValue();
                    Long revBillId = recordEntrys.get(0).getLong("assbillid");//调差单id
                    Long mainBillId = recordEntrys.get(0).getLong("billid");  //应收单id
                    // Adjustment entry ids in this pair whose difference is nonzero. Only target
                    // entries that came from these ids are kept.
                    List<Long> assbillentryids = new ArrayList<>(8);
                    for (DynamicObject recordEntry : recordEntrys) {
                        String key = recordEntry.getLong("billentryid") + "" + recordEntry.getLong("assbillentryid");
                        if (needPushRevBillKey.contains(key)) {//过滤生成调差单的entry分录id
                            assbillentryids.add(recordEntry.getLong("assbillentryid"));
                        }
                    }
                    // The converted bill is looked up by the group's adjustment bill id. A pair
                    // whose adjustment bill produced no converted bill is skipped.
                    DynamicObject trgBill = srcIdToRevBillMap.get(revBillId);
                    if (!ObjectUtils.isEmpty(trgBill)) {
                        // Each pair works on its own clone, so one converted bill can be cut down
                        // differently for several records or receivable bills without the edits
                        // affecting one another.
                        CloneUtils clone = new CloneUtils(false, true);
                        DynamicObject trgBillCopy = (DynamicObject) clone.clone(trgBill);
                        DynamicObjectCollection trgBillEntrys = trgBillCopy.getDynamicObjectCollection("entry");
                        // Removes entries through the iterator while walking the collection. A
                        // target entry stays only when its source adjustment entry is among this
                        // pair's nonzero-difference entries.
                        Iterator<DynamicObject> entryIterator = trgBillEntrys.iterator();
                        while (entryIterator.hasNext()) {
                            DynamicObject entry = entryIterator.next();
                            Long srcBillEntryId = entry.getLong("e_sourcebillentryid");//调差单分录id
                            if (!assbillentryids.contains(srcBillEntryId)) {
                                entryIterator.remove();
                            }
                        }
                        // A copy left with no entries is neither saved nor given a map key.
                        if (trgBillEntrys.size() > 0) {
                            repairRevCfmBill(trgBillCopy, recordEntrys, verifyDate);
                            needSaveTrgBills.add(trgBillCopy);
                            uniqueIdToRevBillMap.put(record.getString("id") + mainBillId.toString() + revBillId.toString(), trgBillCopy);//核销记录单id+应收单id+调差单id=>目标单
                        }
                    }
                }
            }
            logger.info("ArRevVerifyWriteOffPlugin.autoPushRevBill:needSaveTrgBills.size:" + needSaveTrgBills.size());
            // Generates one fresh id per kept copy and sets it before the save, so copies cloned
            // from the same converted bill are saved as separate bills; each copy also gets
            // billsrctype "9".
            long[] revcfmGenIds = ID.genLongIds(needSaveTrgBills.size());
            int i = 0;
            for (DynamicObject trgbill : needSaveTrgBills) {
                trgbill.set("id", revcfmGenIds[i]);
                trgbill.set("billsrctype", "9");
                i++;
            }
            logger.info("ArRevVerifyWriteOffPlugin.autoPushRevBill:generateRevBillStatus:" + generateRevBillStatus);
            // The same option object is passed to save, submit, audit and the compensating delete.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("WF", "false");
            option.setVariableValue("mutex_writeback", "false");
            // Saves all copies in one operation. assertResult is called on each operation result
            // before the next step uses that result's ids.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                    "ar_revcfmbill",
                    needSaveTrgBills.toArray(new DynamicObject[0]),
                    option);
            OperationHelper.assertResult(saveResult);
            // Reloads id and billno for the saved ids, so the numbers written back to the records
            // are the ones stored on the new bills.
            DynamicObject[] revCfmAdjusts = BusinessDataServiceHelper.load("ar_revcfmbill", "id,billno", new QFilter[]{new QFilter("id", "in", saveResult.getSuccessPkIds())});
            Map<Long, String> revCfmIdToBillNoMap = Arrays.stream(revCfmAdjusts).collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("billno")));
            writeBackRevBillNo(records, uniqueIdToRevBillMap, revCfmIdToBillNoMap);//回写:核销记录单entry->revbillno\revbillid
            // With "save", the new bills stay saved and the method returns without submitting
            // them.
            if ("save".equals(generateRevBillStatus)) {
                return;
            }
            // Submit, and also audit unless the setting is "submit", run inside one try block.
            // Audit receives only the ids that submit reports as successful.
            try {
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
                        "ar_revcfmbill",
                        saveResult.getSuccessPkIds().toArray(),
                        option);
                OperationHelper.assertResult(submitResult);
                if (!"submit".equals(generateRevBillStatus)) {
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
                            "ar_revcfmbill",
                            submitResult.getSuccessPkIds().toArray(),
                            option);
                    OperationHelper.assertResult(auditResult);
                }
            } catch (Exception e) {
                // If submit or audit throws, the bills saved above are removed with the nocheckdel
                // operation and the original exception is rethrown to the caller.
                OperationResult deleteResult = OperationServiceHelper.executeOperate("nocheckdel",
                        "ar_revcfmbill",
                        saveResult.getSuccessPkIds().toArray(),
                        option);
                OperationHelper.assertResult(deleteResult);
                throw e;
            }
        }
    }

    /**
     * 获取需要提交的调差单id
     * 排除表头确认比例绝对值大于100的调差单
     */
    private List<Object> getNeedSubmitPks(List<DynamicObject> needSaveTrgBills, OperationResult saveResult) {
        Set<Long> errIds = new HashSet<>(8);
        for (DynamicObject needSaveTrgBill : needSaveTrgBills) {
            BigDecimal confirmrate = needSaveTrgBill.getBigDecimal("confirmrate");
            if (confirmrate.abs().compareTo(new BigDecimal("100")) > 0) {
                errIds.add(needSaveTrgBill.getLong("id"));
            }
        }
        List<Object> saveSuccessPkIds = saveResult.getSuccessPkIds();
        Iterator<Object> iterator = saveSuccessPkIds.iterator();
        while (iterator.hasNext()) {
            Long id = (Long) iterator.next();
            if (errIds.contains(id)) {
                iterator.remove();
            }
        }
        return saveSuccessPkIds;
    }

    /**
     * 回写核销记录单，调差单字段
     */
    private void writeBackRevBillNo(List<DynamicObject> records, Map<String, DynamicObject> uniqueIdToRevBillMap, Map<Long, String> revCfmIdToBillNoMap) {
        // Only entries with a nonzero amount difference are written, matching the entries
        // autoPushRevBill chose. The key is the record id, receivable bill id and adjustment bill
        // id concatenated as strings, the same form used when the map was filled.
        for (DynamicObject record : records) {
            DynamicObjectCollection recordEntry = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : recordEntry) {
                if (entry.getBigDecimal("verifydiffamt").compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                String key = record.getString("id") + entry.getString("billid") + entry.getString("assbillid");
                DynamicObject revBill = uniqueIdToRevBillMap.get(key);
                // Each nonzero-difference entry is expected to have a map entry. The id is the one
                // assigned before the save, and the bill number comes from the reloaded bills.
                Long id = revBill.getLong("id");
                entry.set("revbillid", id);
                entry.set("revbillno", revCfmIdToBillNoMap.get(id));
            }
        }     // 保存核销记录单
        // Saves the records a second time so that the written revbillid and revbillno are stored.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * Returns the latest of the entry's two dates and the running targetDate. targetDate starts
     * empty and is carried from call to call; for example, entry dates of the 3rd and 5th with a
     * running 4th give the 5th. Both entry dates must be set, because after is called on them.
     */
    private Date getMaxDate(DynamicObject entry, String mainDateKey, String assDateKey, Date targetDate) {
        Date mainDate = entry.getDate(mainDateKey);
        Date assDate = entry.getDate(assDateKey);
        Date tempDate = mainDate.after(assDate) ? mainDate : assDate;
        if (ObjectUtils.isEmpty(targetDate)) {
            targetDate = tempDate;
        } else {
            targetDate = targetDate.after(tempDate) ? targetDate : tempDate;
        }
        return targetDate;
    }

    /**
     * 维护应收调差单
     */
    private void repairRevCfmBill(DynamicObject trgBillCopy, List<DynamicObject> recordEntrys, Date verifyDate) {
        // exratedate stays null when no record entry matches any target entry, and getExchangeRate
        // then falls back to the current date.
        Date exratedate = null;
        // Header totals are rebuilt from the kept entries only, since autoPushRevBill has already
        // removed the other entries from the copy.
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal localamt = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxlocalamt = BigDecimal.ZERO;
        BigDecimal pricetaxtotal = BigDecimal.ZERO;
        BigDecimal pricetaxtotalbase = BigDecimal.ZERO;
        BigDecimal confirmamt = BigDecimal.ZERO;
        BigDecimal confirmlocamt = BigDecimal.ZERO;
        BigDecimal unverifyamt = BigDecimal.ZERO;
        DynamicObjectCollection trgBillEntrys = trgBillCopy.getDynamicObjectCollection("entry");
        // For each kept target entry, the differences of the matching record entries are added
        // onto the confirm amount, tax and price-with-tax that the conversion filled. A target
        // entry matched by two record entries therefore gets both differences.
        for (DynamicObject trgBillEntry : trgBillEntrys) {
            for (DynamicObject entry : recordEntrys) {
                if (trgBillEntry.getLong("e_sourcebillentryid") == entry.getLong("assbillentryid")) {
                    trgBillEntry.set("e_confirmamt", trgBillEntry.getBigDecimal("e_confirmamt").add(entry.getBigDecimal("verifydiffamt")));
                    trgBillEntry.set("e_confirmtax", trgBillEntry.getBigDecimal("e_confirmtax").add(entry.getBigDecimal("verifydifftax")));
                    trgBillEntry.set("e_cfmpricetax", trgBillEntry.getBigDecimal("e_cfmpricetax").add(entry.getBigDecimal("verifydiffpricetax")));
                    exratedate = getMaxDate(entry, "exratedate", "assexratedate", exratedate);
                }
            }
            BigDecimal e_confirmamt = trgBillEntry.getBigDecimal("e_confirmamt");
            BigDecimal e_amount = trgBillEntry.getBigDecimal("e_amount");
            amount = amount.add(e_amount);
            localamt = localamt.add(trgBillEntry.getBigDecimal("e_localamt"));
            tax = tax.add(trgBillEntry.getBigDecimal("e_tax"));
            taxlocalamt = taxlocalamt.add(trgBillEntry.getBigDecimal("e_taxlocalamt"));
            pricetaxtotal = pricetaxtotal.add(trgBillEntry.getBigDecimal("e_pricetaxtotal"));
            pricetaxtotalbase = pricetaxtotalbase.add(trgBillEntry.getBigDecimal("e_pricetaxtotalbase"));
            confirmamt = confirmamt.add(e_confirmamt);
            // The unverified amount is summed from the same confirm amounts, so the header
            // confirmamt and unverifyamt end up equal.
            unverifyamt = unverifyamt.add(e_confirmamt);
            // Confirm rate is confirm amount times 100 divided by amount, at two decimals,
            // HALF_UP; for example, 1 over 300 gives 0.33. A result that rounds to zero, such as
            // 0.01 over 1000, becomes 0.01, and a zero amount gives 100 instead of dividing by
            // zero.
            if (e_amount.compareTo(BigDecimal.ZERO) == 0) {
                trgBillEntry.set("e_confirmrate", new BigDecimal("100"));
            } else {
                BigDecimal confirmRate = e_confirmamt.multiply(BigDecimal.valueOf(100)).divide(e_amount, 2, RoundingMode.HALF_UP);
                confirmRate = confirmRate.compareTo(BigDecimal.ZERO) == 0 ? new BigDecimal("0.01") : confirmRate;
                trgBillEntry.set("e_confirmrate", confirmRate);
            }
            // The new bill carries only an amount difference. Every quantity field is therefore
            // zeroed, the full confirm amount is marked as unverified and received, and nothing is
            // marked verified or unreceived.
            trgBillEntry.set("e_quantity", BigDecimal.ZERO);
            trgBillEntry.set("e_baseunitqty", BigDecimal.ZERO);
            trgBillEntry.set("e_confirmqty", BigDecimal.ZERO);
            trgBillEntry.set("e_confirmbaseqty", BigDecimal.ZERO);
            trgBillEntry.set("e_unverifyamt", e_confirmamt);
            trgBillEntry.set("e_verifiedamt", BigDecimal.ZERO);
            trgBillEntry.set("e_verifybaseqty", BigDecimal.ZERO);
            trgBillEntry.set("e_unverifybaseqty", BigDecimal.ZERO);
            trgBillEntry.set("e_unrecqty", BigDecimal.ZERO);
            trgBillEntry.set("e_unrecbaseqty", BigDecimal.ZERO);
            trgBillEntry.set("e_recqty", BigDecimal.ZERO);
            trgBillEntry.set("e_recbaseqty", BigDecimal.ZERO);
            trgBillEntry.set("e_recamt", e_confirmamt);
            trgBillEntry.set("e_unrecamt", BigDecimal.ZERO);
        }
        Long currencyId = trgBillCopy.getLong("currency.id");//币别
        Long basecurrencyId = trgBillCopy.getLong("basecurrency.id");//本位币
        int localPrecision = trgBillCopy.getInt("basecurrency.amtprecision");
        Long exratetableId = trgBillCopy.getLong("exratetable.id");
        String quotation = trgBillCopy.getString("quotation");
        //获取汇率
        BigDecimal exchangeRate = getExchangeRate(exratetableId, currencyId, basecurrencyId, quotation, exratedate);
        if (ObjectUtils.isEmpty(exchangeRate)) {
            exchangeRate = trgBillCopy.getBigDecimal("exchangerate");
        }
        // Local confirm amounts are recomputed only when a rate is available, and confirmlocamt
        // stays zero otherwise. With quotation "1" the amount is divided by the rate, otherwise
        // multiplied, both rounded HALF_UP to the base precision; for example, 100 multiplied at
        // rate 7 gives 700.00.
        if (!ObjectUtils.isEmpty(exchangeRate)) {
            for (DynamicObject trgBillEntry : trgBillEntrys) {
                BigDecimal e_confirmlocamt, e_confirmloctax;
                if ("1".equals(quotation)) {
                    e_confirmlocamt = trgBillEntry.getBigDecimal("e_confirmamt").divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                    e_confirmloctax = trgBillEntry.getBigDecimal("e_confirmtax").divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
                } else {
                    e_confirmlocamt = trgBillEntry.getBigDecimal("e_confirmamt").multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                    e_confirmloctax = trgBillEntry.getBigDecimal("e_confirmtax").multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
                }
                trgBillEntry.set("e_confirmlocamt", e_confirmlocamt);
                trgBillEntry.set("e_confirmloctax", e_confirmloctax);
                // Local price-with-tax is the rounded local amount plus the rounded local tax, not
                // a separate conversion.
                trgBillEntry.set("e_cfmpricetaxbase", e_confirmlocamt.add(e_confirmloctax));
                confirmlocamt = confirmlocamt.add(e_confirmlocamt);
            }
        }
        trgBillCopy.set("exchangerate", exchangeRate);          // 汇率
        trgBillCopy.set("exratedate", exratedate);      // 汇率日期
        trgBillCopy.set("amount", amount);      // 金额
        trgBillCopy.set("localamt", localamt);  // 本位币金额
        trgBillCopy.set("tax", tax);// 税额
        trgBillCopy.set("taxlocamt", taxlocalamt);//税额本位币
        trgBillCopy.set("pricetaxtotal", pricetaxtotal);//含税金额（价税合计 ）
        trgBillCopy.set("pricetaxtotalbase", pricetaxtotalbase);//含税金额 本位币
        trgBillCopy.set("confirmamt", confirmamt);        //已确认金额
        trgBillCopy.set("confirmlocamt", confirmlocamt);    //已确认金额 本位币
        trgBillCopy.set("unverifyamt", unverifyamt);        //未核销金额
        // The header confirm rate follows the same rules as the entry rate, applied to the summed
        // amounts.
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            trgBillCopy.set("confirmrate", new BigDecimal("100"));
        } else {
            BigDecimal confirmRate = confirmamt.multiply(BigDecimal.valueOf(100)).divide(amount, 2, RoundingMode.HALF_UP);
            confirmRate = confirmRate.compareTo(BigDecimal.ZERO) == 0 ? new BigDecimal("0.01") : confirmRate;
            trgBillCopy.set("confirmrate", confirmRate);
        }
        trgBillCopy.set("bizdate", verifyDate);// 业务日期
    }

    /**
     * 回写调差单：
     * 1 按数量：recqty、unrecqty、recamt、unrecamt
     * 2 按金额：recqty、unrecqty、recbaseqty、unrecbaseqty
     */
    private void disposeAsstBill(List<DisposeParam> disAstParamByQtyList, List<DisposeParam> disAstParamByAmtList) {
        // Applies each entry's adjustment-side delta directly to t_ar_revcfmbillentry in batched
        // updates on the "fi" route, matching rows by entry id and bill id. Quantity write-offs
        // move received quantity and amount; amount write-offs move received quantity and base
        // quantity. The updates are relative, so each run adds its deltas again.
        logger.info("ArRevVerifyWriteOffPlugin.disposeAsstBill start");
        if (disAstParamByQtyList.size() > 0) {
            List<Object[]> sqlParams = new ArrayList<>(disAstParamByQtyList.size());
            for (DisposeParam disposeParam : disAstParamByQtyList) {
                // Parameter order follows the placeholders. Each value appears twice, once added
                // to the received column and once subtracted from the unreceived column, followed
                // by the entry id and then the bill id.
                Object[] param = new Object[6];
                param[0] = disposeParam.verifyQty;
                param[1] = disposeParam.verifyQty;
                param[2] = disposeParam.verifyAmt;
                param[3] = disposeParam.verifyAmt;
                param[4] = disposeParam.entryId;
                param[5] = disposeParam.id;
                sqlParams.add(param);
            }
            String disposeSql = "update t_ar_revcfmbillentry set frecqty =frecqty + ?,funrecqty = funrecqty - ?,frecamt = frecamt + ?, funrecamt = funrecamt - ? " +
                    "where fentryid =? and fid =?";
            DB.executeBatch(new DBRoute("fi"), disposeSql, sqlParams);
        }
        if (disAstParamByAmtList.size() > 0) {
            List<Object[]> sqlParams = new ArrayList<>(disAstParamByAmtList.size());
            for (DisposeParam disposeParam : disAstParamByAmtList) {
                // Same layout for amount write-offs, with the base quantity delta in place of the
                // amount.
                Object[] param = new Object[6];
                param[0] = disposeParam.verifyQty;
                param[1] = disposeParam.verifyQty;
                param[2] = disposeParam.verifyBaseQty;
                param[3] = disposeParam.verifyBaseQty;
                param[4] = disposeParam.entryId;
                param[5] = disposeParam.id;
                sqlParams.add(param);
            }
            String disposeSql = "update t_ar_revcfmbillentry set frecqty =frecqty + ?,funrecqty = funrecqty - ?,frecbaseqty = frecbaseqty + ?, funrecbaseqty = funrecbaseqty - ? " +
                    "where fentryid =? and fid =?";
            DB.executeBatch(new DBRoute("fi"), disposeSql, sqlParams);
        }
    }

    /**
     * 回写应收单：按数量或按金额更新已确认、未确认的数量与金额
     */
    private void disposeMainBill(List<DisposeParam> disMainParamByQtyList, List<DisposeParam> disMainParamByAmtList) {
        // Receivable-side counterpart on t_ar_finarbillentry. Confirmed columns increase and
        // unconfirmed columns decrease by the same delta: quantity and amount for quantity
        // write-offs, quantity and base quantity for amount write-offs.
        logger.info("ArRevVerifyWriteOffPlugin.disposeMainBill start");
        if (disMainParamByQtyList.size() > 0) {
            List<Object[]> sqlParams = new ArrayList<>(disMainParamByQtyList.size());
            for (DisposeParam disposeParam : disMainParamByQtyList) {
                // For example, verifyQty 2 and verifyAmt 40.01 add 2 and 40.01 to the confirmed
                // columns of that entry row and take the same values off its unconfirmed columns.
                Object[] param = new Object[6];
                param[0] = disposeParam.verifyQty;
                param[1] = disposeParam.verifyQty;
                param[2] = disposeParam.verifyAmt;
                param[3] = disposeParam.verifyAmt;
                param[4] = disposeParam.entryId;
                param[5] = disposeParam.id;
                sqlParams.add(param);
            }
            String disposeSql = "update t_ar_finarbillentry set fconfirmedqty =fconfirmedqty + ?,funconfirmqty = funconfirmqty - ?,fconfirmedamt = fconfirmedamt + ?, funconfirmamt = funconfirmamt - ? " +
                    "where fentryid =? and fid = ?";
            DB.executeBatch(new DBRoute("fi"), disposeSql, sqlParams);
        }
        if (disMainParamByAmtList.size() > 0) {
            List<Object[]> sqlParams = new ArrayList<>(disMainParamByAmtList.size());
            for (DisposeParam disposeParam : disMainParamByAmtList) {
                Object[] param = new Object[6];
                param[0] = disposeParam.verifyQty;
                param[1] = disposeParam.verifyQty;
                param[2] = disposeParam.verifyBaseQty;
                param[3] = disposeParam.verifyBaseQty;
                param[4] = disposeParam.entryId;
                param[5] = disposeParam.id;
                sqlParams.add(param);
            }
            String disposeSql = "update t_ar_finarbillentry set fconfirmedqty =fconfirmedqty + ?,funconfirmqty = funconfirmqty - ?,fconfirmedbaseqty = fconfirmedbaseqty + ?, funconfirmbaseqty = funconfirmbaseqty - ? " +
                    "where fentryid =? and fid = ?";
            DB.executeBatch(new DBRoute("fi"), disposeSql, sqlParams);
        }
    }

    /**
     * 为应收单构建回写数据
     */
    private void buildDisMainBillParam(List<DisposeParam> disMainParamByQtyList,
                                       List<DisposeParam> disMainParamByAmtList,
                                       DynamicObject entry,
                                       long verifyTypeId) {
        // Takes the receivable-side verify values after tail differences were settled, because
        // afterWfRecordStrategy calls this after disposeMainTailDifference for the same entry.
        DisposeParam disposeParam = new DisposeParam();
        disposeParam.id = entry.getLong("billid");
        disposeParam.entryId = entry.getLong("billentryid");
        disposeParam.verifyAmt = entry.getBigDecimal("verifyamt");
        disposeParam.verifyQty = entry.getBigDecimal("verifyqty");
        disposeParam.verifyBaseQty = entry.getBigDecimal("verifybaseqty");
        // Only the quantity type id selects the quantity list; every other type id goes to the
        // amount list.
        if (HXLB_AR_REV_VERIFY_QTY == verifyTypeId) {//按数量核销
            disMainParamByQtyList.add(disposeParam);
        } else {
            disMainParamByAmtList.add(disposeParam);
        }
    }

    /**
     * 为调差单构建回写数据
     */
    private void buildDisAsstBillParam(List<DisposeParam> disAsstParamByQtyList,
                                       List<DisposeParam> disAsstParamByAmtList,
                                       DynamicObject entry,
                                       long verifyTypeId) {
        // Same as buildDisMainBillParam, but reads the adjustment-side ids and the assverify
        // fields.
        DisposeParam disposeParam = new DisposeParam();
        disposeParam.id = entry.getLong("assbillid");
        disposeParam.entryId = entry.getLong("assbillentryid");
        disposeParam.verifyAmt = entry.getBigDecimal("assverifyamt");
        disposeParam.verifyQty = entry.getBigDecimal("assverifyqty");
        disposeParam.verifyBaseQty = entry.getBigDecimal("assverifybaseqty");
        if (HXLB_AR_REV_VERIFY_QTY == verifyTypeId) {//按数量核销
            disAsstParamByQtyList.add(disposeParam);
        } else {
            disAsstParamByAmtList.add(disposeParam);
        }
    }

    /**
     * 填充核销记录单分录中应收单与调差单本次核销的差额
     */
    private void fillVerifyRecordDifference(DynamicObject entry) {
        // Each difference is the receivable value minus the adjustment value; for example,
        // verifyamt 100 and assverifyamt 98.5 give 1.5. Only a nonzero verifydiffamt later leads
        // to a pushed adjustment bill and a written-back bill number.
        entry.set("verifydiffamt", entry.getBigDecimal("verifyamt").subtract(entry.getBigDecimal("assverifyamt")));//应收核销金额-调差单核销金额=差额
        entry.set("verifydifflocamt", entry.getBigDecimal("verifylocamt").subtract(entry.getBigDecimal("assverifylocamt")));
        entry.set("verifydifftax", entry.getBigDecimal("verifytax").subtract(entry.getBigDecimal("assverifytax")));
        entry.set("verifydiffloctax", entry.getBigDecimal("verifyloctax").subtract(entry.getBigDecimal("assverifyloctax")));
        entry.set("verifydiffpricetax", entry.getBigDecimal("verifypricetax").subtract(entry.getBigDecimal("assverifypricetax")));
        entry.set("verifydifflocpricetax", entry.getBigDecimal("verifylocpricetax").subtract(entry.getBigDecimal("assverifylocpricetax")));
    }

    /**
     * 应收单侧尾差处理
     */
    private void disposeMainTailDifference(Map<Long, VerifyRecordParam> mainEntryIdToVerifyFieldTotal,
                                           DynamicObject entry, long verifyTypeId) {
        // Only entries recorded as partial write-offs are adjusted here; full write-offs already
        // copied the bill totals.
        if (!needDisTailDiffMainBillEntryIds.contains(entry.getLong("billentryid"))) {
            return;
        }
        // Running totals for this receivable entry: the stored records first, plus each earlier
        // entry of this batch, which is added at the end of this method.
        VerifyRecordParam mainVerifyRecordParam = mainEntryIdToVerifyFieldTotal.get(entry.getLong("billentryid"));
        // For quantity write-offs, the entry closes the bill entry when stored base quantity plus
        // this qty equals the bill base quantity, e.g. bill 10, stored 6, this 4. Every value then
        // becomes bill total minus stored total, so amount 100 with 59.99 stored gives 40.01
        // instead of the rounded price times quantity.
        if (HXLB_AR_REV_VERIFY_QTY == verifyTypeId) {
            BigDecimal billBaseQty = entry.getBigDecimal("billbaseqty");
            BigDecimal verifyBaseQtyTotal = mainVerifyRecordParam.verifyBaseQty.add(entry.getBigDecimal("qty"));
            if (billBaseQty.compareTo(verifyBaseQtyTotal) == 0) {
                entry.set("verifyqty", entry.getBigDecimal("billqty").subtract(mainVerifyRecordParam.verifyQty));
                entry.set("verifyamt", entry.getBigDecimal("amount").subtract(mainVerifyRecordParam.verifyAmt));
                entry.set("verifylocamt", entry.getBigDecimal("localamt").subtract(mainVerifyRecordParam.verifyLocAmt));
                entry.set("verifytax", entry.getBigDecimal("tax").subtract(mainVerifyRecordParam.verifyTax));
                entry.set("verifyloctax", entry.getBigDecimal("loctax").subtract(mainVerifyRecordParam.verifyLocTax));
                entry.set("verifypricetax", entry.getBigDecimal("pricetaxtotal").subtract(mainVerifyRecordParam.verifyPriceTax));
                entry.set("verifylocpricetax", entry.getBigDecimal("locpricetaxtotal").subtract(mainVerifyRecordParam.verifyLocPriceTax));
            }
        } else {
            // For amount write-offs, qty holds the amount, so closing is tested on the amount.
            // verifyamt keeps the qty set earlier, the quantities take the full bill values, and
            // the other amounts take bill total minus stored total.
            BigDecimal amount = entry.getBigDecimal("amount");
            BigDecimal verifyAmtTotal = mainVerifyRecordParam.verifyAmt.add(entry.getBigDecimal("qty"));
            if (amount.compareTo(verifyAmtTotal) == 0) {
                entry.set("verifyqty", entry.getBigDecimal("billqty"));
                entry.set("verifybaseqty", entry.getBigDecimal("billbaseqty"));
                entry.set("verifylocamt", entry.getBigDecimal("localamt").subtract(mainVerifyRecordParam.verifyLocAmt));
                entry.set("verifytax", entry.getBigDecimal("tax").subtract(mainVerifyRecordParam.verifyTax));
                entry.set("verifyloctax", entry.getBigDecimal("loctax").subtract(mainVerifyRecordParam.verifyLocTax));
                entry.set("verifypricetax", entry.getBigDecimal("pricetaxtotal").subtract(mainVerifyRecordParam.verifyPriceTax));
                entry.set("verifylocpricetax", entry.getBigDecimal("locpricetaxtotal").subtract(mainVerifyRecordParam.verifyLocPriceTax));
            }
        }
        // Adds this entry's final values to the running totals, so a later entry for the same bill
        // entry in this batch compares against them.
        mainVerifyRecordParam.verifyBaseQty = mainVerifyRecordParam.verifyBaseQty.add(entry.getBigDecimal("verifybaseqty"));
        mainVerifyRecordParam.verifyAmt = mainVerifyRecordParam.verifyAmt.add(entry.getBigDecimal("verifyamt"));
        mainVerifyRecordParam.verifyQty = mainVerifyRecordParam.verifyQty.add(entry.getBigDecimal("verifyqty"));
        mainVerifyRecordParam.verifyLocAmt = mainVerifyRecordParam.verifyLocAmt.add(entry.getBigDecimal("verifylocamt"));
        mainVerifyRecordParam.verifyTax = mainVerifyRecordParam.verifyTax.add(entry.getBigDecimal("verifytax"));
        mainVerifyRecordParam.verifyLocTax = mainVerifyRecordParam.verifyLocTax.add(entry.getBigDecimal("verifyloctax"));
        mainVerifyRecordParam.verifyPriceTax = mainVerifyRecordParam.verifyPriceTax.add(entry.getBigDecimal("verifypricetax"));
        mainVerifyRecordParam.verifyLocPriceTax = mainVerifyRecordParam.verifyLocPriceTax.add(entry.getBigDecimal("verifylocpricetax"));
    }

    /**
     * 调差单侧尾差处理
     */
    private void disposeAsstTailDifference(Map<Long, VerifyRecordParam> asstEntryIdToVerifyFieldTotal,
                                           DynamicObject entry, long verifyTypeId) {
        // Adjustment-side mirror of disposeMainTailDifference, using the adjustment entry's
        // confirm quantity and amounts as the bill totals.
        if (!needDisTailDiffAsstBillEntryIds.contains(entry.getLong("assbillentryid"))) {
            return;
        }
        VerifyRecordParam asstVerifyRecordParam = asstEntryIdToVerifyFieldTotal.get(entry.getLong("assbillentryid"));
        if (HXLB_AR_REV_VERIFY_QTY == verifyTypeId) {
            BigDecimal cfmBaseQty = entry.getBigDecimal("asscfmbaseqty");
            BigDecimal verifyBaseQtyTotal = asstVerifyRecordParam.verifyBaseQty.add(entry.getBigDecimal("assqty"));
            if (cfmBaseQty.compareTo(verifyBaseQtyTotal) == 0) {
                entry.set("assverifyqty", entry.getBigDecimal("asscfmqty").subtract(asstVerifyRecordParam.verifyQty));
                entry.set("assverifyamt", entry.getBigDecimal("asscfmamt").subtract(asstVerifyRecordParam.verifyAmt));
                entry.set("assverifylocamt", entry.getBigDecimal("asscfmlocamt").subtract(asstVerifyRecordParam.verifyLocAmt));
                entry.set("assverifytax", entry.getBigDecimal("asscfmtax").subtract(asstVerifyRecordParam.verifyTax));
                entry.set("assverifyloctax", entry.getBigDecimal("asscfmloctax").subtract(asstVerifyRecordParam.verifyLocTax));
                entry.set("assverifypricetax", entry.getBigDecimal("asscfmpricetax").subtract(asstVerifyRecordParam.verifyPriceTax));
                entry.set("assverifylocpricetax", entry.getBigDecimal("asscfmpricetaxbase").subtract(asstVerifyRecordParam.verifyLocPriceTax));
            }
        } else {
            // For amount write-offs, closing is tested on the confirm amount against the stored
            // amount plus this assqty.
            BigDecimal amount = entry.getBigDecimal("asscfmamt");
            BigDecimal verifyAmtTotal = asstVerifyRecordParam.verifyAmt.add(entry.getBigDecimal("assqty"));
            if (amount.compareTo(verifyAmtTotal) == 0) {
                entry.set("assverifyqty", entry.getBigDecimal("asscfmqty"));
                entry.set("assverifybaseqty", entry.getBigDecimal("asscfmbaseqty"));
                entry.set("assverifylocamt", entry.getBigDecimal("asscfmlocamt").subtract(asstVerifyRecordParam.verifyLocAmt));
                entry.set("assverifytax", entry.getBigDecimal("asscfmtax").subtract(asstVerifyRecordParam.verifyTax));
                entry.set("assverifyloctax", entry.getBigDecimal("asscfmloctax").subtract(asstVerifyRecordParam.verifyLocTax));
                entry.set("assverifypricetax", entry.getBigDecimal("asscfmpricetax").subtract(asstVerifyRecordParam.verifyPriceTax));
                entry.set("assverifylocpricetax", entry.getBigDecimal("asscfmpricetaxbase").subtract(asstVerifyRecordParam.verifyLocPriceTax));
            }
        }
        // Grows the adjustment running totals by this entry's final values for later entries of
        // the batch.
        asstVerifyRecordParam.verifyBaseQty = asstVerifyRecordParam.verifyBaseQty.add(entry.getBigDecimal("assverifybaseqty"));
        asstVerifyRecordParam.verifyAmt = asstVerifyRecordParam.verifyAmt.add(entry.getBigDecimal("assverifyamt"));
        asstVerifyRecordParam.verifyQty = asstVerifyRecordParam.verifyQty.add(entry.getBigDecimal("assverifyqty"));
        asstVerifyRecordParam.verifyLocAmt = asstVerifyRecordParam.verifyLocAmt.add(entry.getBigDecimal("assverifylocamt"));
        asstVerifyRecordParam.verifyTax = asstVerifyRecordParam.verifyTax.add(entry.getBigDecimal("assverifytax"));
        asstVerifyRecordParam.verifyLocTax = asstVerifyRecordParam.verifyLocTax.add(entry.getBigDecimal("assverifyloctax"));
        asstVerifyRecordParam.verifyPriceTax = asstVerifyRecordParam.verifyPriceTax.add(entry.getBigDecimal("assverifypricetax"));
        asstVerifyRecordParam.verifyLocPriceTax = asstVerifyRecordParam.verifyLocPriceTax.add(entry.getBigDecimal("assverifylocpricetax"));
    }

    /**
     * 构建应收单各本次核销字段的总和，用于尾差处理
     */
    private Map<Long, VerifyRecordParam> buildMainVerifyFieldTotalMap(DynamicObjectCollection mainVerifyInfo) {
        // Sums the stored rows per receivable entry id. The first row of an id seeds the totals
        // and later rows are added, so rows of 30 and 29.99 for one entry give 59.99.
        Map<Long, VerifyRecordParam> mainEntryIdToVerifyFieldTotal = new HashMap<>(mainVerifyInfo.size());
        for (DynamicObject row : mainVerifyInfo) {
            VerifyRecordParam verifyRecordParam = mainEntryIdToVerifyFieldTotal.get(row.getLong("entry.billentryid"));
            BigDecimal verifyamt = row.getBigDecimal("entry.verifyamt");
            BigDecimal verifylocamt = row.getBigDecimal("entry.verifylocamt");
            BigDecimal verifytax = row.getBigDecimal("entry.verifytax");
            BigDecimal verifyloctax = row.getBigDecimal("entry.verifyloctax");
            BigDecimal verifypricetax = row.getBigDecimal("entry.verifypricetax");
            BigDecimal verifylocpricetax = row.getBigDecimal("entry.verifylocpricetax");
            BigDecimal verifyqty = row.getBigDecimal("entry.verifyqty");
            BigDecimal verifybaseqty = row.getBigDecimal("entry.verifybaseqty");
            if (ObjectUtils.isEmpty(verifyRecordParam)) {
                verifyRecordParam = new VerifyRecordParam();
                verifyRecordParam.verifyAmt = verifyamt;
                verifyRecordParam.verifyLocAmt = verifylocamt;
                verifyRecordParam.verifyTax = verifytax;
                verifyRecordParam.verifyLocTax = verifyloctax;
                verifyRecordParam.verifyPriceTax = verifypricetax;
                verifyRecordParam.verifyLocPriceTax = verifylocpricetax;
                verifyRecordParam.verifyQty = verifyqty;
                verifyRecordParam.verifyBaseQty = verifybaseqty;
            } else {
                verifyRecordParam.verifyAmt = verifyRecordParam.verifyAmt.add(verifyamt);
                verifyRecordParam.verifyLocAmt = verifyRecordParam.verifyLocAmt.add(verifylocamt);
                verifyRecordParam.verifyTax = verifyRecordParam.verifyTax.add(verifytax);
                verifyRecordParam.verifyLocTax = verifyRecordParam.verifyLocTax.add(verifyloctax);
                verifyRecordParam.verifyPriceTax = verifyRecordParam.verifyPriceTax.add(verifypricetax);
                verifyRecordParam.verifyLocPriceTax = verifyRecordParam.verifyLocPriceTax.add(verifylocpricetax);
                verifyRecordParam.verifyQty = verifyRecordParam.verifyQty.add(verifyqty);
                verifyRecordParam.verifyBaseQty = verifyRecordParam.verifyBaseQty.add(verifybaseqty);
            }
            mainEntryIdToVerifyFieldTotal.put(row.getLong("entry.billentryid"), verifyRecordParam);
        }
        return mainEntryIdToVerifyFieldTotal;
    }

    /**
     * 构建调差单各本次核销字段的总和，用于尾差处理
     */
    private Map<Long, VerifyRecordParam> buildAsstVerifyFieldTotalMap(DynamicObjectCollection asstVerifyInfo) {
        // Same summing, keyed by adjustment entry id over the assverify fields.
        Map<Long, VerifyRecordParam> asstEntryIdToVerifyFieldTotal = new HashMap<>(asstVerifyInfo.size());
        for (DynamicObject row : asstVerifyInfo) {
            VerifyRecordParam verifyRecordParam = asstEntryIdToVerifyFieldTotal.get(row.getLong("entry.assbillentryid"));
            BigDecimal verifyamt = row.getBigDecimal("entry.assverifyamt");
            BigDecimal verifylocamt = row.getBigDecimal("entry.assverifylocamt");
            BigDecimal verifytax = row.getBigDecimal("entry.assverifytax");
            BigDecimal verifyloctax = row.getBigDecimal("entry.assverifyloctax");
            BigDecimal verifypricetax = row.getBigDecimal("entry.assverifypricetax");
            BigDecimal verifylocpricetax = row.getBigDecimal("entry.assverifylocpricetax");
            BigDecimal verifyqty = row.getBigDecimal("entry.assverifyqty");
            BigDecimal verifybaseqty = row.getBigDecimal("entry.assverifybaseqty");
            if (ObjectUtils.isEmpty(verifyRecordParam)) {
                verifyRecordParam = new VerifyRecordParam();
                verifyRecordParam.verifyAmt = verifyamt;
                verifyRecordParam.verifyLocAmt = verifylocamt;
                verifyRecordParam.verifyTax = verifytax;
                verifyRecordParam.verifyLocTax = verifyloctax;
                verifyRecordParam.verifyPriceTax = verifypricetax;
                verifyRecordParam.verifyLocPriceTax = verifylocpricetax;
                verifyRecordParam.verifyQty = verifyqty;
                verifyRecordParam.verifyBaseQty = verifybaseqty;
            } else {
                verifyRecordParam.verifyAmt = verifyRecordParam.verifyAmt.add(verifyamt);
                verifyRecordParam.verifyLocAmt = verifyRecordParam.verifyLocAmt.add(verifylocamt);
                verifyRecordParam.verifyTax = verifyRecordParam.verifyTax.add(verifytax);
                verifyRecordParam.verifyLocTax = verifyRecordParam.verifyLocTax.add(verifyloctax);
                verifyRecordParam.verifyPriceTax = verifyRecordParam.verifyPriceTax.add(verifypricetax);
                verifyRecordParam.verifyLocPriceTax = verifyRecordParam.verifyLocPriceTax.add(verifylocpricetax);
                verifyRecordParam.verifyQty = verifyRecordParam.verifyQty.add(verifyqty);
                verifyRecordParam.verifyBaseQty = verifyRecordParam.verifyBaseQty.add(verifybaseqty);
            }
            asstEntryIdToVerifyFieldTotal.put(row.getLong("entry.assbillentryid"), verifyRecordParam);
        }
        return asstEntryIdToVerifyFieldTotal;
    }

    /**
     * 填充应收单的核销信息
     */
    private void fillMainVerifyRecord(DynamicObject entry, long verifyTypeId) {
        // The tax rate is stored as a percentage. Dividing by 100 is exact, so 13 becomes 0.13
        // with no rounding.
        BigDecimal taxrate = entry.getBigDecimal("taxrate").divide(new BigDecimal("100"));
        String quotation = entry.getString("quotation");
        DynamicObject currency = entry.getDynamicObject("currency");
        int precision = currency.getInt("amtprecision");
        DynamicObject basecur = entry.getDynamicObject("basecurrency");
        int basePrecision = basecur.getInt("amtprecision");
        BigDecimal exchangeRate = entry.getBigDecimal("exchangerate");
        BigDecimal billbaseqty = entry.getBigDecimal("billbaseqty");
        BigDecimal amount = entry.getBigDecimal("amount");
        BigDecimal qty = entry.getBigDecimal("qty");
        // qty is this write-off's base quantity for the quantity type and its amount for the
        // amount type. When it equals the whole bill base quantity or amount, the bill totals are
        // copied unchanged and no tail handling is needed.
        if (HXLB_AR_REV_VERIFY_QTY == verifyTypeId && billbaseqty.compareTo(qty) == 0) {
            mainAllVerifyFillData(entry);
            return;
        } else if (HXLB_AR_REV_VERIFY_AMOUNT == verifyTypeId && amount.compareTo(qty) == 0) {
            mainAllVerifyFillData(entry);
            return;
        } else {
            // Every other case, including an unrecognised type id, is a partial write-off whose
            // entry id is queued for tail-difference handling.
            needDisTailDiffMainBillEntryIds.add(entry.getLong("billentryid"));
        }
        BigDecimal verifyAmt;
        if (HXLB_AR_REV_VERIFY_QTY == verifyTypeId) {
            BigDecimal convertRate = entry.getBigDecimal("unitcoefficient");
            BigDecimal unitprice = entry.getBigDecimal("unitprice");  //价格（单）
            BigDecimal actunitprice = entry.getBigDecimal("actunitprice");  //实际价格（单）
            DynamicObject unit = entry.getDynamicObject("unit");
            BigDecimal verifyqty = UnitConvertHelper.getUnitQty(qty, convertRate, unit);//基本单位数量转为单位数量
            // A bill with a zero amount but a nonzero price verifies a zero amount. Otherwise the
            // amount is the unit quantity times the actual price, rounded HALF_UP to the currency
            // precision; for example, 3 × 12.345 gives 37.04.
            if (amount.compareTo(BigDecimal.ZERO) == 0 && unitprice.compareTo(BigDecimal.ZERO) != 0) {
                verifyAmt = BigDecimal.ZERO;
            } else {
                verifyAmt = verifyqty.multiply(actunitprice).setScale(precision, RoundingMode.HALF_UP);
            }
            entry.set("verifybaseqty", qty);
            entry.set("verifyqty", verifyqty);
        } else {
            // For the amount type, the verified amount is the requested qty as given, and the
            // entry's verify quantities are left untouched.
            verifyAmt = qty;
        }
        // Tax and local values derive from the rounded amount. For example, 37.04 at 13% gives
        // 4.82; with a quotation other than "1" at rate 7, local amount and tax are 259.28 and
        // 33.74; with quotation "1" they are divided by the rate instead.
        BigDecimal verifyTax = verifyAmt.multiply(taxrate).setScale(precision, RoundingMode.HALF_UP);
        BigDecimal verifyLocAmt;
        BigDecimal verifyLocTax;
        if ("1".equals(quotation)) {
            verifyLocAmt = verifyAmt.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
            verifyLocTax = verifyTax.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
        } else {
            verifyLocAmt = verifyAmt.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
            verifyLocTax = verifyTax.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
        }

        entry.set("verifyamt", verifyAmt);
        entry.set("verifylocamt", verifyLocAmt);
        entry.set("verifytax", verifyTax);
        entry.set("verifyloctax", verifyLocTax);
        // Price-with-tax is the sum of the rounded amount and tax in both currencies, so it
        // matches the parts stored on the entry.
        entry.set("verifypricetax", verifyAmt.add(verifyTax));

        entry.set("verifylocpricetax", verifyLocAmt.add(verifyLocTax));
    }

    /**
     * 填充调差单部分核销信息
     */
    private void fillAsstVerifyRecord(DynamicObject entry, long verifyTypeId) {
        // Adjustment-side mirror of fillMainVerifyRecord. It reads the ass-prefixed fields and
        // uses the adjustment entry's confirm quantity and amount as the bill totals.
        BigDecimal taxrate = entry.getBigDecimal("asstaxrate").divide(new BigDecimal("100"));
        String quotation = entry.getString("assquotation");
        DynamicObject currency = entry.getDynamicObject("asscurrency");
        int precision = currency.getInt("amtprecision");
        DynamicObject basecur = entry.getDynamicObject("assbasecurrency");
        int basePrecision = basecur.getInt("amtprecision");
        BigDecimal exchangeRate = entry.getBigDecimal("assexchangerate");
        BigDecimal billbaseqty = entry.getBigDecimal("asscfmbaseqty");
        BigDecimal amount = entry.getBigDecimal("asscfmamt");
        BigDecimal qty = entry.getBigDecimal("assqty");
        if (HXLB_AR_REV_VERIFY_QTY == verifyTypeId && billbaseqty.compareTo(qty) == 0) {
            asstAllVerifyFillData(entry);
            return;
        } else if (HXLB_AR_REV_VERIFY_AMOUNT == verifyTypeId && amount.compareTo(qty) == 0) {
            asstAllVerifyFillData(entry);
            return;
        } else {
            // Partial adjustment write-offs are queued for disposeAsstTailDifference.
            needDisTailDiffAsstBillEntryIds.add(entry.getLong("assbillentryid"));
        }
        BigDecimal verifyAmt;
        if (HXLB_AR_REV_VERIFY_QTY == verifyTypeId) {
            BigDecimal convertRate = entry.getBigDecimal("assunitcoefficient");
            BigDecimal unitprice = entry.getBigDecimal("assunitprice");  //价格（单）
            BigDecimal actunitprice = entry.getBigDecimal("assactunitprice");  //实际价格（单）
            DynamicObject unit = entry.getDynamicObject("assunit");
            BigDecimal verifyqty = UnitConvertHelper.getUnitQty(qty, convertRate, unit);
            if (amount.compareTo(BigDecimal.ZERO) == 0 && unitprice.compareTo(BigDecimal.ZERO) != 0) {
                verifyAmt = BigDecimal.ZERO;
            } else {
                verifyAmt = verifyqty.multiply(actunitprice).setScale(precision, RoundingMode.HALF_UP);
            }
            entry.set("assverifybaseqty", qty);
            entry.set("assverifyqty", verifyqty);
        } else {
            verifyAmt = qty;
        }
        BigDecimal verifyTax = verifyAmt.multiply(taxrate).setScale(precision, RoundingMode.HALF_UP);
        BigDecimal verifyLocAmt;
        BigDecimal verifyLocTax;
        if ("1".equals(quotation)) {
            verifyLocAmt = verifyAmt.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
            verifyLocTax = verifyTax.divide(exchangeRate, basePrecision, RoundingMode.HALF_UP);
        } else {
            verifyLocAmt = verifyAmt.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
            verifyLocTax = verifyTax.multiply(exchangeRate).setScale(basePrecision, RoundingMode.HALF_UP);
        }

        entry.set("assverifyamt", verifyAmt);
        entry.set("assverifylocamt", verifyLocAmt);
        entry.set("assverifytax", verifyTax);
        entry.set("assverifyloctax", verifyLocTax);
        entry.set("assverifypricetax", verifyAmt.add(verifyTax));

        entry.set("assverifylocpricetax", verifyLocAmt.add(verifyLocTax));
    }

    /**
     * 核销记录参数
     */
    static class VerifyRecordParam {
        /**
         * Running totals of verified values for one bill entry. They are built from stored records
         * and grown by each batch entry in the tail-difference methods.
         */
        BigDecimal verifyBaseQty;
        BigDecimal verifyQty;
        BigDecimal verifyAmt;
        BigDecimal verifyLocAmt;
        BigDecimal verifyTax;
        BigDecimal verifyLocTax;
        BigDecimal verifyPriceTax;
        BigDecimal verifyLocPriceTax;
    }

    /**
     * 核销回写处理参数
     */
    static class DisposeParam {
        /**
         * One row for the batched bill updates: the bill id and entry id select the row, and the
         * three deltas fill the placeholders.
         */
        long id;
        long entryId;
        BigDecimal verifyBaseQty;
        BigDecimal verifyQty;
        BigDecimal verifyAmt;
    }

    /**
     * Column list for the receivable-side query. The key field comes last and matches the name
     * read in buildMainVerifyFieldTotalMap.
     */
    private List<String> getMainSelectors() {
        List<String> selectors = new ArrayList<>(6);
        selectors.add("entry.verifyamt");
        selectors.add("entry.verifylocamt");
        selectors.add("entry.verifytax");
        selectors.add("entry.verifyloctax");
        selectors.add("entry.verifypricetax");
        selectors.add("entry.verifylocpricetax");
        selectors.add("entry.verifyqty");
        selectors.add("entry.verifybaseqty");
        selectors.add("entry.billentryid");
        return selectors;
    }

    /**
     * Column list for the adjustment-side query, keyed by the adjustment entry id read in
     * buildAsstVerifyFieldTotalMap.
     */
    private List<String> getAsstSelectors() {
        List<String> selectors = new ArrayList<>(6);
        selectors.add("entry.assverifyamt");
        selectors.add("entry.assverifylocamt");
        selectors.add("entry.assverifytax");
        selectors.add("entry.assverifyloctax");
        selectors.add("entry.assverifypricetax");
        selectors.add("entry.assverifylocpricetax");
        selectors.add("entry.assverifyqty");
        selectors.add("entry.assverifybaseqty");
        selectors.add("entry.assbillentryid");
        return selectors;
    }

    /**
     * Returns 1 without a lookup when either currency is null or zero, or when both are the same.
     * Otherwise it asks the base data service for the rate on exrateDate, which defaults to the
     * current time.
     */
    public static BigDecimal getExchangeRate(Long exratetableId, Long srcCurrencyId, Long destCurrencyId, String quotation, Date exrateDate) {
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (exrateDate == null) {
            exrateDate = new Date();
        }
        if (srcCurrencyId == null || srcCurrencyId == 0 || destCurrencyId == null || destCurrencyId == 0 || srcCurrencyId.equals(destCurrencyId)) {
            return exchangeRate;
        }
        // An empty quotation is resolved from the rate table configuration. A given quotation maps
        // "0" to "1" and every other value to "2" before the lookup.
        if (ObjectUtils.isEmpty(quotation)) {
            // 根据汇率表配置确定标价方式
            boolean isIndirect = BaseDataServiceHelper.getRateConversionConfig(srcCurrencyId, destCurrencyId, exrateDate);
            quotation = isIndirect ? "2" : "1";
        } else {
            quotation = "0".equals(quotation) ? "1" : "2";
        }
        exchangeRate = BaseDataServiceHelper.getExchangeRate(exratetableId, srcCurrencyId, destCurrencyId, quotation, exrateDate);
        return exchangeRate;
    }

    /**
     * Full write-off on the receivable side: every verify field takes the bill entry's whole
     * value.
     */
    private void mainAllVerifyFillData(DynamicObject entry) {
        entry.set("verifybaseqty", entry.getBigDecimal("billbaseqty"));
        entry.set("verifyqty", entry.getBigDecimal("billqty"));
        entry.set("verifyamt", entry.getBigDecimal("amount"));
        entry.set("verifylocamt", entry.getBigDecimal("localamt"));
        entry.set("verifytax", entry.getBigDecimal("tax"));
        entry.set("verifyloctax", entry.getBigDecimal("loctax"));
        entry.set("verifypricetax", entry.getBigDecimal("pricetaxtotal"));
        entry.set("verifylocpricetax", entry.getBigDecimal("locpricetaxtotal"));
    }

    /**
     * Full write-off on the adjustment side, copying the confirm values of the adjustment entry.
     */
    private void asstAllVerifyFillData(DynamicObject entry) {
        entry.set("assverifybaseqty", entry.getBigDecimal("asscfmbaseqty"));
        entry.set("assverifyqty", entry.getBigDecimal("asscfmqty"));
        entry.set("assverifyamt", entry.getBigDecimal("asscfmamt"));
        entry.set("assverifylocamt", entry.getBigDecimal("asscfmlocamt"));
        entry.set("assverifytax", entry.getBigDecimal("asscfmtax"));
        entry.set("assverifyloctax", entry.getBigDecimal("asscfmloctax"));
        entry.set("assverifypricetax", entry.getBigDecimal("asscfmpricetax"));
        entry.set("assverifylocpricetax", entry.getBigDecimal("asscfmpricetaxbase"));
    }

    /**
     * Reads the generateRevBillStatus setting from ap_stdconfig. Without a row, the new bills are
     * taken through audit.
     */
    private String getGenerateRevBillStatus() {
        DynamicObject queryOne = QueryServiceHelper.queryOne("ap_stdconfig", "value", new QFilter[]{new QFilter("key", "=", "generateRevBillStatus")});//save：保存；submit：提交；其他：审核；
        if (!ObjectUtils.isEmpty(queryOne)) {
            return queryOne.getString("value");
        }
        return "audit";
    }

    /**
     * The mode can be changed after construction; beforeWfRecordGenerate reads the current value
     * on each call.
     */
    public String getWfMode() {
        return wfMode;
    }

    public void setWfMode(String wfMode) {
        this.wfMode = wfMode;
    }
}
