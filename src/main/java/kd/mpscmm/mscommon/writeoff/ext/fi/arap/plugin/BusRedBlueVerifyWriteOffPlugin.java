/*
 * Settles red/blue business-bill verification for AR or AP by creating reversal business bills.
 * kdtxWfPlugin reloads the verification records and loads every business bill referenced by each
 * record entry on either side. It fills each entry's verify quantity, base quantity, amount and
 * local amount from the matching bill entry, saves the records, then pushes the source bills
 * through a conversion rule. The pushed bills are trimmed to the reversed entries, recalculated,
 * numbered, submitted, audited and flagged, and their ids are written back onto the record
 * entries. The isAr field is set at the start of kdtxWfPlugin and read by every later helper.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualAutoWfReqParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractWriteOffExtPlugin;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.BOTPHelper;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.OperationHelper;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.UnitConvertHelper;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.price.IPriceCalculate;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.price.PriceLocalCalculator;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.price.PriceTotalCalculator;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.price.TaxUnitPriceCalculator;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.price.UnitPriceCalculator;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

public class BusRedBlueVerifyWriteOffPlugin extends AbstractWriteOffExtPlugin implements IWriteOffPlugin, IKdtxWfPlugin {

	private final static Log logger = LogFactory.getLog(BusRedBlueVerifyWriteOffPlugin.class);

	/**
	 * Set from the entity type of the first record in kdtxWfPlugin. It picks ar_busbill or
	 * ap_busbill and the AR or AP field names (e_recamount against e_pricetaxtotal, and so on) in
	 * every helper. Because it is instance state, one instance should handle one batch at a time.
	 */
	private boolean isAr;

	/**
	 * Read only by beforeWfRecordGenerate: "1" maps to auto, "2" and "3" map to manual, and any
	 * other value leaves verifytype untouched.
	 */
	private String wfMode;

	public BusRedBlueVerifyWriteOffPlugin(String wfMode) {
		this.wfMode = wfMode;
	}

	@Override
	public Set<Long> getWriteOffTypeIds() {
		// Claims the four write-off types for quantity-based and amount-based business bills on
		// both the AP and AR sides.
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_AP_BUSBILL_QTY, WriteOffTypeIdConst.HXLB_AP_BUSBILL_AMOUNT,
				WriteOffTypeIdConst.HXLB_AR_BUSBILL_QTY, WriteOffTypeIdConst.HXLB_AR_BUSBILL_AMOUNT);
	}

	@Override
	public void beforeWfRecordGenerate(DynamicObject recordBill) {
		// Modes "2" and "3" produce the same result, so the only distinction the record keeps is
		// manual against auto.
		if ("2".equals(wfMode)) {
			recordBill.set("verifytype", "manual");
		} else if ("3".equals(wfMode)) {
			recordBill.set("verifytype", "manual");
		} else if ("1".equals(wfMode)) {
			recordBill.set("verifytype", "auto");
		}
	}

	@Override
	public void afterWfRecordStrategy(List<DynamicObject> records) {
		// Does nothing apart from logging; all real work happens in kdtxWfPlugin.
		logger.info("BusRedBlueVerifyWriteOffPlugin.afterWfRecordStrategy start");

		logger.info("BusRedBlueVerifyWriteOffPlugin.afterWfRecordStrategy end");
	}

	@Override
	public void kdtxWfPlugin(List<DynamicObject> records, Map<String, Object> param) {
		logger.info("BusRedBlueVerifyWriteOffPlugin.kdtxWfPlugin start");
		// The early return must come before records.get(0), which would otherwise fail on an empty
		// list.
		if (records.size() == 0) {
			return;
		}

		// Only the first record decides AR or AP, so every record in a batch is expected to share
		// one entity type.
		isAr = isAr(records.get(0));

		// 重新加载记录单
		DynamicObject[] recordArray = BusinessDataServiceHelper
				.load(records.stream().map((record) -> record.getLong("id")).toArray(), records.get(0).getDynamicObjectType());
		// Later steps modify and save the freshly loaded copies, not the incoming objects.
		List<DynamicObject> verifyRecords = new ArrayList<DynamicObject>(recordArray.length);
		verifyRecords.addAll(Arrays.asList(recordArray));
		logger.info("BusRedBlueVerifyWriteOffPlugin.afterWfRecordStrategy reload records size" + records.size());

		// 获取需要下推的源业务单据
		DynamicObject[] busBills = getNeedPushBusBills(verifyRecords);

		// 获取业务单据分录参数, 分录id - 参数
		Map<Long, BusEntryParam> busEntryMap = getBusEntryParamMap(busBills);

		// 填充核销记录行的 amt，qty，baseqty，localamt，同时保存
		fillAndSaveVerifyRecord(verifyRecords, busEntryMap);

		// 业务单据下推
		List<Long> needPushBusBillIds = Arrays.stream(busBills).map((busBill) -> busBill.getLong("id"))
				.collect(Collectors.toList());

		// Must run after fillAndSaveVerifyRecord, because getPushedEntryParamMap reads the
		// asstamount and asstverifyqty values that the fill step writes.
		executeWoff(needPushBusBillIds, verifyRecords, param);

		logger.info("BusRedBlueVerifyWriteOffPlugin.kdtxWfPlugin end");

	}

	/**
	 * 获取核销请求中的参数
	 */
	@Override
	public Map<String, Object> getKdtxWfPluginParam(List<Map<String, Object>> recordMapping) {
		// Copies every parameter of a ManualAutoWfReqParam request. Any other request type gives
		// an empty map. Of these values, executeWoff reads only "bizdate".
		Map<String, Object> paramMap = new HashMap<String, Object>(8);
		WriteOffExecuteContext executeContext = getExecuteContext();
		IWriteOffReqParam reqParam = executeContext.getReqParam();

		if (reqParam instanceof ManualAutoWfReqParam) {
			ManualAutoWfReqParam manualAutoWfReqParam = (ManualAutoWfReqParam) reqParam;
			for (Map.Entry<String, Object> entry : manualAutoWfReqParam.getParams().entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				paramMap.put(key, value);
			}
		}

		return paramMap;
	}

	/**
	 * 获取需要下推的业务单据
	 */
	private DynamicObject[] getNeedPushBusBills(List<DynamicObject> records) {
		// The set removes duplicates, because one bill can be the main or assist side of many
		// entries. Both sides go in, since both must be reversed.
		Set<Long> busBilIds = new HashSet<Long>(8);
		for (DynamicObject recordBill : records) {
			DynamicObjectCollection entries = recordBill.getDynamicObjectCollection("entry");
			logger.info("getNeedPushBusBills.entries" + entries.size());
			for (DynamicObject entry : entries) {
				long mainBillId = entry.getLong("billid");
				long asstBillId = entry.getLong("assbillid");
				logger.info("getNeedPushBusBills.mainBillId:" + mainBillId + ",asstBillId：" + asstBillId);
				busBilIds.add(mainBillId);
				busBilIds.add(asstBillId);
			}
		}

		String busBillEntity = isAr ? "ar_busbill" : "ap_busbill";

		// Loads only the header and entry fields that getBusEntryParamMap needs; billstatus is
		// loaded only so it can be logged.
		return BusinessDataServiceHelper.load(busBillEntity,
				"id,entryid,quotation,exchangerate,currency,basecurrency,"
						+ "e_unitcoefficient,e_measureunit,e_baseunit,e_actunitprice,e_acttaxunitprice,billstatus",
				new QFilter[] { new QFilter("id", "in", busBilIds) });
	}

	/**
	 * 获取业务单据分录参数
	 */
	private Map<Long, BusEntryParam> getBusEntryParamMap(DynamicObject[] busBills) {
		// Keyed by entry id. Each value also repeats the bill's header values (quotation, exchange
		// rate, currency precisions), so callers need only the entry id.
		Map<Long, BusEntryParam> busEntryMap = new HashMap<Long, BusEntryParam>(8);
		for (DynamicObject busBill : busBills) {
			logger.info("getBusEntryParamMap.busBill id:" + busBill.getLong("id") + ",status：" + busBill.getString("billstatus"));
			DynamicObjectCollection entries = busBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entries) {
				BusEntryParam param = new BusEntryParam();
				param.exchangerate = busBill.getBigDecimal("exchangerate");
				param.quotation = busBill.getString("quotation");
				DynamicObject currency = busBill.getDynamicObject("currency");
				// A bill without a currency falls back to 2 decimal places; the base currency uses
				// the same fallback.
				int scale = currency == null ? 2 : currency.getInt("amtprecision");
				DynamicObject basecurrency = busBill.getDynamicObject("basecurrency");
				int baseScale = basecurrency == null ? 2 : basecurrency.getInt("amtprecision");
				param.currencyPrecision = scale;
				param.baseCurrencyPrecision = baseScale;
				param.unitcoefficient = entry.getBigDecimal("e_unitcoefficient");
				param.actunitprice = entry.getBigDecimal("e_actunitprice");
				// These fields hold the unit objects themselves. getQtyByUnitPresicion and
				// UnitConvertHelper read the precision settings from them.
				param.unitPrecision = entry.getDynamicObject("e_measureunit");
				param.baseunitPrecision = entry.getDynamicObject("e_baseunit");
				busEntryMap.put(entry.getLong("id"), param);
			}

		}

		return busEntryMap;
	}

	/**
	 * 填充并保存核销记录
	 */
	private void fillAndSaveVerifyRecord(List<DynamicObject> records, Map<Long, BusEntryParam> busEntryMap) {

		for (DynamicObject recordBill : records) {
			// The pay property's isbasedonamt flag decides, per record, whether its entries are
			// filled as amounts or as quantities.
			DynamicObject payProperty = recordBill.getDynamicObject("payproperty");
			// 是否金额单据
			boolean isAmtFlag = payProperty.getBoolean("isbasedonamt");

			DynamicObjectCollection entries = recordBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entries) {
				if (isAmtFlag) {
					fillVerifyRecordByAmt(entry, busEntryMap);
				} else {
					fillVerifyRecordByQty(entry, busEntryMap);
				}

			}
		}

		// Saves once, after every entry of every record has been filled.
		SaveServiceHelper.save(records.toArray(new DynamicObject[0]));

	}

	/**
	 * 金额类单据的处理
	 */
	private void fillVerifyRecordByAmt(DynamicObject entry, Map<Long, BusEntryParam> busEntryMap) {
		// In amount mode, qty and assqty carry amounts. The verify quantities are fixed at 1 and
		// -1, and the amounts are only rounded. Example: qty 100.456 at currency precision 2 gives
		// amount 100.46. With a quotation other than "1" and rate 6.5, the local amount is 652.99.
		BigDecimal mainVerifyValue = entry.getBigDecimal("qty");
		BigDecimal asstVerifyValue = entry.getBigDecimal("assqty");
		// 核销主单（正数）处理
		BusEntryParam mainParam = busEntryMap.get(entry.getLong("billentryid"));

		BigDecimal mainVerifyQty = new BigDecimal(1);
		entry.set("verifyqty", mainVerifyQty);
		entry.set("baseqty", UnitConvertHelper.getBaseunitqty(mainVerifyQty, mainParam.unitcoefficient, mainParam.baseunitPrecision));
		BigDecimal mainAmount = mainVerifyValue.setScale(mainParam.currencyPrecision, RoundingMode.HALF_UP);
		entry.set("amount", mainAmount);
		entry.set("localamount", getLocalAmt(mainAmount, mainParam.quotation, mainParam.exchangerate, mainParam.baseCurrencyPrecision));

		// 核销子单(负数)处理
		BusEntryParam asstParam = busEntryMap.get(entry.getLong("assbillentryid"));

		// The assist side is the negative bill, so its fixed verify quantity is -1.
		BigDecimal asstVerifyQty = new BigDecimal(-1);
		entry.set("asstverifyqty", asstVerifyQty);
		entry.set("asstbaseqty", UnitConvertHelper.getBaseunitqty(asstVerifyQty, asstParam.unitcoefficient, asstParam.baseunitPrecision));
		BigDecimal asstAmount = asstVerifyValue.setScale(asstParam.currencyPrecision, RoundingMode.HALF_UP);
		entry.set("asstamount", asstAmount);
		entry.set("asstlocalamount", getLocalAmt(asstAmount, asstParam.quotation, asstParam.exchangerate, asstParam.baseCurrencyPrecision));
	}

	/**
	 * 数量类单据处理
	 */
	private void fillVerifyRecordByQty(DynamicObject entry, Map<Long, BusEntryParam> busEntryMap) {
		// In quantity mode, the quantity is first rounded by the unit's rule, then priced at the
		// actual unit price. Example: 3.456 with unit precision 2 and precisionaccount 2 gives
		// 3.45; at price 10 the amount is 34.50.
		BigDecimal mainVerifyValue = entry.getBigDecimal("qty");
		BigDecimal asstVerifyValue = entry.getBigDecimal("assqty");
		// 核销主单（正数）处理
		BusEntryParam mainParam = busEntryMap.get(entry.getLong("billentryid"));

		BigDecimal mainVerifyQty = getQtyByUnitPresicion(mainVerifyValue, mainParam.unitPrecision);
		entry.set("verifyqty", mainVerifyQty);
		entry.set("baseqty", UnitConvertHelper.getBaseunitqty(mainVerifyQty, mainParam.unitcoefficient, mainParam.baseunitPrecision));
		BigDecimal mainAmount = mainVerifyQty.multiply(mainParam.actunitprice).setScale(mainParam.currencyPrecision,
				RoundingMode.HALF_UP);
		entry.set("amount", mainAmount);
		entry.set("localamount", getLocalAmt(mainAmount, mainParam.quotation, mainParam.exchangerate, mainParam.baseCurrencyPrecision));

		// 核销子单(负数)处理
		BusEntryParam asstParam = busEntryMap.get(entry.getLong("assbillentryid"));

		// The same rounding and pricing apply to the assist side, using the assist bill entry's
		// own unit, price and currency.
		BigDecimal asstVerifyQty = getQtyByUnitPresicion(asstVerifyValue, asstParam.unitPrecision);
		entry.set("asstverifyqty", asstVerifyQty);
		entry.set("asstbaseqty", UnitConvertHelper.getBaseunitqty(asstVerifyQty, asstParam.unitcoefficient, asstParam.baseunitPrecision));
		BigDecimal asstAmount = asstVerifyQty.multiply(asstParam.actunitprice).setScale(asstParam.currencyPrecision,
				RoundingMode.HALF_UP);

		entry.set("asstamount", asstAmount);
		entry.set("asstlocalamount", getLocalAmt(asstAmount, asstParam.quotation, asstParam.exchangerate, asstParam.baseCurrencyPrecision));
	}

	/**
	 * 执行下推反核销
	 * 
	 * @param busBillIds     业务单据
	 * @param records        核销单据
	 */
	private void executeWoff(List<Long> busBillIds, List<DynamicObject> records, Map<String, Object> param) {
		// Built from the record entries before pushing. Its keys are bill entry ids, which later
		// match e_srcentryid on the pushed entries.
		Map<Long, PushedEntryParam> pushedEntryParamMap = getPushedEntryParamMap(records);

		String busBillEntity = isAr ? "ar_busbill" : "ap_busbill";
		// These are the conversion rule ids passed to BOTPHelper.push; isAr chooses which one is
		// used.
		String arWriteoffRuleId = "697561685841434624";
		String apWriteoffRuleId = "712748085842822144";

		Map<String, String> paramMap = new HashMap<String, String>(2);

		// 提取业务日期
		for (Map.Entry<String, Object> entry : param.entrySet()) {
			// Only the bizdate entry is copied, and it is turned into a string; a null value for
			// that key would fail in toString.
			if ("bizdate".equals(entry.getKey())) {
				paramMap.put(entry.getKey(), entry.getValue().toString());
			}

		}
		logger.info(paramMap.toString());
		// These two flags travel with bizdate into the push parameters.
		paramMap.put("woffmode", "batch");

		paramMap.put("isselfwoff", "true");

		// 业务单据下推
		List<DynamicObject> pushedBusBills = BOTPHelper.push(busBillEntity, busBillEntity, isAr ? arWriteoffRuleId : apWriteoffRuleId,
				busBillIds, paramMap);
		logger.info("BusRedBlueVerifyWriteOffPlugin.executeWoff.pushed bill size:" + pushedBusBills.size());

		// 处理下推的单据
		for (DynamicObject pushedBusBill : pushedBusBills) {
			// 金额，数量类处理一下
			DynamicObject payProperty = pushedBusBill.getDynamicObject("payproperty");
			// The pushed bill's own pay property decides whether its entries are recalculated by
			// amount or by quantity.
			boolean isAmtFlag = payProperty.getBoolean("isbasedonamt");

			// 去掉不是需要反核销的其他分录
			DynamicObjectCollection entries = pushedBusBill.getDynamicObjectCollection("entry");
			// Removal goes through the iterator so the collection can shrink while being walked.
			// Entries whose source entry appears in no record are dropped, leaving only lines that
			// are being reversed.
			Iterator<DynamicObject> itr = entries.iterator();
			while (itr.hasNext()) {
				DynamicObject entry = itr.next();
				long srcEntryId = entry.getLong("e_srcentryid");
				PushedEntryParam pushedEntryParam = pushedEntryParamMap.get(srcEntryId);
				// 若不需要则自动移除分录
				if (pushedEntryParam == null) {
					itr.remove();
					continue;
				}

				// The pushed entry param holds the record's signed total. The recalculate methods
				// negate it to get the reversal value.
				if (isAmtFlag) {
					BigDecimal needWoffAmt = pushedEntryParam.entryNeedWoffAmt;
					recalculateEntryByAmt(pushedBusBill, entry, needWoffAmt);
				} else {
					BigDecimal needWoffQty = pushedEntryParam.entryNeedWoffQty;
					recalculateEntryByQty(pushedBusBill, entry, needWoffQty);
				}
			}

			// 重新合计金额
			recalculateHead(pushedBusBill);

		}

		// 单据编号处理
		setBusBillNumber(pushedBusBills);

		// 提交、审核
		OperateOption option = OperateOption.create();
		// 权限管控
		option.setVariableValue("ishasright", "true");
		// 金额是否可修改
		option.setVariableValue("iswoff", "true");

		// 是否走工作流
		option.setVariableValue("WF", "false");
		// 是否互斥回写
		option.setVariableValue("mutex_writeback", "false");
		// Submits with rights, workflow and mutex write-back handled through the option variables.
		// assertResult runs after each operation, so a failed submit stops the flow before audit.
		OperationResult submitResult = OperationServiceHelper.executeOperate("nocontrolsubmit", busBillEntity,
				pushedBusBills.toArray(new DynamicObject[0]), option);
		OperationHelper.assertResult(submitResult);

		// Only the ids that submitted successfully are audited, and only the ids that audited
		// successfully are flagged and mapped below.
		OperationResult auditResult = OperationServiceHelper.executeOperate("audit", busBillEntity,
				submitResult.getSuccessPkIds().toArray(), option);
		OperationHelper.assertResult(auditResult);

		// Reloads the audited bills with just the fields needed for flagging and for mapping
		// source entries to new entries.
		DynamicObject[] busWoffBills = BusinessDataServiceHelper.load(busBillEntity, "id,entryid,e_srcentryid,isverifybusiness",
				new QFilter[] { new QFilter("id", "in", auditResult.getSuccessPkIds()) });

		// 更新是否核销成功的标记
		for (DynamicObject woffBusBill : busWoffBills) {
			woffBusBill.set("isverifybusiness", Boolean.TRUE);
		}

		// update writes the changed isverifybusiness flag on the reloaded bills.
		SaveServiceHelper.update(busWoffBills);

		// 更新核销记录的, src_entryid- woffbillentryId
		Map<Long, BusWoffBillInfo> srcEntryIdToBusWoffInfo = new HashMap<Long, BusWoffBillInfo>(8);
		// Maps each source entry id to its new bill and entry. If two new entries share one source
		// entry, the later one replaces the earlier one.
		for (DynamicObject busWoffBill : busWoffBills) {
			long busWoffBillId = busWoffBill.getLong("id");
			DynamicObjectCollection entries = busWoffBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entries) {
				long entryId = entry.getLong("id");
				long srcEntryId = entry.getLong("e_srcentryid");
				BusWoffBillInfo info = new BusWoffBillInfo();
				info.id = busWoffBillId;
				info.entryId = entryId;
				srcEntryIdToBusWoffInfo.put(srcEntryId, info);
			}

		}

		// 赋值entry的 woffBillId,将其保存到核销记录单据中
		for (DynamicObject record : records) {
			// Each record entry gets the reversal bill and entry for both its main and assist
			// side, looked up by their source entry ids.
			DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entries) {
				long mainEntryId = entry.getLong("billentryid");
				long asstEntryId = entry.getLong("assbillentryid");
				BusWoffBillInfo mainWoffBillInfo = srcEntryIdToBusWoffInfo.get(mainEntryId);
				BusWoffBillInfo asstWoffBillInfo = srcEntryIdToBusWoffInfo.get(asstEntryId);
				entry.set("woffbillid", mainWoffBillInfo.id);
				entry.set("woffbillentryId", mainWoffBillInfo.entryId);
				entry.set("asstwoffbillid", asstWoffBillInfo.id);
				entry.set("asstwoffbillentryId", asstWoffBillInfo.entryId);
			}
		}

		// 保存核销记录单据
		SaveServiceHelper.update(records.toArray(new DynamicObject[0]));
	}

	/**
	 * 获取下推后的分录处理参数
	 */
	private Map<Long, PushedEntryParam> getPushedEntryParamMap(List<DynamicObject> records) {
		// Sums signed values per bill entry. The assist side adds asstamount and asstverifyqty as
		// they are, and the main side adds their negation. Example: entries (M, A, -30) and (M, B,
		// -20) give A -30, B -20 and M +50. executeWoff then negates these, so the reversal for M
		// is -50 and for A is +30.
		Map<Long, PushedEntryParam> entryParamMap = new HashMap<Long, PushedEntryParam>(8);
		for (DynamicObject recordBill : records) {
			DynamicObjectCollection entries = recordBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entries) {
				long mainEntryId = entry.getLong("billentryid");
				long asstEntryId = entry.getLong("assbillentryid");
				PushedEntryParam entryParam = new PushedEntryParam();
				// Only the assist values are read. The main side's value is derived from them, so
				// the two sides of one entry always cancel.
				entryParam.entryNeedWoffAmt = entry.getBigDecimal("asstamount");
				entryParam.entryNeedWoffQty = entry.getBigDecimal("asstverifyqty");

				// 主表entryId的金额、数量需要反向
				PushedEntryParam mainEntryParam = entryParamMap.get(mainEntryId);
				// The first sighting of a main entry stores a new negated object. Later sightings
				// add further negated values to it.
				if (mainEntryParam == null) {
					PushedEntryParam entryParamReverse = new PushedEntryParam();
					entryParamReverse.entryNeedWoffAmt = entryParam.entryNeedWoffAmt.negate();
					entryParamReverse.entryNeedWoffQty = entryParam.entryNeedWoffQty.negate();
					entryParamMap.put(mainEntryId, entryParamReverse);
				} else {
					mainEntryParam.entryNeedWoffAmt = mainEntryParam.entryNeedWoffAmt.add(entryParam.entryNeedWoffAmt.negate());
					mainEntryParam.entryNeedWoffQty = mainEntryParam.entryNeedWoffQty.add(entryParam.entryNeedWoffQty.negate());
				}

				PushedEntryParam asstEntryParam = entryParamMap.get(asstEntryId);
				if (asstEntryParam == null) {
					// The entryParam object is stored directly here, because it is not used again
					// after this entry.
					entryParamMap.put(asstEntryId, entryParam);
				} else {
					asstEntryParam.entryNeedWoffAmt = asstEntryParam.entryNeedWoffAmt.add(entryParam.entryNeedWoffAmt);
					asstEntryParam.entryNeedWoffQty = asstEntryParam.entryNeedWoffQty.add(entryParam.entryNeedWoffQty);
				}

			}

		}

		return entryParamMap;
	}

	/**
	 * 按数量核销
	 */
	private void recalculateEntryByQty(DynamicObject busBill, DynamicObject entry, BigDecimal needWoffQty) {
		// If the pushed entry's quantity already equals the reversal quantity, the pushed values
		// are kept unchanged. Otherwise every amount is recalculated for the new quantity.
		BigDecimal billQty = entry.getBigDecimal("e_quantity");
		// 反核销负数
		BigDecimal woffBillQty = needWoffQty.negate();
		// 如果不一样则需要重新计算单据的相关值
		if (billQty.compareTo(woffBillQty) != 0) {
			// The header rate, precisions and quotation feed the local-currency calculation; a
			// missing currency again means 2 decimal places.
			BigDecimal exchangerate = busBill.getBigDecimal("exchangerate");
			boolean includeTax = busBill.getBoolean("isincludetax");
			DynamicObject currency = busBill.getDynamicObject("currency");
			int scale = currency == null ? 2 : currency.getInt("amtprecision");
			DynamicObject basecurrency = busBill.getDynamicObject("basecurrency");
			int baseScale = basecurrency == null ? 2 : basecurrency.getInt("amtprecision");
			String quotation = busBill.getString("quotation");

			BigDecimal taxRate = entry.getBigDecimal("e_taxrate");
			String discountMode = entry.getString("e_discountmode");
			BigDecimal discountRate = entry.getBigDecimal("e_discountrate");
			BigDecimal discountAmt = entry.getBigDecimal("e_discountamount");
			BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
			DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");

			// 含税
			IPriceCalculate calculator;
			// The isincludetax flag chooses the price basis: a tax-inclusive bill reprices from
			// the tax unit price, otherwise from the unit price.
			if (includeTax) {
				// 含税单价
				BigDecimal taxUnitPrice = entry.getBigDecimal("e_taxunitprice");
				// 优惠率直接用原来的，按照核销的数量重新计算优惠金额
				if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
					// In TOTAL mode with a non-zero rate, the discount is rate times reversal
					// quantity, rounded to the base currency precision. Example: rate 2 and
					// quantity -3 give -6.
					discountAmt = discountRate.multiply(woffBillQty).setScale(baseScale, RoundingMode.HALF_UP);
				}
				calculator = new TaxUnitPriceCalculator(woffBillQty, taxUnitPrice, taxRate, discountMode, discountRate, scale,
						BigDecimal.ZERO, discountAmt);
			} else {
				// 不含税单价
				BigDecimal unitPrice = entry.getBigDecimal("e_unitprice");
				// 优惠率直接用原来的，按照核销的数量重新计算优惠金额
				if ("TOTAL".equals(discountMode) && discountRate.compareTo(BigDecimal.ZERO) != 0) {
					// The tax-exclusive variant also grosses the discount up by the tax rate.
					// Example: rate 2, quantity -3 and tax rate 13 give 2 × -3 × 1.13 = -6.78.
					discountAmt = discountRate.multiply(woffBillQty).multiply(BigDecimal.ONE.add(taxRate.divide(BigDecimal.valueOf(100))))
							.setScale(baseScale, RoundingMode.HALF_UP);
				}
				calculator = new UnitPriceCalculator(woffBillQty, unitPrice, taxRate, discountMode, discountRate, scale, BigDecimal.ZERO,
						discountAmt);
			}

			// Wraps the price calculator to add local-currency figures. calculate() must run
			// before any getter is read.
			PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangerate, baseScale, quotation);
			localCalculator.calculate();

			// 税额
			entry.set("e_tax", localCalculator.getTax());
			// 本位币税额
			entry.set("e_taxlocalamt", localCalculator.getTaxlocal());
			// 优惠金额
			entry.set("e_discountamount", localCalculator.getDiscountamount());
			// 金额
			entry.set("e_amount", localCalculator.getAmount());
			// 本位金额
			entry.set("e_localamt", localCalculator.getAmountlocal());
			// 价税总计
			entry.set(isAr ? "e_recamount" : "e_pricetaxtotal", localCalculator.getPricetaxtotal());
			// 价税总计本币
			entry.set(isAr ? "e_reclocalamt" : "e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal());

			// 剩余开票、核销、不含税、税额初始化
			entry.set("e_uninvoicedamt", localCalculator.getPricetaxtotal());
			entry.set("e_uninvoicedlocamt", localCalculator.getPricetaxtotallocal());
			entry.set("e_unwoffamt", localCalculator.getPricetaxtotal());
			entry.set("e_unwofflocamt", localCalculator.getPricetaxtotallocal());
			entry.set("e_unwofftax", localCalculator.getTax());
			entry.set("e_unwofftaxlocal", localCalculator.getTaxlocal());
			entry.set("e_unwoffnotaxamt", localCalculator.getAmount());
			entry.set("e_unwoffnotaxlocamt", localCalculator.getAmountlocal());
			entry.set("e_uninvnotaxamt", localCalculator.getAmount());
			entry.set("e_uninvnotaxlocalamt", localCalculator.getAmountlocal());

			// 业务数量
			entry.set("e_quantity", woffBillQty);
			// 剩余开票、核销数量，与核销数量一致
			entry.set("e_uninvoicedqty", woffBillQty);
			// The remaining quantities match the reversal quantity, and the base quantity is
			// converted with the entry's coefficient and base unit.
			entry.set("e_unwoffqty", woffBillQty);
			// 基本单位数量
			entry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(woffBillQty, covertRate, baseUnit));

			// Only AR bills carry the remaining related-pricing fields.
			if (isAr) {
				// 剩余关联计价原币金额
				entry.set("e_unrelateinvamt", localCalculator.getPricetaxtotal());
				// 剩余关联计价本位币金额
				entry.set("e_unrelateinvlocamt", localCalculator.getPricetaxtotallocal());
				// 剩余关联计价数量
				entry.set("e_unrelateinvqty", woffBillQty);
			}
		}
	}

	/**
	 * 按金额核销
	 */
	private void recalculateEntryByAmt(DynamicObject busBill, DynamicObject entry, BigDecimal needWoffAmt) {
		// Compares the entry's price-and-tax total with the negated need amount; when they are
		// equal, the pushed values stay as they are.
		BigDecimal billAmt = entry.getBigDecimal(isAr ? "e_recamount" : "e_pricetaxtotal");
		// 这是本次需要反核销的金额
		BigDecimal woffBillAmt = needWoffAmt.negate();
		// 如果不一样则需要重新计算单据的相关值
		if (billAmt.compareTo(woffBillAmt) != 0) {
			BigDecimal exchangerate = busBill.getBigDecimal("exchangerate");
			busBill.getBoolean("isincludetax");
			DynamicObject currency = busBill.getDynamicObject("currency");
			int scale = currency == null ? 2 : currency.getInt("amtprecision");
			DynamicObject basecurrency = busBill.getDynamicObject("basecurrency");
			int baseScale = basecurrency == null ? 2 : basecurrency.getInt("amtprecision");
			String quotation = busBill.getString("quotation");

			BigDecimal taxRate = entry.getBigDecimal("e_taxrate");

			BigDecimal covertRate = entry.getBigDecimal("e_unitcoefficient");
			DynamicObject baseUnit = entry.getDynamicObject("e_baseunit");

			// 金额核销, 数量处理
			BigDecimal qty = entry.getBigDecimal("e_quantity");
			if (qty == null) {
				qty = BigDecimal.ZERO;
			}

			// 如果不是赠品，则数量是金额的符号,如果是赠品则保留原有数量
			if (!entry.getBoolean("e_ispresent")) {
				// Outside the present case, the quantity becomes the sign of the amount. Example:
				// a reversal amount of -50 gives quantity -1.
				qty = new BigDecimal(woffBillAmt.compareTo(BigDecimal.ZERO));
			}

			// Amount mode drops any discount; the same mode and rate are written back to the entry
			// below.
			String discountMode = "NULL";
			BigDecimal discountRate = BigDecimal.ZERO;

			// Works backwards from the price-and-tax total to the net amount and tax at the
			// document currency precision.
			IPriceCalculate calculator = new PriceTotalCalculator(qty, woffBillAmt, taxRate, discountMode, discountRate, scale);

			PriceLocalCalculator localCalculator = new PriceLocalCalculator(calculator, exchangerate, baseScale, quotation);
			localCalculator.calculate();

			BigDecimal amount = localCalculator.getAmount();
			BigDecimal localamt = localCalculator.getAmountlocal();
			BigDecimal tax = localCalculator.getTax();
			BigDecimal taxlocalamt = localCalculator.getTaxlocal();
			// 税额
			entry.set("e_tax", tax);
			// 本位币税额
			entry.set("e_taxlocalamt", taxlocalamt);
			// 优惠金额
			entry.set("e_discountamount", localCalculator.getDiscountamount());
			// 金额
			entry.set("e_amount", amount);
			// 本位金额
			entry.set("e_localamt", localamt);
			// 价税总计
			entry.set(isAr ? "e_recamount" : "e_pricetaxtotal", localCalculator.getPricetaxtotal());
			// 价税总计本币
			entry.set(isAr ? "e_reclocalamt" : "e_pricetaxtotalbase", localCalculator.getPricetaxtotallocal());

			// 剩余开票、核销、不含税、税额初始化
			entry.set("e_uninvoicedamt", localCalculator.getPricetaxtotal());
			entry.set("e_uninvoicedlocamt", localCalculator.getPricetaxtotallocal());
			entry.set("e_unwoffamt", localCalculator.getPricetaxtotal());
			entry.set("e_unwofflocamt", localCalculator.getPricetaxtotallocal());
			entry.set("e_unwofftax", tax);
			entry.set("e_unwofftaxlocal", taxlocalamt);
			entry.set("e_unwoffnotaxamt", amount);
			entry.set("e_unwoffnotaxlocamt", localamt);
			entry.set("e_uninvnotaxamt", amount);
			entry.set("e_uninvnotaxlocalamt", localamt);

			// 业务数量
			entry.set("e_quantity", qty);
			// 剩余开票、核销数量
			entry.set("e_uninvoicedqty", qty);
			entry.set("e_unwoffqty", qty);
			entry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(qty, covertRate, baseUnit));
			// 金额核销、清空
			entry.set("e_discountmode", discountMode);
			entry.set("e_discountrate", discountRate);

			// As in the quantity path, only AR bills carry the remaining related-pricing fields.
			if (isAr) {
				// 剩余关联计价原币金额
				entry.set("e_unrelateinvamt", localCalculator.getPricetaxtotal());
				// 剩余关联计价本位币金额
				entry.set("e_unrelateinvlocamt", localCalculator.getPricetaxtotallocal());
				// 剩余关联计价数量
				entry.set("e_unrelateinvqty", qty);
			}

		}
	}

	/**
	 * 重新计算表头
	 * 
	 * @param pushedBusBill 下推生成的业务单据
	 */
	private void recalculateHead(DynamicObject pushedBusBill) {

		// Totals run over the entries left after trimming. The header is rebuilt even when no
		// entry was recalculated.
		BigDecimal taxTotal = BigDecimal.ZERO;
		BigDecimal taxLocalTotal = BigDecimal.ZERO;
		BigDecimal amountTotal = BigDecimal.ZERO;
		BigDecimal localAmtTotal = BigDecimal.ZERO;
		BigDecimal priceTaxTotal = BigDecimal.ZERO;
		BigDecimal priceTaxLocalTotal = BigDecimal.ZERO;

		DynamicObjectCollection entries = pushedBusBill.getDynamicObjectCollection("entry");
		for (DynamicObject entry : entries) {
			taxTotal = taxTotal.add(entry.getBigDecimal("e_tax"));
			taxLocalTotal = taxLocalTotal.add(entry.getBigDecimal("e_taxlocalamt"));
			amountTotal = amountTotal.add(entry.getBigDecimal("e_amount"));
			localAmtTotal = localAmtTotal.add(entry.getBigDecimal("e_localamt"));
			priceTaxTotal = priceTaxTotal.add(entry.getBigDecimal(isAr ? "e_recamount" : "e_pricetaxtotal"));
			priceTaxLocalTotal = priceTaxLocalTotal.add(entry.getBigDecimal(isAr ? "e_reclocalamt" : "e_pricetaxtotalbase"));
		}

		// The header's remaining amounts are reset to the full new totals, mirroring what the
		// entry recalculation does per line.
		pushedBusBill.set("tax", taxTotal);
		pushedBusBill.set("taxlocamt", taxLocalTotal);
		pushedBusBill.set("amount", amountTotal);
		pushedBusBill.set("localamt", localAmtTotal);
		pushedBusBill.set(isAr ? "recamount" : "pricetaxtotal", priceTaxTotal);
		pushedBusBill.set(isAr ? "reclocalamt" : "pricetaxtotalbase", priceTaxLocalTotal);
		pushedBusBill.set("uninvoicedamt", priceTaxTotal);
		pushedBusBill.set("uninvoicedlocamt", priceTaxLocalTotal);
		pushedBusBill.set("unwoffamt", priceTaxTotal);
		pushedBusBill.set("unwofflocamt", priceTaxLocalTotal);
		pushedBusBill.set("unwoffnotaxamt", amountTotal);
		pushedBusBill.set("unwoffnotaxlocamt", localAmtTotal);
		pushedBusBill.set("unwofftax", taxTotal);
		pushedBusBill.set("unwofftaxlocal", taxLocalTotal);

		// Only the AR header carries the remaining related-pricing totals.
		if (isAr) {
			// 剩余关联计价原币金额
			pushedBusBill.set("unrelateinvamt", priceTaxTotal);
			// 剩余关联计价本位币金额
			pushedBusBill.set("unrelateinvlocamt", priceTaxLocalTotal);
		}

	}

	/**
	 * 按组织根据编码规则批量生成单据编号
	 */
	private void setBusBillNumber(List<DynamicObject> trgBills) {
		String busBillEntity = isAr ? "ar_busbill" : "ap_busbill";

		// Groups by the org's primary key as a string; a bill without an org would fail here.
		Map<String, List<DynamicObject>> orgPkGroup = trgBills.stream()
				.collect(Collectors.groupingBy(bill -> bill.getDynamicObject("org").getPkValue().toString()));

		orgPkGroup.forEach((key, targetBills) -> {
			int size = targetBills.size();
			// Fetches one batch of numbers per org, using that org's first bill as the template
			// for the code rule.
			String[] numbers = CodeRuleServiceHelper.getBatchNumber(busBillEntity, targetBills.get(0), key, size);

			// 生成编码失败，直接抛错
			if (ObjectUtils.isEmpty(numbers) || numbers.length < size) {
				throw new KDBizException(ResManager.loadKDString("暂估单编码生成异常，请启用编码规则。", "FinWoffService_0", "fi-arapcommon"));
			}

			// Numbers are handed out in the order the bills appear in the group.
			int i = 0;
			for (DynamicObject trgBusBill : targetBills) {
				trgBusBill.set("billno", numbers[i]);
				i++;
			}
		});

	}

	/**
	 * Rounds to the unit's precision using its rounding setting: 2 rounds down, 3 rounds up,
	 * anything else rounds half up. Example at precision 2: 1.235 gives 1.23, 1.24 and 1.24. A
	 * null unit keeps 10 decimal places.
	 */
	private BigDecimal getQtyByUnitPresicion(BigDecimal verifyValue, DynamicObject unit) {
		BigDecimal result;
		if (unit == null) {
			result = verifyValue.setScale(10, RoundingMode.HALF_UP);
		} else {
			int precisionaccount = unit.getInt("precisionaccount");
			int precision = unit.getInt("precision");
			if (precisionaccount == 2) {
				// 舍零
				result = verifyValue.setScale(precision, RoundingMode.DOWN);
			} else if (precisionaccount == 3) {
				// 进一
				result = verifyValue.setScale(precision, RoundingMode.UP);
			} else {
				// 四舍五入
				result = verifyValue.setScale(precision, RoundingMode.HALF_UP);
			}
		}
		return result;
	}

	/**
	 * 本位币金额计算
	 */
	private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchangerate, int precision) {
		// Quotation "1" divides by the rate, any other value multiplies. Example: 100 at rate 6.5
		// and precision 2 gives 15.38 by division or 650.00 by multiplication.
		if ("1".equals(quotation)) {// 除以汇率
			return amount.divide(exchangerate, precision, RoundingMode.HALF_UP);
		} else { // 乘以汇率
			return amount.multiply(exchangerate).setScale(precision, RoundingMode.HALF_UP);
		}
	}

	private boolean isAr(DynamicObject recordBill) {
		// Any entity name other than ap_bus_verifyrecord is treated as AR.
		String verifyRecordEntity = recordBill.getDataEntityType().getName();
		// 确定是否是 ar，
		return !"ap_bus_verifyrecord".equals(verifyRecordEntity);
	}

	/**
	 * A snapshot of one business bill entry, with its bill's header values copied in, used to fill
	 * the record entries.
	 */
	static class BusEntryParam {
		String quotation;
		BigDecimal exchangerate;
		BigDecimal unitcoefficient;
		DynamicObject unitPrecision;
		DynamicObject baseunitPrecision;
		BigDecimal actunitprice;
		int currencyPrecision;
		int baseCurrencyPrecision;
	}

	/**
	 * The signed total per source bill entry that its reversal entry must reach, in both amount
	 * and quantity.
	 */
	static class PushedEntryParam {
		BigDecimal entryNeedWoffAmt;
		BigDecimal entryNeedWoffQty;
	}

	/**
	 * The new reversal bill and entry created for one source entry.
	 */
	static class BusWoffBillInfo {
		Long id;
		Long entryId;
	}

	public String getWfMode() {
		return wfMode;
	}

	/**
	 * Changing the mode affects only later beforeWfRecordGenerate calls.
	 */
	public void setWfMode(String wfMode) {
		this.wfMode = wfMode;
	}

}
