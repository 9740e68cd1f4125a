/*
 * Runs two checks on each data entity before save, and both only add messages. checkEntity
 * requires at least one sort row and a writeoffschemeset on every row. For each row it queries
 * stored msmod_writeofftype_sort records for a different record with the same writeoffbill and
 * writeoffop that already lists that scheme set. checkWriteOffTypeRepeat rejects the same
 * write-off type appearing on two rows of one entity.
 */
package kd.mpscmm.mscommon.writeoff.op.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;

import org.apache.commons.collections.CollectionUtils;

public class WfTypeSortSaveValidator extends AbstractValidator {


    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            checkEntity(dataEntity);
            checkWriteOffTypeRepeat(dataEntity);
        }

    }

    /**
     * Rows without a type are skipped, and the break stops the scan at the first repeat. For
     * example, types 10, 20, 10, 20 give one message with the third row's seq.
     */
    private void checkWriteOffTypeRepeat(ExtendedDataEntity dataEntity) {
        DynamicObject obj = dataEntity.getDataEntity();
        DynamicObjectCollection entires = obj.getDynamicObjectCollection("entryentity");
        // The set is built per call, so only repeats inside one entity are found.
        Set<Long> existWfTypes = new HashSet<>(16);
        for (DynamicObject entry : entires){
            DynamicObject wfTypeObj = entry.getDynamicObject("writeofftype");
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

    private void checkEntity(ExtendedDataEntity dataEntity) {
        DynamicObject entityObj = dataEntity.getDataEntity();
        DynamicObject billType = entityObj.getDynamicObject("writeoffbill");
        String op = entityObj.getString("writeoffop");
        String number = entityObj.getString("number");
        DynamicObjectCollection wfTypeSortEntity = entityObj.getDynamicObjectCollection("entryentity");

        // An empty row collection adds this message, and the loop below then runs zero times.
        if(CollectionUtils.isEmpty(wfTypeSortEntity)){
            addErrorMessage(dataEntity,ResManager.loadKDString("核销类别顺序不能为空。","WfTypeSortSaveValidator_0","mpscmm-mscommon-writeoff", new Object[0]));
        }
        for (DynamicObject ob:wfTypeSortEntity
        ) {
            DynamicObject wfSchemeset = ob.getDynamicObject("writeoffschemeset");
            if(wfSchemeset == null){
                addErrorMessage(dataEntity,ResManager.loadKDString("分录的核销类别或者流程核销配置数据不存在，请重新选择数据。",
                        "WfTypeSortSaveValidator_2","mpscmm-mscommon-writeoff", new Object[0]));
                continue;
            }
            // This query runs once for each row that has a scheme set.
            QFilter qFilter = new QFilter("writeoffbill", "=", billType.getPkValue());
            qFilter.and("writeoffop", "=", op);
            qFilter.and("entryentity.writeoffschemeset", "=", wfSchemeset.getPkValue());
            // Excluding the entity's own id keeps a re-saved record from matching its stored self.
            qFilter.and("id", "!=", entityObj.getPkValue());
            boolean has  = QueryServiceHelper.exists("msmod_writeofftype_sort", qFilter.toArray());
            if(has){
                // The type name shown in the message is read through the scheme set's writeofftype
                // reference.
                String writeofftype = wfSchemeset.getString("writeofftype.name");
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("流程核销顺序(%1$s)，已经存在相同的核销类别(%2$s)，不允许重复。","WfTypeSortSaveValidator_1","mpscmm-mscommon-writeoff", new Object[0]),
                        number,writeofftype));
            }

        }
    }
}
