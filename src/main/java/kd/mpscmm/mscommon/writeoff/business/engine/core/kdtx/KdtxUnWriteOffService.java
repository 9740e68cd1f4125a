package kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.AutoBilParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.helper.DynamicSerializeHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBillConf;
import kd.sdk.mpscmm.mscommon.writeoff.params.DeleteAutoBill;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 
 * <p>
 * 分布式事务服务执行
 */
public class KdtxUnWriteOffService {
    private static final Log logger = LogFactory.getLog(KdtxUnWriteOffService.class);
    /**
     * Copied into a list so the first element can be read by index; every dispatch reads index 0,
     * so the set passed in must not be empty.
     */
    private List<String> businessInfos;
    /**
     * Forwarded to back-write params; in record handling it also decides whether the charge-off
     * flag and paramMap are attached.
     */
    private boolean isChargeOff = false;
    /**
     * Forwarded unchanged as the last argument of every ECServiceHelper.execute call.
     */
    private boolean isAysn = false;
    /**
     * Receives one task entry per dispatched call; the entry id travels with the param to the
     * executed service.
     */
    private UnWriteOffLog unWriteOffLog;
    /**
     * Null unless setWfRecordSeqLocks is called; the same set is attached to every record-handling
     * param.
     */
    private Set<String> wfRecordSeqLocks;
    /**
     * Null unless setSelectFields is called before kdtxBackWriteBill.
     */
    private String selectFields;
    /**
     * The initial empty map is replaced by the constructor argument; wfRecordDeal needs an entry
     * for every write-off type id it receives.
     */
    Map<Long, WriteOffTypeConfig> wfTypeMap = new HashMap<>(8);

    public KdtxUnWriteOffService(UnWriteOffLog unWriteOffLog, Set<String> businessInfos,
        Map<Long, WriteOffTypeConfig> wfTypeMap, boolean isChargeOff, boolean isAysn) {
        this.businessInfos = new ArrayList<>(businessInfos);
        this.wfTypeMap = wfTypeMap;
        this.isChargeOff = isChargeOff;
        this.isAysn = isAysn;
        this.unWriteOffLog = unWriteOffLog;
    }

    /**
     * <p>
     * 自动生成单据删除
     */
    public void deleteAutoGeneBillService(List<DeleteAutoBill> autoBills) {
        // Groups configs by bill type so each bill type gets one task. Example: two DeleteAutoBill
        // objects holding configs of types X, X and Y give X→2 params and Y→1 param, so two
        // dispatches.
        Map<String, List<AutoBilParam>> map = new HashMap<>(16);
        for (DeleteAutoBill autoBill : autoBills) {
            List<AutoBillConf> autoBillConfigs = autoBill.getAutoBillConfigs();
            for (AutoBillConf billConf : autoBillConfigs) {
                String billType = billConf.getBillType();
                AutoBilParam bilParam = new AutoBilParam(billType, billConf.getWfTypeId(), billConf.getId());
                List<AutoBilParam> params = map.get(billType);
                // The first config of a bill type creates its list; the put below then stores it,
                // and later puts rewrite the same list under the same key.
                if (params == null) {
                    params = new ArrayList<>(16);
                }
                params.add(bilParam);
                map.put(billType, params);
            }
        }
        for (Map.Entry<String, List<AutoBilParam>> autoBill : map.entrySet()) {
            String billKey = autoBill.getKey();
            List<AutoBilParam> value = autoBill.getValue();
            BackWfParam commonParam = new BackWfParam();
            commonParam.setBillNumber(billKey);
            commonParam.setAutoBilParams(value);
            String taskName = ResManager.loadKDString("核销模型自动生成单据反核销处理", "KdtxUnWriteOffService_0", "mpscmm-mscommon-writeoff");
            // The entry is registered before execution, and its id is set on the param so the
            // executed service receives the id of its own log entry.
            Long taskId = UnWriteOffLogHelper.addTaskEntry(unWriteOffLog, taskName,
                "msmod_backwf_autobill_delete", "AutoGenerateBillDeleteService", businessInfos.get(0), commonParam);
            commonParam.setTaskId(taskId);
            try {
                // This call passes no DB route argument, unlike the other dispatches in this
                // class.
                ECServiceHelper.execute("msmod_backwriteoff", "msmod_backwf_autobill_delete", "mpscmm", "mscommon",
                    "AutoGenerateBillDeleteService", businessInfos, businessInfos.get(0), commonParam, isAysn);
            } catch (Exception e) {
                // The first failure stops the loop; bill types dispatched earlier keep their
                // dispatches and log entries.
                logger.error("调用最终一致失败", e);
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }
    }

    /**
     * <p>
     * 反核销数据反写
     */
    public void kdtxBackWriteBill(Map<String, Map<String, List<Object[]>>> sqlBuilder,
        Map<Long, List<DynamicObject>> recordMap) {
        // A null or empty map returns before any record serialization or task registration.
        if (MapUtils.isEmpty(sqlBuilder)) {
            return;
        }
        // Serialized once, and the same map is attached to every route's param.
        Map<String, String[]> recordSerMap = resolveRecordMap(recordMap);
        // One task per DB route key; the inner map of SQL parameter rows is passed through
        // unchanged.
        for (Map.Entry<String, Map<String, List<Object[]>>> sqlBuilderEntry : sqlBuilder.entrySet()) {
            BackWfParam commonParam = new BackWfParam();
            String dbRout = sqlBuilderEntry.getKey();
            commonParam.setDbRout(dbRout);
            Map<String, List<Object[]>> value = sqlBuilderEntry.getValue();
            commonParam.setParam(value);
            commonParam.setSelectFields(selectFields);
            commonParam.setRecordMap(recordSerMap);
            commonParam.setChargeOff(isChargeOff);
            String taskName = ResManager.loadKDString("反核销反写原始单据-【{0}】", "KdtxUnWriteOffService_1", "mpscmm-mscommon-writeoff", dbRout);
            Long taskId = UnWriteOffLogHelper.addTaskEntry(unWriteOffLog, taskName,
                "msmod_backwf_writeback", "ReWfBackWriteService", businessInfos.get(0), commonParam);
            commonParam.setTaskId(taskId);
            try {
                // The outer map key doubles as the routing argument for this service.
                ECServiceHelper.execute("msmod_backwriteoff", "msmod_backwf_writeback", "mpscmm", "mscommon",
                    dbRout, "ReWfBackWriteService", businessInfos, commonParam, businessInfos.get(0), isAysn);
            } catch (Exception e) {
                logger.error("调用最终一致失败", e);
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }
    }

    /**
     * For each write-off type, asks the factory for its plugins and dispatches one task per
     * plugin, always routed with "scm". Each task carries the type id and the ids of all records
     * of that type. Every record list must be non-empty, because the bill number is read from its
     * first record.
     */
    public void kdtxUnWfPlugin(Map<Long, List<DynamicObject>> recordMap) {
        UnWfPluginExtFactory unWfPluginExtFactory = new UnWfPluginExtFactory();
        for (Map.Entry<Long, List<DynamicObject>> record : recordMap.entrySet()) {
            Long wfTypeId = record.getKey();
            List<DynamicObject> recordList = record.getValue();
            List<IKdtxUnWfPlugin> iKdtxUnWfPluginPlugins = unWfPluginExtFactory.kdtxBackWfPlugin(wfTypeId);
            for (IKdtxUnWfPlugin plugin : iKdtxUnWfPluginPlugins) {
                BackWfParam commonParam = new BackWfParam();
                // Rebuilt for each plugin; every plugin of the same type receives the same ids.
                List<Object> ids = recordList.stream().map(n -> n.getPkValue()).collect(Collectors.toList());
                commonParam.setBillNumber(recordList.get(0).getDataEntityType().getName());
                // The plugin is named to the remote service by its fully qualified class name.
                commonParam.setValue(plugin.getClass().getName());
                commonParam.setTypeId(wfTypeId);
                commonParam.setRecordIds(ids);
                String taskName = ResManager.loadKDString("反核销最终一致性插件-【{0}】", "KdtxUnWriteOffService_2",
                    "mpscmm-mscommon-writeoff", plugin.getClass().getSimpleName());
                Long taskId = UnWriteOffLogHelper.addTaskEntry(unWriteOffLog, taskName,
                    "msmod_backwf_plugin", "BackWfPluginService", businessInfos.get(0), commonParam);
                commonParam.setTaskId(taskId);
                try {
                    ECServiceHelper.execute("msmod_backwriteoff", "msmod_backwf_plugin", "mpscmm", "mscommon",
                        "scm", "BackWfPluginService", businessInfos, commonParam, businessInfos.get(0), isAysn);
                } catch (Exception e) {
                    logger.error("调用最终一致性失败。", e);
                    throw new KDBizException(EngineLang.kdtxCallFail(e));
                }
            }
        }
    }

    /**
     * <p>
     * 将相关数据的记录值进行序列化
     */
    private Map<String, String[]> resolveRecordMap(Map<Long, List<DynamicObject>> recordMap) {
        // Keys join the write-off type id and the entity name of the records. Example: type 100
        // with records of entity "abc" gives the key "100#abc".
        Map<String, String[]> recordSerMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : recordMap.entrySet()) {
            Long wfTypeId = entry.getKey();
            List<DynamicObject> recordList = entry.getValue();
            // Skipping empty lists keeps the records[0] read below in range and leaves those types
            // out of the map.
            if (recordList.isEmpty()) {
                continue;
            }
            DynamicObject[] records = recordList.toArray(new DynamicObject[recordList.size()]);
            // The whole record array of one type is serialized in one call into a string array.
            String[] serializes = DynamicSerializeHelper.serializeTwo(records);
            String key = wfTypeId + "#" + records[0].getDataEntityType().getName();
            recordSerMap.put(key, serializes);
        }
        return recordSerMap;
    }

    /**
     * <p>
     * 删除核销记录
     */
    public void kdtxDeleteWriteOffRecord(Map<Long, List<DynamicObject>> recordMap) {
        // A null paramMap is passed; whether the charge-off flag is set still depends on
        // isChargeOff.
        wfRecordDeal(recordMap, null);
    }

    /**
     * <p>
     * 核销记录取消认定
     */
    public void kdtxCaWriteOffRecord(Map<Long, List<DynamicObject>> recordMap, Map<String, Object> paramMap) {
        // The paramMap is only attached to the dispatched params when isChargeOff is true.
        wfRecordDeal(recordMap, paramMap);
    }

    /**
     * <p>
     * 核销记录处理
     */
    private void wfRecordDeal(Map<Long, List<DynamicObject>> recordMap, Map<String, Object> paramMap) {
        // One dispatch per write-off type. The config is looked up before the empty-list check, so
        // a type id missing from wfTypeMap fails even when its list is empty.
        for (Map.Entry<Long, List<DynamicObject>> record : recordMap.entrySet()) {
            Long wfTypeId = record.getKey();
            BackWfParam commonParam = new BackWfParam();
            WriteOffTypeConfig writeOffTypeConfig = wfTypeMap.get(wfTypeId);
            // The record bill number comes from the type config, not from the records themselves.
            String wfRecordNum = writeOffTypeConfig.getRecordNum();
            commonParam.setBillNumber(wfRecordNum);
            List<DynamicObject> recordList = record.getValue();
            if (CollectionUtils.isEmpty(recordList)) {
                continue;
            }
            List<Object> ids = recordList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // Routing uses the DB route key of the first record's entity type, which assumes all
            // records of one type share a route.
            String dbRouteKey = recordList.get(0).getDataEntityType().getDBRouteKey();
            commonParam.setTypeId(wfTypeId);
            commonParam.setRecordIds(ids);
            // Every type's param carries the same lock set, or null if none was set.
            commonParam.setWfRecordSeqLocks(getWfRecordSeqLocks());
            if (isChargeOff) {
                commonParam.setChargeOff(true);
                commonParam.setParamMap(paramMap);
            }
            String taskName =
                ResManager.loadKDString("反核销删除核销记录-【{0}】", "KdtxUnWriteOffService_3", "mpscmm-mscommon-writeoff", writeOffTypeConfig.getName());
            Long taskId = UnWriteOffLogHelper.addTaskEntry(unWriteOffLog, taskName,
                "msmod_backwf_record_delete", "WriteOffRecordDeleteService", businessInfos.get(0), commonParam);
            commonParam.setTaskId(taskId);
            try {
                ECServiceHelper.execute("msmod_backwriteoff", "msmod_backwf_record_delete", "mpscmm", "mscommon",
                    dbRouteKey, "WriteOffRecordDeleteService", businessInfos, commonParam, businessInfos.get(0),
                    isAysn);
            } catch (Exception e) {
                logger.error("调用最终一致失败", e);
                throw new KDBizException(EngineLang.kdtxCallFail(e));
            }
        }
    }

    /**
     * Must be called before kdtxDeleteWriteOffRecord or kdtxCaWriteOffRecord for locks to reach
     * the record-handling service.
     */
    public void setWfRecordSeqLocks(
        Set<String> wfRecordSeqLocks) {
        this.wfRecordSeqLocks = wfRecordSeqLocks;
    }

    public Set<String> getWfRecordSeqLocks() {
        return wfRecordSeqLocks;
    }

    /**
     * Read only by kdtxBackWriteBill, which copies it into every back-write param.
     */
    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }
}
