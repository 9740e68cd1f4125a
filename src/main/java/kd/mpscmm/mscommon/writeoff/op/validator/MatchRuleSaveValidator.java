/*
 * Save validator for match rules. For each data entity it checks the matchrelateentry rows and
 * their matchcditsubentry condition rows, and every problem becomes an error message on that
 * entity rather than an exception. The checks require at least one relation, conditions on every
 * relation, no repeated source/target pair, equal condition counts, different source and target
 * bill types per row, and only '=' comparisons when there are several relations. All checks run
 * independently, so one entity can collect several messages.
 */
package kd.mpscmm.mscommon.writeoff.op.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.collections.CollectionUtils;

public class MatchRuleSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkMatch(dataEntity);
            valEntryRepeat(dataEntity);
            // 每行匹配条件分录条目应该一样
            checkSubEntryCount(dataEntity);
            // 每行匹配关系来源单据和目标单据应当不同
            checkMatchRelateEntrySame(dataEntity);
            // 两方以上不能包含特殊比较符号
            checkRangeMatch(dataEntity);
        }
    }

    /**
     * Applies only when there are at least two relation rows. The first condition whose comparison
     * is not '=' adds one error and ends the check, so each entity gets at most one range-match
     * message. A null comparison also counts as not '='.
     */
    private void checkRangeMatch(ExtendedDataEntity dataEntity) {
        // 2方以上不能包含'>','<'等
        DynamicObject entityObj = dataEntity.getDataEntity();
        DynamicObjectCollection matchRelates = entityObj.getDynamicObjectCollection("matchrelateentry");
        if (matchRelates.size() > 1) {
            for (DynamicObject matchRelate : matchRelates) {
                matchRelate.getString("seq");
                DynamicObjectCollection subCollection = matchRelate
                        .getDynamicObjectCollection("matchcditsubentry");
                for (DynamicObject sub : subCollection) {
                    String comparsion = sub.getString("comparison");
                    if (!"=".equals(comparsion)) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("两方以上核销不支持范围匹配。", "MatchRuleSaveValidatorDataRepeat_4",
                                        "mpscmm-mscommon-writeoff", new Object[]{}));
                        return;
                    }
                }
            }
        }
    }

    private void checkMatchRelateEntrySame(ExtendedDataEntity dataEntity) {
        DynamicObject entityObj = dataEntity.getDataEntity();
        DynamicObjectCollection matchRelates = entityObj.getDynamicObjectCollection("matchrelateentry");
        if (matchRelates.size() > 0) {
            for (DynamicObject matchRelate : matchRelates) {
                String seq = matchRelate.getString("seq");
                DynamicObject srcBillType = matchRelate.getDynamicObject("srcbilltype");
                DynamicObject tagBillType = matchRelate.getDynamicObject("targetbilltype");
                // Bill types are compared by their falias value, not by primary key. A row where
                // either side is empty is not checked, and each matching row adds its own message
                // with its seq.
                if (tagBillType != null && srcBillType != null
                        && tagBillType.getString("falias")
                        .equals(srcBillType.getString("falias"))) {
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("匹配关系第%s行源单据和目标单据不能相同。",
                                    "MatchRuleSaveValidatorDataRepeat_3", "mpscmm-mscommon-writeoff",
                                    new Object[]{}), seq));
                }
            }
        }
    }

    private void checkSubEntryCount(ExtendedDataEntity dataEntity) {
        DynamicObject entityObj = dataEntity.getDataEntity();
        DynamicObjectCollection matchRelates = entityObj.getDynamicObjectCollection("matchrelateentry");
        // The first relation's condition count is the reference. For example, counts 2, 2, 3 add
        // one error, for the third row. Each mismatching row adds a message that carries no row
        // number.
        if (matchRelates.size() > 1) {
            DynamicObjectCollection subEntrys = matchRelates.get(0)
                    .getDynamicObjectCollection("matchcditsubentry");
            Integer subEntryCount = subEntrys.size();
            for (DynamicObject matchRelate : matchRelates) {
                DynamicObjectCollection subEntryList = matchRelate
                        .getDynamicObjectCollection("matchcditsubentry");
                if (subEntryCount.intValue() != subEntryList.size()) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("每条匹配关系分录的匹配条件子分录数量应该一样。",
                                    "MatchRuleSaveValidatorDataRepeat_2", "mpscmm-mscommon-writeoff",
                                    new Object[]{}));
                }
            }
        }
    }

    private void checkMatch(ExtendedDataEntity dataEntity) {
        DynamicObject entityObj = dataEntity.getDataEntity();

        DynamicObjectCollection matchRelates = entityObj.getDynamicObjectCollection("matchrelateentry");
        // An empty relation list adds this error, and the loop below then has no rows to check.
        if (CollectionUtils.isEmpty(matchRelates)) {
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("匹配关系不能为空。", "MatchRuleSaveValidatorDataRepeat_0",
                            "mpscmm-mscommon-writeoff", new Object[]{}));
        }
        for (DynamicObject matchRelate : matchRelates) {
            String seq = matchRelate.getString("seq");
            DynamicObjectCollection dynamicObjectCollection = matchRelate
                    .getDynamicObjectCollection("matchcditsubentry");
            // Each relation without conditions adds its own message, naming its seq.
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                this.addErrorMessage(dataEntity, String.format(
                        ResManager.loadKDString("匹配关系第%s行对应匹配条件不能为空。",
                                "MatchRuleSaveValidatorDataRepeat_1", "mpscmm-mscommon-writeoff",
                                new Object[]{}), seq));
            }
        }
    }

    /**
     * Builds one key per relation row from the primary keys of its source and target bill types,
     * and reports rows whose key was already seen within the same entity.
     */
    protected void valEntryRepeat(ExtendedDataEntity dataEntity) {
        List<String> entryDataList = new ArrayList<>();

        DynamicObject entityObj = dataEntity.getDataEntity();
        DynamicObjectCollection wfBillEntry = entityObj.getDynamicObjectCollection("matchrelateentry");
        for (DynamicObject entryObj : wfBillEntry) {
            Object srcBillTypeObj = entryObj.get("srcbilltype");
            Object targetBillTypeObj = entryObj.get("targetbilltype");

            // Rows with neither bill type are ignored. A row with only one side uses an empty
            // string for the other, so source key 1001 with no target gives the key "1001_".
            if (srcBillTypeObj == null && targetBillTypeObj == null) {
                continue;
            }
            int seq = entryObj.getInt("seq");
            String srcBillNumber = srcBillTypeObj == null ? ""
                    : String.valueOf(((DynamicObject) srcBillTypeObj).getPkValue());
            String targetBillNumber = targetBillTypeObj == null ? ""
                    : String.valueOf(((DynamicObject) targetBillTypeObj).getPkValue());
            // The key depends on order: "A_B" and "B_A" differ, so rows with source and target
            // swapped are not treated as duplicates.
            String rowData = srcBillNumber + "_" + targetBillNumber;

            // The first occurrence is recorded without an error; each later occurrence is reported
            // with its own seq.
            if (entryDataList.contains(rowData)) {
                this.addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("“匹配规则”的“匹配关系”分录第%s行数据重复，请检查并修改。",
                                        "MatchRuleSaveValidatorDataRepeat", "mpscmm-mscommon-writeoff",
                                        new Object[]{}),
                                seq));
            } else {
                // 记录处理过的单据
                entryDataList.add(rowData);
            }
        }
    }
}
