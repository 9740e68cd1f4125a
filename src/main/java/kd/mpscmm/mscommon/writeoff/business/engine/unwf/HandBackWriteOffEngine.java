/*
 * Reverses the write-off for a set of selected record entries through a holder object. Unlike the
 * single-entry engine, it gives the log no record key name, and it passes every entity to the
 * holder instead of only the first one. `execute` first resolves the write-off template type, then
 * fills the holder, then runs `doKdtx` on it.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.unwf;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfKdtxParamHolder;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.log.UnWriteOffLog;

public class HandBackWriteOffEngine extends AbstractUnWriteOffEngine{

    private final DynamicObject[] recordEntities;

    public HandBackWriteOffEngine(DynamicObject[] recordEntities) {
        this.recordEntities = recordEntities;
    }

    @Override
    protected UnWriteOffLog initUnWFLog() {
        UnWriteOffLog unWriteOffLog = new UnWriteOffLog();
        UnWriteOffLogHelper.fillHeadLog(unWriteOffLog, getSeq(),
                null, "M");
        UnWriteOffLogHelper.addMatchCondition(unWriteOffLog, recordEntities);
        UnWriteOffLogHelper.addSrcBillInfo(unWriteOffLog, recordEntities, null);
        return unWriteOffLog;
    }

    @Override
    protected void execute() {
        // The entity type name of the first element decides the template type for the whole array.
        String name = this.recordEntities[0].getDataEntityType().getName();
        WriteoffTemplateTypeEnum wfTemplateType = WriteOffRecordHelper
                .getWfTemplateTypeByChildEntity(name);
        // When no template type matches that name, nothing is reversed and no error is raised.
        if(wfTemplateType == null){
            return;
        }
        BackWfKdtxParamHolder holder = createHolder(wfTemplateType);
        handleUnWfKDTXHolder(holder,Arrays.asList(recordEntities),wfTemplateType);
        // `doKdtx` runs only after `handleUnWfKDTXHolder` has loaded the holder with the entities.
        holder.doKdtx();
    }
}
