/*
 * Save validator for process write-off scheme settings. For each entity it checks five things:
 * write-off and reverse write-off operations per bill row, that sub-entry schemes share the
 * header's write-off type, that no scheme repeats within a row, that no other enabled setting
 * exists for the same type in the database, and that no two entities in the batch share a type.
 * Row problems add error messages, while the last two checks throw KDBizException and stop
 * validation of the whole batch. The list given to checkSameObject is shared across the loop, so
 * the entity order decides which entity triggers the error.
 */
package kd.mpscmm.mscommon.writeoff.op.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;

import org.apache.commons.collections.CollectionUtils;

public class SchemeSetSaveValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(SchemeSetSaveValidator.class);

    @Override
    public Set<String> preparePropertys() {
        Set<String> strings = super.preparePropertys();
        // Loads the header write-off type, which the type checks below read.
        strings.add("writeofftype");
        return strings;
    }

    @Override
    public void validate() {
        logger.info("流程核销校验info");
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // Holds the write-off type keys of the entities validated so far in this batch.
        List<Object> list = new ArrayList<>(4);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkWriteoffBill(dataEntity);
            // 分录中流程核销方案的核销类别需与表头核销类别一致
            checkWriteOffScheme(dataEntity);
            checkWriteOffSchemeRepeat(dataEntity);
            // 同一核销类别只能存在一条启用的流程核销配置
            checkWfTypeData(dataEntity);
            checkSameObject(list, dataEntity);

        }
    }

    /**
     * The set of seen schemes is reset for each bill row, so the same scheme may appear in
     * different rows. Within a row only the first repeat is reported, because the loop breaks
     * there. Sub-entries without a scheme are skipped.
     */
    private void checkWriteOffSchemeRepeat(ExtendedDataEntity dataEntity) {
        DynamicObject obj = dataEntity.getDataEntity();
        DynamicObjectCollection entires = obj.getDynamicObjectCollection("msmod_scheme_bill");
        for (DynamicObject entry : entires) {
            Set<Long> existWfSchemes = new HashSet<>(16);
            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("msmod_sch_subentry");
            for (DynamicObject subEntry : subEntries) {
                DynamicObject schemeObj = subEntry.getDynamicObject("sub_wf_scheme");
                if (schemeObj == null) {
                    continue;
                }
                long wfTypeId = schemeObj.getLong("id");
                if (existWfSchemes.contains(wfTypeId)) {
                    this.addErrorMessage(dataEntity, FormLang.entryExistWriteOffScheme(subEntry.getInt("seq")));
                    break;
                }
                existWfSchemes.add(wfTypeId);
            }
        }
    }

    /**
     * Throws on the first entity whose write-off type key is already in the list; for example,
     * types A, B, A throw at the third entity. A key is added only after the check, so an entity
     * never matches itself.
     */
    private void checkSameObject(List<Object> list, ExtendedDataEntity dataEntity) {
        DynamicObject entityObj = dataEntity.getDataEntity();
        DynamicObject wfType = entityObj.getDynamicObject("writeofftype");
        if (list.contains(wfType.getPkValue())) {
            throw new KDBizException(String
                    .format(ResManager
                                    .loadKDString("存在相同核销类别的核销记录分组，核销类别为:%s。", "SchemeSetSaveValidator_0",
                                            "mpscmm-mscommon-writeoff",
                                            new Object[]{}),
                            wfType.getString("name")));
        }
        list.add(wfType.getPkValue());
    }

    private void checkWfTypeData(ExtendedDataEntity dataEntity) {
        DynamicObject entityObj = dataEntity.getDataEntity();
        DynamicObject wfType = entityObj.getDynamicObject("writeofftype");
        // Finds the keys of every enabled msmod_schemeset record that has this write-off type.
        QFilter qFilter = new QFilter("writeofftype", "=", wfType.getPkValue());
        qFilter.and("enable", "=", "1");
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("msmod_schemeset", qFilter.toArray(),
                null, -1);
        // 移除当前这条数据
        ids.remove(entityObj.getPkValue());
        // The entity's own key was removed, so re-saving an enabled setting does not conflict with
        // itself. If that key is not among the results, any enabled record of this type raises the
        // error.
        if (CollectionUtils.isNotEmpty(ids)) {
            throw new KDBizException(String
                    .format(ResManager
                                    .loadKDString("核销类别（%s）,已存在启用的流程核销配置。", "SchemeSetSaveValidator_1",
                                            "mpscmm-mscommon-writeoff",
                                            new Object[]{}),
                            wfType.getString("name")));
        }
    }

    private void checkWriteOffScheme(ExtendedDataEntity dataEntity) {
        DynamicObject entityObj = dataEntity.getDataEntity();
        DynamicObject headWfType = entityObj.getDynamicObject("writeofftype");
        DynamicObjectCollection schemeBillList = entityObj.getDynamicObjectCollection("msmod_scheme_bill");
        for (DynamicObject row : schemeBillList) {
            DynamicObjectCollection subentry = row.getDynamicObjectCollection("msmod_sch_subentry");
            // A bill row with no sub-entries is reported only when its write-off bill is set; rows
            // without a bill pass silently. In both cases the sub-entry check is skipped for that
            // row.
            if (CollectionUtils.isEmpty(subentry)) {
                DynamicObject writeOffBill = row.getDynamicObject("writeoffbill");
                if (writeOffBill != null) {
                    String billName = row.getDynamicObject("writeoffbill").getString("falias");
                    this.addErrorMessage(dataEntity,
                            String.format(
                                    ResManager.loadKDString("核销单据%s的核销顺序不能为空。", "SchemeSetSaveValidator_04",
                                            "mpscmm-mscommon-writeoff", new Object[]{}),
                                    billName));
                }
                continue;
            }
            for (DynamicObject subRow : subentry) {
                DynamicObject sbuSchema = subRow.getDynamicObject("sub_wf_scheme");
                if (null == sbuSchema) {
                    continue;
                }
                DynamicObject sbuWfType = sbuSchema.getDynamicObject("writeofftype");
                // 核销类别不相同
                if (null != headWfType && null != sbuWfType
                        && !ObjectUtils.nullSafeEquals(headWfType.getPkValue(), sbuWfType.getPkValue())) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("流程核销方案的核销类别与基本信息中所选核销类别不一致。",
                                    "SchemeSetSaveValidator_05", "mpscmm-mscommon-writeoff",
                                    new Object[]{}));
                }
            }
        }
    }

    /**
     * 校验单据标识配置所在单据的核销操作
     *
     * @param dataEntity ExtendedDataEntity
     */
    private void checkWriteoffBill(ExtendedDataEntity dataEntity) {
        DynamicObject entityObj = dataEntity.getDataEntity();
        DynamicObjectCollection schemeBillList = entityObj.getDynamicObjectCollection("msmod_scheme_bill");
        for (DynamicObject bill : schemeBillList) {
            String seq = bill.getString("seq");
            dealWriteoffOp(dataEntity, bill, seq);
        }

    }

    /**
     * 处理核销操作
     *
     * @param dataEntity ExtendedDataEntity
     * @param bill       DynamicObject
     * @param seq        seq
     */
    private void dealWriteoffOp(ExtendedDataEntity dataEntity, DynamicObject bill, String seq) {
        String writeoffop = bill.getString("writeoffop");
        String rewriteoffop = bill.getString("rewriteoffop");
        // Rows missing either operation list are not checked.
        if (writeoffop == null || rewriteoffop == null) {
            return;
        }
        // Both fields hold comma-separated operation keys. For example, write-off "a,b" and
        // reverse "b,c" add one error, for b. Each shared key adds its own message and empty
        // pieces are ignored, but pieces are not trimmed, so " b" and "b" count as different keys.
        String[] writeoffopSplit = writeoffop.split(",");
        String[] rewriteoffopSplit = rewriteoffop.split(",");
        List<String> writeoffList = Arrays.asList(writeoffopSplit);
        for (String op : rewriteoffopSplit) {
            if (StringUtils.isNotEmpty(op) && writeoffList.contains(op)) {
                addErrorMessage(dataEntity,
                        String.format(
                                ResManager.loadKDString("核销单据第%s行数据核销和反核销操作相同。", "SchemeSetSaveValidator_02",
                                        "mpscmm-mscommon-writeoff", new Object[]{}), seq));
            }
        }
    }

}
