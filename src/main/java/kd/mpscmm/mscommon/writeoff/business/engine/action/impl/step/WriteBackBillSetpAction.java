/*
 * Commits a write-off type's results once records have been generated. doAction first handles the
 * case of no records: manual write-off throws a message, while automatic write-off marks the
 * type's log entry "B". Otherwise it saves the snapshots, runs the over-limit check and, if the
 * check passes, calls callKDTXService. If the check fails, it marks the log "C", deletes the
 * snapshots and throws. callKDTXService then works in a fixed order: it updates record relations,
 * saves the records, writes back the bills using SQL from the record manager and from the plugin
 * proxy, runs plugins, and finally generates automatic bills. Both methods share the record list,
 * the snapshot context and the success map.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.kdtx.KdtxWriteOffService;
import kd.mpscmm.mscommon.writeoff.business.engine.core.listener.WfRollbackListener;
import kd.mpscmm.mscommon.writeoff.business.engine.core.listener.WfSnapListener;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WFRecordManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;

/**
 * 反写单据
 */
public class WriteBackBillSetpAction extends AbstractWriteOffStepAction {
    @Override
    protected boolean isSkipAction() {
        // The step runs only when the context is performing a real write-off.
        return !getExecuteContext().isWriteOff();
    }
    @Override
    protected void doAction() {
        WriteOffTypeContext writeOffTypeContext = (WriteOffTypeContext)getExecuteContext();
        WFRecordManager recordManager = writeOffTypeContext.getRecordManager();
        if (recordManager.isEmpty()) {
            ///  没有核销记录：手工核销给出提示，
            /// 否则修改核销日志的“匹配结果”为“B-匹配失败”
            if (writeOffTypeContext.isManualWriteOff()) {
                manualHandleNoneRecord();
            } else {
                WriteOffNLogInfo logInfo = getWFExecuteContext().getWriteOffLogByTypeId(getExecuteContext().getTypeConfig().getId());
                // "B" marks this type's log as a match failure; the step then returns without
                // saving snapshots.
                logInfo.setErrorType("B");
            }
            return;
        }
        // 预核销 更新快照表
        WFSnapshotContext snapshotContext = writeOffTypeContext.getSnapshotContext();
        if (TX.inTX()) {
            // The snapshot commit listener is registered only when a transaction is open, so
            // outside one, saveWfSnapShoot runs with no listener.
            TX.addCommitListener(new WfSnapListener(snapshotContext));
        }
        // The snapshots are saved before checkPass runs.
        snapshotContext.saveWfSnapShoot();
        // 超额校验，校验不通过修改超额日志为C
        List<WriteOffOverCheckResult> checkResults = Collections.emptyList();
        // The Algo context is closed by try-with-resources once the check returns.
        try (AlgoContext context = Algo.newContext()) {
            checkResults = snapshotContext.checkPass();
        }
        // An empty result list means no row goes over its limit.
        if (checkResults.isEmpty()) {
            // 核销记录 更新单据关联 回写待核销金额 生成自动单据
            try (TraceSpan trace = Tracer.create("WriteOff-callKDTXService", "callKDTXService")) {
                callKDTXService();
            }
        } else {
            WriteOffNLogInfo logInfo = getWFExecuteContext().getWriteOffLogByTypeId(getExecuteContext().getTypeConfig().getId());
            logInfo.setErrorType("C");
            // The snapshots just saved are deleted before the exception is raised, and the failing
            // results are put into the message text.
            snapshotContext.deleteSnapShoots();
            throw new KDBizException(
                ResManager.loadKDString("核销反写超额校验失败。{0}", "WfSnapShootHolder_3",
                    "mpscmm-mscommon-writeoff", checkResults.toString()));
        }
    }

    private void callKDTXService() {
        WriteOffTypeContext writeOffTypeContext = (WriteOffTypeContext)getExecuteContext();
        WriteOffExecuteContext wfExecuteContext = getWFExecuteContext();
        WFRecordManager recordManager = writeOffTypeContext.getRecordManager();
        List<DynamicObject> writeoffRecords = recordManager.getRecordObjs();
        boolean isManualWriteOff = writeOffTypeContext.isManualWriteOff();
        WFSnapshotContext snapshotContext = writeOffTypeContext.getSnapshotContext();
        WriteOffTypeConfig typeConfig = writeOffTypeContext.getTypeConfig();
        // 单据关联关系
        recordManager.updateRecordsRelation(typeConfig, wfExecuteContext.getSeqMap());
        // 本次核销成功的单据
        Map<String, List<Object>> billSaveSuccess = new HashMap<>(16);
        if (TX.inTX()) {
            TX.addCommitListener(new WfRollbackListener(billSaveSuccess));
            TX.addCommitListener(new WfRollbackListener(writeoffRecords));
        }
        Set<String> businessInfos = new HashSet<>(16);
        // The set merges business keys from all records, so a key shared by several records
        // appears once.
        for (DynamicObject wfRecord : writeoffRecords) {
            Set<String> buildBusinessKeys = CommonUtils.buildBusinessKeys(wfRecord, typeConfig);
            businessInfos.addAll(buildBusinessKeys);
        }
        final KdtxWriteOffService kdtxWriteOffService = new KdtxWriteOffService(businessInfos, typeConfig,
            isManualWriteOff, billSaveSuccess, wfExecuteContext);
        kdtxWriteOffService.setWriteOffLog(writeOffTypeContext.getWriteOffLog());
        // 核销记录
        kdtxWriteOffService.kdtxWriteOffRecord(typeConfig, writeoffRecords);

        ///  回写待核金额
        Map<String, Map<String, List<Object[]>>> writeBackSQLs = new HashMap<>(16);
        // 基本核算方式
        MapUtils.add(writeBackSQLs, recordManager.getGenerateWriteBackSql());
        // 需要重新交插件处理,反写单据数据
        WriteOffPluginProxy writeOffPluginProxy =
            getExecuteContext().getPluginFactory().createWriteOffPluginProxy(typeConfig);
        MapUtils.add(writeBackSQLs, writeOffPluginProxy.buildBackSql(recordManager.getRecordObjs()));

        Map<Long, List<DynamicObject>> writeoffRecordMap = new HashMap<>(4);
        // The records are keyed by the type config id, so this map holds exactly one entry.
        writeoffRecordMap.put(typeConfig.getId(), writeoffRecords);
        kdtxWriteOffService.kdtxBackWriteBill(writeBackSQLs, snapshotContext.getSnapShootIdMap(), writeoffRecordMap);

        // 执行插件
        List<Map<String, Object>> recordKdtxParams = recordManager.getRecordKdtxParams(isManualWriteOff);
        kdtxWriteOffService.kdtxWfPlugin(writeoffRecords, recordKdtxParams);
        // 自动生成单据
        Map<String, List<DynamicObject>> mergedAutoBill = writeOffTypeContext.getAutoBillContext().mergeAutoBill();
        // Automatic bills are merged across the context and generated last.
        kdtxWriteOffService.autoGenerateBillService(mergedAutoBill);
    }

    /**
     * Every path in this method throws. The checks run in order: no match names the scheme, an
     * equal-quantity scheme gives its own message, and any other case reports that no records were
     * produced.
     */
    private void manualHandleNoneRecord() {
        WriteOffTypeContext writeOffTypeContext = (WriteOffTypeContext)getExecuteContext();
        WriteOffExecuteContext wfExecuteContext = getWFExecuteContext();
        AbstractManualReqParam reqParam = (AbstractManualReqParam)wfExecuteContext.getReqParam();
        // 判断是否匹配
        if (!writeOffTypeContext.isMatch()) {
            SchemeConfig schemeConfigById = wfExecuteContext.getConfigManager().getSchemeConfigById(reqParam.getSchemeContextConfig().getSchemeId(),writeOffTypeContext.getTypeConfig().getId());
            throw new KDBizException(
                String.format(
                    ResManager.loadKDString("当前核销方案“%s”下无匹配的数据，请重新选择核销方案或重新选择数据核销。",
                        "ManualWfGroupExecutor_0", "mpscmm-mscommon-writeoff"), schemeConfigById.getName()));
        }
        // 方案要求数量/金额相等
        if (reqParam.getSchemeContextConfig().isOnlyEquals()) {
            throw new KDBizException(
                ResManager.loadKDString("数量/金额相等为是，主方单据分录的本次核销基本数量和辅方单据分录的本次核销基本数量必须相等才能核销，请重新选择数据核销。",
                    "WriteOffBillDispatcher_1", "mpscmm-mscommon-writeoff"));
        }
        throw new KDBizException(ResManager.loadKDString("无核销记录产生。",
            "WfSnapShootHolder_4", "mpscmm-mscommon-writeoff", new Object[0]));
    }
}
