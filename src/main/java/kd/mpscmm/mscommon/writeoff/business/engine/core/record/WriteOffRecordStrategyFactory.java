/*
 * Picks the record-building strategy for a write-off type from its record template setting and
 * hands it the execution context. Write-off type "B" is rejected with a KDBizException before any
 * strategy is made. Left-right, up-down and main-assist templates each get their own strategy, and
 * any other template value falls back to the up-down strategy.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record;

import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.AbstractWriteOffRecordStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.LeftRightRecordStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.MainAssistRecordStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.UpDownRecordStrategy;

public class WriteOffRecordStrategyFactory {

    public static AbstractWriteOffRecordStrategy getStrategy(WriteOffTypeConfig typeConfig, WriteOffExecuteContext executeContext) {
        AbstractWriteOffRecordStrategy recordStrategy;
        String writeType = typeConfig.getWriteoffType();
        if ("B".equals(writeType)) {
            throw new KDBizException("not support feeshare!");
        }
        // A null template enum makes this switch throw NullPointerException instead of reaching
        // the default branch.
        switch (typeConfig.getWfRecordTemplateEnum()) {
            case TEMPLATE_LEFT_RIGHT:
                recordStrategy = new LeftRightRecordStrategy();
                break;
            case TEMPLATE_UP_DOWN:
                recordStrategy = new UpDownRecordStrategy();
                break;
            case TEMPLATE_MAIN_ASSIST:
                recordStrategy = new MainAssistRecordStrategy();
                break;
            default:
                recordStrategy = new UpDownRecordStrategy();
        }
        recordStrategy.setExecuteContext(executeContext);
        return recordStrategy;
    }
}
