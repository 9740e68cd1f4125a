package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualAutoWfReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.common.util.OperationUtil;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractWriteOffExtPlugin;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.mpscmm.mscommon.writeoff.lang.TaskLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class KdtxWriteOffService {

	private static final Log logger = LogFactory.getLog(KdtxWriteOffService.class);

	private WriteOffExecuteContext executeContext;
	private List<String> businessInfos;
	private WriteOffTypeConfig wfType;
	private boolean isAsyn;
	/**
	 * The constructor replaces this map with the caller's own map, so keys added in saveBill are
	 * visible to the caller.
	 */
	private Map<String, List<Object>> billSaveSuccess = new HashMap<>(16);
	// 日志对象
	private WriteOffNLogInfo writeOffLog;

	public KdtxWriteOffService(Set<String> businessInfos, WriteOffTypeConfig wfType, boolean isManualWriteOff,
			Map<String, List<Object>> billSaveSuccess, WriteOffExecuteContext executeContext) {
		this.businessInfos = new ArrayList<>(businessInfos);
		this.wfType = wfType;
		// Branches run asynchronously unless the write-off is manual.
		this.isAsyn = !isManualWriteOff;
		this.billSaveSuccess = billSaveSuccess;
		this.executeContext = executeContext;
	}

	/**
	 * 最终一致性 方法4：方法一样，只是保存记录
	 *
	 * @param wfType
	 * @param recordList
	 */
	public void kdtxWriteOffRecord(WriteOffTypeConfig wfType, List<DynamicObject> recordList) {

		if (CollectionUtils.isEmpty(recordList)) {
			return;
		}

		// The empty check above guarantees records[0] exists here and in saveRecord.
		DynamicObject[] records = recordList.toArray(new DynamicObject[recordList.size()]);

		// Records are saved before dispatch so their primary keys can travel in the branch
		// parameter.
		List<Object> successIds = saveRecord(records);

		WfParam commonParam = new WfParam();
		commonParam.setBillNumber(records[0].getDataEntityType().getName());
		String dbRouteKey = records[0].getDataEntityType().getDBRouteKey();
		commonParam.setDbRout(dbRouteKey);
		commonParam.setWfTypeId(wfType.getId());
		commonParam.setIds(successIds);
		// The task is logged before logId, isWfMode and extension params are set, so a serialized
		// parameter omits them.
		long taskLogId = logWriteOffTask(TaskLang.generateRecord(), "WriteOffRecordService",
				"msmod_writeoff_generate_record", commonParam);
		commonParam.setLogId(taskLogId);
		commonParam.setIsWfMode(getIsMode());
		commonParam.setWfExtParams(wfType.getWfExtParams());

		try {
			// 增加默认实现的业务数据传递
			ECServiceHelper.execute("msmod_writeoff", "msmod_writeoff_generate_record", "mpscmm",
					"mscommon", dbRouteKey, "WriteOffRecordService", businessInfos, commonParam,
					businessInfos.get(0), isAsyn);
		} catch (Exception e) {
			logger.error("调用最终一致失败", e);
			// Unlike the other dispatchers, the exception message is appended to the localized
			// failure text.
			throw new KDBizException(EngineLang.kdtxCallFail(e) + e.getMessage());
		}

	}

	private static List<Object> saveRecord(DynamicObject[] records) {
		// 保存新的核销记录
		writeCollectInfo(records.length, 0L, records[0].getDataEntityType().getName(), Collections.emptyMap());
		// The save runs in its own new transaction scope, which the try-with-resources block
		// closes.
		try (TXHandle tx = TX.requiresNew()) {
			SaveServiceHelper.save(records);
		}

		// Primary keys are read after the save, so they include any values it assigned.
		List<Object> ids = new ArrayList<>(16);
		for (DynamicObject record : records) {
			ids.add(record.getPkValue());
		}

		return ids;
	}


	/**
	 * 打印自研日志
	 *
	 * @param count
	 * @param time
	 * @param formid
	 * @param extra
	 */
	private static void writeCollectInfo(int count, Long time, String formid, Map<String, String> extra) {
		Map<String, Object> jsonObject = new HashMap<>(4);
		jsonObject.put("keyword", "POA-FEATURE-MONITOR");
		// 资源编码
		jsonObject.put("featureNumber", "MPSCMM002");
		// 操作笔数
		jsonObject.put("count", count);
		// 操作所花的时间
		jsonObject.put("time:", time);
		// 单据标识
		jsonObject.put("formid", formid);
		// 扩展信息
		jsonObject.put("var", extra);
		logger.info(SerializationUtils.toJsonString(jsonObject));
	}

	/**
	 * Maps the request type to a mode code: flow gives "1", manual gives "2", manual-auto gives
	 * "3", any other type gives an empty string. ManualAutoWfReqParam is tested before
	 * ManualWriteOffReqParam, so an object of both types gets "3".
	 */
	private String getIsMode() {
		// 核销方式
		IWriteOffReqParam reqParam = executeContext.getReqParam();
		if (reqParam instanceof FlowWriteOffReqParam) {
			return "1";
		} else if (reqParam instanceof ManualAutoWfReqParam) {
			return "3";
		} else if (reqParam instanceof ManualWriteOffReqParam) {
			return "2";
		}
		return "";
	}

	/**
	 * 分布式事务 回写方法1
	 *
	 * @param map
	 * @param snapIdMap
	 * @param writeoffRecordMap
	 */
	public void kdtxBackWriteBill(Map<String, Map<String, List<Object[]>>> map, Map<String, Set<Long>> snapIdMap,
			Map<Long, List<DynamicObject>> writeoffRecordMap) {

		// Keys of map are DB route keys, and each route becomes one write-back branch.
		if (MapUtils.isEmpty(map)) {
			return;
		}

		// One id map is built up front and the same instance goes to every route's branch.
		Map<String, List<Object>> recordSerMap = resolveRecordMap(writeoffRecordMap);

		for (Map.Entry<String, Map<String, List<Object[]>>> sqlBuilderEntry : map.entrySet()) {
			WfParam commonParam = new WfParam();
			String DBRout = sqlBuilderEntry.getKey();
			commonParam.setDbRout(DBRout);
			Map<String, List<Object[]>> value = sqlBuilderEntry.getValue();
			commonParam.setParam(value);
			// 快照
			Set<Long> snapIds = snapIdMap.remove(DBRout);
			commonParam.setSnapShootIds(snapIds);
			commonParam.setRecordMap(recordSerMap);
			commonParam.setWfTypeId(wfType.getId());
			long taskLogId = logWriteOffTask(TaskLang.writeBack(DBRout), "BackWriteService", "msmod_writeoff_writeback",
					commonParam);
			commonParam.setLogId(taskLogId);
			commonParam.setWfExtParams(wfType.getWfExtParams());
			try {
				ECServiceHelper.execute("msmod_writeoff", "msmod_writeoff_writeback", "mpscmm",
						"mscommon", DBRout, "BackWriteService", Collections.emptyList(), commonParam,
						businessInfos.get(0), isAsyn);
			} catch (Exception e) {
				logger.error("调用最终一致失败", e);
				// The first failing route aborts the loop, so routes after it are not dispatched.
				throw new KDBizException(EngineLang.kdtxCallFail(e));
			}
		}

	}

	/**
	 * 分布式事务 核销业务插件方法
	 *
	 * @param records
	 * @param recordKdtxParams
	 */
	public void kdtxWfPlugin(List<DynamicObject> records, List<Map<String, Object>> recordKdtxParams) {
		if (CollectionUtils.isEmpty(records)) {
			return;
		}
		// 执行业务插件方法
		List<IKdtxWfPlugin> iKdtxWfPlugins = WfPluginExtFactory.kdtxWfPlugin(wfType.getId(), wfType.getWfExtParams());

		// 遍历执行
		for (IKdtxWfPlugin plugin : iKdtxWfPlugins) {
			// 此处会区分处理传递参数 当然插件会协议传递
			if (plugin instanceof AbstractWriteOffExtPlugin) {
				// Only plugins extending AbstractWriteOffExtPlugin receive the execution context
				// and type config.
				AbstractWriteOffExtPlugin extPlugin = (AbstractWriteOffExtPlugin) plugin;
				// 传递核销环境上下文
				extPlugin.setExecuteContext(executeContext);
				extPlugin.setWftConfig(wfType);
			}

			// 切面插件调用
			String pluginName = plugin.getClass().getSimpleName();
			// A plugin that is fused for this type and method is only logged, and no branch is
			// created for it.
			boolean breakPlugin = executeContext.getWfParam().isBreakPlugin(wfType.getId(), pluginName, "kdtxWfPlugin");
			if (breakPlugin) {
				logger.info(String.format("核销类别【%s】插件【%s】方法【%s】进行熔断！", wfType.getName(), pluginName, "kdtxWfPlugin"));
			} else {
				// Each plugin builds its own branch parameter from the shared record parameters.
				Map<String, Object> kdtxWfPluginParam = plugin.getKdtxWfPluginParam(recordKdtxParams);
				WfParam commonParam = new WfParam();
				commonParam.setBillNumber(records.get(0).getDataEntityType().getName());
				// The full plugin class name is sent so the plugin service can tell which plugin
				// the branch belongs to.
				commonParam.setValue(plugin.getClass().getName());
				commonParam.setWfTypeId(wfType.getId());
				// Every plugin's branch carries the primary keys of all records.
				List<Object> ids = records.stream().map(n -> n.getPkValue()).collect(Collectors.toList());
				commonParam.setIds(ids);
				long taskLogId = logWriteOffTask(TaskLang.executePlugin(plugin.getClass()), "WriteOffPluginService",
						"msmod_writeoff_plugin", commonParam);
				commonParam.setLogId(taskLogId);
				commonParam.setKdtxWfPluginParam(kdtxWfPluginParam);
				commonParam.setWfExtParams(wfType.getWfExtParams());
				try {
					// This overload takes no DB route, and the business key comes before the
					// parameter.
					ECServiceHelper.execute("msmod_writeoff", "msmod_writeoff_plugin", "mpscmm",
							"mscommon", "WriteOffPluginService", Collections.emptyList(), businessInfos.get(0),
							commonParam, isAsyn);
				} catch (Exception e) {
					logger.error("调用最终一致性失败。", e);
					throw new KDBizException(EngineLang.kdtxCallFail(e));
				}
			}
		}

	}

	/**
	 * Builds a "typeId#entityName" key per write-off type. For example, type 100 whose first
	 * record's entity is X gives key "100#X" mapped to the pk list. Only the first record's entity
	 * name is used, and types with empty lists are skipped.
	 */
	private Map<String, List<Object>> resolveRecordMap(Map<Long, List<DynamicObject>> recordMap) {

		Map<String, List<Object>> recordSerMap = new HashMap<>(16);

		for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
			Long wfTypeId = entry.getKey();
			List<DynamicObject> recordList = entry.getValue();

			if (recordList.isEmpty()) {
				continue;
			}

			DynamicObject[] records = recordList.toArray(new DynamicObject[recordList.size()]);

			List<Object> idList = recordList.stream().map(n -> n.getPkValue()).collect(Collectors.toList());

			String key = wfTypeId + "#" + records[0].getDataEntityType().getName();
			recordSerMap.put(key, idList);
		}
		return recordSerMap;
	}

	/**
	 * 分布式事务 生成单据
	 * 
	 * @param autoBillMap {typeNumber,List<DynamicObject>}
	 */
	public void autoGenerateBillService(Map<String, List<DynamicObject>> autoBillMap) {
		if (MapUtils.isEmpty(autoBillMap)) {
			return;
		}
		for (Map.Entry<String, List<DynamicObject>> autoBillEntry : autoBillMap.entrySet()) {
			List<DynamicObject> autoBillEntryValue = autoBillEntry.getValue();
			DynamicObject[] autoList = autoBillEntryValue.toArray(new DynamicObject[autoBillEntryValue.size()]);
			// 公共保存方式
			List<Object> successIds = saveBill(autoList, Boolean.TRUE);

			WfParam commonParam = new WfParam();
			String billType = autoBillEntry.getKey();

			commonParam.setBillNumber(billType);
			commonParam.setWfTypeId(wfType.getId());

			// The entity metadata supplies both the DB route and the alias used in the task name.
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
			String dbRouteKey = dataEntityType.getDBRouteKey();
			commonParam.setDbRout(dbRouteKey);
			// Only primary keys the save operation reports as successful are dispatched.
			commonParam.setIds(successIds);
			long taskLogId = logWriteOffTask(TaskLang.autoGenerateBill(dataEntityType.getAlias()),
					"AutoGenerateBillService", "msmod_writeoff_autobill_generate", commonParam);
			commonParam.setLogId(taskLogId);
			commonParam.setWfExtParams(wfType.getWfExtParams());

			try {
				ECServiceHelper.execute("msmod_writeoff", "msmod_writeoff_autobill_generate", "mpscmm",
						"mscommon", dbRouteKey, "AutoGenerateBillService", Collections.emptyList(),
						commonParam, businessInfos.get(0), isAsyn);
			} catch (Exception e) {
				logger.error("调用最终一致失败", e);
				throw new KDBizException(EngineLang.kdtxCallFail(e));
			}

		}

	}

	/*
	 * 保存单据操作
	 */
	private List<Object> saveBill(DynamicObject[] autoList, Boolean isAutoBill) {

		// The save and the bill-number update run outside the caller's transaction.
		try (TXHandle tx = TX.notSupported()) {
			// Bill numbers are captured before the save so updateBillNo can write back these
			// values after it.
			Map<Object, String> map = getBillNos(autoList, isAutoBill);
			OperationResult result = OperationUtil.saveBillOp(autoList);
			// A null result returns no ids, records no successes and throws nothing.
			if (result == null) {
				return Collections.emptyList();
			}
			// 保存成功saveSuccess
			String billType = autoList[0].getDataEntityType().getName();
			List<Object> successPkIds = result.getSuccessPkIds();
			// Successes are recorded before the failure check, so a partially failed save still
			// leaves its saved keys in billSaveSuccess when the exception is thrown.
			if (CollectionUtils.isNotEmpty(successPkIds)) {
				billSaveSuccess.putIfAbsent(billType, new ArrayList<>(8));
				billSaveSuccess.get(billType).addAll(successPkIds);
			}

			// 判断执行结果，赋值，异常信息返回用户
			if (!result.isSuccess()) {
				StringBuilder erroInfo = OperationUtil.getErroInfo(result);
				logger.error("auto bill fail ,errormessage :" + erroInfo);
				throw new KDBizException(
						ResManager.loadKDString("核销保存自动生成单据失败。", "WfSnapShootHolder_7", "mpscmm-mscommon-writeoff"));
			}
			// Bill numbers are restored only after a fully successful save.
			updateBillNo(autoList, map, isAutoBill);

			return successPkIds;
		}
	}

	/**
	 * Sets each bill's "billno" back to the value captured in getBillNos and persists it with an
	 * update. Replacing any number given during the save depends on that capture.
	 */
	private void updateBillNo(DynamicObject[] autoBills, Map<Object, String> map, Boolean isAutoBill) {
		if (!isAutoBill) {
			return;
		}
		for (DynamicObject bill : autoBills) {
			bill.set("billno", map.get(bill.getPkValue()));
		}
		SaveServiceHelper.update(autoBills);
	}

	/**
	 * Maps each bill's primary key to its current "billno". When isAutoBill is false it returns an
	 * empty map, which updateBillNo then ignores.
	 */
	private Map<Object, String> getBillNos(DynamicObject[] autoBills, Boolean isAutoBill) {
		if (!isAutoBill) {
			return Collections.emptyMap();
		}
		Map<Object, String> map = new HashMap<>(16);
		for (DynamicObject bill : autoBills) {
			String billno = bill.getString("billno");
			map.put(bill.getPkValue(), billno);
		}
		return map;
	}

	public void setWriteOffLog(WriteOffNLogInfo writeOffLog) {
		this.writeOffLog = writeOffLog;
	}

	/**
	 * Returns the new task id, or 0 when no log is set, which then becomes the branch's logId. The
	 * parameter is serialized to JSON only when the kdtx parameter log switch is on; otherwise
	 * null is logged.
	 */
	private long logWriteOffTask(String taskName, String taskClass, String branchcode, Object commonParam) {
		if (writeOffLog != null) {
			String reqParam = null;
			// 通过日志开关区分参数是否记录日志
			if (executeContext.getWfParam().isLogKdtxParam()) {
				reqParam = JSONObject.toJSONString(commonParam);
			}
			return writeOffLog.addTaskEntry(taskName, taskClass, branchcode, businessInfos.get(0), reqParam);
		}
		return 0;
	}

}
