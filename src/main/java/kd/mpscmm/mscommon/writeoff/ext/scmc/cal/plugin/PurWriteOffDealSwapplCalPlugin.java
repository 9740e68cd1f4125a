/*
 * Works out the amounts of each purchase write-off record, first for the main side and then for
 * the assist side, and then works out the exchange gain or loss between the two sides.
 * beforeAllWfRecordGenerate runs two passes over the batch. Before each pass, InitAmtNum points
 * the shared field-name strings at the main record fields or at the e_ fields of its first entry
 * row. For each side, calculateAmt asks getWriteOffMethod whether this is a whole, partial or last
 * write-off, then fills the amounts. The per-entry maps add up partial amounts so that the last
 * write-off can take the exact remainder.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;

/**
 * 采购核销记录金额处理插件，按核销数量计算主辅方核销金额并处理汇兑损益
 */
public class PurWriteOffDealSwapplCalPlugin extends WriteOffDealRecordCommomCalPlugin {

    private static final Log logger = LogFactory.getLog(PurWriteOffDealSwapplCalPlugin.class);
    /**
     * Bill types whose partial amounts come from quantity times unit price instead of the
     * algorithm service.
     */
    private static String[] noCalServiceBillArr = new String[]{"ap_finapbill"};
    /**
     * These hold the names of the record fields for whichever side is being processed. They stay
     * empty until InitAmtNum runs, so InitAmtNum must come before any calculateAmt call.
     */
    private String crtWfQtyNum = "";
    private String crtWfBaseQtyNum = "";
    private String crtWfAmtNum = "";
    private String crtWfLocalAmtNum = "";
    private String crtWfTaxAmtNum = "";
    private String crtWfLocalTaxAmtNum = "";
    private String crtWfIntercostNum = "";
    private String rateNum = "";

    /**
     * Field names read from the source bill entry (billInfo), not from the write-off record.
     */
    private static final String noWfBaseQtyNum = "unverifybaseqty";
    private static final String baseQtyNum = "baseqty";
    private static final String amountNum = "amount";
    private static final String localAmountNum = "baseamount";
    private static final String taxAmtNum = "taxamt";
    private static final String localTaxAmtNum = "localtaxamt";
    private static final String priceNum = "price";
    private static final String taxPriceNum = "pricetax";
    private static final String interCostAmtNum = "intercostamt";
    private static final String quotationNum = "quotation";//汇率换算方式
    // 原币精度
    private static final String currencyAmtPresionNum = "cryamtpresion";
    // 本位币精度
    private static final String localCurrencyAmtPresionNum = "basecryamtpresion";

    /**
     * Decided once per batch from the first record's bill types and then applied to every record
     * in the batch.
     */
    private boolean isCalInterCost = false;

    /** 分录累计核销基本单位数量 */
    private Map<Long, BigDecimal> accureEntryWfQtyMap = new HashMap<>(16);
    /** 分录已核销累计金额 */
    private Map<Long, BigDecimal> accureAmtMap = new HashMap<>(16);
    /** 分录已核销累计含税金额 */
    private Map<Long, BigDecimal> accureTaxAmtMap = new HashMap<>(16);
    /** 分录已核销累计本位币金额 */
    private Map<Long, BigDecimal> accureLocalAmtMap = new HashMap<>(16);
    /** 分录已核销累计本位币含税金额 */
    private Map<Long, BigDecimal> accureLocalTaxAmtMap = new HashMap<>(16);
    /** 分录已核销累计内部交易成本 */
    private Map<Long, BigDecimal> accureInterCostAmtMap = new HashMap<>(16);

    /**
     * Returns the write-off type ids this plugin handles: purchase, purchase receive, outsourcing
     * and invoice types, with their red-flush variants.
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR, WriteOffTypeIdConst.HXLB_PUR_RED_FLUSH,
                WriteOffTypeIdConst.HXLB_PRODUCT_OM, WriteOffTypeIdConst.HXLB_INVOICE_RED_FLUSH,
                WriteOffTypeIdConst.HXLB_PURRECEIVE, WriteOffTypeIdConst.HXLB_PURRECEIVE_RED_FLUSH,
                WriteOffTypeIdConst.HXLB_PRODUCT_OM_RED, WriteOffTypeIdConst.HXLB_SIMPLE_OM_RED,
                WriteOffTypeIdConst.HXLB_SIMPLE_OM, WriteOffTypeIdConst.HXLB_PUR_OMIN, WriteOffTypeIdConst.HXLB_PUR_OMREDBLUE);
    }

    @Override
    public void beforeAllWfRecordGenerate(List<DynamicObject> recordBills) {
        // The parent setup runs first because it provides mainBillType, assistBillType and the
        // bill maps used below.
        super.beforeAllWfRecordGenerate(recordBills);
        logger.info("进入采购核销记录金额处理插件-PurWriteOffDealSwapplCalPlugin");
        // The amount accumulators are emptied so totals left from an earlier batch cannot reduce
        // this batch's last-write-off remainders.
        accureAmtMap.clear();
        accureTaxAmtMap.clear();
        accureLocalAmtMap.clear();
        accureLocalTaxAmtMap.clear();
        accureInterCostAmtMap.clear();
        // Without a main bill type no amounts are computed, and the records keep whatever values
        // they already hold.
        if (mainBillType == null) {
            logger.info("主方单据类型为空，不做金额处理");
            return;
        }
        // Reads the first record, so recordBills must hold at least one record at this point.
        isCalInterCost = getIsCalInterCost(recordBills.get(0));
        logger.info("isCalInterCost = " + isCalInterCost);
        // The main side is finished for every record before any assist work starts.
        InitAmtNum(true);
        // 先处理主方
        for (DynamicObject recordBill : recordBills) {
            calculateAmt(true, recordBill);
        }
        // 处理辅助方前清空累计核销数量
        accureEntryWfQtyMap.clear();
        // Assist quantities are added up separately per entry id, so main-side totals never change
        // the assist write-off method.
        InitAmtNum(false);
        // 再处理辅助方
        for (DynamicObject recordBill : recordBills) {
            calculateAmt(false, recordBill);
            // The exchange gain or loss is computed here, after both passes, because it reads
            // verifyamount, which the main pass has already filled for this record.
            dealSwappl(recordBill);
        }
    }

    /**
     * 处理汇兑损益
     * 主辅方汇率不同时，按各自的汇率换算方式将核销金额折算后求差，辅方为主方的相反数
     *
     * @param recordBill
     */
    private void dealSwappl(DynamicObject recordBill) {
        // Both sides are read from the first entry row only, in the same way calculateAmt reads
        // them.
        Long mainBillEntryId = recordBill.getLong("billentryid");
        Long assistBillEntryId = ((DynamicObject) recordBill.getDynamicObjectCollection("entry").get(0)).getLong("e_billentryid");
        DynamicObject mainBillDym = mainBillDymMap.get(mainBillEntryId);
        DynamicObject assistBillDym = assistBillDymMap.get(assistBillEntryId);
        BigDecimal verifyAmount = recordBill.getBigDecimal("verifyamount");
        BigDecimal mainExchangerate = recordBill.getBigDecimal("exchangerate");
        BigDecimal assistExchangerate = ((DynamicObject) recordBill.getDynamicObjectCollection("entry").get(0)).getBigDecimal("e_exchangerate");
        // When the two rates are equal, no swappl values are written and the record keeps its
        // existing gain and loss fields.
        if(mainExchangerate.compareTo(assistExchangerate) == 0){
            return;
        }
        BigDecimal diffExchangerate = mainExchangerate.subtract(assistExchangerate);
        String mainBillQuotation = mainBillDym.getString("quotation");
        String assistBillQuotation = assistBillDym.getString("quotation");
        // A main-bill precision of 0 is treated as 10 decimals. Rounding mode 4 is half-up
        // throughout this file.
        int currencyAmtPresion = mainBillDym.getInt("cryamtpresion") == 0 ? 10 : mainBillDym.getInt("cryamtpresion");
        BigDecimal swappl;
        // 直接汇率
        if ("0".equals(mainBillQuotation)) {
            if ("0".equals(assistBillQuotation)) {
                // Both rates are direct, so the gain is the amount times the rate difference. For
                // example, 100 × (7.0 − 6.9) = 10.00 at precision 2.
                swappl = verifyAmount.multiply(diffExchangerate).setScale(currencyAmtPresion, 4);
            } else {
                // The main rate is direct and the assist rate is indirect. For example, 100 × 7 −
                // 100 / 0.14 = 700 − 714.29 = −14.29.
                swappl = verifyAmount.multiply(mainExchangerate).setScale(currencyAmtPresion, 4).subtract(verifyAmount.divide(assistExchangerate, currencyAmtPresion, 4));
            }
        } else {
            // 间接汇率
            if ("0".equals(assistBillQuotation)) {
                // The main rate is indirect and the assist rate is direct, so the main amount is
                // divided and the assist amount is multiplied before taking the difference.
                swappl = verifyAmount.divide(mainExchangerate, currencyAmtPresion, 4).subtract(verifyAmount.multiply(assistExchangerate).setScale(currencyAmtPresion, 4));
            } else {
                // Both rates are indirect, so both converted amounts come from dividing at the
                // main bill's precision.
                swappl = verifyAmount.divide(mainExchangerate, currencyAmtPresion, 4).subtract(verifyAmount.divide(assistExchangerate, currencyAmtPresion, 4));
            }
        }
        // The assist side gets the negated value, so the two sides always net to zero.
        recordBill.set("swappl", swappl);
        ((DynamicObject) recordBill.getDynamicObjectCollection("entry").get(0)).set("e_swappl", swappl.negate());
    }

    /**
     * Fills the verify amount fields of one side of a record, using the field names set by
     * InitAmtNum. It uses billInfo for the bill line totals and prices, and recordInfo for this
     * write-off's quantities and rate. The chosen case decides whether amounts are copied,
     * calculated and added to the running totals, or taken as the remainder.
     */
    private void calculateAmt(boolean isMain, DynamicObject recordBill) {
        Long mainBillEntryId = recordBill.getLong("billentryid");
        Long assistBillEntryId = ((DynamicObject) recordBill.getDynamicObjectCollection("entry").get(0)).getLong("e_billentryid");
        DynamicObject mainBillDym = mainBillDymMap.get(mainBillEntryId);
        DynamicObject assistBillDym = assistBillDymMap.get(assistBillEntryId);

        // 重新赋值供后面计算用
        DynamicObject billInfo = mainBillDym;
        // Main values are the defaults. For the assist side they are swapped to the assist bill,
        // the first entry row, and its e_billentryid.
        DynamicObject recordInfo = recordBill;
        String billTypeNum = mainBillType;
        Long billentryId = recordBill.getLong("billentryid");
        if (!isMain) {
            billInfo = assistBillDym;
            recordInfo = (DynamicObject) recordBill.getDynamicObjectCollection("entry").get(0);
            billTypeNum = assistBillType;
            billentryId = recordInfo.getLong("e_billentryid");
        }

        // The base-unit quantity decides which case applies. The plain quantity drives the amount
        // calculation in the partial case.
        BigDecimal crtWfBasetQty = recordInfo.getBigDecimal(crtWfBaseQtyNum);
        BigDecimal crtWfQty = recordInfo.getBigDecimal(crtWfQtyNum);
        BigDecimal noWfBaseQty = billInfo.getBigDecimal(noWfBaseQtyNum);
        BigDecimal baseQty = billInfo.getBigDecimal(baseQtyNum);
        BigDecimal exchangerate = recordInfo.getBigDecimal(rateNum);

        // 金额
        BigDecimal amount = billInfo.getBigDecimal(amountNum);
        // 本位币金额
        BigDecimal localAmount = billInfo.getBigDecimal(localAmountNum);
        // 含税金额
        BigDecimal taxAmt = billInfo.getBigDecimal(taxAmtNum);
        // 本位币含税金额
        BigDecimal localTaxAmt = billInfo.getBigDecimal(localTaxAmtNum);
        // 单价
        BigDecimal price = billInfo.getBigDecimal(priceNum);
        // 含税单价
        BigDecimal taxPrice = billInfo.getBigDecimal(taxPriceNum);
        // 内部交易成本金额
        BigDecimal interCostAmt = BigDecimal.ZERO;
        // Intercost stays zero unless both bill types support it, so later subtractions never read
        // the bill field otherwise.
        if (isCalInterCost) {
            interCostAmt = billInfo.getBigDecimal(interCostAmtNum);
        }
        // 1、核销方式判断
        String wfMethod = getWriteOffMethod(billentryId, crtWfBasetQty, noWfBaseQty, baseQty);
        String quotation = billInfo.getString(quotationNum);
        // These precisions have no fallback, unlike the one in dealSwappl. A value of 0 rounds
        // amounts to whole units.
        int currencyAmtPresion = billInfo.getInt(currencyAmtPresionNum);
        int localCurrencyAmtPresion = billInfo.getInt(localCurrencyAmtPresionNum);
        switch (wfMethod) {
            // The bill line's amounts are copied unchanged, so a one-shot full write-off has no
            // rounding difference.
            case "wholewf":
                // 全核销
                recordInfo.set(crtWfAmtNum, amount);
                recordInfo.set(crtWfLocalAmtNum, localAmount);
                recordInfo.set(crtWfTaxAmtNum, taxAmt);
                recordInfo.set(crtWfLocalTaxAmtNum, localTaxAmt);
                if (isCalInterCost) {
                    recordInfo.set(crtWfIntercostNum, interCostAmt);
                }
                break;
            // The amounts computed in this case are also added to the per-entry totals below,
            // which the later lastwf remainder subtracts.
            case "partwf":
                // 部分核销
                BigDecimal crtWfAmt = BigDecimal.ZERO;
                BigDecimal crtWfTaxAmt = BigDecimal.ZERO;
                BigDecimal crtWfLocalAmt = BigDecimal.ZERO;
                BigDecimal crtWfLocalTaxAmt = BigDecimal.ZERO;
                BigDecimal crtWfIntercost = BigDecimal.ZERO;

                // 财务应付单不走算法服务，直接按单价计算金额
                if (Arrays.asList(noCalServiceBillArr).contains(billTypeNum)) {
                	// Amounts are rounded half-up to the original-currency precision. For example,
                	// 3 × 12.345 = 37.035 gives 37.04 at precision 2.
                	crtWfAmt = crtWfQty.multiply(price).setScale(currencyAmtPresion, 4);
                	crtWfTaxAmt = crtWfQty.multiply(taxPrice).setScale(currencyAmtPresion, 4);
                	recordInfo.set(crtWfAmtNum, crtWfAmt);
                	recordInfo.set(crtWfTaxAmtNum, crtWfTaxAmt);
                	// Quotation "0" multiplies by the rate and any other value divides by it. For
                	// example, 100 at rate 7 gives 700 or 14.29.
                	if ("0".equals(quotation)) {
                		crtWfLocalAmt = crtWfQty.multiply(price).multiply(exchangerate).setScale(localCurrencyAmtPresion, 4);
                		crtWfLocalTaxAmt = crtWfQty.multiply(taxPrice).multiply(exchangerate).setScale(localCurrencyAmtPresion, 4);
                	} else {
                		crtWfLocalAmt = crtWfQty.multiply(price).divide(exchangerate, localCurrencyAmtPresion, 4);
                		crtWfLocalTaxAmt = crtWfQty.multiply(taxPrice).divide(exchangerate, localCurrencyAmtPresion, 4);
                	}
                	recordInfo.set(crtWfLocalAmtNum, crtWfLocalAmt);
                	recordInfo.set(crtWfLocalTaxAmtNum, crtWfLocalTaxAmt);
                	if (isCalInterCost) {
                		// Intercost is split by base quantity share. For example, 500 × (2 / 8 =
                		// 0.25) = 125, and the ratio is kept to 10 decimals before rounding.
                		crtWfIntercost = interCostAmt.multiply(crtWfBasetQty.divide(baseQty, 10, 4)).setScale(localCurrencyAmtPresion, 4);
                		recordInfo.set(crtWfIntercostNum, crtWfIntercost);
                	}
                	
                } else {
                    logger.info("部分核销调用算法服务计算核销金额");
                    // 根据单据分录id加载出单据对象
                    DynamicObject billDym = BusinessDataServiceHelper.loadSingle(billTypeNum, new QFilter("billentry.id", "=", billentryId).toArray());
                    if (billDym == null) {
                        logger.info("根据单据分录id未加载出单据对象");
                        // This exit and the ones below leave the record amounts unchanged and skip
                        // the running totals for this record.
                        break;
                    } else {
                        // 获取对应单据当前分录
                        DynamicObjectCollection billDymEntrys = billDym.getDynamicObjectCollection("billentry");
                        //当前处理分录
                        DynamicObject billDymEntry = null;
                        // Every entry is scanned and the last one whose id matches is kept.
                        for (DynamicObject entry : billDymEntrys) {
                            if (Long.compare(entry.getLong("id"), billentryId) == 0) {
                                billDymEntry = entry;
                            }
                        }
                        if (billDymEntry == null) {
                            logger.info("获取单据分录信息为空");
                            break;
                        } else {
                            // Only the loaded copy's qty is replaced with the write-off quantity.
                            // The service then recalculates the line from that field.
                            billDymEntry.set("qty", crtWfQty);
                            // 调用算法服务重新计算
                            Map<String, Object> resultMap = AlgorithmHelper.entryCalculate(billTypeNum, billDymEntry, "qty");
                            if (resultMap == null) {
                                logger.info("调用算法服务计算结果为空");
                                break;
                            }
                            // Maps the service's amount, amountandtax, curamount and
                            // curamountandtax results onto the record's four amount fields.
                            crtWfAmt = (BigDecimal) resultMap.get("amount");
                            recordInfo.set(crtWfAmtNum, crtWfAmt);
                            crtWfTaxAmt = (BigDecimal) resultMap.get("amountandtax");
                            recordInfo.set(crtWfTaxAmtNum, crtWfTaxAmt);
                            crtWfLocalAmt = (BigDecimal) resultMap.get("curamount");
                            recordInfo.set(crtWfLocalAmtNum, crtWfLocalAmt);
                            crtWfLocalTaxAmt = (BigDecimal) resultMap.get("curamountandtax");
                            recordInfo.set(crtWfLocalTaxAmtNum, crtWfLocalTaxAmt);
                            if (isCalInterCost) {
                                crtWfIntercost = (BigDecimal) resultMap.get("intercostamt");
                                recordInfo.set(crtWfIntercostNum, crtWfIntercost);
                            }
                        }
                    }
                }

                // 累计核销数量及金额
                BigDecimal accureEntryWfQty = accureEntryWfQtyMap.get(billentryId);
                // The first partial write-off for an entry in this pass starts its totals. Later
                // ones add to them, and a missing result counts as zero.
                if (accureEntryWfQty == null) {
                    accureEntryWfQtyMap.put(billentryId, crtWfBasetQty);
                    accureAmtMap.put(billentryId, crtWfAmt == null ? BigDecimal.ZERO : crtWfAmt);
                    accureTaxAmtMap.put(billentryId, crtWfTaxAmt == null ? BigDecimal.ZERO : crtWfTaxAmt);
                    accureLocalAmtMap.put(billentryId, crtWfLocalAmt == null ? BigDecimal.ZERO : crtWfLocalAmt);
                    accureLocalTaxAmtMap.put(billentryId, crtWfLocalTaxAmt == null ? BigDecimal.ZERO : crtWfLocalTaxAmt);
                    accureInterCostAmtMap.put(billentryId, crtWfIntercost == null ? BigDecimal.ZERO : crtWfIntercost);
                } else {
                    // 追加累计核销基本单位数量
                    accureEntryWfQtyMap.put(billentryId, crtWfBasetQty.add(accureEntryWfQty));
                    // 追加累计核销金额信息
                    accureAmtMap.put(billentryId, (crtWfAmt == null ? BigDecimal.ZERO : crtWfAmt).add(accureAmtMap.get(billentryId)));
                    accureTaxAmtMap.put(billentryId, (crtWfTaxAmt == null ? BigDecimal.ZERO : crtWfTaxAmt).add(accureTaxAmtMap.get(billentryId)));
                    accureLocalAmtMap.put(billentryId, (crtWfLocalAmt == null ? BigDecimal.ZERO : crtWfLocalAmt).add(accureLocalAmtMap.get(billentryId)));
                    accureLocalTaxAmtMap.put(billentryId, (crtWfLocalTaxAmt == null ? BigDecimal.ZERO : crtWfLocalTaxAmt).add(accureLocalTaxAmtMap.get(billentryId)));
                    accureInterCostAmtMap.put(billentryId, (crtWfIntercost == null ? BigDecimal.ZERO : crtWfIntercost).add(accureInterCostAmtMap.get(billentryId)));
                }
                break;
            // Earlier write-offs of the same bill entry are added up from saved records and from
            // this batch, and the remainder is taken so the total matches the line.
            case "lastwf":
                // 最后一次核销，用单据行金额减去已保存核销记录及本批累计核销的金额
                BigDecimal sumWfAmt = BigDecimal.ZERO;
                BigDecimal sumWfLocalAmt = BigDecimal.ZERO;
                BigDecimal sumWfTaxAmt = BigDecimal.ZERO;
                BigDecimal sumWfLocalTaxAmt = BigDecimal.ZERO;
                BigDecimal sumWfInterCostAmt = BigDecimal.ZERO;
                DataSet recordSet = null;
                if (isMain) {
                    // 主方核销的情况
                    QFilter mainQ = new QFilter("billid", "=", recordInfo.getLong("billid"));
                    mainQ.and("billentryid", "=", recordInfo.getLong("billentryid"));
                    recordSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_purwfrecord",
                            "billid,billentryid,verifyamount,localverifyamt,verifytaxamount,localverifytaxamt,verifyintercostamt",
                            mainQ.toArray(), null);
                    // A finance payable entry may also have been written off from the assist side,
                    // so those assist rows are aliased to the same column names and unioned in.
                    if ("ap_finapbill".equals(mainBillType)) {
                        QFilter assistQ = new QFilter("entry.e_billid", "=", recordInfo.getLong("billid"));
                        assistQ.and("entry.e_billentryid", "=", recordInfo.getLong("billentryid"));
                        DataSet apAssistDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_purwfrecord",
                                "entry.e_billid as billid,entry.e_billentryid as billentryid,entry.e_verifyamount as verifyamount,entry.e_localverifyamt as localverifyamt,entry.e_verifytaxamount as verifytaxamount,entry.e_localverifytaxamt as localverifytaxamt,entry.e_verifyintercostamt as verifyintercostamt",
                                assistQ.toArray(), null);
                        recordSet = recordSet.union(apAssistDs);
                    }
                } else {
                    // 辅方核销的情况
                    QFilter assistQ = new QFilter("entry.e_billid", "=", recordInfo.getLong("e_billid"));
                    assistQ.and("entry.e_billentryid", "=", recordInfo.getLong("e_billentryid"));
                    recordSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_purwfrecord",
                            "entry.e_billid as billid,entry.e_billentryid as billentryid,entry.e_verifyamount as verifyamount,entry.e_localverifyamt as localverifyamt,entry.e_verifytaxamount as verifytaxamount,entry.e_localverifytaxamt as localverifytaxamt,entry.e_verifyintercostamt as verifyintercostamt",
                            assistQ.toArray(), null);
                    // The mirror case: finance payable history stored as main rows is added to the
                    // assist history.
                    if ("ap_finapbill".equals(assistBillType)) {
                        QFilter mainQ = new QFilter("billid", "=", recordInfo.getLong("e_billid"));
                        mainQ.and("billentryid", "=", recordInfo.getLong("e_billentryid"));
                        DataSet apMainDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_purwfrecord",
                                "billid,billentryid,verifyamount,localverifyamt,verifytaxamount,localverifytaxamt,verifyintercostamt",
                                mainQ.toArray(), null);
                        recordSet = recordSet.union(apMainDs);
                    }
                }
                // Both filters fix a single entry id, so grouping leaves at most one row. With no
                // saved records the sums stay zero.
                recordSet = recordSet.groupBy(new String[]{"billentryid"}).sum("verifyamount").sum("localverifyamt").sum("verifytaxamount").sum("localverifytaxamt").sum("verifyintercostamt").finish();
                for (Row row : recordSet) {
                    // 原币不含税汇总
                    sumWfAmt = row.getBigDecimal("verifyamount");
                    // 本位币不含税汇总
                    sumWfLocalAmt = row.getBigDecimal("localverifyamt");
                    // 原币含税汇总
                    sumWfTaxAmt = row.getBigDecimal("verifytaxamount");
                    // 本位币含税汇总
                    sumWfLocalTaxAmt = row.getBigDecimal("localverifytaxamt");
                    // 内部交易成本金额
                    sumWfInterCostAmt = row.getBigDecimal("verifyintercostamt");
                }
                // 需要减去一个累计核销金额
                BigDecimal accureAmt = accureAmtMap.get(billentryId) == null ? BigDecimal.ZERO : accureAmtMap.get(billentryId);
                BigDecimal accureWfTaxAmt = accureTaxAmtMap.get(billentryId) == null ? BigDecimal.ZERO : accureTaxAmtMap.get(billentryId);
                BigDecimal accureWfLocalAmt = accureLocalAmtMap.get(billentryId) == null ? BigDecimal.ZERO : accureLocalAmtMap.get(billentryId);
                BigDecimal accureWfLocalTaxAmt = accureLocalTaxAmtMap.get(billentryId) == null ? BigDecimal.ZERO : accureLocalTaxAmtMap.get(billentryId);
                // The remainder is the bill amount minus the saved total and the batch total. For
                // example, 100 − (30 + 33.33) = 36.67, so all write-offs add up to the line amount
                // exactly.
                recordInfo.set(crtWfAmtNum, (amount.subtract(sumWfAmt.add(accureAmt))));
                recordInfo.set(crtWfLocalAmtNum, (localAmount.subtract(sumWfLocalAmt.add(accureWfLocalAmt))));
                recordInfo.set(crtWfTaxAmtNum, (taxAmt.subtract(sumWfTaxAmt.add(accureWfTaxAmt))));
                recordInfo.set(crtWfLocalTaxAmtNum, (localTaxAmt.subtract(sumWfLocalTaxAmt.add(accureWfLocalTaxAmt))));
                // The intercost remainder is only written when it was computed, because the field
                // is unused otherwise.
                if (isCalInterCost) {
                    BigDecimal accureInterCostAmt = accureInterCostAmtMap.get(billentryId) == null ? BigDecimal.ZERO : accureInterCostAmtMap.get(billentryId);
                    recordInfo.set(crtWfIntercostNum, (interCostAmt.subtract(sumWfInterCostAmt.add(accureInterCostAmt))));
                }
                break;
        }
    }

    /**
     * Switches the shared field names between the main record fields (true) and the e_ fields of
     * the first entry row (false).
     */
    private void InitAmtNum(boolean isMain) {
        if (isMain) {
            crtWfQtyNum = "verifyqty";
            crtWfBaseQtyNum = "verifybaseqty";
            crtWfAmtNum = "verifyamount";
            crtWfLocalAmtNum = "localverifyamt";
            crtWfTaxAmtNum = "verifytaxamount";
            crtWfLocalTaxAmtNum = "localverifytaxamt";
            crtWfIntercostNum = "verifyintercostamt";
            rateNum = "exchangerate";
        } else {
            crtWfQtyNum = "e_verifyqty";
            crtWfBaseQtyNum = "e_verifybaseqty";
            crtWfAmtNum = "e_verifyamount";
            crtWfLocalAmtNum = "e_localverifyamt";
            crtWfTaxAmtNum = "e_verifytaxamount";
            crtWfLocalTaxAmtNum = "e_localverifytaxamt";
            crtWfIntercostNum = "e_verifyintercostamt";
            rateNum = "e_exchangerate";
        }
    }

    /**
     * Compares the base quantity of this write-off, plus this pass's running total for the entry,
     * against the bill's unverified and total base quantities.
     */
    private String getWriteOffMethod(Long billentryId, BigDecimal crtWfBaseQty, BigDecimal noWfBaseQty, BigDecimal baseQty) {
        // 获取当前累计核销基本单位数量
        BigDecimal accureEntryWfQty = accureEntryWfQtyMap.get(billentryId);
        if (accureEntryWfQty == null) {
            accureEntryWfQty = BigDecimal.ZERO;
        }
        // 本次或累计核销数量等于未核销数量时为最后一次核销
        if (crtWfBaseQty.compareTo(noWfBaseQty) == 0 || (crtWfBaseQty.add(accureEntryWfQty).compareTo(noWfBaseQty) == 0)) {
            // For example, with total 10, unverified 10 and current 10, this is wholewf. With
            // unverified 6 and current 6, it is lastwf because earlier write-offs exist.
            if (crtWfBaseQty.compareTo(noWfBaseQty) == 0 && crtWfBaseQty.compareTo(baseQty) == 0) {
                // 全核销
                return "wholewf";
            } else {
                // 最后一次核销，不含全核销
                return "lastwf";
            }
        } else {
            // For example, with unverified 10, current 4 and running total 0, this is partwf. A
            // later current of 6 on top of that 4 reaches 10 and becomes lastwf.
            return "partwf";
        }
    }

    /**
     * Intercost is calculated only when the main bill type number is im_purinbill, ap_finapbill or
     * im_ospurinbill and the assist bill type number is im_purinbill or ap_finapbill.
     */
    private boolean getIsCalInterCost(DynamicObject recordBill) {
        String mainBillNum = recordBill.getDynamicObject("billtype").getString("number");
        String assistBillNum = ((DynamicObject) recordBill.getDynamicObjectCollection("entry").get(0)).getDynamicObject("e_billtype").getString("number");
        logger.info("主辅方单据类型：" + mainBillNum + "  " + assistBillNum);
        if (("im_purinbill".equals(mainBillNum) || "ap_finapbill".equals(mainBillNum) || "im_ospurinbill".equals(mainBillNum))
                && ("im_purinbill".equals(assistBillNum) || "ap_finapbill".equals(assistBillNum))) {
            return true;
        }
        return false;
    }
}
