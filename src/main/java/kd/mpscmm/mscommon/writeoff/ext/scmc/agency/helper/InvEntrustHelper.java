/*
 * Splits the entries of draft sales-out bills so that each entry matches the consignment
 * ("sm_salesagency") entries it was reported against, and copies prices, tax, currency and dates
 * from those records onto the bills. salOutBillWriteBack runs the whole flow. It maps each bill
 * entry to itself, queries the agency entries once with any fields the extension plugins add, and
 * loads four kinds of base data into a shared basecache. It then walks each bill through
 * handleSalOutBill, which validates the bill, fills the head and entries, clones extra entries,
 * and recalculates fields. Each bill's outcome is a status map keyed by bill id; nothing is saved
 * here.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im.BillUnitAndQtytHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im.ImBillBotpHelp;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im.PrecisionAccountEnum;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im.PrecisionAccountHelper;
import kd.sdk.scmc.im.extpoint.IInvEntrustExpand;

/**
 	*  @Description:   代销出库单的转换处理
 **/
public class InvEntrustHelper {
	
	protected final static Log logger = LogFactory.getLog(InvEntrustHelper.class);
	
	/**
	 * Keys of the per-record maps built in getSendOutEntrustMaps and read by the setters;
	 * entrustEntryid and qty come from the caller's map, the rest from the agency query.
	 */
	private static String KEY_ENTRUSTENTRYID = "entrustEntryid";
	private static String KEY_QTY = "qty";//委托代销的数量
	
	private static String KEY_PRICE = "price";
	private static String KEY_PRICEANDTAX = "priceandtax";
	private static String KEY_TAXRATEID = "taxrateid";
	private static String KEY_TAXRATE = "taxrate";
	private static String KEY_DISCOUNTTYPE = "discounttype";
	private static String KEY_DISCOUNTRATE = "discountrate";
	
	private static String KEY_SETTLECURRENCY = "settlecurrency";
	private static String KEY_EXRATETABLE = "exratetable";
	private static String KEY_EXRATEDATE = "exratedate";
	private static String KEY_EXCHANGERATE = "exchangerate";
	private static String KEY_PAYMODE = "paymode";
	private static String KEY_SETTLETYPE = "settletype";
	private static String KEY_ISTAX = "istax";

	/**
	 * Keys and flag values of the per-bill result map returned by salOutBillWriteBack.
	 */
	private static String KEY_STATUS = "status";
	private static String KEY_MSG = "msg";
	private static String FLAG_SUCCESS = "S";
	private static String FLAG_ERROR = "E";
	
	/**
	 * biztime is filled from the agency bill's bizdate column, and bookdate from bookdate or, when
	 * that is null, bizdate.
	 */
	private static String BIZTIME = "biztime";
	private static String BOOKDATE = "bookdate";
	
	/**
	 * Field list queried on sm_salesagency; the salaencyEntryid alias is read back as the key of
	 * each record, and getExpandSelectField appends plugin fields to it.
	 */
	protected final static String SALAGENCY_SELECT = "billentry.id as salaencyEntryid,"//委托代销分录id
			+ "billentry.price as price,"+
			 "billentry.priceandtax as priceandtax,"+
			 "billentry.taxrateid as taxrateid,"+
			 "billentry.taxrate as taxrate,"+
			 "billentry.discounttype as discounttype,"+
			 "billentry.discountrate as discountrate,"+
			 "settlecurrency,"+
			 "exratetable,"+
			 "exratedate,"+
			 "exchangerate,"+
			 "paymode,"+
			 "settletype,"+
			 "istax,bizdate,bookdate";
	
	
	
	/**
	 	*  @Description: 转单主处理方法
	 		*@param entrustMap	委托代销记录关系映射(传入数据)
	 		*@param autoBills	待处理的销售出库单
	 		*@return Map<Long,Map<String, String>>	本次转换处理返回的结果
	 		*@throws KDException 
	 **/
	public static Map<Long,Map<String,String>> salOutBillWriteBack(Map<Long,Map<Long,BigDecimal>> entrustMap,Map<Long,DynamicObject> autoBills) throws KDException{
		
		// An empty map is rejected before any query runs; autoBills is not checked here.
		if (entrustMap == null || entrustMap.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("传入委托代销记录关系映射为空","InvEntrustHelper_0","scmc-im-business",new Object[0]));
		}
		logger.info("salOutBillWriteBack (entrustMap):" + entrustMap);
		//销售出库单id-分录id-分录id
		Map<Long,Map<Long,Long>> salOutBillMap = getSalOutBills(entrustMap.keySet(),autoBills);
		logger.info("salOutBillWriteBack (salOutBillMap):" + salOutBillMap);
		//缓存的要转换的基础档案资料
		Map<String,Map<Object,DynamicObject>> basecache = new HashMap<String,Map<Object,DynamicObject>>(4);
		//发货出库单分录id-委托代销信息列表(委托数量+关联的委托代销单基本信息)，一行可能对应多个委托代销单
		Map<Long,List<Map<String,Object>>> sendOutEntrustMap = getSendOutEntrustMaps(entrustMap,basecache);
		logger.info("salOutBillWriteBack (sendOutEntrustMap):" + sendOutEntrustMap);
		// Only bills in autoBills are processed, and each gets exactly one result.
		return handleSalOutBill(salOutBillMap,sendOutEntrustMap,basecache,autoBills);
	}
	
	
	private static Map<Long, Map<String, String>> handleSalOutBill(
			Map<Long, Map<Long, Long>> salOutBillMap,
			Map<Long, List<Map<String, Object>>> sendOutEntrustMap,
			Map<String, Map<Object, DynamicObject>> basecache,
			Map<Long, DynamicObject> autoBills){
		// Failures are caught per bill, so one bad bill adds an error result and the loop goes on
		// with the next.
		Map<Long, Map<String, String>> resultMap = new HashMap<>(salOutBillMap.size());
		//销售出库单调用扩展插件
		List<IInvEntrustExpand> extPlugins = getExtPlugins();
		
		Collection<DynamicObject> salOutBills = autoBills.values();
		
		for(DynamicObject salOutBill : salOutBills) {
			//销售出库单ID
			Long salOutBillId = (Long)salOutBill.getPkValue();
			//销售出库单分录id映射
			Map<Long, Long> salOutBillEntryMap = salOutBillMap.get(salOutBillId);
			// Changes already written to the bill object before an exception are not rolled back
			// here; only the result turns to error.
			try {
				//校验销售出库单状态
				validateSalOutBill(salOutBill);
				DynamicObjectCollection salOutBillEntries = salOutBill.getDynamicObjectCollection("billentry");
				//拆分出的新分录
				List<DynamicObject> salOutBillSplitEntries = new ArrayList<>();
				//定义缓存，避免重复查询单位转换率
				Map<String,String> cacheMap = new HashMap<>(salOutBillEntries.size()); 
				// A running line number across the whole bill, split lines included; when it is 1
				// it also marks the first agency record of the first entry, the only moment the
				// head is filled.
				Long seq = 1l;
				//遍历销售出库单分录，按委托代销单拆分分录
				for(DynamicObject salOutBillEntry : salOutBillEntries) {
					Long salOutEntryId = (Long)salOutBillEntry.getPkValue();
					//对应的发货出库单分录id
					Long sendOutEntryId = salOutBillEntryMap.get(salOutEntryId);
					//关联的同一出库单分录的委托代销单信息
					List<Map<String,Object>> entrustEntries = sendOutEntrustMap.get(sendOutEntryId);
					//分录数量校验
					validateSalOutBillEntry(salOutBillEntry,entrustEntries);
					//应为后续会覆盖这两个值，进行原始值备份
					BigDecimal oribaseQty = salOutBillEntry.getBigDecimal("baseqty");
					BigDecimal ori2ndQty = salOutBillEntry.getBigDecimal("qtyunit2nd");
					//对委托代销的数量，考虑基本单位和计量单位不一致时，需要按换算率处理
					Object material = salOutBillEntry.get("materialmasterid");
					Long materialmasterid;
					// The material field may hold a loaded object or a bare id, so both forms are
					// accepted.
					if (material instanceof kd.bos.dataentity.entity.DynamicObject) {
						materialmasterid = (Long)((DynamicObject)material).getPkValue();
					}else {
						materialmasterid = (Long) material;
					}
					
					DynamicObject baseUnit = salOutBillEntry.getDynamicObject("baseunit");
					DynamicObject unit = salOutBillEntry.getDynamicObject("unit");
					
					// Factor from the base unit to the entry unit; cacheMap is per bill, so
					// repeated material and unit pairs in one bill are looked up once.
					BigDecimal unitRate = BillUnitAndQtytHelper.getUnitRateConv(materialmasterid,
							(Long)baseUnit.getPkValue(), (Long)unit.getPkValue(),
							cacheMap);
					for(int i = 0;i < entrustEntries.size();i++ ) {
						Map<String,Object> entrustEntry = entrustEntries.get(i);
						//**********主表处理调用-开始*****************//
						if(seq == 1l) {
							setSalOutProp(salOutBill,entrustEntry,basecache);
							//调用出库单主表扩展方法
							callSalOutExt(salOutBill,entrustEntry,extPlugins);
						}
						//**********主表处理调用-结束*****************//
						if(i == 0){
							setSalOutEntryProp(salOutBillEntry,entrustEntry,seq,oribaseQty,ori2ndQty,unitRate,basecache);
							//调用扩展插件
							callSalOutBillEntry(salOutBillEntry,entrustEntry,extPlugins);
							
							
						}else {
							//如果一行对应多条委托代销单，则分录拆分，数量根据委托代销数量来处理
							DynamicObject salOutBillSplitEntry = (DynamicObject) OrmUtils.clone(salOutBillEntry,false,true);
							//分录克隆后父属性会丢失，克隆后重新填入
							salOutBillSplitEntry.setParent(salOutBillEntry.getParent());
							
							setSalOutEntryProp(salOutBillSplitEntry,entrustEntry,seq,oribaseQty,ori2ndQty,unitRate,basecache);
							//调用扩展插件
							callSalOutBillEntry(salOutBillSplitEntry,entrustEntry,extPlugins);
							//调用分录ID生成器
							DynamicObjectUtil.setBilEntrylId(salOutBillSplitEntry);
							salOutBillSplitEntries.add(salOutBillSplitEntry);
							
						}
						seq++;
					}
				}
				//追加拆分出的分录
				if(!salOutBillSplitEntries.isEmpty()) {
					// Clones are added only after the for-each over the same collection ends,
					// since adding during the loop would disturb that iteration.
					salOutBillEntries.addAll(salOutBillSplitEntries);
				}
				
				//对出库单相关字段重新计算
				ImBillBotpHelp.reCalFields(salOutBill, "im_saloutbill");
				
				//生成处理成功结果
				Map<String, String> result = saveOperateSalOutBill(salOutBill);
				//返回结果
				resultMap.put(salOutBillId, result);
			}catch (Exception e) {
				// The message may be null for exceptions raised without one; the stack trace goes
				// to the log.
				Map<String, String> result = new HashMap<>(2);
				result.put(KEY_STATUS, FLAG_ERROR);
				result.put(KEY_MSG, e.getMessage());
				logger.error("拆单失败:", e);
				resultMap.put(salOutBillId, result);
			}
			
		}
		
		
		return resultMap;
	}

	//校验销售出库单主表
	public static void validateSalOutBill(DynamicObject salOutBill) {
		//单据状态必须为暂存
		if(!"A".equals(salOutBill.getString("billstatus"))) {
			throw new KDBizException(ResManager.loadKDString("单据状态不是暂存","InvEntrustHelper_1","scmc-im-business",new Object[0]));
		}
		
	}
	
	//校验销售出库单分录
	private static void validateSalOutBillEntry(DynamicObject salOutBillEntry,List<Map<String,Object>> entrustEntries) {
		//行上原始基本数量
		BigDecimal oriQty = salOutBillEntry.getBigDecimal("baseqty");
		//各委托代销单的委托数量之和
		BigDecimal newQty = entrustEntries.stream().map(t -> (BigDecimal)t.get(KEY_QTY)).reduce(BigDecimal.ZERO, BigDecimal::add);
		if(oriQty.compareTo(newQty) != 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("行%s处理前后的数量不一致","InvEntrustHelper_2","scmc-im-business",new Object[0]),salOutBillEntry.getLong("seq")));
		}
	}

	
	
	//返回成功结果，此处不执行保存
	private static Map<String, String> saveOperateSalOutBill(DynamicObject salOutBill) {
		Map<String, String> result = new HashMap<>(2);
		result.put(KEY_STATUS, FLAG_SUCCESS);
		return result;
	}




	//填充销售出库单主表
	public static void setSalOutProp(DynamicObject salOutBill,
			Map<String, Object> entrustEntry, Map<String, Map<Object, DynamicObject>> basecache) {
		// 按委托代销单基本信息赋值
		salOutBill.set("settlecurrency", basecache.get("bd_currency").get(entrustEntry.get(KEY_SETTLECURRENCY)));
		salOutBill.set("exratetable", basecache.get("bd_exratetable").get(entrustEntry.get(KEY_EXRATETABLE)));
		salOutBill.set("exratedate", entrustEntry.get(KEY_EXRATEDATE));
		salOutBill.set("exchangerate", entrustEntry.get(KEY_EXCHANGERATE));
		salOutBill.set("paymode", entrustEntry.get(KEY_PAYMODE));
		salOutBill.set("settletype", basecache.get("bd_settlementtype").get(entrustEntry.get(KEY_SETTLETYPE)));
		salOutBill.set("istax", entrustEntry.get(KEY_ISTAX));
		
		salOutBill.set("biztime", entrustEntry.get(BIZTIME));
		
		//重新生成编码
		DynamicObject org = salOutBill.getDynamicObject("org");
		if (org != null) {
			// A new number is drawn from the code rule for the bill's organisation; an empty
			// result keeps the old billno, and a bill without org keeps its number unchanged.
			String billNo = CodeRuleServiceHelper.getNumber("im_saloutbill", salOutBill,
					org.getPkValue().toString());
			if(StringUtils.isNotEmpty(billNo)) {				
				salOutBill.set("billno", billNo);
			}
		}
		
		Date salBookDate = salOutBill.getDate("bookdate");
		Date enTrustBookDate = (Date)entrustEntry.get(BOOKDATE);
		
		//销单的记账日期，与委托单的记账日期不一致时，取大的
		if(enTrustBookDate.after(salBookDate)) {
			salOutBill.set("bookdate", enTrustBookDate);
		}else {			
			salOutBill.set("bookdate", salBookDate);
		}
		
	}
	
	
	
	//分录处理时设置
	private static void setSalOutEntryProp(DynamicObject salOutBillEntry,Map<String,Object> entrustEntry,Long seq,BigDecimal oribaseQty,BigDecimal ori2ndQty,BigDecimal unitRate,Map<String,Map<Object,DynamicObject>> basecache) {
		// Uses the agency quantity from the record as the new base quantity.
		BigDecimal baseQty = (BigDecimal)entrustEntry.get(KEY_QTY);
		setSalOutEntryProp(salOutBillEntry,entrustEntry,seq,oribaseQty,ori2ndQty,unitRate,basecache,baseQty);
		
	}
	
	//分录处理时设置
	public static void setSalOutEntryProp(DynamicObject salOutBillEntry,
			Map<String, Object> entrustEntry, Long seq, BigDecimal oribaseQty,BigDecimal ori2ndQty,BigDecimal unitRate,
			Map<String, Map<Object, DynamicObject>> basecache, BigDecimal baseQty) {
		// 按委托代销分录信息赋值
		salOutBillEntry.set("seq", seq);
		salOutBillEntry.set("price", entrustEntry.get(KEY_PRICE));
		salOutBillEntry.set("priceandtax", entrustEntry.get(KEY_PRICEANDTAX));
		salOutBillEntry.set("taxrateid", basecache.get("bd_taxrate").get(entrustEntry.get(KEY_TAXRATEID)));
		salOutBillEntry.set("taxrate", entrustEntry.get(KEY_TAXRATE));
		salOutBillEntry.set("discounttype", entrustEntry.get(KEY_DISCOUNTTYPE));
		salOutBillEntry.set("discountrate", entrustEntry.get(KEY_DISCOUNTRATE));
		
		if(baseQty == null) {
			baseQty = (BigDecimal)entrustEntry.get(KEY_QTY);
		}
		
		BigDecimal qty = null;
		DynamicObject unit = salOutBillEntry.getDynamicObject("unit");
		// Example: baseQty 6 and unitRate 0.5 give qty 3, rounded by the unit's precision
		// settings.
		qty = PrecisionAccountHelper.dealWithprecision(unit, baseQty.multiply(unitRate));
		
		BigDecimal qty2nd = null;
		DynamicObject unit2nd = salOutBillEntry.getDynamicObject("unit2nd");
		
		//计算出二级单位的数量(比例不变)
		if(unit2nd != null && oribaseQty.compareTo(BigDecimal.ZERO) != 0 && ori2ndQty.compareTo(BigDecimal.ZERO) != 0) {
			qty2nd = ori2ndQty.multiply(baseQty).divide(oribaseQty,unit2nd.getInt("precision"),PrecisionAccountEnum.getEnumByVal(unit2nd.getInt("precisionaccount")));
		}else {
			qty2nd = BigDecimal.ZERO;
		}
		salOutBillEntry.set("baseqty", baseQty);
		salOutBillEntry.set("qty", qty);
		
		
		salOutBillEntry.set("qtyunit2nd", qty2nd);
		
		//剩余数量字段同步为新的基本数量、数量
		salOutBillEntry.set("remainreturnbaseqty",baseQty);
		salOutBillEntry.set("remainreturnqty",qty);
		salOutBillEntry.set("remainjoinpricebaseqty",baseQty);
		salOutBillEntry.set("remainjoinpriceqty",qty);
		//未核对基本数量、未核对主数量
		salOutBillEntry.set("unverifybaseqty",baseQty);
		salOutBillEntry.set("unverifyqty",qty);
		//委托代销未核销基本数量、主数量
		salOutBillEntry.set("entrustunverifybaseqty",baseQty);
		salOutBillEntry.set("entrustunverifyqty",qty);
		
		//物料成本 = 单位物料成本 * 数量
		BigDecimal baseMCost = salOutBillEntry.getBigDecimal("unitmaterialcost");
		// Cost is unit cost times qty in the entry unit, not base qty; a null unit cost counts as
		// zero.
		baseMCost = baseMCost == null ? new BigDecimal(BigInteger.ZERO) : baseMCost;
		salOutBillEntry.set("materialcost", baseMCost.multiply(qty));
		
	}
	
	
	
	
	/**
	 	*  @Description: 获取分录上 销售出库单信息
	 **/
	private static Map<Long,Map<Long,Long>> getSalOutBills(Set<Long> sendOutBillEntryIds,Map<Long,DynamicObject> autoBills){
		// Builds the map only from the bill entries; the id set passed in is not read.
		Collection<DynamicObject> salOutBills = autoBills.values();
		//销售出库单id-分录id-分录id
		Map<Long,Map<Long,Long>> salOutBillMap = new HashMap<>(salOutBills.size());
		for (DynamicObject salOutBill : salOutBills) {
			Long salOutBillId = (Long)salOutBill.getPkValue();
			DynamicObjectCollection salOutBillEntries = salOutBill.getDynamicObjectCollection("billentry");
			Map<Long, Long> salOutBillEntryMap = new HashMap<>(salOutBillEntries.size());
			for(DynamicObject  salOutBillEntry : salOutBillEntries) {
				Long salOutBillEntryId = (Long)salOutBillEntry.getPkValue();
				//分录id映射为自身
				salOutBillEntryMap.put(salOutBillEntryId, salOutBillEntryId);
			}
			salOutBillMap.put(salOutBillId, salOutBillEntryMap);
		}
		return salOutBillMap;
		
	}
	
	//获取发货出库单分录对应的委托数量+关联的委托代销基本信息
	private static Map<Long, List<Map<String, Object>>> getSendOutEntrustMaps(Map<Long, Map<Long, BigDecimal>> entrustMap, Map<String, Map<Object, DynamicObject>> basecache) {
		//委托代销分录id
		Set<Long> salaencyEntryids = new HashSet<Long>(entrustMap.size()*20);
		Iterator<Entry<Long, Map<Long, BigDecimal>>> iterator = entrustMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Entry<Long, Map<Long, BigDecimal>> entry = iterator.next();
			salaencyEntryids.addAll(entry.getValue().keySet());
		}
		
		//发货出库单分录id-对应的委托数量+关联的委托代销基本信息
		//一行可能对应多个委托代销信息，因此用list
		Map<Long, List<Map<String, Object>>> sendOutEntrustMap = new HashMap<Long, List<Map<String, Object>>>(entrustMap.size());
		
		//委托代销单分录id与相关的值
		Map<Long, Map<String, Object>> salaencyEntryMap = getSalesAgencyMaps(salaencyEntryids, basecache);
		
		//遍历原始信息，组装新的
		iterator = entrustMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Entry<Long, Map<Long, BigDecimal>> entry = iterator.next();
			Long sendOutEntryId = entry.getKey();
			//委托代销分录id-委托数量
			Map<Long, BigDecimal> salaencyEntries = entry.getValue();
			List<Map<String, Object>> newEntrustEntries = new ArrayList<Map<String, Object>>(salaencyEntries.size());
			
			// Records are listed in the inner map's iteration order, which decides which agency
			// record stays on the original entry and how seq runs.
			for(Entry<Long, BigDecimal> salaencyEntry : salaencyEntries.entrySet()) {
				
				//委托代销单分录
				Long salaencyEntryId = salaencyEntry.getKey();
				//获取委托代销单基础绑定数据
				Map<String, Object> salaencyEntryAttr = salaencyEntryMap.get(salaencyEntryId);
				//组装委托数量+委托代销单分录上的关联信息
				
				Map<String, Object> newEntrustEntryMap = new HashMap<String, Object>(15);
				newEntrustEntryMap.put(KEY_ENTRUSTENTRYID, salaencyEntryId);
				newEntrustEntryMap.put(KEY_QTY, salaencyEntry.getValue());//委托数量
				// putAll runs last, so a queried column named entrustEntryid or qty would replace
				// the two values set above.
				newEntrustEntryMap.putAll(salaencyEntryAttr);
				newEntrustEntries.add(newEntrustEntryMap);
				
			}
			sendOutEntrustMap.put(sendOutEntryId, newEntrustEntries);
		}
		return sendOutEntrustMap;
	}
	
	//根据委托代销单基础信息，获取委托代销单相关的字段信息
	public static Map<Long, Map<String, Object>> getSalesAgencyMapsInfo(Set<Long> salaencyEntryids, Map<String, Map<Object, DynamicObject>> basecache) {
		//需要加载的基础资料id(bd_currency、bd_exratetable、bd_taxrate、bd_settlementtype)
		Set<Long> currencyids = new HashSet<>();
		Set<Long> exratetableids = new HashSet<>();
		Set<Long> settlementtypeids = new HashSet<>();
		Set<Long> taxrateids = new HashSet<>();
		
		//委托代销分录id-分录信息
		Map<Long, Map<String, Object>> salaencyEntryMap = new HashMap<>(salaencyEntryids.size());
		//获取委托代销单相关数据
		DataSet entrustSet = QueryServiceHelper.queryDataSet(InvEntrustHelper.class.getName(), "sm_salesagency", SALAGENCY_SELECT, new QFilter("billentry.id", "in", salaencyEntryids).toArray(), null);
		
		try (DataSet closeableSet = entrustSet) {
			Field[] rowMeta = entrustSet.getRowMeta().getFields();
			
			for(Row row : entrustSet) {
				// Every queried column is copied under its own name first, so plugin or extra
				// fields reach the plugins; the named keys below then add biztime and the bookdate
				// fallback.
				Map<String, Object> salaencyEntryAttr = new HashMap<String, Object>(13);
				for(Field field : rowMeta) {
					salaencyEntryAttr.put(field.getName(), row.get(field.getName()));
				}
				Long salaencyEntryid = row.getLong("salaencyEntryid");
				salaencyEntryAttr.put(KEY_PRICE,row.get("price"));//单价
				salaencyEntryAttr.put(KEY_PRICEANDTAX,row.get("priceandtax"));
				salaencyEntryAttr.put(KEY_TAXRATEID,row.get("taxrateid"));
				salaencyEntryAttr.put(KEY_TAXRATE,row.get("taxrate"));
				salaencyEntryAttr.put(KEY_DISCOUNTTYPE,row.get("discounttype"));
				salaencyEntryAttr.put(KEY_DISCOUNTRATE,row.get("discountrate"));
				
				salaencyEntryAttr.put(KEY_SETTLECURRENCY,row.get("settlecurrency"));
				salaencyEntryAttr.put(KEY_EXRATETABLE,row.get("exratetable"));
				salaencyEntryAttr.put(KEY_EXRATEDATE,row.get("exratedate"));
				salaencyEntryAttr.put(KEY_EXCHANGERATE,row.get("exchangerate"));
				salaencyEntryAttr.put(KEY_PAYMODE,row.get("paymode"));
				salaencyEntryAttr.put(KEY_SETTLETYPE,row.get("settletype"));
				salaencyEntryAttr.put(KEY_ISTAX,row.get("istax"));
				salaencyEntryAttr.put(BIZTIME,row.get("bizdate"));
				//记账日期，为空取业务日期
				salaencyEntryAttr.put(BOOKDATE,row.get(BOOKDATE)==null ? row.get("bizdate"):row.get(BOOKDATE));
				// Ids are gathered so each base data entity is loaded in one batch after the
				// dataset closes.
				currencyids.add(row.getLong("settlecurrency"));
				exratetableids.add(row.getLong("exratetable"));
				settlementtypeids.add(row.getLong("settletype"));
				taxrateids.add(row.getLong("taxrateid"));
				salaencyEntryMap.put(salaencyEntryid, salaencyEntryAttr);
			}
			
		}
		//从缓存加载基础资料
		Map<Object, DynamicObject> currencymap = BusinessDataServiceHelper.loadFromCache(currencyids.toArray(), "bd_currency");
		basecache.put("bd_currency", currencymap);
		Map<Object, DynamicObject> exratetablemap = BusinessDataServiceHelper.loadFromCache(exratetableids.toArray(),"bd_exratetable");
		basecache.put("bd_exratetable", exratetablemap);
		Map<Object, DynamicObject> settlementtypemap = BusinessDataServiceHelper.loadFromCache(settlementtypeids.toArray(), "bd_settlementtype");
		basecache.put("bd_settlementtype", settlementtypemap);
		Map<Object, DynamicObject> taxratemap = BusinessDataServiceHelper.loadFromCache(taxrateids.toArray(), "bd_taxrate");
		basecache.put("bd_taxrate", taxratemap);
		
		return salaencyEntryMap;
	}
	
	
	//根据委托代销单基础信息，获取委托代销单相关的字段信息(含扩展插件追加的字段)
	public static Map<Long, Map<String, Object>> getSalesAgencyMaps(Set<Long> salaencyEntryids, Map<String, Map<Object, DynamicObject>> basecache) {
		//需要加载的基础资料id(bd_currency、bd_exratetable、bd_taxrate、bd_settlementtype)
		Set<Long> currencyids = new HashSet<>();
		Set<Long> exratetableids = new HashSet<>();
		Set<Long> settlementtypeids = new HashSet<>();
		Set<Long> taxrateids = new HashSet<>();
		
		//委托代销分录id-分录信息
		Map<Long, Map<String, Object>> salaencyEntryMap = new HashMap<>(salaencyEntryids.size());
		//获取委托代销单相关数据
		String selectField = getExpandSelectField(SALAGENCY_SELECT);
		DataSet entrustSet = QueryServiceHelper.queryDataSet(InvEntrustHelper.class.getName(), "sm_salesagency", selectField, new QFilter("billentry.id", "in", salaencyEntryids).toArray(), null);
		
		// Closing the dataset ends the row iteration, so every column value is copied into plain
		// maps inside this block.
		try (DataSet closeableSet = entrustSet) {//自动关闭数据集
			Field[] rowMeta = entrustSet.getRowMeta().getFields();
			
			for(Row row : entrustSet) {
				Map<String, Object> salaencyEntryAttr = new HashMap<String, Object>(13);
				for(Field field : rowMeta) {
					salaencyEntryAttr.put(field.getName(), row.get(field.getName()));
				}
				Long salaencyEntryid = row.getLong("salaencyEntryid");
				salaencyEntryAttr.put(KEY_PRICE,row.get("price"));//单价
				salaencyEntryAttr.put(KEY_PRICEANDTAX,row.get("priceandtax"));
				salaencyEntryAttr.put(KEY_TAXRATEID,row.get("taxrateid"));
				salaencyEntryAttr.put(KEY_TAXRATE,row.get("taxrate"));
				salaencyEntryAttr.put(KEY_DISCOUNTTYPE,row.get("discounttype"));
				salaencyEntryAttr.put(KEY_DISCOUNTRATE,row.get("discountrate"));
				
				salaencyEntryAttr.put(KEY_SETTLECURRENCY,row.get("settlecurrency"));
				salaencyEntryAttr.put(KEY_EXRATETABLE,row.get("exratetable"));
				salaencyEntryAttr.put(KEY_EXRATEDATE,row.get("exratedate"));
				salaencyEntryAttr.put(KEY_EXCHANGERATE,row.get("exchangerate"));
				salaencyEntryAttr.put(KEY_PAYMODE,row.get("paymode"));
				salaencyEntryAttr.put(KEY_SETTLETYPE,row.get("settletype"));
				salaencyEntryAttr.put(KEY_ISTAX,row.get("istax"));
				salaencyEntryAttr.put(BIZTIME,row.get("bizdate"));
				//记账日期，为空取业务日期
				salaencyEntryAttr.put(BOOKDATE,row.get(BOOKDATE)==null ? row.get("bizdate"):row.get(BOOKDATE));
				currencyids.add(row.getLong("settlecurrency"));
				exratetableids.add(row.getLong("exratetable"));
				settlementtypeids.add(row.getLong("settletype"));
				taxrateids.add(row.getLong("taxrateid"));
				salaencyEntryMap.put(salaencyEntryid, salaencyEntryAttr);
			}
			
		}
		//从缓存加载基础资料
		Map<Object, DynamicObject> currencymap = BusinessDataServiceHelper.loadFromCache(currencyids.toArray(), "bd_currency");
		basecache.put("bd_currency", currencymap);
		Map<Object, DynamicObject> exratetablemap = BusinessDataServiceHelper.loadFromCache(exratetableids.toArray(),"bd_exratetable");
		basecache.put("bd_exratetable", exratetablemap);
		Map<Object, DynamicObject> settlementtypemap = BusinessDataServiceHelper.loadFromCache(settlementtypeids.toArray(), "bd_settlementtype");
		basecache.put("bd_settlementtype", settlementtypemap);
		Map<Object, DynamicObject> taxratemap = BusinessDataServiceHelper.loadFromCache(taxrateids.toArray(), "bd_taxrate");
		basecache.put("bd_taxrate", taxratemap);
		
		return salaencyEntryMap;
	}
	
	
	//追加扩展插件指定的查询字段
	private static String getExpandSelectField(String sql) {
		// Each non-empty field a plugin returns is appended after a comma. Example: base list plus
		// ["a", ""] gives base list + ",a".
		StringBuilder newSql = new StringBuilder(sql);
		PluginProxy<IInvEntrustExpand> pluginProxy = PluginProxy.create(IInvEntrustExpand.class, "SCMC_IM_INV_ENTRUST");
		List<IInvEntrustExpand> plugins = pluginProxy.getPlugins();
		for(IInvEntrustExpand plugin : plugins) {
			String[] agencyFields = plugin.selectSaleAgencyField();
			for(String agencyField: agencyFields) {
				if(StringUtils.isNotEmpty(agencyField)) {
					newSql.append(",");
					newSql.append(agencyField);
				}
			}
		}
		return newSql.toString();
	}
	
	/**
	 	*  @Description: 获取扩展插件
	 *@return	扩展插件列表
	 **/
	public static List<IInvEntrustExpand> getExtPlugins(){
		// Uses the same extension key as getExpandSelectField, so the plugins that add query
		// fields are the same ones later asked to fill them.
		PluginProxy<IInvEntrustExpand> pluginProxy = PluginProxy.create(IInvEntrustExpand.class, "SCMC_IM_INV_ENTRUST");
		List<IInvEntrustExpand> plugins = pluginProxy.getPlugins();
		return plugins;
	}
	
	//调用销售出库单主表扩展方法
	public static void callSalOutExt(DynamicObject salOutBill,
			Map<String, Object> entrustEntry, List<IInvEntrustExpand> plugins) {
		// Plugins run in list order after the built-in values are set, so they can override those
		// values and a later plugin can override an earlier one.
		for(IInvEntrustExpand plugin : plugins) {
			plugin.fillSaloutBillHeadField(salOutBill, entrustEntry);
		}
	}
	
	//调用销售出库单分录扩展方法
	public static void callSalOutBillEntry(DynamicObject salOutBillEntry,
			Map<String, Object> entrustEntry, List<IInvEntrustExpand> plugins) {
		// Called for the original entry and for every clone, each time with the agency record
		// matching that line.
		for(IInvEntrustExpand plugin : plugins) {
			plugin.fillSaloutBillEntryField(salOutBillEntry, entrustEntry);
		}
	}
	

}
