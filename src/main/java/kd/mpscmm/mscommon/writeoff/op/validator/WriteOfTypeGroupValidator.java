/*
 * Rejects a save when the same wftype appears on more than one "entryentity" row of an entity.
 * Rows without a type are skipped, and only the first repeat is reported, by its seq. After that
 * the scan of that entity stops. The set of seen ids is rebuilt for each entity, so equal types on
 * different entities are not flagged.
 */
package kd.mpscmm.mscommon.writeoff.op.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;

public class WriteOfTypeGroupValidator extends AbstractValidator {



    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObjectCollection entires = obj.getDynamicObjectCollection("entryentity");
            Set<Long> existWfTypes = new HashSet<>(16);
            for (DynamicObject entry : entires){
                DynamicObject wfTypeObj = entry.getDynamicObject("wftype");
                if(wfTypeObj == null){
                    continue;
                }
                long wfTypeId = wfTypeObj.getLong("id");
                if(existWfTypes.contains(wfTypeId)){
                    addErrorMessage(dataEntity, FormLang.entryExistWriteOffType(entry.getInt("seq")));
                    break;
                }
                existWfTypes.add(wfTypeId);

            }
        }

    }
}
