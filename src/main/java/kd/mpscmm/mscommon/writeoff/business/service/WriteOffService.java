/*
 * Entry points that turn manual, manual-auto and flow requests into an execute context and run an
 * action chain from WriteOffActionFactory on it, all in one transaction. Reverse write-off loads
 * the given records by entity name and hands them to ReverseWriteOffEngine under the same
 * transaction pattern. On a runtime exception, each method marks the transaction for rollback and
 * rethrows the exception to the caller.
 */
package kd.mpscmm.mscommon.writeoff.business.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.ReverseWriteOffEngine;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionProcessor;

/**
 * 核销服务（微服务 mpscmm/mscommon/WriteOffService）：手工核销、自动核销、流程核销（日志重试）与反核销的入口。
 * 每次核销在一个事务内执行核销动作链，核销记录生成后的后续处理由事务提交后的 KDTX 服务完成。
 */
public class WriteOffService {

    /**
     * 手工核销（核销工作台）
     */
    public void startManualWriteOff(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate,
                                    List<Map<Object, BigDecimal>> curMainFieldValueMaps, Map<String, Object> params) {
        // Each entry point pairs a context factory with its own action list; the manual path uses
        // the manual config-load actions.
        execute(WriteOffExecuteContext.createManual(wfTypeId, schemaMap, wfDate, curMainFieldValueMaps, params),
                WriteOffActionFactory.getManualConfigLoadActions());
    }

    /**
     * 自动核销（核销工作台按条件自动匹配）
     */
    public void startAutoManualWriteOff(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate,
                                        Map<String, Map<String, String>> conditionsMap, Map<String, Object> extParam) {
        // createAuto takes the extra params before the conditions map, the reverse of this
        // method's parameter order.
        execute(WriteOffExecuteContext.createAuto(wfTypeId, schemaMap, wfDate, extParam, conditionsMap),
                WriteOffActionFactory.getAutoConfigLoadActions());
    }

    /**
     * 流程核销：单据执行操作后对这些单据核销
     */
    public void startWriteOff(List<Object> ids, String srcBillEntity, String operate) {
        execute(WriteOffExecuteContext.createFlow(srcBillEntity, ids, operate),
                WriteOffActionFactory.getFlowConfigLoadActions());
    }

    /**
     * 反核销：opKey 为空时按核销记录手工反核销，否则按单据操作反核销
     */
    public void backWriteOff(List<Object> pks, String entityName, String opKey) {
        try (TXHandle tx = TX.required()) {
            try {
                // Records are loaded with the metadata of entityName, so every id in pks must
                // belong to that entity.
                DynamicObject[] dataEntities = BusinessDataServiceHelper.load(pks.toArray(),
                        MetadataServiceHelper.getDataEntityType(entityName));
                // opKey is passed through unchanged, and the third argument is always null here.
                ReverseWriteOffEngine.execute(dataEntities, opKey, null);
            } catch (RuntimeException e) {
                // Only runtime exceptions are caught. They mark the transaction for rollback and
                // are rethrown unchanged, so callers still see the original error.
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void execute(WriteOffExecuteContext context, List<AbstractWriteOffAction> actions) {
        try (TXHandle tx = TX.required()) {
            try {
                // A new processor is built on each call from the given actions and runs them all
                // against the one context.
                WriteOffActionProcessor.build(actions).doProcess(context);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
