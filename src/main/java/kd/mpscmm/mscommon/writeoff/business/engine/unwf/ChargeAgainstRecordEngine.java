/*
 * Reverses the given write-off records as a charge-against run, then creates the replacement
 * records. doExecute builds a log with type code C. execute reverses the records with the
 * charge-against flag set and afterwards passes paramMap to the holder's doCaKdtx.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.unwf;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;

/**
 * 冲销重记核销记录
 */
public class ChargeAgainstRecordEngine extends AbstractUnWriteOffEngine{

    private final DynamicObject[] recordEntities;

    private final Map<String, Object> paramMap;

    public ChargeAgainstRecordEngine(DynamicObject[] recordEntities, Map<String, Object> paramMap){
        this.recordEntities = recordEntities;
        this.paramMap = paramMap;
    }

    @Override
    protected UnWriteOffLog initUnWFLog() {
        UnWriteOffLog unWriteOffLog = new UnWriteOffLog();
        //冲销重记日志
        UnWriteOffLogHelper.fillHeadLog(unWriteOffLog, getSeq(), "chargeAgainstRecordKey", "C");
        UnWriteOffLogHelper.addMatchCondition(unWriteOffLog,recordEntities);
        UnWriteOffLogHelper.addSrcBillInfo(unWriteOffLog,recordEntities,null);
        return unWriteOffLog;
    }

    @Override
    protected void execute() {
        // The first record's entity decides the template for all records, so the array must not be
        // empty.
        String recordEntity = recordEntities[0].getDataEntityType().getName();
        WriteoffTemplateTypeEnum wfTemplateType = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(recordEntity);
        // An entity with no known template ends the run without reversing anything, and doExecute
        // still saves the log.
        if (wfTemplateType == null) {
            return;
        }
        //检查，执行反核销事务
        BackWfKdtxParamHolder holder = createHolder(wfTemplateType);
        handleUnWfKDTXHolder(holder, Arrays.asList(recordEntities), wfTemplateType, true);
        //创建冲销重记核销记录
        holder.doCaKdtx(paramMap);
    }
}
