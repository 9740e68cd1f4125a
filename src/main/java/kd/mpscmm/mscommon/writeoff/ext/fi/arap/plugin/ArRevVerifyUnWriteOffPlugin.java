/*
 * Undoes a receivable revenue write-off for two write-off types by reversing what the write-off
 * record entries had confirmed. Before the records are deleted, autoDeleteRevBill gathers the
 * linked revenue confirmation bills from the record entries and un-audits, un-submits and deletes
 * them outside the surrounding transaction. buildBackSql turns each record entry into two
 * parameter rows, one for the finance receivable entry and one for the associated revenue
 * confirmation entry. Each row is routed into quantity-type or amount-type lists by the record's
 * write-off type, then emitted as batched UPDATE statements that move verified values from
 * confirmed back to unconfirmed columns. preparePropKey declares the record fields these steps
 * read, and check accepts every record.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 应收收入冲销-核销单核销 反写核销数量
 */
public class ArRevVerifyUnWriteOffPlugin implements IUnWriteOffCheckPlugin,IUnWriteOffPlugin {
	private static final Log logger = LogFactory.getLog(ArRevVerifyUnWriteOffPlugin.class);
	/**
	 * 应收收入冲销-核销单核销
	 */
	private static final long HXLB_AR_REV_VERIFY_QTY =1566715159244716032L;
	/**
	 * Second declared write-off type id; buildDisBillInfo sends any record whose type is not the
	 * quantity id into the amount-type lists.
	 */
	private static final long HXLB_AR_REV_VERIFY_AMOUNT =1569651463666271232L;

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return CommonUtils.getIdSet(HXLB_AR_REV_VERIFY_QTY,HXLB_AR_REV_VERIFY_AMOUNT);
	}

	@Override
	public Map<String, Set<String>> preparePropKey() {
		Map<String, Set<String>> fieldMap = new HashMap<>(4);
		// Keys are field paths on ar_revcrm_verifyrecord; the entry paths match those read in
		// autoDeleteRevBill and buildDisBillInfo, so keep this set in step with those reads.
		fieldMap.put("ar_revcrm_verifyrecord", new HashSet<>(Arrays.asList(new String[]{
				"writeofftypeid","entry.revbillid","entry.billid","entry.billentryid"
				,"entry.verifyqty","entry.verifybaseqty","entry.verifyamt"
				,"entry.assbillid","entry.assbillentryid"
				,"entry.assverifyqty","entry.assverifybaseqty","entry.assverifyamt"
		})));
		return fieldMap;
	}

	@Override
	public boolean check(DynamicObject recordBill) {
		// No record is rejected here.
		return true;
	}

	@Override
	public void beforeWfRecordDelete(List<DynamicObject> records) {
		// Runs before the write-off records are removed, so the linked revenue confirmation bills
		// are gone first.
		autoDeleteRevBill(records);
	}

	/**
	 * 反审核、反提交、删除收入确认单
	 * @param records 反写核销单据
	 */
	private void autoDeleteRevBill(List<DynamicObject> records) {
		// Collects the distinct non-zero revbillid values across every entry of every record;
		// entries holding 0 are skipped, and the Set keeps a bill shared by several entries once.
		Set<Long> revBillIds = records.stream()
				.map(record -> {
					return record.getDynamicObjectCollection("entry");
				})
				.flatMap(Collection::stream)
				.filter(entry -> entry.getLong("revbillid") != 0)
				.map(entry -> entry.getLong("revbillid"))
				.collect(Collectors.toSet());
		// With no linked bill there is nothing to undo, so no query or operation runs.
		if(revBillIds.size() == 0){
			return;
		}
		// One option object is reused for all three operations, flagging a back-write and
		// switching off messages, interaction, validation and workflow by their variable names.
		OperateOption option = OperateOption.create();
		option.setVariableValue("backwriteoff_tag",String.valueOf(true));
		option.setVariableValue("ishasright",String.valueOf(true));
		option.setVariableValue("isshowmessage",String.valueOf(false));
		option.setVariableValue("ignoreinteraction",String.valueOf(true));
		option.setVariableValue("ignoreValidation",String.valueOf(true));
        option.setVariableValue("WF",String.valueOf(false));//是否走工作流
		// 1.反审核
		try(TXHandle tx = TX.notSupported()) {
			// TX.notSupported runs the query and operations below outside any caller transaction.
			QFilter q1 = new QFilter("id", "in", revBillIds);
			// Only bills in status C are un-audited; the other ids skip this step but still go
			// through unsubmit and delete.
			QFilter q2 = new QFilter("billstatus", "=", "C");
			DynamicObjectCollection queryRes = QueryServiceHelper.query("ar_revcfmbill", "id, billno", new QFilter[]{q1, q2});
			if(queryRes != null && !queryRes.isEmpty()){
				List<Long> unAuditIds = queryRes.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
				OperationResult unAuditRes = OperationServiceHelper.executeOperate("unaudit", "ar_revcfmbill", unAuditIds.toArray(), option);
				// A failed un-audit throws with the collected messages, so unsubmit and delete
				// never run; a null result counts as success.
				if (unAuditRes != null && !unAuditRes.isSuccess()) {
					List<String> errInfo = getErrOperationResultTip(unAuditRes);
					throw new KDBizException(String.format(ResManager.loadKDString( "反审核单据失败，请稍后再试。错误原因：%s。",
							"ArRevVerifyUnWriteOffPlugin_2",
							"mpscmm-mscommon-writeoff", new Object[0]),errInfo));
				}
			}
			// 2.反提交
			OperationServiceHelper.executeOperate("unsubmit", "ar_revcfmbill", revBillIds.toArray(), option);
			// 3.删除
			OperationServiceHelper.executeOperate("delete", "ar_revcfmbill", revBillIds.toArray(), option);
		}
	}

	@Override
	public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
		// The outer key "fi" holds one inner map from SQL text to one parameter row per affected
		// entry.
		Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>();
		logger.info("ArRevVerifyUnWriteOffPlugin-准备构建反写sql-records_size："+records.size());
		List<DisposeParam> disMainParamByQtyList = new ArrayList<>(8);
		List<DisposeParam> disMainParamByAmtList = new ArrayList<>(8);
		List<DisposeParam> disAsstParamByQtyList = new ArrayList<>(8);
		List<DisposeParam> disAsstParamByAmtList = new ArrayList<>(8);
		// Null records and records without entries add nothing.
		for(DynamicObject recordBill : records) {
			if(recordBill == null){
				continue;
			}
			// This type id decides, in buildDisBillInfo, which pair of lists each of the record's
			// entries lands in.
			long verifyTypeId = recordBill.getLong("writeofftypeid.id");
			DynamicObjectCollection recordEntrys = recordBill.getDynamicObjectCollection("entry");
			if(recordEntrys == null || recordEntrys.isEmpty()){
				continue;
			}
			buildDisBillInfo(disMainParamByQtyList,disMainParamByAmtList,disAsstParamByQtyList,disAsstParamByAmtList,verifyTypeId,recordEntrys);
		}
		Map<String, List<Object[]>> sqlLists = buildBackSql(disMainParamByQtyList,disMainParamByAmtList,disAsstParamByQtyList,disAsstParamByAmtList);
		logger.info("ArRevVerifyUnWriteOffPlugin-构建反写sql完毕，sqlLists_size："+sqlLists.size());
		sqlListMaps.put("fi",sqlLists);
		return sqlListMaps;
	}

	private Map<String, List<Object[]>> buildBackSql(List<DisposeParam> disMainParamByQtyList,
													 List<DisposeParam> disMainParamByAmtList,
													 List<DisposeParam> disAstParamByQtyList,
													 List<DisposeParam> disAstParamByAmtList){
		Map<String, List<Object[]>> sqlLists = new HashMap<>();
		// Each of the four blocks emits a statement only when its list is non-empty, so the result
		// holds zero to four statements. A quantity-type record with two entries yields two rows
		// under the first statement and two under the third.
		if(disMainParamByQtyList.size()>0){
			List<Object[]> sqlParams = new ArrayList<>(disMainParamByQtyList.size());
			for(DisposeParam disposeParam :disMainParamByQtyList){
				// The row order follows the placeholders: quantity subtracted, then added, then
				// amount subtracted, then added, then entry id and bill id. With verifyQty 3 and
				// verifyAmt 300 on an entry at confirmed 10/1000 and unconfirmed 5/500, the entry
				// ends at confirmed 7/700 and unconfirmed 8/800.
				Object[] param = new Object[6];
				param[0] = disposeParam.verifyQty;
				param[1] = disposeParam.verifyQty;
				param[2] = disposeParam.verifyAmt;
				param[3] = disposeParam.verifyAmt;
				param[4] = disposeParam.entryId;
				param[5] = disposeParam.id;
				sqlParams.add(param);
			}
			String disposeSql = "update t_ar_finarbillentry set fconfirmedqty =fconfirmedqty - ?" +
					",funconfirmqty = funconfirmqty + ?" +
					",fconfirmedamt = fconfirmedamt - ?" +
					", funconfirmamt = funconfirmamt + ?" +
					" where fentryid =? and fid =?";
			// The four SQL texts differ, so no block overwrites another block's rows in this map.
			sqlLists.put(disposeSql,sqlParams);
		}
		if(disMainParamByAmtList.size()>0){
			List<Object[]> sqlParams = new ArrayList<>(disMainParamByAmtList.size());
			for(DisposeParam disposeParam :disMainParamByAmtList){
				Object[] param = new Object[6];
				param[0] = disposeParam.verifyQty;
				param[1] = disposeParam.verifyQty;
				// For amount-type records, the second pair of deltas is verifyBaseQty applied to
				// the base-quantity columns; the amount columns are not changed by this statement.
				param[2] = disposeParam.verifyBaseQty;
				param[3] = disposeParam.verifyBaseQty;
				param[4] = disposeParam.entryId;
				param[5] = disposeParam.id;
				sqlParams.add(param);
			}
			String disposeSql = "update t_ar_finarbillentry set fconfirmedqty =fconfirmedqty - ?" +
					",funconfirmqty = funconfirmqty + ?" +
					",fconfirmedbaseqty = fconfirmedbaseqty - ?" +
					", funconfirmbaseqty = funconfirmbaseqty + ?" +
					" where fentryid =? and fid =?";
			sqlLists.put(disposeSql,sqlParams);
		}
		// The associated-side statements target the revenue confirmation bill entry table with the
		// same parameter layout, using the rec/unrec columns.
		if(disAstParamByQtyList.size()>0){
			List<Object[]> sqlParams = new ArrayList<>(disAstParamByQtyList.size());
			for(DisposeParam disposeParam :disAstParamByQtyList){
				Object[] param = new Object[6];
				param[0] = disposeParam.verifyQty;
				param[1] = disposeParam.verifyQty;
				param[2] = disposeParam.verifyAmt;
				param[3] = disposeParam.verifyAmt;
				param[4] = disposeParam.entryId;
				param[5] = disposeParam.id;
				sqlParams.add(param);
			}
			String disposeSql = "update t_ar_revcfmbillentry set frecqty =frecqty - ?" +
					",funrecqty = funrecqty + ?" +
					",frecamt = frecamt - ?" +
					", funrecamt = funrecamt + ?" +
					" where fentryid =? and fid =?";
			sqlLists.put(disposeSql,sqlParams);
		}
		if(disAstParamByAmtList.size()>0){
			List<Object[]> sqlParams = new ArrayList<>(disAstParamByAmtList.size());
			for(DisposeParam disposeParam :disAstParamByAmtList){
				Object[] param = new Object[6];
				param[0] = disposeParam.verifyQty;
				param[1] = disposeParam.verifyQty;
				// As on the main side, amount-type rows adjust base quantity, so the revenue
				// confirmation entry's frecamt and funrecamt stay unchanged here.
				param[2] = disposeParam.verifyBaseQty;
				param[3] = disposeParam.verifyBaseQty;
				param[4] = disposeParam.entryId;
				param[5] = disposeParam.id;
				sqlParams.add(param);
			}
			String disposeSql = "update t_ar_revcfmbillentry set frecqty =frecqty - ?" +
					",funrecqty = funrecqty + ?" +
					",frecbaseqty = frecbaseqty - ?" +
					", funrecbaseqty = funrecbaseqty + ?" +
					" where fentryid =? and fid =?";
			sqlLists.put(disposeSql,sqlParams);
		}
		return sqlLists;
	}

	private void buildDisBillInfo(List<DisposeParam> disMainParamByQtyList,
								  List<DisposeParam> disMainParamByAmtList,
								  List<DisposeParam> disAsstParamByQtyList,
								  List<DisposeParam> disAsstParamByAmtList,
								  long verifyTypeId,
								  DynamicObjectCollection recordEntrys){
		// Each entry yields two holders: the main one from billid, billentryid and the verify
		// fields, the associated one from assbillid, assbillentryid and the assverify fields.
		for (DynamicObject recordEntry : recordEntrys){
			DisposeParam disposeMainParam = new DisposeParam();
			disposeMainParam.id = recordEntry.getLong("billid");
			disposeMainParam.entryId = recordEntry.getLong("billentryid");
			disposeMainParam.verifyQty = recordEntry.getBigDecimal("verifyqty");
			disposeMainParam.verifyBaseQty = recordEntry.getBigDecimal("verifybaseqty");
			disposeMainParam.verifyAmt = recordEntry.getBigDecimal("verifyamt");
			DisposeParam disposeAsstParam = new DisposeParam();
			disposeAsstParam.id = recordEntry.getLong("assbillid");
			disposeAsstParam.entryId = recordEntry.getLong("assbillentryid");
			disposeAsstParam.verifyQty = recordEntry.getBigDecimal("assverifyqty");
			disposeAsstParam.verifyBaseQty = recordEntry.getBigDecimal("assverifybaseqty");
			disposeAsstParam.verifyAmt = recordEntry.getBigDecimal("assverifyamt");
			// Only an exact match with the quantity type id goes to the quantity lists; every
			// other id, the amount id included, goes to the amount lists.
			if(HXLB_AR_REV_VERIFY_QTY == verifyTypeId){
				disMainParamByQtyList.add(disposeMainParam);
				disAsstParamByQtyList.add(disposeAsstParam);
			}else {
				disMainParamByAmtList.add(disposeMainParam);
				disAsstParamByAmtList.add(disposeAsstParam);
			}
		}
	}

	/**
	 * One UPDATE parameter row: id and entryId become the WHERE keys and the BigDecimal fields
	 * become the deltas; the same type serves both the receivable and the associated side.
	 */
	static class DisposeParam{
		/**
		 * 应收id
		 */
		long id;
		/**
		 * 应收分录id
		 */
		long entryId;
		/**
		 * 核销本次基本数量
		 */
		BigDecimal verifyBaseQty;
		/**
		 * 核销本次数量
		 */
		BigDecimal verifyQty;
		/**
		 * 核销本次金额
		 */
		BigDecimal verifyAmt;
	}

	/**
	 * 获取错误的操作结果
	 */
	private static List<String> getErrOperationResultTip(OperationResult res) {
		// A null result gives an empty message list.
		if (res == null) {
			return new ArrayList<>(8);
		}
		List<OperateErrorInfo> errInfo = new ArrayList<>(5);
		errInfo.addAll(res.getAllErrorInfo());
		// Validation and error infos are cast to OperateErrorInfo and appended after the plain
		// error infos.
		List<IOperateInfo> errValidateInfo = res.getAllErrorOrValidateInfo();
		if (errValidateInfo != null && !errValidateInfo.isEmpty()) {
			errValidateInfo.forEach(e -> {
				errInfo.add((OperateErrorInfo) e);
			});
		}
		List<String> errMsg = new ArrayList<>(5);
		errInfo.forEach(info -> {
			// Info-level entries are dropped, so only non-Info messages reach the exception text.
			if (ErrorLevel.Info != info.getLevel()) {
				errMsg.add(info.getMessage());
			}
		});
		// When every entry was Info-level or none existed, the result's overall message is used
		// instead, so the list passed to the exception is never empty.
		if (errMsg.isEmpty()) {
			errMsg.add(res.getMessage());
		}
		return errMsg;
	}
}
