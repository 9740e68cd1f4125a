/*
 * Matches, enriches and writes back write-off records that pair receivable bill lines
 * (ar_finarbill) with sales outbound lines (im_saloutbill). For the core write-off type,
 * matchCondition packs the type id and the core bill type into a "typeId#coreBillType" key, and
 * getMatchFilter turns that key into a query filter on the counterpart bill.
 * beforeWfRecordGenerate fills the verify quantity, amount and tax fields of each record entry for
 * both sides, caching unit rates in an instance map. buildBackSql replaces last-portion values
 * with the remaining balances, saves the records and returns status and residue SQL keyed "fi" and
 * "scm". afterWfRecordStrategy traces core-type lines to sales order or contract lines and calls
 * remote write-back services.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.BookDateHelper;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.UnitConvertHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 *
 * 应收单与销售出库单关联后回写插件类.
 *
 **/
public class FinArSaloutWfRecordWriteOffPlugin implements IWriteOffPlugin, IMatchPlugin {
    private static final Log logger = LogFactory.getLog(FinArSaloutWfRecordWriteOffPlugin.class);
    /**
     * Cache of unit conversion rates keyed "materialId#baseUnitId#measureUnitId". getUnitRateConv
     * fills it, and it lives as long as this plugin instance, so each material and unit pair seen
     * across entries is looked up once.
     */
    private final Map<String, BigDecimal> unitRateConvMap = new HashMap<>(8);
    // 核销类型：应收单与销售出库单
    private static final Long HXLB_AR_SAL_BOTP = 1682538187484133376L;
    /**
     * matchCondition, getMatchFilter and afterWfRecordStrategy act only on the core type, and only
     * core records report salout residue differences. The BOTP type appears only in
     * getWriteOffTypeIds.
     */
    private static final Long HXLB_AR_SAL_CORE = 1679120508043735040L;
    // 匹配规则：应收单与销售出库单
    private static final Long PPGZ_AR_SAL_BOTP = 1682628186049181696L;
    /**
     * getMachRuleIds registers only this rule id for the match hooks.
     */
    private static final Long PPGZ_AR_SAL_CORE = 1680362254467615744L;
    // 应收参数应用标识
    private static final String AR_APPID = "/BBRH+122=39";
    /**
     * Declares the matching rules the match hooks serve: only the core rule id, not the BOTP rule.
     */
    @Override
    public Set<Long> getMachRuleIds() {
        return CommonUtils.getIdSet(PPGZ_AR_SAL_CORE);
    }

    /**
     * Builds at most one match condition, and only for the core write-off type; any other type
     * gets an empty list. The core bill type comes from the receivable line field e_corebilltype
     * or from the salout field mainbillentity, depending on which entity is matched. It falls back
     * to the literal text "null" when the field is empty. Example: type id T and a receivable line
     * whose core bill type is sm_salorder give the value "T#sm_salorder", compared with "=".
     */
    @Override
    public List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObject) {
        List<MatchPluginResult> results = new ArrayList<>(2);
        WriteOffObjectBase writeOffObjectBase = writeOffObject.getWriteOffObjectBase();
        String entityKey = writeOffObjectBase.getWFBillEntityName();
        DynamicObject typeConfig = writeOffObject.getTypeConfig();
        if(HXLB_AR_SAL_CORE.equals(typeConfig.getPkValue())){
            // "null" is a marker that getMatchFilter turns into a filter matching no rows, so a
            // line without a core bill type never pairs with anything.
            String coreBillType = "null";
            if("ar_finarbill".equals(entityKey)){
                // 应收单
                Object value = writeOffObjectBase.getValue("e_corebilltype");
                if(!ObjectUtils.isEmpty(value)){
                    coreBillType = (String) value;
                }
            }
            if("im_saloutbill".equals(entityKey)){
                // 销售出库单
                Object value = writeOffObjectBase.getValue("mainbillentity");
                if(!ObjectUtils.isEmpty(value)){
                    coreBillType = (String) value;
                }
            }
            // 按核心单据类型匹配
            MatchPluginResult response = new MatchPluginResult();
            // The type id goes first so getMatchFilter can split on '#' and check the type before
            // it uses the bill type.
            response.setMatchValue(HXLB_AR_SAL_CORE + "#" + coreBillType);
            response.setMatchName("CORE");
            response.setComparison("=");
            results.add(response);
        }
        return results;
    }

    /**
     * Returns true for every candidate, so this comparison step never rejects a pairing; any
     * narrowing has to come from getMatchFilter.
     */
    @Override
    public Boolean matchCompare(MatchPluginResult response, Object srcValue) {
        return Boolean.TRUE;
    }

    /**
     * Turns a match value from matchCondition into a filter on the target entity. A null value, or
     * the "null" bill type, yields "1 != 1", which matches nothing. For the core type, a
     * receivable target is filtered on entry.e_corebilltype and a salout target on
     * billentry.mainbillentity, each equal to the bill type. Any other type id, or another target
     * entity, falls through to "1 = 1" and leaves candidates unrestricted. Example:
     * "T#conm_salcontract" against im_saloutbill gives billentry.mainbillentity =
     * conm_salcontract.
     */
    @Override
    public QFilter getMatchFilter(Object value, String targetEntity, String targetEntryId) {
        if (value == null) {
            return QFilter.of("1 != 1");
        }
        String[] values = value.toString().split("#");
        // Long.parseLong throws NumberFormatException if the text before the first '#' is not a
        // number; values built by matchCondition always start with the type id.
        Long hxlb = Long.parseLong(values[0]);
        if(HXLB_AR_SAL_CORE.equals(hxlb)){
            if ("null".equals(values[1])) {
                return QFilter.of("1 != 1");
            }
            String coreBillType = values[1];
            if("ar_finarbill".equals(targetEntity)){
                // 应收单按核心单据类型过滤
                return new QFilter("entry.e_corebilltype", "=", coreBillType);
            }
            if("im_saloutbill".equals(targetEntity)){
                // 销售出库单按主单据实体过滤
                return new QFilter("billentry.mainbillentity", "=", coreBillType);
            }
        }
        return QFilter.of("1 = 1");
    }

    /**
     * Registers both write-off types for the record hooks. beforeWfRecordGenerate treats them
     * alike, while buildBackSql and afterWfRecordStrategy single out the core type in places.
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(HXLB_AR_SAL_BOTP, HXLB_AR_SAL_CORE);
    }

    /**
     * Fills each entry's verify fields for the receivable side, and with the same steps on the
     * ass-prefixed fields for the salout side. qty is taken as the base quantity: it is stored
     * unchanged as the verify base quantity and converted to the measuring unit through
     * getUnitRateConv. When the line's whole base quantity is verified, the bill amounts are
     * copied; otherwise quantity times unit price is rounded half-up to the currency's amount
     * precision. Tax is always price-tax total minus amount. Entries with a zero amount keep zero
     * in every amount and tax field.
     */
    @Override
    public void beforeWfRecordGenerate(DynamicObject recordBill) {
        // 处理核销数量、核销金额、单位换算率
        DynamicObjectCollection entries = recordBill.getDynamicObjectCollection("entry");
        // A missing or empty entry collection leaves the record untouched.
        if (entries == null || entries.size() < 1) {
            return;
        }

        for (DynamicObject entry : entries) {
            // a、处理实际数量到核销数量的单位换算 b、基本数量为核销基本数量
            BigDecimal qty = entry.getBigDecimal("qty");
            BigDecimal assQty = entry.getBigDecimal("assqty");
            DynamicObject material = entry.getDynamicObject("material");
            DynamicObject baseUnit = entry.getDynamicObject("baseunit");
            DynamicObject measureUnit = entry.getDynamicObject("unit");
            // The rate is ONE when the material or either unit is missing, or when both units are
            // the same, so such lines are converted with rate one.
            BigDecimal unitRateConv = getUnitRateConv(material, baseUnit, measureUnit);
            BigDecimal verifyQty = UnitConvertHelper.getUnitQty(qty, unitRateConv, measureUnit);
            entry.set("verifyqty", verifyQty);
            entry.set("verifybaseqty", qty);

            // 处理核销金额
            // 1、取币别精度
            DynamicObject currency = entry.getDynamicObject("currency");
            // Both currencies are read before the zero-amount check, so every entry must carry a
            // currency and a base currency even when its amount is zero.
            int pricePrecision = currency.getInt("amtprecision");
            // 2、取本位币精度
            DynamicObject baseCurrency = entry.getDynamicObject("basecurrency");
            int pricePrecisionBase = baseCurrency.getInt("amtprecision");
            // 3、取汇率类型和汇率
            String quotation = entry.getString("quotation");
            BigDecimal exchangeRate = entry.getBigDecimal("exchangerate");
            // 4、取原币金额、本位币金额、原币价税合计、本位币价税合计、单价和含税单价
            BigDecimal amount = entry.getBigDecimal("amount");
            BigDecimal amountLoc = entry.getBigDecimal("localamt");
            BigDecimal priceTaxTotal = entry.getBigDecimal("pricetaxtotal");
            BigDecimal priceTaxTotalLoc = entry.getBigDecimal("pricetaxtotalbase");
            BigDecimal unitPrice = entry.getBigDecimal("unitprice");
            BigDecimal taxUnitPrice = entry.getBigDecimal("taxunitprice");
            // 5、核销数量乘以单价得到核销金额，再按汇率类型除以或乘以汇率得到本位币金额
            // 字段值初始化为0，避免金额字段没有值
            BigDecimal verifyAmt = BigDecimal.ZERO;
            BigDecimal verifyLocAmt = BigDecimal.ZERO;
            BigDecimal verifyPriceTotal = BigDecimal.ZERO;
            BigDecimal verifyLocPriceTotal = BigDecimal.ZERO;
            // compareTo is used rather than equals so that 0 and 0.00 both count as zero; a
            // zero-amount line skips all price arithmetic.
            if (BigDecimal.ZERO.compareTo(amount) != 0) {
                // 核销基本数量与单据基本数量一致时直接取单据金额
                BigDecimal billBaseQty = entry.getBigDecimal("billbaseqty");
                // Copying the stored amounts when the full base quantity is verified keeps the
                // verified amount equal to the bill amount. Recomputing would not: with amount
                // 100.00, qty 3 and unit price 33.33, the product is only 99.99.
                if (billBaseQty.compareTo(qty) == 0) {
                    verifyAmt = amount;
                    verifyPriceTotal = priceTaxTotal;
                    verifyLocAmt = amountLoc;
                    verifyLocPriceTotal = priceTaxTotalLoc;
                } else {
                    // 否则按核销数量和单价计算
                    verifyAmt = verifyQty.multiply(unitPrice).setScale(pricePrecision, RoundingMode.HALF_UP);
                    verifyPriceTotal = verifyQty.multiply(taxUnitPrice).setScale(pricePrecision, RoundingMode.HALF_UP);
                    // Quotation "1" divides the foreign amount by the exchange rate; any other
                    // value, including null, multiplies. Example: 100.00 at rate 7 with base
                    // precision 2 gives 14.29 when dividing and 700.00 when multiplying. A zero
                    // rate on the dividing branch throws ArithmeticException.
                    if ("1".equals(quotation)) {
                        verifyLocAmt = verifyAmt.divide(exchangeRate, pricePrecisionBase, RoundingMode.HALF_UP);
                        verifyLocPriceTotal = verifyPriceTotal.divide(exchangeRate, pricePrecisionBase, RoundingMode.HALF_UP);
                    } else {
                        verifyLocAmt = verifyAmt.multiply(exchangeRate).setScale(pricePrecisionBase, RoundingMode.HALF_UP);
                        verifyLocPriceTotal = verifyPriceTotal.multiply(exchangeRate).setScale(pricePrecisionBase, RoundingMode.HALF_UP);
                    }
                }
            }
            // 6、价税合计减金额得到税额
            BigDecimal verifyTax = verifyPriceTotal.subtract(verifyAmt);
            BigDecimal verifyLocTax = verifyLocPriceTotal.subtract(verifyLocAmt);
            entry.set("verifyamt", verifyAmt);
            entry.set("verifylocamt", verifyLocAmt);
            entry.set("verifypricetotal", verifyPriceTotal);
            entry.set("verifylocpricetotal", verifyLocPriceTotal);
            entry.set("verifytax", verifyTax);
            entry.set("verifyloctax", verifyLocTax);

            // 辅助单据的核销数量、核销金额，计算逻辑同上
            DynamicObject assMaterial = entry.getDynamicObject("assmaterial");
            DynamicObject assBaseUnit = entry.getDynamicObject("assbaseunit");
            DynamicObject assMeasureUnit = entry.getDynamicObject("assunit");
            BigDecimal assUnitRateConv = getUnitRateConv(assMaterial, assBaseUnit, assMeasureUnit);
            BigDecimal assVerifyQty = UnitConvertHelper.getUnitQty(assQty, assUnitRateConv, assMeasureUnit);
            entry.set("assverifyqty", assVerifyQty);
            // As on the receivable side, assqty is treated as the base quantity and stored
            // unchanged as the salout verify base quantity.
            entry.set("assverifybaseqty", assQty);

            DynamicObject assCurrency = entry.getDynamicObject("asscurrency");
            int assPricePrecision = assCurrency.getInt("amtprecision");
            DynamicObject assBaseCurrency = entry.getDynamicObject("assbasecurrency");
            int assPricePrecisionBase = assBaseCurrency.getInt("amtprecision");
            String assQuotation = entry.getString("assquotation");
            BigDecimal assExchangeRate = entry.getBigDecimal("assexchangerate");
            BigDecimal assAmount = entry.getBigDecimal("assamount");
            BigDecimal assAmountLoc = entry.getBigDecimal("asslocamt");
            BigDecimal assPriceTaxTotal = entry.getBigDecimal("asspricetaxtotal");
            BigDecimal assPriceTaxTotalLoc = entry.getBigDecimal("asspricetaxtotalbase");
            BigDecimal assUnitPrice = entry.getBigDecimal("assunitprice");
            BigDecimal assTaxUnitPrice = entry.getBigDecimal("asstaxunitprice");
            // 字段值初始化为0，避免金额字段没有值
            BigDecimal assVerifyAmt = BigDecimal.ZERO;
            BigDecimal assVerifyLocAmt = BigDecimal.ZERO;
            BigDecimal assVerifyPriceTotal = BigDecimal.ZERO;
            BigDecimal assVerifyLocPriceTotal = BigDecimal.ZERO;
            // A zero salout amount leaves every salout verify amount and tax at zero, whatever the
            // quantity.
            if (BigDecimal.ZERO.compareTo(assAmount) != 0) {
                // 核销基本数量与单据基本数量一致时直接取单据金额
                BigDecimal assBillBaseQty = entry.getBigDecimal("assbillbaseqty");
                // When the salout line's whole base quantity is verified, its stored amounts are
                // copied instead of being recalculated from unit prices.
                if (assBillBaseQty.compareTo(assQty) == 0) {
                    assVerifyAmt = assAmount;
                    assVerifyPriceTotal = assPriceTaxTotal;
                    assVerifyLocAmt = assAmountLoc;
                    assVerifyLocPriceTotal = assPriceTaxTotalLoc;
                } else {
                    // 否则按核销数量和单价计算
                    assVerifyAmt = assVerifyQty.multiply(assUnitPrice).setScale(assPricePrecision, RoundingMode.HALF_UP);
                    assVerifyPriceTotal = assVerifyQty.multiply(assTaxUnitPrice).setScale(assPricePrecision, RoundingMode.HALF_UP);
                    if ("1".equals(assQuotation)) {
                        assVerifyLocAmt = assVerifyAmt.divide(assExchangeRate, assPricePrecisionBase, RoundingMode.HALF_UP);
                        assVerifyLocPriceTotal = assVerifyPriceTotal.divide(assExchangeRate, assPricePrecisionBase, RoundingMode.HALF_UP);
                    } else {
                        assVerifyLocAmt = assVerifyAmt.multiply(assExchangeRate).setScale(assPricePrecisionBase, RoundingMode.HALF_UP);
                        assVerifyLocPriceTotal = assVerifyPriceTotal.multiply(assExchangeRate).setScale(assPricePrecisionBase, RoundingMode.HALF_UP);
                    }
                }
            }
            // 价税合计减金额得到税额
            BigDecimal assVerifyTax = assVerifyPriceTotal.subtract(assVerifyAmt);
            BigDecimal assVerifyLocTax = assVerifyLocPriceTotal.subtract(assVerifyLocAmt);
            entry.set("assverifyamt", assVerifyAmt);
            entry.set("assverifylocamt", assVerifyLocAmt);
            entry.set("assverifypricetotal", assVerifyPriceTotal);
            entry.set("assverifylocpricetotal", assVerifyLocPriceTotal);
            entry.set("assverifytax", assVerifyTax);
            entry.set("assverifyloctax", assVerifyLocTax);
        }
    }

    /**
     * Returns SQL statements grouped by target: "fi" for receivable bill updates and "scm" for
     * salout updates. Each group maps statement text to the parameter rows to run with it; an
     * empty group is left out, and null or empty input gives an empty map. The order matters:
     * residue correction first rewrites entry values, the records are then saved with those
     * values, and the collected differences and statuses feed the SQL built afterwards.
     */
    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {

        if (records == null || records.size() < 1) {
            return new HashMap<>(8);
        }

        // 处理尾差
        List<DifferentailVO> mainDifferential = handleMainTailDifference(records);
        List<DifferentailVO> assDifferential = handleAssTailDifference(records);

        // 设置会计期间
        BookDateHelper.setVerifyDate(records, true);
        // 保存尾差调整后的核销记录
        SaveServiceHelper.update(records.toArray(new DynamicObject[]{}));

        // 处理应收单核销状态
        Map<String, List<Long>> statusAndIdMap = handelFinArBillVerifyStatus(records);

        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>(8);
        // 应收单回写方案
        Map<String, List<Object[]>> fiSqlMap = buildFinArStatusSql(statusAndIdMap);
        // Adds the residue adjustments to the same "fi" map under separate statement texts, so one
        // group carries both the status updates and the balance corrections.
        buildFinArDifferential(fiSqlMap, mainDifferential);
        if (fiSqlMap.size() > 0) {
            sqlListMaps.put("fi", fiSqlMap);
        }

        // 销售出库单回写方案
        Map<String, List<Object[]>> scmcSqlMap = buildSaloutDiferential(assDifferential);
        if (scmcSqlMap.size() > 0) {
            sqlListMaps.put("scm", scmcSqlMap);
        }
        return sqlListMaps;
    }

    /**
     * Runs only for core-type records. buildArToSalParam traces receivable lines to sales order or
     * contract lines, and each resulting map is routed by its wbtype. "salorder" maps go to the
     * sales order service unless flagged, and then all of them go to the contract service;
     * "salcontract" maps go to the contract service only. Any RuntimeException from building or
     * calling is rethrown as a KDBizException that carries only the original message.
     */
    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        if (records == null || records.size() < 1) {
            return;
        }
        // 只处理核心单据核销类型的记录
        List<DynamicObject> arSalRecords = records.stream().filter(e -> HXLB_AR_SAL_CORE.equals(e.getLong("writeofftypeid.id"))).collect(Collectors.toList());
        if (arSalRecords.size() < 1) {
            return;
        }
        try {
            // 构建回写参数
            List<Map<String, Object>> paramList = buildArToSalParam(arSalRecords);
            // buildArToSalParam only produces the wbtype values "salorder" and "salcontract".
            List<Map<String, Object>> salOrderParamList = paramList.stream().filter(map -> "salorder".equals(map.get("wbtype"))).collect(Collectors.toList());
            List<Map<String, Object>> salContractParamList = paramList.stream().filter(map -> "salcontract".equals(map.get("wbtype"))).collect(Collectors.toList());
            if (salOrderParamList.size() > 0) {
                // Collects the salorder maps that carry no sourcebilltype flag; only these are
                // sent to the sales order service.
                List<Map<String, Object>> salOrderParamHasSourceList = new ArrayList<>(8);
                for (Map<String, Object> param : salOrderParamList) {
                    // The flag is removed before disposeSalContractService receives the whole
                    // salorder list, so flagged lines skip only the sales order service, and the
                    // contract service never sees the flag on them.
                    if (param.get("sourcebilltype") != null) {
                        // 源单为销售订单的不调用销售订单服务，只去掉该标记
                        param.remove("sourcebilltype");
                    } else {
                        salOrderParamHasSourceList.add(param);
                    }
                }
                // 回写销售订单和销售合同
                disposeSalOrderService(salOrderParamHasSourceList);
                // Receives every salorder map, flagged or not. The maps already sent to the order
                // service carry its uniquekey, which disposeSalContractService overwrites with a
                // new id.
                disposeSalContractService(salOrderParamList);
            }
            if (salContractParamList.size() > 0) {
                disposeSalContractService(salContractParamList);
            }
        } catch (RuntimeException e) {
            // 转为业务异常向上抛出
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Turns the status map into one parameterised update of t_ar_finarbill.fverifystatus, with one
     * (status, bill id) row per id. The keys "verified" and "partverify" are written as they are.
     * An empty map, or one whose lists are all empty, yields an empty result.
     */
    private Map<String, List<Object[]>> buildFinArStatusSql(Map<String, List<Long>> statusAndIdMap) {
        Map<String, List<Object[]>> fiSqlMap = new HashMap<>(8);
        if (statusAndIdMap.size() > 0) {
            String sql = "update t_ar_finarbill set fverifystatus = ? where fid = ?";
            List<Object[]> sqlParams = new ArrayList<>(8);
            for (Entry<String, List<Long>> statusIdEntry : statusAndIdMap.entrySet()) {
                String key = statusIdEntry.getKey();
                List<Long> value = statusIdEntry.getValue();
                for (Long id : value) {
                    Object[] param = {key, id};
                    sqlParams.add(param);
                }
            }
            if (sqlParams.size() > 0) {
                fiSqlMap.put(sql, sqlParams);
            }
        }
        return fiSqlMap;
    }

    /**
     * Sums the receivable residue differences per bill and per bill line, and adds up to two
     * statements to fiSqlMap. The header statement lowers funverifyamount by the summed amount
     * difference. The line statement lowers the unverified quantity and amount and raises the
     * verified quantity and amount by the summed differences. Example: a last portion raised from
     * 33.33 to 33.34 gives 0.01, so the line's unverified amount drops by 0.01 and its verified
     * amount rises by 0.01.
     */
    private void buildFinArDifferential(Map<String, List<Object[]>> fiSqlMap, List<DifferentailVO> mainDifferential) {
        if (mainDifferential.size() > 0) {
            // 应收单主表未核销金额
            String headSql = "update t_ar_finarbill set funverifyamount = funverifyamount - ? where fid = ?";
            // 应收单明细未核销数量、已核销数量、未核销金额、已核销金额按差值调整
            String entrySql = "update t_ar_finarbillentry set funverifyqty = funverifyqty - ?,fverifiedqty = fverifiedqty + ?,"
                + "funverifyamt = funverifyamt - ?,fverifiedamt = fverifiedamt + ? where fid = ? and fentryid = ?";
            List<Object[]> headSqlParams = new ArrayList<>(8);
            List<Object[]> entrSqlParams = new ArrayList<>(8);
            // 存储应收单行和应收单关系
            Map<Long, Long> entryIdAndArId = new HashMap<>(8);
            // 存储应收单和应收单未核销金额差汇总
            Map<Long, BigDecimal> arIdAndUnVerifyAmt = new HashMap<>(8);
            // 存储应收单行和金额差汇总
            Map<Long, BigDecimal> entryIdAndAmt = new HashMap<>(8);
            // 存储应收单行和数量差汇总
            Map<Long, BigDecimal> entryIdAndQty = new HashMap<>(8);
            for (DifferentailVO differentailVO : mainDifferential) {
                BigDecimal verifyQtyDiff = differentailVO.getVerifyQtyDiff();
                BigDecimal verifyAmtDiff = differentailVO.getVerifyAmtDiff();
                // 数量差和金额差都为0时跳过
                if (BigDecimal.ZERO.compareTo(verifyQtyDiff) == 0 && BigDecimal.ZERO.compareTo(verifyAmtDiff) == 0) {
                    continue;
                }
                Long id = differentailVO.getId();
                Long entryId = differentailVO.getEntryId();
                entryIdAndArId.put(entryId, id);
                // 汇总应收单未核销金额差
                if (BigDecimal.ZERO.compareTo(verifyAmtDiff) != 0) {
                    // Only nonzero amount differences reach the header statement, so a
                    // quantity-only difference changes the line balances but not the bill's
                    // unverified amount.
                    arIdAndUnVerifyAmt.merge(id, verifyAmtDiff, BigDecimal::add);
                }
                // Quantity and amount are merged for every line that is kept, so every line in
                // entryIdAndArId has both sums.
                entryIdAndQty.merge(entryId, verifyQtyDiff, BigDecimal::add);
                entryIdAndAmt.merge(entryId, verifyAmtDiff, BigDecimal::add);
            }
            for (Entry<Long, BigDecimal> mapEntry : arIdAndUnVerifyAmt.entrySet()) {
                // mapEntry: 应收单id、未核销金额差
                Long key = mapEntry.getKey();
                BigDecimal value = mapEntry.getValue();
                Object[] param = {value, key};
                headSqlParams.add(param);
            }
            if (headSqlParams.size() > 0) {
                fiSqlMap.put(headSql, headSqlParams);
            }
            for (Entry<Long, Long> mapEntry : entryIdAndArId.entrySet()) {
                // mapEntry: 应收单行id、应收单id
                Long key = mapEntry.getKey();
                Long value = mapEntry.getValue();
                BigDecimal qtyDiff = entryIdAndQty.get(key);
                BigDecimal amtDiff = entryIdAndAmt.get(key);
                if (qtyDiff != null && amtDiff != null) {
                    // Parameter order follows the placeholders: quantity difference twice, amount
                    // difference twice, then bill id and line id.
                    Object[] param = {qtyDiff, qtyDiff, amtDiff, amtDiff, value, key};
                    entrSqlParams.add(param);
                }
            }
            if (entrSqlParams.size() > 0) {
                fiSqlMap.put(entrySql, entrSqlParams);
            }
        }
    }

    /**
     * Builds one statement that moves the summed salout quantity difference from the line's
     * remaining join-price quantity to its joined quantity in t_im_saloutbillentry_r. Zero
     * differences are dropped, and several differences on one line are summed. Example: a last
     * portion corrected from 0.333 to 0.334 gives 0.001, so fremainjoinpriceqty falls by 0.001 and
     * fjoinpriceqty rises by 0.001. The result is empty when there is no nonzero difference.
     */
    private Map<String, List<Object[]>> buildSaloutDiferential(List<DifferentailVO> assDifferential) {
        Map<String, List<Object[]>> scmcSqlMap = new HashMap<>(8);
        if (assDifferential.size() > 0) {
            // 按数量差调整销售出库单行的剩余核价数量和已核价数量
            String sql = "update t_im_saloutbillentry_r set fremainjoinpriceqty = fremainjoinpriceqty - ?, fjoinpriceqty = fjoinpriceqty + ? where fid = ? and fentryid = ?";
            List<Object[]> sqlParams = new ArrayList<>(8);
            // 存储销售出库单行和销售出库单关系
            Map<Long, Long> entryIdAndSaloutId = new HashMap<>(8);
            // 存储销售出库单行和数量差汇总
            Map<Long, BigDecimal> entryIdAndQty = new HashMap<>(8);
            for (DifferentailVO differentailVO : assDifferential) {
                BigDecimal verifyQtyDiff = differentailVO.getVerifyQtyDiff();
                if (BigDecimal.ZERO.compareTo(verifyQtyDiff) != 0) {
                    Long id = differentailVO.getId();
                    Long entryId = differentailVO.getEntryId();
                    entryIdAndSaloutId.put(entryId, id);
                    entryIdAndQty.merge(entryId, verifyQtyDiff, BigDecimal::add);
                }
            }
            for (Entry<Long, Long> mapEntry : entryIdAndSaloutId.entrySet()) {
                // mapEntry: 销售出库单行id、销售出库单id
                Long key = mapEntry.getKey();
                Long value = mapEntry.getValue();
                BigDecimal qtyDiff = entryIdAndQty.get(key);
                if (qtyDiff != null) {
                    Object[] param = {qtyDiff, qtyDiff, value, key};
                    sqlParams.add(param);
                }
            }
            if (sqlParams.size() > 0) {
                scmcSqlMap.put(sql, sqlParams);
            }
        }
        return scmcSqlMap;
    }

    /**
     * Returns the conversion rate between a material's measuring unit and its base unit. ONE is
     * returned without any lookup when the material or either unit is null, or when both units
     * have the same id. Otherwise the rate is read from unitRateConvMap; on a miss it is fetched
     * from UnitConvertHelper (measuring unit passed before base unit) and cached. Example:
     * material 100, base unit 5 and measuring unit 6 use the key "100#5#6".
     */
    private BigDecimal getUnitRateConv(DynamicObject material, DynamicObject baseUnit, DynamicObject measureUnit) {
        BigDecimal unitRateConv = BigDecimal.ONE;
        if (material == null || baseUnit == null || measureUnit == null) {
            return unitRateConv;
        }
        Long baseUnitId = baseUnit.getLong("id");
        Long measureUnitId = measureUnit.getLong("id");
        // Long.equals compares values, so equal unit ids skip the lookup even when they are
        // distinct Long objects.
        if (!baseUnitId.equals(measureUnitId)) {
            Long materialId = material.getLong("id");
            String convertKey = materialId + "#" + baseUnitId + "#" + measureUnitId;
            BigDecimal convertRate = this.unitRateConvMap.get(convertKey);
            if (convertRate != null) {
                unitRateConv = convertRate;
            } else {
                // 查询物料计量单位换算率并缓存
                unitRateConv = UnitConvertHelper.getUnitRateConv(materialId, measureUnitId, baseUnitId);
                this.unitRateConvMap.put(convertKey, unitRateConv);
            }
        }
        return unitRateConv;
    }

    /**
     * 处理 link up 方向节点.
     */
    private void handleLinkUpNodes(String curEntity, String curEntryKey, Long curId, Long curEntryId,
                                   String targetEntity, Set<Long> ids, Set<Long> entryIds) {
        List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(curEntity, curEntryKey,
            new Long[]{curId}, new Long[]{curEntryId}, null);
        if (linkUpNodes == null || linkUpNodes.isEmpty()) {
            return;
        }
        TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine(targetEntity);
        Long upTableId = tableDefine.getTableId();
        for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
            List<BFRowLinkUpNode> sourceNodes = findSourceNodes(linkUpNode, upTableId, curId);
            for (BFRowLinkUpNode sourceNode : sourceNodes) {
                ids.add(sourceNode.getRowId().getBillId());
                entryIds.add(sourceNode.getRowId().getEntryId());
            }
        }
    }

    /**
     * 处理 link down 方向节点.
     */
    private void handleLinkDownNodes(String curEntity, String curEntryKey, Long curId, Long curEntryId,
                                     String targetEntity, Set<Long> ids, Set<Long> entryIds) {
        List<BFRowLinkDownNode> linkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(curEntity, curEntryKey,
            new Long[]{curId}, new Long[]{curEntryId}, null);
        if (linkDownNodes == null || linkDownNodes.isEmpty()) {
            return;
        }
        TableDefine tableDefine = EntityMetadataCache.loadMainTableDefine(targetEntity);
        Long upTableId = tableDefine.getTableId();
        for (BFRowLinkDownNode linkDwonNode : linkDownNodes) {
            List<BFRowLinkDownNode> sourceNodes = findSourceNodes(linkDwonNode, upTableId, curId);
            for (BFRowLinkDownNode sourceNode : sourceNodes) {
                ids.add(sourceNode.getRowId().getBillId());
                entryIds.add(sourceNode.getRowId().getEntryId());
            }
        }
    }

    /**
     * 递归查询节点.
     */
    private static List<BFRowLinkUpNode> findSourceNodes(BFRowLinkUpNode node, Long sMainTableId, Long id) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>(10);
        if (node.getRowId().getMainTableId().compareTo(sMainTableId) == 0 && node.getRowId().getBillId().compareTo(id) != 0) {
            nodes.add(node);
        } else {
            for (BFRowLinkUpNode sNode : node.getSNodes().values()) {
                nodes.addAll(findSourceNodes(sNode, sMainTableId, id));
            }
        }
        return nodes;
    }

    /**
     * 递归查询节点.
     */
    private static List<BFRowLinkDownNode> findSourceNodes(BFRowLinkDownNode node, Long sMainTableId, Long id) {
        List<BFRowLinkDownNode> nodes = new ArrayList<>(10);
        if (node.getRowId().getMainTableId().compareTo(sMainTableId) == 0 && node.getRowId().getBillId().compareTo(id) != 0) {
            nodes.add(node);
        } else {
            for (BFRowLinkDownNode sNode : node.getTNodes().values()) {
                nodes.addAll(findSourceNodes(sNode, sMainTableId, id));
            }
        }
        return nodes;
    }

    /**
     * Produces one write-back map per receivable line that is linked to a sales order or sales
     * contract line. Verified base quantity and price-tax total are summed per receivable line
     * across all record entries, so several records hitting one line yield one map holding the
     * totals. Core links are resolved by core bill number and line sequence; contract links by
     * contract number and row number. Lines with no resolved core line, or whose core type is
     * neither sm_salorder nor conm_salcontract, produce no map.
     */
    private List<Map<String, Object>> buildArToSalParam(List<DynamicObject> records) {
        List<Map<String, Object>> params = new ArrayList<>(8);

        // Keyed by the counterparty id from each record's asstact field and looked up later with
        // the receivable bill's asstact.id; an id with no entry counts as not internal.
        Map<Long, Boolean> assactInterMap = isExistInternalBusinessUnit(records);

        List<Long> finArBillIds = new ArrayList<>(8);
        List<Long> finArBillEntryIds = new ArrayList<>(8);
        // 应收单行对应的核销基本数量和核销价税合计
        Map<Long, BigDecimal> entryIdQAndQty = new HashMap<>(8);
        Map<Long, BigDecimal> entryIdQAndAmt = new HashMap<>(8);
        for (DynamicObject record : records) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long billEntryId = entry.getLong("billentryid");
                finArBillIds.add(entry.getLong("billid"));
                finArBillEntryIds.add(billEntryId);

                // merge adds to any earlier total for the same receivable line. Example: two
                // records verifying 2 and 3 base units of one line give baseqty 5.
                entryIdQAndQty.merge(billEntryId, entry.getBigDecimal("verifybaseqty"), BigDecimal::add);
                entryIdQAndAmt.merge(billEntryId, entry.getBigDecimal("verifypricetotal"), BigDecimal::add);
            }
        }
        // 查询应收单行的核心单据和合同信息
        DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill", "id,sourcebilltype,entry.id,org.id,"
            + "asstact.id,currency.amtprecision,entry.e_corebilltype,entry.e_corebillno,entry.e_corebillentryseq,"
            + "entry.e_conbillentity.number,entry.e_conbillnumber,entry.e_conbillrownum",
            new QFilter[]{new QFilter("id", "in", finArBillIds), new QFilter("entry.id", "in", finArBillEntryIds)});
        Map<String, Set<String>> coreBillNos = new HashMap<>(8);
        Set<String> conBillNos = new HashSet<>(8);
        // 以下为核心单据和对应行关系{coreBillNo:{coreBillEntrySeq,coreBillEntrySeq...}}
        Map<String, Set<Integer>> coreNoAndSeqs = new HashMap<>(8);
        Map<String, Set<String>> conNoAndSeqs = new HashMap<>(8);
        // 以下为核心单据和对应行关系{coreEntity + coreBillNo + coreBillEntrySeq:[finArEntryid...]}、{conBillNo + conBillEntrySeq:[finArEntryid...]}
        Map<String, List<Long>> coreNoSeqMapAndFinArEntryId = new HashMap<>(8);
        Map<String, List<Long>> conNoSeqMapAndFinArEntryId = new HashMap<>(8);
        for (DynamicObject finArBill : finArBills) {
            Long entryId = finArBill.getLong("entry.id");
            String coreBillType = finArBill.getString("entry.e_corebilltype");
            String coreBillNo = finArBill.getString("entry.e_corebillno");
            int coreBillEntrySeq = finArBill.getInt("entry.e_corebillentryseq");
            // A core link needs a type, a number and a nonzero sequence; rows missing any of these
            // get no core link and later produce no map.
            if (!StringUtils.isEmpty(coreBillType) && !StringUtils.isEmpty(coreBillNo) && coreBillEntrySeq != 0) {
                // 核心单据为销售合同的在销售合同中查找，其余在销售订单中查找
                String coreEntity = "conm_salcontract".equals(coreBillType) ? coreBillType : "sm_salorder";
                // The key joins entity, number and sequence with no separator. Example:
                // "sm_salorder", "SO-01" and 3 give "sm_salorderSO-013".
                coreNoSeqMapAndFinArEntryId.computeIfAbsent(coreEntity + coreBillNo + coreBillEntrySeq, k -> new ArrayList<>(2)).add(entryId);
                coreBillNos.computeIfAbsent(coreEntity, k -> new HashSet<>(8)).add(coreBillNo);

                // coreNoAndSeqs is keyed by bill number alone, without the entity, so it only
                // pre-checks that a sequence was asked for; the entity-qualified key picks the
                // actual receivable lines.
                Set<Integer> seqTemp = coreNoAndSeqs.get(coreBillNo);
                if(seqTemp == null){
                    Set<Integer> seqList = new HashSet<>(8);
                    seqList.add(coreBillEntrySeq);
                    coreNoAndSeqs.put(coreBillNo, seqList);
                }else{
                    seqTemp.add(coreBillEntrySeq);
                }
            }
            String conBillType = finArBill.getString("entry.e_conbillentity.number");
            String conBillNo = finArBill.getString("entry.e_conbillnumber");
            // 合同行号为字符串，只处理纯数字的行号
            String conBillEntrySeq = finArBill.getString("entry.e_conbillrownum");
            // Contract row numbers are strings, and only all-digit values are used: "12" is kept,
            // "12A" is skipped. The pattern also matches an empty string, but empty values are
            // already excluded just before it.
            if (!StringUtils.isEmpty(conBillType) && !StringUtils.isEmpty(conBillNo)
                && !StringUtils.isEmpty(conBillEntrySeq) && conBillEntrySeq.matches("^[0-9]*$")) {
                conNoSeqMapAndFinArEntryId.computeIfAbsent(conBillNo + conBillEntrySeq, k -> new ArrayList<>(2)).add(entryId);
                conBillNos.add(conBillNo);

                Set<String> seqTemp = conNoAndSeqs.get(conBillNo);
                if(seqTemp == null){
                    Set<String> seqList = new HashSet<>(8);
                    seqList.add(conBillEntrySeq);
                    conNoAndSeqs.put(conBillNo, seqList);
                }else{
                    seqTemp.add(conBillEntrySeq);
                }
            }
        }
        // 应收单行id和核心单据（销售订单或销售合同）行关系
        Map<Long, Long[]> finArEntryIdAndCoreIdEntryId = new HashMap<>(8);
        // 应收单行id和销售合同行关系
        Map<Long, Long[]> finArEntryIdAndConIdEntryId = new HashMap<>(8);
        // One query runs per core entity, covering every number collected for it; each returned
        // row is one order or contract line together with its sequence.
        for (Map.Entry<String, Set<String>> coreEntityNos : coreBillNos.entrySet()) {
            // 按单号查询销售订单（或销售合同），再按行号匹配应收单行
            DynamicObjectCollection salOrderBills = QueryServiceHelper.query(coreEntityNos.getKey(),
                "id,billno,billentry.id,billentry.seq", new QFilter[]{new QFilter("billno", "in", coreEntityNos.getValue())});
            for (DynamicObject salOrderBill : salOrderBills) {
                long salOrderId = salOrderBill.getLong("id");
                long salOrderEntryId = salOrderBill.getLong("billentry.id");
                int salOrderEntrySeq = salOrderBill.getInt("billentry.seq");
                String salOrderNo = salOrderBill.getString("billno");
                Set<Integer> seqTemp = coreNoAndSeqs.get(salOrderNo);
                if(seqTemp != null && seqTemp.contains(salOrderEntrySeq)){
                    List<Long> finArEntryIds = coreNoSeqMapAndFinArEntryId.getOrDefault(coreEntityNos.getKey() + salOrderNo + salOrderEntrySeq, new ArrayList<>(0));
                    for (Long finArEntryId : finArEntryIds) {
                        // 每个应收单行只取第一个匹配的销售订单行
                        if (finArEntryId != null && finArEntryId != 0L && finArEntryIdAndCoreIdEntryId.get(finArEntryId) == null) {
                            Long[] coreIdAndEntryId = {salOrderId, salOrderEntryId};
                            finArEntryIdAndCoreIdEntryId.put(finArEntryId, coreIdAndEntryId);
                        }
                    }
                }
            }
        }
        if (conBillNos.size() > 0) {
            // Contract lines are matched on billentry.lineno as text, so it must equal the
            // receivable row number exactly; "1" does not match "01".
            DynamicObjectCollection salContractBills = QueryServiceHelper.query("conm_salcontract",
                "id,billno,billentry.id,billentry.lineno", new QFilter[]{new QFilter("billno", "in", conBillNos)});
            for (DynamicObject salContractBill : salContractBills) {
                long salConId = salContractBill.getLong("id");
                long salConEntryId = salContractBill.getLong("billentry.id");
                String salConEntrySeq = salContractBill.getString("billentry.lineno");
                String salConNo = salContractBill.getString("billno");
                Set<String> seqTemp = conNoAndSeqs.get(salConNo);
                if(seqTemp != null && seqTemp.contains(salConEntrySeq)){
                    List<Long> finArEntryIds = conNoSeqMapAndFinArEntryId.getOrDefault(salConNo + salConEntrySeq, new ArrayList<>(0));
                    for (Long finArEntryId : finArEntryIds) {
                        // 每个应收单行只取第一个匹配的销售合同行
                        if (finArEntryId != null && finArEntryId != 0L && finArEntryIdAndConIdEntryId.get(finArEntryId) == null) {
                            Long[] coreIdAndEntryId = {salConId, salConEntryId};
                            finArEntryIdAndConIdEntryId.put(finArEntryId, coreIdAndEntryId);
                        }
                    }
                }
            }
        }

        for (DynamicObject finArBill : finArBills) {
            // 依次构建参数
            Long billId = finArBill.getLong("id");
            String sourceBillType = finArBill.getString("sourcebilltype");
            Long entryId = finArBill.getLong("entry.id");
            Long settleOrgId = finArBill.getLong("org.id");
            Long asstactId = finArBill.getLong("asstact.id");
            int amtPrecision = finArBill.getInt("currency.amtprecision");
            Boolean isExistInternal = assactInterMap.getOrDefault(asstactId, Boolean.FALSE);
            String coreBillType = finArBill.getString("entry.e_corebilltype");
            Long[] coreIdAndEntryId = finArEntryIdAndCoreIdEntryId.get(entryId);
            // A receivable line without a resolved core line is skipped even when a contract line
            // was resolved for it.
            if (coreIdAndEntryId == null) {
                continue;
            }
            Long coreBillId = coreIdAndEntryId[0];
            Long coreBillEntryId = coreIdAndEntryId[1];
            BigDecimal baseQty = entryIdQAndQty.get(entryId);
            BigDecimal amount = entryIdQAndAmt.get(entryId);
            // 合同
            Long[] conIdAndEntryId = finArEntryIdAndConIdEntryId.get(entryId);
            // Zero ids stand for "no contract line", and the contract fields are still sent in the
            // map.
            Long conBillId = 0L;
            Long conBillEntryId = 0L;
            if (conIdAndEntryId != null) {
                conBillId = conIdAndEntryId[0];
                conBillEntryId = conIdAndEntryId[1];
            }
            // 获取合同单据类型
            String conbillentity = finArBill.getString("entry.e_conbillentity.number");
            // Zero core ids are excluded, and only the two core types build a map; wbtype then
            // decides in afterWfRecordStrategy which service receives it.
            if(coreBillId != 0L && coreBillEntryId != 0L && ("sm_salorder".equals(coreBillType) || "conm_salcontract".equals(coreBillType))){
                // 回写类型
                String wbType = "sm_salorder".equals(coreBillType) ? "salorder" : "salcontract";
                Map<String, Object> map = new HashMap<>(8);
                map.put("arinternalasst", isExistInternal);
                map.put("arasstactid", asstactId);
                map.put("arsettleorgid", settleOrgId);
                map.put("arMainBillEntity", coreBillType);
                map.put("soid", coreBillId);
                map.put("soentryid", coreBillEntryId);
                map.put("baseqty", baseQty);
                // The summed price-tax total is rounded half-up to the receivable currency's
                // amount precision. Example: 33.335 at precision 2 becomes 33.34.
                map.put("amount", amount.setScale(amtPrecision, RoundingMode.HALF_UP));
                //新增合同相关
                map.put("conbillentity", conbillentity);
                map.put("conbillid", conBillId);
                map.put("conbillentryid", conBillEntryId);
                map.put("wbtype", wbType);
                map.put("ArApBillId", billId);

                // 应收单源单为销售订单时做标记
                if ("sm_salorder".equals(sourceBillType)) {
                    map.put("sourcebilltype", "sm_salorder");
                }

                params.add(map);
            }

        }
        return params;
    }

    /**
     * Splits record counterparties by asstacttype into suppliers and customers and asks
     * checkInternalBusinessUnit about each group. Types other than bd_supplier and bd_customer are
     * ignored. Customer results are added last, so an id found in both groups keeps its customer
     * answer.
     */
    private Map<Long, Boolean> isExistInternalBusinessUnit(List<DynamicObject> records) {
        Set<Long> supplierIds = new HashSet<>(8);
        Set<Long> customerIds = new HashSet<>(8);
        for (DynamicObject adjust : records) {
            String asstactType = adjust.getString("asstacttype");
            if ("bd_supplier".equals(asstactType)) {
                supplierIds.add(adjust.getLong("asstact.id"));
            }
            if ("bd_customer".equals(asstactType)) {
                customerIds.add(adjust.getLong("asstact.id"));
            }
        }
        Map<Long, Boolean> result = new HashMap<>(records.size());
        if (!supplierIds.isEmpty()) {
            Map<Long, Boolean> tempAssactMap = checkInternalBusinessUnit("bd_supplier", supplierIds);
            if (!tempAssactMap.isEmpty()) {
                result.putAll(tempAssactMap);
            }
        }
        if (!customerIds.isEmpty()) {
            Map<Long, Boolean> tempAssactMap = checkInternalBusinessUnit("bd_customer", customerIds);
            if (!tempAssactMap.isEmpty()) {
                result.putAll(tempAssactMap);
            }
        }
        return result;
    }

    /**
     * 判断是否为内部供应商或内部客户.
     *
     * @param entityName 业务实体名
     * @param assIds     往来单位id
     * @return 往来单位id与是否内部单位的对应关系
     */
    private Map<Long, Boolean> checkInternalBusinessUnit(String entityName, Set<Long> assIds) {
        Map<Long, Boolean> result = new HashMap<>(assIds.size());
        // Ids that are not found are absent from the returned map, and the caller treats absent
        // ids as not internal.
        Map<Object, DynamicObject> assactMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,internal_company", new QFilter[]{new QFilter("id", "in", assIds)});
        for (Entry<Object, DynamicObject> entrySet : assactMap.entrySet()) {
            DynamicObject asstact = entrySet.getValue();
            DynamicObject internalCompany = asstact.getDynamicObject("internal_company");
            if (internalCompany == null) {
                result.put(asstact.getLong("id"), Boolean.FALSE);
                continue;
            }
            // A counterparty is internal only when internal_company holds a nonzero id; a missing
            // reference or id 0 counts as external. The cast expects the primary key to be a Long.
            if (internalCompany.getPkValue() == null || (Long)internalCompany.getPkValue() == 0L) {
                result.put(asstact.getLong("id"), Boolean.FALSE);
            } else {
                result.put(asstact.getLong("id"), Boolean.TRUE);
            }
        }
        return result;
    }

    /**
     * 调用SCMC销售订单服务方法.
     *
     * @param params 回写参数
     */
    private void disposeSalOrderService(List<Map<String, Object>> params) {
        // One generated id is written into every map as "uniquekey". The maps are changed in
        // place, so a later call on the same maps overwrites the key. The bill ids sent with the
        // call are the distinct receivable bill ids as strings. Both the maps and the ids are
        // logged before the "wbSOAr" call goes out through ECServiceHelper.
        long uniqueKey = DB.genGlobalLongId();
        for(Map<String, Object> dispose : params){
            dispose.put("uniquekey", uniqueKey);
        }
        CommonParam param = new CommonParam();
        param.put("list", params);
        param.put("method", "wbSOAr");
        logger.info("FinArSaloutWfRecordWriteOffPlugin.disposeSalOrderService.params:" + params);
        List<String> arApBillIds = params.stream().filter(row -> row.get("ArApBillId") != null)
            .map(row -> row.get("ArApBillId").toString()).distinct().collect(Collectors.toList());
        logger.info("FinArSaloutWfRecordWriteOffPlugin.disposeSalOrderService.billid: " + arApBillIds);
        // 通过ECService调用销售订单回写服务
        ECServiceHelper.execute("ar_salout_verify", "ar_salout_verify_wborder",
            "scmc", "sm", "fi", "SalWbService", arApBillIds, param, null, true);
    }

    /**
     * 调用SCMC销售合同服务方法.
     *
     * @param params 回写参数
     */
    private void disposeSalContractService(List<Map<String, Object>> params) {
        // Works like the sales order call but uses method "wbSalContAr" and the contract service.
        // A fresh uniquekey is generated per call, so the salorder and salcontract batches in
        // afterWfRecordStrategy get different keys.
        long uniqueKey = DB.genGlobalLongId();
        for(Map<String, Object> dispose : params){
            dispose.put("uniquekey", uniqueKey);
        }
        CommonParam param = new CommonParam();
        param.put("list", params);
        param.put("method", "wbSalContAr");
        logger.info("FinArSaloutWfRecordWriteOffPlugin.disposeSalContractService.params:" + params);
        List<String> arApBillIds = params.stream().filter(row -> row.get("ArApBillId") != null)
            .map(row -> row.get("ArApBillId").toString()).distinct().collect(Collectors.toList());
        logger.info("FinArSaloutWfRecordWriteOffPlugin.disposeSalContractService.billid:" + arApBillIds);
        // 通过ECService调用销售合同回写服务
        ECServiceHelper.execute("ar_salout_verify", "ar_salout_verify_wbcontract",
            "scmc", "conm", "fi", "SalConmService", arApBillIds, param, null, true);
    }

    /**
     * 获取应收系统参数ar_005.
     * @param orgId 组织Id
     * @return 系统参数Object
     */
    private Object getConfirmSystemParam(Long orgId){
        AppParam appParam = new AppParam(AR_APPID, orgId);
        appParam.setViewType("10");
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, "ar_005");
    }

    /**
     * 处理销售出库单尾差：最后一次核销时取剩余数量和金额.
     * @param records 核销记录
     * @return 差异数据
     */
    private List<DifferentailVO> handleAssTailDifference(List<DynamicObject> records) {
        // Corrects rounding residue on the salout side. For each salout line it seeds remaining
        // values from the line totals on the first entry seen, subtracts what earlier records
        // verified, then walks the current entries in order. An entry that verifies exactly the
        // remaining base quantity takes all remaining values; any other entry only lowers the
        // remaining balances for the next entry. Only core-type records report the quantity
        // correction for buildSaloutDiferential.
        List<DifferentailVO> differentialList = new ArrayList<>(8);
        // 销售出库行对应剩余数量和金额
        Map<Long, BigDecimal> salEntryIdAndEntryRemainBaseQty = new HashMap<>(8);
        Map<Long, BigDecimal> salEntryIdAndEntryRemainQty = new HashMap<>(8);
        Map<Long, BigDecimal> salEntryIdAndEntryRemainAmt = new HashMap<>(8);
        Map<Long, BigDecimal> salEntryIdAndEntryRemainAmtLocal = new HashMap<>(8);
        Map<Long, BigDecimal> salEntryIdAndEntryRemainPriceTotal = new HashMap<>(8);
        Map<Long, BigDecimal> salEntryIdAndEntryRemainPriceTotalLocal = new HashMap<>(8);
        Map<Long, BigDecimal> salEntryIdAndEntryRemainTax = new HashMap<>(8);
        Map<Long, BigDecimal> salEntryIdAndEntryRemainTaxLocal = new HashMap<>(8);

        // 销售出库id和行id
        Set<Long> salIds = new HashSet<>(8);
        Set<Long> salEntryIds = new HashSet<>(8);
        // 本次核销记录id
        Set<Long> recordIds = new HashSet<>(8);
        for (DynamicObject record : records) {
            recordIds.add(record.getLong("id"));
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long billId = entry.getLong("assbillid");
                Long billEntryId = entry.getLong("assbillentryid");
                salIds.add(billId);
                salEntryIds.add(billEntryId);

                // putIfAbsent keeps the totals from the first entry seen for each salout line, so
                // the balance is seeded once per line and is not reset by later entries.
                salEntryIdAndEntryRemainBaseQty.putIfAbsent(billEntryId, entry.getBigDecimal("assbillbaseqty"));
                salEntryIdAndEntryRemainQty.putIfAbsent(billEntryId, entry.getBigDecimal("assbillqty"));
                salEntryIdAndEntryRemainAmt.putIfAbsent(billEntryId, entry.getBigDecimal("assamount"));
                salEntryIdAndEntryRemainAmtLocal.putIfAbsent(billEntryId, entry.getBigDecimal("asslocamt"));
                salEntryIdAndEntryRemainPriceTotal.putIfAbsent(billEntryId, entry.getBigDecimal("asspricetaxtotal"));
                salEntryIdAndEntryRemainPriceTotalLocal.putIfAbsent(billEntryId, entry.getBigDecimal("asspricetaxtotalbase"));
                salEntryIdAndEntryRemainTax.putIfAbsent(billEntryId, entry.getBigDecimal("asstax"));
                salEntryIdAndEntryRemainTaxLocal.putIfAbsent(billEntryId, entry.getBigDecimal("assloctax"));
            }
        }
        logger.info("FinArSaloutWfRecordWriteOffPlugin.handleAssTailDiffrence.curRecord:" + recordIds);
        // Earlier records are found by bill and line id. The current records are excluded by id,
        // so their values are subtracted only once, in the loop below.
        DynamicObjectCollection historyRecords = QueryServiceHelper.query("ar_saloutwfrecord",
            "id,entry.id,entry.assbillid,entry.assbillentryid,entry.assverifyqty,entry.assverifyamt,"
                + "entry.assverifylocamt,entry.assverifypricetotal,entry.assverifylocpricetotal,entry.assverifytax,"
                + "entry.assverifyloctax,entry.assverifybaseqty",
            new QFilter[]{new QFilter("entry.assbillid", "in", salIds),
                new QFilter("entry.assbillentryid", "in", salEntryIds), new QFilter("id", "not in", recordIds)});
        for (DynamicObject historyRecord : historyRecords) {
            Long billEntryId = historyRecord.getLong("entry.assbillentryid");
            BigDecimal historyVerifyBaseQty = historyRecord.getBigDecimal("entry.assverifybaseqty");
            BigDecimal historyVerifyQty = historyRecord.getBigDecimal("entry.assverifyqty");
            BigDecimal historyVerifyQAmt = historyRecord.getBigDecimal("entry.assverifyamt");
            BigDecimal historyVerifyQAmtLocal = historyRecord.getBigDecimal("entry.assverifylocamt");
            BigDecimal historyVerifyQPriceTotal = historyRecord.getBigDecimal("entry.assverifypricetotal");
            BigDecimal historyVerifyQPriceTotalLocal = historyRecord.getBigDecimal("entry.assverifylocpricetotal");
            BigDecimal historyVerifyQPriceTax = historyRecord.getBigDecimal("entry.assverifytax");
            BigDecimal historyVerifyQPriceTaxLocal = historyRecord.getBigDecimal("entry.assverifyloctax");

            // computeIfPresent only touches lines in the current batch; history rows for other
            // lines of the same bills are ignored.
            salEntryIdAndEntryRemainBaseQty.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyBaseQty));
            salEntryIdAndEntryRemainQty.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyQty));
            salEntryIdAndEntryRemainAmt.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyQAmt));
            salEntryIdAndEntryRemainAmtLocal.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyQAmtLocal));
            salEntryIdAndEntryRemainPriceTotal.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyQPriceTotal));
            salEntryIdAndEntryRemainPriceTotalLocal.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyQPriceTotalLocal));
            salEntryIdAndEntryRemainTax.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyQPriceTax));
            salEntryIdAndEntryRemainTaxLocal.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyQPriceTaxLocal));
        }
        for (DynamicObject record : records) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long billEntryId = entry.getLong("assbillentryid");
                BigDecimal verifyBaseQty = entry.getBigDecimal("assverifybaseqty");
                BigDecimal billBaseQty = entry.getBigDecimal("assbillbaseqty");
                BigDecimal remainBaseQty = salEntryIdAndEntryRemainBaseQty.get(billEntryId);
                //核销基本数量和源单一致则不进行处理
                if (remainBaseQty != null && billBaseQty.compareTo(verifyBaseQty) != 0) {
                    BigDecimal assVerifyQty = entry.getBigDecimal("assverifyqty");
                    BigDecimal assVerifyAmt = entry.getBigDecimal("assverifyamt");
                    BigDecimal assVerifyLocAmt = entry.getBigDecimal("assverifylocamt");
                    BigDecimal assVerifyPricetotal = entry.getBigDecimal("assverifypricetotal");
                    BigDecimal assVerifyLocPriceTotal = entry.getBigDecimal("assverifylocpricetotal");
                    BigDecimal assVerifyTax = entry.getBigDecimal("assverifytax");
                    BigDecimal assVerifyLocTax = entry.getBigDecimal("assverifyloctax");
                    // Example: a line of 3 base units with amount 100.00 is verified one unit at a
                    // time. After two earlier records of 33.33 each, the remaining base quantity
                    // is 1 and the remaining amount 33.34, so a third entry of 1 unit takes 33.34
                    // instead of its computed 33.33.
                    if (verifyBaseQty.compareTo(remainBaseQty) == 0) {
                        logger.info("FinArSaloutWfRecordWriteOffPlugin.handleAssTailDiffrence.entryId:" + entry.getLong("id"));
                        // 最后一次核销取剩余值，消除尾差
                        BigDecimal remainQty = salEntryIdAndEntryRemainQty.get(billEntryId);
                        BigDecimal remainAmt = salEntryIdAndEntryRemainAmt.get(billEntryId);
                        BigDecimal remainAmtLocal = salEntryIdAndEntryRemainAmtLocal.get(billEntryId);
                        BigDecimal remainPriceTotal = salEntryIdAndEntryRemainPriceTotal.get(billEntryId);
                        BigDecimal remainPriceTotalLocal = salEntryIdAndEntryRemainPriceTotalLocal.get(billEntryId);
                        BigDecimal remainTax = salEntryIdAndEntryRemainTax.get(billEntryId);
                        BigDecimal remainTaxLocal = salEntryIdAndEntryRemainTaxLocal.get(billEntryId);

                        entry.set("assverifyqty", remainQty);
                        entry.set("assverifyamt", remainAmt);
                        entry.set("assverifylocamt", remainAmtLocal);
                        entry.set("assverifypricetotal", remainPriceTotal);
                        entry.set("assverifylocpricetotal", remainPriceTotalLocal);
                        entry.set("assverifytax", remainTax);
                        entry.set("assverifyloctax", remainTaxLocal);
                        // For core records the reported difference is the remaining quantity minus
                        // the quantity computed earlier, in the measuring unit; this side never
                        // sets an amount difference.
                        if (HXLB_AR_SAL_CORE.equals(record.getLong("writeofftypeid.id"))) {
                            Long billId = entry.getLong("assbillid");
                            DifferentailVO vo = new DifferentailVO();
                            vo.setId(billId);
                            vo.setEntryId(billEntryId);
                            vo.setVerifyQtyDiff(remainQty.subtract(assVerifyQty));
                            differentialList.add(vo);
                            String assInfoStr = null;
                            // 更新回写信息中的核价数量
                            String assWfInfo_tag = entry.getString("asswfinfo_tag");
                            if(StringUtils.isNotEmpty(assWfInfo_tag)){
                                Map<String, Object> mainInfoMap = (Map)SerializationUtils.fromJsonString(assWfInfo_tag, Map.class);
                                Object backWriteDetailListTemp = mainInfoMap.get("backWriteDetailList");
                                if(backWriteDetailListTemp != null){
                                    List<Map<String, Object>> backWriteDetailList = (List<Map<String, Object>>)backWriteDetailListTemp;
                                    for(Map<String, Object> infoMap : backWriteDetailList){
                                        Object billField = infoMap.get("billField");
                                        if("remainjoinpriceqty".equals(billField) || "joinpriceqty".equals(billField)){
                                            Object value = infoMap.get("value");
                                            if(value != null){
                                                infoMap.put("value", remainQty);
                                            }
                                        }
                                    }
                                    assInfoStr = SerializationUtils.toJsonString(mainInfoMap);
                                    if(StringUtils.isNotEmpty(assInfoStr)){
                                        entry.set("asswfinfo_tag", assInfoStr);
                                    }
                                }
                            }
                        }
                    } else {
                        // Not the last portion: this entry's values are subtracted so that a later
                        // entry of the same line in this batch is compared against what remains
                        // after it.
                        salEntryIdAndEntryRemainBaseQty.computeIfPresent(billEntryId, (k, v) -> v.subtract(verifyBaseQty));
                        salEntryIdAndEntryRemainQty.computeIfPresent(billEntryId, (k, v) -> v.subtract(assVerifyQty));
                        salEntryIdAndEntryRemainAmt.computeIfPresent(billEntryId, (k, v) -> v.subtract(assVerifyAmt));
                        salEntryIdAndEntryRemainAmtLocal.computeIfPresent(billEntryId, (k, v) -> v.subtract(assVerifyLocAmt));
                        salEntryIdAndEntryRemainPriceTotal.computeIfPresent(billEntryId, (k, v) -> v.subtract(assVerifyPricetotal));
                        salEntryIdAndEntryRemainPriceTotalLocal.computeIfPresent(billEntryId, (k, v) -> v.subtract(assVerifyLocPriceTotal));
                        salEntryIdAndEntryRemainTax.computeIfPresent(billEntryId, (k, v) -> v.subtract(assVerifyTax));
                        salEntryIdAndEntryRemainTaxLocal.computeIfPresent(billEntryId, (k, v) -> v.subtract(assVerifyLocTax));
                    }
                }
            }
        }
        return differentialList;
    }

    /**
     * 处理应收单尾差：最后一次核销时取剩余数量和金额.
     * @param records 核销记录
     * @return 差异数据
     */
    private List<DifferentailVO> handleMainTailDifference(List<DynamicObject> records) {
        // Applies the same residue correction to the receivable side, using the bill-side fields.
        // Unlike the salout side, it reports a difference for every corrected entry whatever the
        // write-off type, carrying both a quantity and an amount difference. It also patches the
        // amount and quantity items in mainwfinfo_tag. buildFinArDifferential turns the
        // differences into balance updates.
        List<DifferentailVO> differentialList = new ArrayList<>(8);
        // 应收单行对应剩余数量和金额
        Map<Long, BigDecimal> finEntryIdAndEntryRemainBaseQty = new HashMap<>(8);
        Map<Long, BigDecimal> finEntryIdAndEntryRemainQty = new HashMap<>(8);
        Map<Long, BigDecimal> finEntryIdAndEntryRemainAmt = new HashMap<>(8);
        Map<Long, BigDecimal> finEntryIdAndEntryRemainAmtLocal = new HashMap<>(8);
        Map<Long, BigDecimal> finEntryIdAndEntryRemainPriceTotal = new HashMap<>(8);
        Map<Long, BigDecimal> finEntryIdAndEntryRemainPriceTotalLocal = new HashMap<>(8);
        Map<Long, BigDecimal> finEntryIdAndEntryRemainTax = new HashMap<>(8);
        Map<Long, BigDecimal> finEntryIdAndEntryRemainTaxLocal = new HashMap<>(8);

        // 应收单id和行id
        Set<Long> finIds = new HashSet<>(8);
        Set<Long> finEntryIds = new HashSet<>(8);
        // 本次核销记录id
        Set<Long> recordIds = new HashSet<>(8);
        for (DynamicObject record : records) {
            recordIds.add(record.getLong("id"));
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long billId = entry.getLong("billid");
                Long billEntryId = entry.getLong("billentryid");
                finIds.add(billId);
                finEntryIds.add(billEntryId);

                finEntryIdAndEntryRemainBaseQty.putIfAbsent(billEntryId, entry.getBigDecimal("billbaseqty"));
                finEntryIdAndEntryRemainQty.putIfAbsent(billEntryId, entry.getBigDecimal("billqty"));
                finEntryIdAndEntryRemainAmt.putIfAbsent(billEntryId, entry.getBigDecimal("amount"));
                finEntryIdAndEntryRemainAmtLocal.putIfAbsent(billEntryId, entry.getBigDecimal("localamt"));
                finEntryIdAndEntryRemainPriceTotal.putIfAbsent(billEntryId, entry.getBigDecimal("pricetaxtotal"));
                finEntryIdAndEntryRemainPriceTotalLocal.putIfAbsent(billEntryId, entry.getBigDecimal("pricetaxtotalbase"));
                finEntryIdAndEntryRemainTax.putIfAbsent(billEntryId, entry.getBigDecimal("tax"));
                finEntryIdAndEntryRemainTaxLocal.putIfAbsent(billEntryId, entry.getBigDecimal("loctax"));
            }
        }
        logger.info("FinArSaloutWfRecordWriteOffPlugin.handleMainTailDiffrence.curRecord:" + recordIds);
        // As on the salout side, the current records are excluded so their values are counted only
        // once.
        DynamicObjectCollection historyRecords = QueryServiceHelper.query("ar_saloutwfrecord",
            "id,entry.id,entry.billid,entry.billentryid,entry.verifyqty,entry.verifyamt,"
                + "entry.verifylocamt,entry.verifypricetotal,entry.verifylocpricetotal,entry.verifytax,"
                + "entry.verifyloctax,entry.verifybaseqty",
            new QFilter[]{new QFilter("entry.billid", "in", finIds),
                new QFilter("entry.billentryid", "in", finEntryIds), new QFilter("id", "not in", recordIds)});
        for (DynamicObject historyRecord : historyRecords) {
            Long billEntryId = historyRecord.getLong("entry.billentryid");
            BigDecimal historyVerifyBaseQty = historyRecord.getBigDecimal("entry.verifybaseqty");
            BigDecimal historyVerifyQty = historyRecord.getBigDecimal("entry.verifyqty");
            BigDecimal historyVerifyQAmt = historyRecord.getBigDecimal("entry.verifyamt");
            BigDecimal historyVerifyQAmtLocal = historyRecord.getBigDecimal("entry.verifylocamt");
            BigDecimal historyVerifyQPriceTotal = historyRecord.getBigDecimal("entry.verifypricetotal");
            BigDecimal historyVerifyQPriceTotalLocal = historyRecord.getBigDecimal("entry.verifylocpricetotal");
            BigDecimal historyVerifyQPriceTax = historyRecord.getBigDecimal("entry.verifytax");
            BigDecimal historyVerifyQPriceTaxLocal = historyRecord.getBigDecimal("entry.verifyloctax");

            finEntryIdAndEntryRemainBaseQty.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyBaseQty));
            finEntryIdAndEntryRemainQty.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyQty));
            finEntryIdAndEntryRemainAmt.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyQAmt));
            finEntryIdAndEntryRemainAmtLocal.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyQAmtLocal));
            finEntryIdAndEntryRemainPriceTotal.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyQPriceTotal));
            finEntryIdAndEntryRemainPriceTotalLocal.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyQPriceTotalLocal));
            finEntryIdAndEntryRemainTax.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyQPriceTax));
            finEntryIdAndEntryRemainTaxLocal.computeIfPresent(billEntryId, (k, v) -> v.subtract(historyVerifyQPriceTaxLocal));
        }
        for (DynamicObject record : records) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long billEntryId = entry.getLong("billentryid");
                BigDecimal verifyBaseQty = entry.getBigDecimal("verifybaseqty");
                BigDecimal billBaseQty = entry.getBigDecimal("billbaseqty");
                BigDecimal remainBaseQty = finEntryIdAndEntryRemainBaseQty.get(billEntryId);
                //核销基本数量和源单一致则不进行处理
                if (remainBaseQty != null && billBaseQty.compareTo(verifyBaseQty) != 0) {
                    BigDecimal verifyQty = entry.getBigDecimal("verifyqty");
                    BigDecimal verifyAmt = entry.getBigDecimal("verifyamt");
                    BigDecimal verifyLocAmt = entry.getBigDecimal("verifylocamt");
                    BigDecimal verifyPricetotal = entry.getBigDecimal("verifypricetotal");
                    BigDecimal verifyLocPriceTotal = entry.getBigDecimal("verifylocpricetotal");
                    BigDecimal verifyTax = entry.getBigDecimal("verifytax");
                    BigDecimal verifyLocTax = entry.getBigDecimal("verifyloctax");
                    // A last portion is detected only when the verify base quantity equals the
                    // remaining base quantity exactly; any other entry just lowers the balances.
                    if (verifyBaseQty.compareTo(remainBaseQty) == 0) {
                        logger.info("FinArSaloutWfRecordWriteOffPlugin.handleMainTailDiffrence.entryId:" + entry.getLong("id"));
                        // 最后一次核销取剩余值，消除尾差
                        BigDecimal remainQty = finEntryIdAndEntryRemainQty.get(billEntryId);
                        BigDecimal remainAmt = finEntryIdAndEntryRemainAmt.get(billEntryId);
                        BigDecimal remainAmtLocal = finEntryIdAndEntryRemainAmtLocal.get(billEntryId);
                        BigDecimal remainPriceTotal = finEntryIdAndEntryRemainPriceTotal.get(billEntryId);
                        BigDecimal remainPriceTotalLocal = finEntryIdAndEntryRemainPriceTotalLocal.get(billEntryId);
                        BigDecimal remainTax = finEntryIdAndEntryRemainTax.get(billEntryId);
                        BigDecimal remainTaxLocal = finEntryIdAndEntryRemainTaxLocal.get(billEntryId);

                        entry.set("verifyqty", remainQty);
                        entry.set("verifyamt", remainAmt);
                        entry.set("verifylocamt", remainAmtLocal);
                        entry.set("verifypricetotal", remainPriceTotal);
                        entry.set("verifylocpricetotal", remainPriceTotalLocal);
                        entry.set("verifytax", remainTax);
                        entry.set("verifyloctax", remainTaxLocal);
                        // 记录应收单行的数量差和金额差
                        Long billId = entry.getLong("billid");
                        DifferentailVO vo = new DifferentailVO();
                        vo.setId(billId);
                        vo.setEntryId(billEntryId);
                        // Both differences are remaining minus computed, so a positive value means
                        // the balance held more than this entry had verified. Example: 33.34 -
                        // 33.33 = 0.01.
                        vo.setVerifyQtyDiff(remainQty.subtract(verifyQty));
                        vo.setVerifyAmtDiff(remainAmt.subtract(verifyAmt));
                        differentialList.add(vo);

                        String mainInfoStr = null;
                        // 更新回写信息中的核销数量和金额
                        String mainWfInfo_tag = entry.getString("mainwfinfo_tag");
                        if(StringUtils.isNotEmpty(mainWfInfo_tag)){
                            Map<String, Object> mainInfoMap = (Map)SerializationUtils.fromJsonString(mainWfInfo_tag, Map.class);
                            Object backWriteDetailListTemp = mainInfoMap.get("backWriteDetailList");
                            if(backWriteDetailListTemp != null){
                                List<Map<String, Object>> backWriteDetailList = (List<Map<String, Object>>)backWriteDetailListTemp;
                                for(Map<String, Object> infoMap : backWriteDetailList){
                                    Object billField = infoMap.get("billField");
                                    // Amount items (the line's unverified and verified amounts and
                                    // the bill's unverified amount) get remainAmt, and quantity
                                    // items get remainQty. Other items, and items without a value,
                                    // are left as they are.
                                    if("e_unverifyamt".equals(billField) || "e_verifiedamt".equals(billField) || "unverifyamount".equals(billField)){
                                        Object value = infoMap.get("value");
                                        if(value != null){
                                            infoMap.put("value", remainAmt);
                                        }
                                    }
                                    if("e_unverifyqty".equals(billField) || "e_verifiedqty".equals(billField)){
                                        Object value = infoMap.get("value");
                                        if(value != null){
                                            infoMap.put("value", remainQty);
                                        }
                                    }
                                }
                                mainInfoStr = SerializationUtils.toJsonString(mainInfoMap);
                                if(StringUtils.isNotEmpty(mainInfoStr)){
                                    entry.set("mainwfinfo_tag", mainInfoStr);
                                }
                            }
                        }
                    } else {
                        finEntryIdAndEntryRemainBaseQty.computeIfPresent(billEntryId, (k, v) -> v.subtract(verifyBaseQty));
                        finEntryIdAndEntryRemainQty.computeIfPresent(billEntryId, (k, v) -> v.subtract(verifyQty));
                        finEntryIdAndEntryRemainAmt.computeIfPresent(billEntryId, (k, v) -> v.subtract(verifyAmt));
                        finEntryIdAndEntryRemainAmtLocal.computeIfPresent(billEntryId, (k, v) -> v.subtract(verifyLocAmt));
                        finEntryIdAndEntryRemainPriceTotal.computeIfPresent(billEntryId, (k, v) -> v.subtract(verifyPricetotal));
                        finEntryIdAndEntryRemainPriceTotalLocal.computeIfPresent(billEntryId, (k, v) -> v.subtract(verifyLocPriceTotal));
                        finEntryIdAndEntryRemainTax.computeIfPresent(billEntryId, (k, v) -> v.subtract(verifyTax));
                        finEntryIdAndEntryRemainTaxLocal.computeIfPresent(billEntryId, (k, v) -> v.subtract(verifyLocTax));
                    }
                }
            }
        }
        return differentialList;
    }

    /**
     * 处理应收单核销状态.
     */
    private Map<String, List<Long>> handelFinArBillVerifyStatus(List<DynamicObject> records) {
        // 存储各个核销状态下单据Id集合
        Map<String, List<Long>> statusAndIdMap = new HashMap<>(8);
        // Decides for each receivable bill in the batch whether it is fully or partly verified,
        // and groups the bill ids under "verified" or "partverify". Null or empty input gives an
        // empty map.
        if (records == null || records.size() < 1) {
            return statusAndIdMap;
        }
        // 应收单主表id和行核销基本数量之和
        Map<Long, BigDecimal> finArIdAndVerifyBaseQty = new HashMap<>(8);
        // 应收单主表id
        Set<Long> finArBillIds = new HashSet<>(8);
        for (DynamicObject record : records) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long billId = entry.getLong("billid");
                finArBillIds.add(billId);
                BigDecimal verifyBaseQty = entry.getBigDecimal("verifybaseqty");
                // Verified base quantities are summed per bill over every entry of every record.
                // Example: two lines of one bill verifying 4 and 6 give 10.
                finArIdAndVerifyBaseQty.merge(billId, verifyBaseQty, BigDecimal::add);
            }
        }
        // 查询该组应收单中剩余未核销基本数量之和
        DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill",
            "id,entry.e_unverifybaseqty", new QFilter[]{new QFilter("id", "in", finArBillIds)});
        Map<Long, BigDecimal> finArIdAndUnVerifyBaseQty = new HashMap<>(8);
        // The query returns one row per bill line, and the unverified base quantities are summed
        // back per bill.
        for (DynamicObject bill : finArBills) {
            Long id = bill.getLong("id");
            BigDecimal unVerifyBaseQty = bill.getBigDecimal("entry.e_unverifybaseqty");
            finArIdAndUnVerifyBaseQty.merge(id, unVerifyBaseQty, BigDecimal::add);
        }
        for (Long id : finArBillIds) {
            BigDecimal verifyBaseQty = finArIdAndVerifyBaseQty.get(id);
            BigDecimal unVerifyBaseQty = finArIdAndUnVerifyBaseQty.get(id);
            // A bill whose summed verified base quantity is zero gets no status update.
            if (verifyBaseQty == null || BigDecimal.ZERO.compareTo(verifyBaseQty) == 0) {
                continue;
            }
            // A bill that returned no rows counts as having nothing unverified and is marked
            // verified.
            if (unVerifyBaseQty == null) {
                unVerifyBaseQty = BigDecimal.ZERO;
            }
            // 未核销数量小于或等于核销数量全部核销
            if (unVerifyBaseQty.abs().compareTo(verifyBaseQty.abs()) <= 0) {
                List<Long> verified = statusAndIdMap.get("verified");
                if (verified != null) {
                    verified.add(id);
                } else {
                    List<Long> verifiedTemp = new ArrayList<>(8);
                    verifiedTemp.add(id);
                    statusAndIdMap.put("verified", verifiedTemp);
                }
            } else {
                // 未核销数量大于核销数量部分核销
                List<Long> partVerify = statusAndIdMap.get("partverify");
                if (partVerify != null) {
                    partVerify.add(id);
                } else {
                    List<Long> partVerifyTemp = new ArrayList<>(8);
                    partVerifyTemp.add(id);
                    statusAndIdMap.put("partverify", partVerifyTemp);
                }
            }
        }

        return statusAndIdMap;
    }

    /**
     * Holds one correction for buildFinArDifferential or buildSaloutDiferential: the bill id, the
     * line id and the quantity difference, plus an amount difference that only the receivable side
     * sets. It defines no equals or hashCode, and instances are only kept in lists.
     */
    private static class DifferentailVO {
        Long id;
        Long entryId;
        BigDecimal verifyQtyDiff;
        BigDecimal verifyAmtDiff;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getEntryId() {
            return entryId;
        }

        public void setEntryId(Long entryId) {
            this.entryId = entryId;
        }

        public BigDecimal getVerifyQtyDiff() {
            return verifyQtyDiff;
        }

        public void setVerifyQtyDiff(BigDecimal verifyQtyDiff) {
            this.verifyQtyDiff = verifyQtyDiff;
        }

        public BigDecimal getVerifyAmtDiff() {
            return verifyAmtDiff;
        }

        public void setVerifyAmtDiff(BigDecimal verifyAmtDiff) {
            this.verifyAmtDiff = verifyAmtDiff;
        }
    }
}
