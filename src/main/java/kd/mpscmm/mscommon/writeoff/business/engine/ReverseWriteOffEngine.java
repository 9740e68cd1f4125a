/*
 * Runs a reverse write-off on the given data entities with an engine chosen from the operation
 * key. Any failure is logged with its stack trace at info level and rethrown as a KDBizException
 * that carries only the message.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.mscommon.writeoff.business.engine.unwf.AbstractUnWriteOffEngine;
import kd.mpscmm.mscommon.writeoff.business.engine.unwf.ChargeAgainstRecordEngine;
import kd.mpscmm.mscommon.writeoff.business.engine.unwf.EntryBackWriteOffEngine;
import kd.mpscmm.mscommon.writeoff.business.engine.unwf.FlowBackWriteOffEngine;
import kd.mpscmm.mscommon.writeoff.business.engine.unwf.HandBackWriteOffEngine;

public class ReverseWriteOffEngine {

    private static final Log logger = LogFactory.getLog(ReverseWriteOffEngine.class);

    private static final String ENTRY_BACK_WF = "entryBackWf";

    public static void execute(DynamicObject[] dataEntities, String operationKey, Map<String, Object> paramMap) {
        try {
            doExecute(dataEntities, operationKey, paramMap);
        } catch (Exception e) {
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * A null key picks the hand engine, "chargeAgainstRecordKey" picks the charge-against engine
     * (the only one given paramMap), ENTRY_BACK_WF picks the entry engine, and any other key picks
     * the flow engine with that key. The null check comes first, so no key comparison sees null.
     */
    private static void doExecute(DynamicObject[] dataEntities, String operationKey, Map<String, Object> paramMap) {
        AbstractUnWriteOffEngine unwfEngine;
        if (operationKey == null) {
            unwfEngine = new HandBackWriteOffEngine(dataEntities);
        } else if ("chargeAgainstRecordKey".equals(operationKey)) {
            unwfEngine = new ChargeAgainstRecordEngine(dataEntities, paramMap);
        } else if (ENTRY_BACK_WF.equals(operationKey)) {
            unwfEngine = new EntryBackWriteOffEngine(dataEntities);
        } else {
            unwfEngine = new FlowBackWriteOffEngine(dataEntities, operationKey);
        }
        unwfEngine.doExecute();
    }

}
