/*
 * Validates a write-off type record on save and adds an error message for each rule it breaks.
 * validate runs a fixed chain of checks on each data entity, covering the header, the
 * writeoffbillentry rows, their wffieldsubentry rows and the autogenebillentry rows. Most checks
 * add a message and carry on, but a row with no bill alias, or a change blocked by other
 * configuration that references the type, throws KDBizException and stops the whole save. In
 * strict mode it also queries other enabled types with the same type code for overlapping bills
 * and field keys. The last step compares the record with its stored copy to decide whether
 * referencing configuration forbids the change.
 */
package kd.mpscmm.mscommon.writeoff.op.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;

import org.apache.commons.collections.CollectionUtils;

public class WriteOffTypeSaveValidator extends AbstractValidator {
    /**
     * Value-method code that the messages in checkAsstField and checkWFFieldIsNull treat as a
     * dynamic (plugin) field.
     */
    private static final String DYNAM_FIELD = "C";
    /**
     * Key field sets that checkChangeKeyField compares at three levels: the header, each write-off
     * bill row and each field subrow. A difference in any of them counts as a change to the bill
     * or field setup.
     */
    private static final String[] HEAD_KEY_FIELD = {"writeoffrecordbill"};
    private static final String[] WFBILL_KEY_FIELD = {"wfbillalias", "isautogenerate", "isinvolved"};
    private static final String[] WFFIELD_KEY_FIELD = {"wffieldplugin", "writeofffieldkey", "writeoffcalcfield", "calculationrule"};

    @Override
    public void validate() {
        // Read once per validate call, so every entity in the batch is checked in the same mode.
        boolean strictValidate = WriteOffParamManager.create().isStrictValidate();
        // Order matters here. valEntryRepeat throws on a row with no bill alias, so the later
        // steps that read wfbillalias without a null check never run on such a row. checkWfBill
        // goes last because its check can throw rather than add a message.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // 主份共享配置校验
            this.validateMainShare(dataEntity);
            // 单据分录重复校验
            this.valEntryRepeat(dataEntity);
            // 核销记录校验
            this.checkWfRecord(dataEntity);
            // 主字段校验
            this.checkMainField(dataEntity);
            // 辅字段校验
            this.checkAsstField(dataEntity);
            // 选择自动生成单据，必须配置Botp
            this.checkAutoGenerat(dataEntity);
            // 自动生成单据校验
            this.checkAutoBill(dataEntity);
            if (strictValidate) {
                // 严格模式下，相同核销单据的核销字段不能在其他核销类别中重复
                this.checkSameBillAndFields(dataEntity);
            }
            // 字段取值不能为空
            this.checkWFFieldIsNull(dataEntity);
            // 若已被其他配置引用，不允许修改核销单据和核销记录字段
            this.checkWfBill(dataEntity);
        }
    }

    /**
     * Applies only to type code B. It adds at most one message, because each failed rule returns
     * at once. Example: two rows with the flag only on seq 2 produce the first-line message. Three
     * rows with the flag on seq 1 produce the two-bill message.
     */
    private void validateMainShare(ExtendedDataEntity dataEntity) {
        DynamicObject wfTypeEntity = dataEntity.getDataEntity();
        String wrtieOffType = wfTypeEntity.getString("writeofftype");
        if ("B".equals(wrtieOffType)) {
            //按主份共享方式控制
            boolean isConfigMain = false;
            int mainShareSeq = -1;
            DynamicObjectCollection wfBills = wfTypeEntity.getDynamicObjectCollection("writeoffbillentry");
            // If several rows are flagged, mainShareSeq keeps the seq of the last flagged row.
            // Flags on seq 1 and seq 2 therefore give 2 and fail the first-line rule.
            for(DynamicObject wfBill: wfBills) {
                if(wfBill.getBoolean("ismainshare")) {
                    mainShareSeq = wfBill.getInt("seq");
                    isConfigMain = true;
                }
            }
            if(!isConfigMain) {
                this.addErrorMessage(dataEntity, FormLang.writeOffTypeNotConfigMainShare());
                return;
            }
            if(mainShareSeq != 1) {
                this.addErrorMessage(dataEntity, FormLang.writeOffTypeMustConfigFristLineMainShare());
                return;
            }
            if(wfBills.size() > 2) {
                this.addErrorMessage(dataEntity, FormLang.writeOffTypeOnlySupportTwoBill());
                return;
            }
        }
    }

    /**
     * 若存在后台配置，不让前台修改核销类别设置的单据
     * @param dataEntity 数据实体
     */
    private void checkWfBill(ExtendedDataEntity dataEntity) {
        // A key of 0L marks a record that has not been saved yet, so nothing stored can reference
        // it.
        Object pkId = dataEntity.getBillPkId();
        if(pkId.equals(0L)) { //新增
            return;
        }
        if(!QueryServiceHelper.exists("msmod_writeofftype", pkId)) {
            return;
        }
        // Loads the stored copy so it can be compared field by field with the submitted entity.
        DynamicObject wftypeObj = BusinessDataServiceHelper.loadSingle(pkId,
                MetadataServiceHelper.getDataEntityType("msmod_writeofftype"));
        // 系统配置不能改变核销字段、核销单据
        if(!this.checkChangeKeyField(wftypeObj, dataEntity.getDataEntity())) {
            return;
        }
        Object billPkId = dataEntity.getBillPkId();
        // Each checkConf call throws on the first entity that has rows pointing at this type. The
        // user therefore sees only the first referencing entity, in this order: scheme, match
        // rule, scheme set, rewrite rule, record field group.
        QFilter qFilter = new QFilter("writeofftype", "=", billPkId);
        this.checkConf("msmod_scheme", qFilter);
        this.checkConf("msmod_matchrule", qFilter);
        this.checkConf("msmod_schemeset", qFilter);
        this.checkConf("msmod_rewriterule", qFilter);

        // 核销记录生成字段分组
        QFilter recordGroupQFilter = new QFilter("wftype", "=", billPkId);
        this.checkConf("msmod_recordfieldgroup", recordGroupQFilter);
    }

    /**
     * Returns true as soon as a key field differs. The order of checks is: the header record bill,
     * then the number of bill rows, then each row's alias and its auto-generate and involved
     * flags, then the number of field subrows, then each subrow's key fields. Rows are paired by
     * position, so swapping two otherwise identical rows also counts as a change.
     */
    private boolean checkChangeKeyField (DynamicObject dbwftypeObj,DynamicObject curWftypeObj){
        if (!this.checkFieldDataSame(dbwftypeObj, curWftypeObj, HEAD_KEY_FIELD)) {
            return true;
        }

        //判断核销单据分录
        DynamicObjectCollection curEntryList = curWftypeObj.getDynamicObjectCollection("writeoffbillentry");
        DynamicObjectCollection dataBaseEntryList = dbwftypeObj.getDynamicObjectCollection("writeoffbillentry");
        if (curEntryList.size() != dataBaseEntryList.size()) {
            return true;
        }
        for (int i = 0; i < curEntryList.size(); i++) {
            DynamicObject curEntry = (DynamicObject) curEntryList.get(i);
            DynamicObject dataBaseEntry = (DynamicObject) dataBaseEntryList.get(i);
            if (!this.checkFieldDataSame(curEntry, dataBaseEntry, WFBILL_KEY_FIELD)) {
                return true;
            }
            //判断核销单据分录下的字段分录
            DynamicObjectCollection curEntryFields = curEntry.getDynamicObjectCollection("wffieldsubentry");
            DynamicObjectCollection dbEntryFields = dataBaseEntry.getDynamicObjectCollection("wffieldsubentry");
            if (curEntryFields.size() != dbEntryFields.size()) {
                return true;
            }
            for (int j = 0; j < curEntryFields.size(); j++) {
                DynamicObject curSubEntryField = (DynamicObject) curEntryFields.get(j);
                DynamicObject dbSubEntryField = (DynamicObject) dbEntryFields.get(j);
                if (!this.checkFieldDataSame(curSubEntryField, dbSubEntryField, WFFIELD_KEY_FIELD)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 判断两个DynamicObject的key字段是否一致
     * @param obj            DynamicObject对象
     * @param obj2           DynamicObject对象
     * @param Fields         要判断的字段
     * @return {@link Boolean}
     */
    private boolean checkFieldDataSame (DynamicObject obj, DynamicObject obj2, String[] Fields){
        // Compares each listed field in turn. If the first value is a DynamicObject, both values
        // are compared by primary key; otherwise equals is used. Two nulls count as equal. A null
        // paired with a value returns false at once, so one differing field is enough.
        for (String field : Fields) {
            Object field1 = obj.get(field);
            Object field2 = obj2.get(field);
            boolean isSame = false;
            if (field1 != null && field2 != null) {
                if (field1 instanceof DynamicObject) {
                    isSame = ((DynamicObject) field1).getPkValue().equals(((DynamicObject) field2).getPkValue());
                } else {
                    isSame = field1.equals(field2);
                }
            } else if (field1 == null && field2 == null) {
                isSame = true;
            } else {
                return false;
            }
            if (!isSame) {
                return false;
            }
        }
        return true;
    }


    /**
     * Looks only for the presence of an id. Any match throws, and the message carries the
     * localized display name of the referencing entity.
     */
    private void checkConf(String entityName, QFilter qFilter) {
        DynamicObjectCollection results = QueryServiceHelper.query(entityName,
                "id", qFilter.toArray());
        if (!results.isEmpty()) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "“%s”引用了此数据，不能修改“核销单据”字段。", "WriteOffTypeSaveValidator_5",
                    "mpscmm-mscommon-writeoff", new Object[0]), dataEntityType.getDisplayName().getLocaleValue()));
        }
    }

    private void checkAsstField(ExtendedDataEntity dataEntity) {
        DynamicObject entityObj = dataEntity.getDataEntity();
        DynamicObjectCollection wfBillEntry = entityObj.getDynamicObjectCollection("writeoffbillentry");
        // This adds a message but does not return. An empty collection simply makes the loop below
        // do nothing.
        if (CollectionUtils.isEmpty(wfBillEntry)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString(

                    "核销单据不能为空。", "WriteOffTypeSaveValidatorDataRepeat_4",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        }
        for (DynamicObject entry : wfBillEntry) {
            boolean isWf = entry.getBoolean("isinvolved");
            DynamicObject wfMapping = entry.getDynamicObject("wfmapping");
            // An entry that takes part in write-off must name a record mapping. Entries that do
            // not take part may leave it empty.
            if(isWf && wfMapping == null){
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "核销单据第{0}行，参与核销的核销单据，核销记录映射配置不能为空。", "WriteOffTypeSaveValidatorDataRepeat_16",
                        "mpscmm-mscommon-writeoff", new Object[]{entry.getInt("seq")}
                        ));
            }
            String seq = entry.getString("seq");
            DynamicObjectCollection wfFields = entry.getDynamicObjectCollection("wffieldsubentry");
            for(DynamicObject field: wfFields) {
                String valueMethod = field.getString("valuemethod");
                // Only a row marked as the write-off main field may use the dynamic value method.
                // Example: a subrow with writeoffcalcfield false and valuemethod C under bill row
                // 2 reports row 2.
                if ((!field.getBoolean("writeoffcalcfield")) && DYNAM_FIELD.equals(valueMethod)) {
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString(
                                    "核销单据第%s行未开启“核销主字段”，取值方式不能为动态字段。",
                                    "WriteOffTypeSaveValidatorDataRepeat_14",
                                    "mpscmm-mscommon-writeoff",
                                    new Object[0]),
                            seq));
                }

            }
        }

    }

    /**
     * 按取值方式校验对应配置：核销字段、计算公式、动态字段均不能为空
     * @param dataEntity 数据实体
     */
    private void checkWFFieldIsNull(ExtendedDataEntity dataEntity) {
        // Checks each field subrow of every bill row against its value method. Per the messages, A
        // needs a field key, B needs a formula and C needs a plugin.
        DynamicObject entity = dataEntity.getDataEntity();
        // 校验分录下各字段取值方式对应的配置不能为空
        DynamicObjectCollection wfbills = entity.getDynamicObjectCollection("writeoffbillentry");
        for (DynamicObject wfbill : wfbills) {
            DynamicObjectCollection wfBillFields = wfbill.getDynamicObjectCollection("wffieldsubentry");
            for (DynamicObject wfBillField : wfBillFields) {
                String calformuladesc = wfBillField.getString("calformuladesc_tag");
                String wffieldplugin = wfBillField.getString("wffieldplugin");
                String writeofffieldkey = wfBillField.getString("writeofffieldkey");
                String valuemethod = wfBillField.getString("valuemethod");
                boolean writeoffcalcfield = wfBillField.getBoolean("writeoffcalcfield");
                // A non-main field set to B breaks this rule. Its formula is still checked below,
                // so it can collect two messages.
                if(!writeoffcalcfield && "B".equals(valuemethod)){
                    addErrorMessage(dataEntity, ResManager.loadKDString("非核销主字段的取值方式不能设置为计算公式。", "WriteOffTypeSaveValidator_0", "mpscmm-mscommon-writeoff", new Object[0]));
                }
                if("A".equals(valuemethod) && StringUtils.isEmpty(writeofffieldkey)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString( "核销字段不能为空。", "WriteOffTypeSaveValidator_1", "mpscmm-mscommon-writeoff", new Object[0]));
                }else if ("B".equals(valuemethod)) {
                    if (StringUtils.isEmpty(calformuladesc)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString( "核销字段计算公式不能为空。", "WriteOffTypeSaveValidator_2", "mpscmm-mscommon-writeoff", new Object[0]));
                        // Skips parsing when there is no formula text, so an empty string never
                        // reaches the JSON deserializer.
                        continue;
                    }
                    // The tag holds the formula as JSON for a CRCondition. Text that deserializes
                    // but has an empty expression is reported the same way as missing text.
                    CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(calformuladesc, CRCondition.class);
                    String expression = condition.getExpression();
                    if (StringUtils.isEmpty(expression)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString( "核销字段计算公式不能为空。", "WriteOffTypeSaveValidator_2", "mpscmm-mscommon-writeoff", new Object[0]));
                    }
                }else if("C".equals(valuemethod) && StringUtils.isEmpty(wffieldplugin)){
                        addErrorMessage(dataEntity, ResManager.loadKDString( "动态字段不能为空。", "WriteOffTypeSaveValidator_3", "mpscmm-mscommon-writeoff", new Object[0]));
                }
            }

        }
    }

    private void checkWfRecord(ExtendedDataEntity dataEntity) {
        DynamicObject entityObj = dataEntity.getDataEntity();
        DynamicObject recordObj = entityObj.getDynamicObject("writeoffrecordbill");
        // A record bill whose template is the left-right one allows only two parties. Any other
        // record bill, or none at all, skips this limit.
        boolean isLeftRightRecord = isLeftRightRecord(recordObj);
        DynamicObjectCollection entryList = entityObj.getDynamicObjectCollection("writeoffbillentry");
        if(isLeftRightRecord && CollectionUtils.isNotEmpty(entryList)){
            if(entryList.size() > 2){
                this.addErrorMessage(dataEntity, ResManager.loadKDString(
                        "左右结构核销记录只支持两方核销。", "WriteOffTypeSaveValidatorDataRepeat_10",
                        "mpscmm-mscommon-writeoff", new Object[0]));
            }

        }



    }

    /**
     * Builds one single-entry map per bill row, from alias key to its auto-generate flag. Rows
     * with no alias are skipped. Each auto-generate row is then matched against these maps on both
     * its source and its target bill type.
     */
    private void checkAutoBill(ExtendedDataEntity dataEntity) {
        DynamicObject entityObj = dataEntity.getDataEntity();
        DynamicObjectCollection wfBillEntrys = entityObj.getDynamicObjectCollection("writeoffbillentry");
        DynamicObjectCollection autoEntrys = entityObj.getDynamicObjectCollection("autogenebillentry");
        List<Map<Object, Boolean>> list = new ArrayList<>();
        for (DynamicObject entry : wfBillEntrys) {
            DynamicObject alias = entry.getDynamicObject("wfbillalias");
            if (alias == null) {
                continue;
            }
            boolean aBoolean = entry.getBoolean("isautogenerate");
            Map<Object, Boolean> map = new HashMap<>(16);
            map.put(alias.getPkValue(), aBoolean);
            list.add(map);
        }
        for (DynamicObject entry : autoEntrys) {
            DynamicObject targetBillType = entry.getDynamicObject("targetbilltype");
            DynamicObject srcBillType = entry.getDynamicObject("srcbilltype");
            // A null source or target bill type matches nothing, so it lands in the empty-list
            // errors below.
            List<Map<Object, Boolean>> tagList=list.stream().filter(n->targetBillType != null && n.get(targetBillType.getPkValue())!=null).collect(Collectors.toList());
            List<Map<Object, Boolean>> srcList=list.stream().filter(n->srcBillType != null && n.get(srcBillType.getPkValue())!=null).collect(Collectors.toList());
            String seq = entry.getString("seq");
            if (CollectionUtils.isEmpty(srcList)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "自动生成单据第%s行来源单据不是已选核销单据。", "WriteOffTypeSaveValidatorDataRepeat_6",
                        "mpscmm-mscommon-writeoff", new Object[0]),
                        seq));
                // Returns rather than continues, so once one auto-generate row fails to match, the
                // rows after it are not checked.
                return;
            }
            if (CollectionUtils.isEmpty(tagList)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "自动生成单据第%s行目标单据不是已选核销单据。", "WriteOffTypeSaveValidatorDataRepeat_7",
                        "mpscmm-mscommon-writeoff", new Object[0]),
                        seq));
                return;
            }

            List<Map<Object, Boolean>> srcAuto=srcList.stream().filter(n-> n.get(srcBillType.getPkValue()).equals(Boolean.FALSE)).collect(Collectors.toList());
            List<Map<Object, Boolean>> tagAuto=tagList.stream().filter(n-> n.get(targetBillType.getPkValue()).equals(Boolean.TRUE)).collect(Collectors.toList());

            if (CollectionUtils.isEmpty(srcAuto)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "自动生成单据第%s行来源单据无非自动生成单据。", "WriteOffTypeSaveValidatorDataRepeat_8",
                        "mpscmm-mscommon-writeoff", new Object[0]),
                        seq));
            }
            if (CollectionUtils.isEmpty(tagAuto)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "自动生成单据第%s行目标单据无自动生成单据。", "WriteOffTypeSaveValidatorDataRepeat_9",
                        "mpscmm-mscommon-writeoff", new Object[0]),
                        seq));
            }
        }
    }

    /**
     * Records the seq of every bill row flagged as auto-generate, keyed by alias. It then removes
     * each alias that appears as the target of an auto-generate row, and reports whatever remains.
     * Example: flagged rows 1 and 3, with only row 3's bill used as a target, report row 1.
     */
    private void checkAutoGenerat(ExtendedDataEntity dataEntity) {
        DynamicObject entityObj = dataEntity.getDataEntity();
        DynamicObjectCollection wfBillEntrys = entityObj.getDynamicObjectCollection("writeoffbillentry");
        DynamicObjectCollection autoEntrys = entityObj.getDynamicObjectCollection("autogenebillentry");
        Map<Object, String> map = new HashMap<>(16);
        for (DynamicObject entry : wfBillEntrys) {
            if (entry.getBoolean("isautogenerate")) {
                DynamicObject alias = entry.getDynamicObject("wfbillalias");
                String seq = entry.getString("seq");
                // The alias is read without a null check. valEntryRepeat has already thrown for
                // any row without one.
                map.put(alias.getPkValue(), seq);
            }
        }
        for (DynamicObject autoEntry : autoEntrys) {
            DynamicObject targetType = autoEntry.getDynamicObject("targetbilltype");
            if (targetType == null) {
                continue;
            }
            map.remove(targetType.getPkValue());
        }
        if (map.size() > 0) {
            for (Map.Entry<Object, String> entry : map.entrySet()) {
                String seq = entry.getValue();
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "核销单据第%s行已选自动生成，必须配置Botp规则。", "WriteOffTypeSaveValidatorDataRepeat_5",
                        "mpscmm-mscommon-writeoff", new Object[0]),
                        seq));
            }
        }
    }

    /**
     * Decides per row whether exactly one main field is required. Under type B that means the
     * main-share row; otherwise it means every row that takes part in write-off. Any row, required
     * or not, may have at most one main field.
     */
    private void checkMainField(ExtendedDataEntity dataEntity) {
        DynamicObject entityObj = dataEntity.getDataEntity();
        DynamicObjectCollection wfBillEntry = entityObj.getDynamicObjectCollection("writeoffbillentry");
        if (CollectionUtils.isEmpty(wfBillEntry)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString(

                    "核销单据不能为空。", "WriteOffTypeSaveValidatorDataRepeat_4",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        }
        String wfType = entityObj.getString("writeofftype");
        for (DynamicObject entry : wfBillEntry) {
            String seq = entry.getString("seq");
            List<DynamicObject> mainFields = new ArrayList<>(5);
            boolean isWf = entry.getBoolean("isinvolved");
            boolean ismainShare = entry.getBoolean("ismainshare");
            boolean isCheckFieldsSingle = false;
            if("B".equals(wfType)) {
                if(ismainShare) {
                    isCheckFieldsSingle = true;
                }
            }
            else {
                if(isWf) {
                    isCheckFieldsSingle = true;
                }
            }
            DynamicObjectCollection wfFields = entry.getDynamicObjectCollection("wffieldsubentry");
            for (DynamicObject field : wfFields) {
                if (field.getBoolean("writeoffcalcfield")) {
                    mainFields.add(field);
                }
            }
            // A required row with no main field gets only this message, so the more-than-one check
            // is skipped for it.
            if (mainFields.isEmpty() && isCheckFieldsSingle) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "核销单据第%s行必须设置一个核销主字段。", "WriteOffTypeSaveValidatorDataRepeat_2",
                        "mpscmm-mscommon-writeoff", new Object[0]),
                        seq));
                continue;
            }
            if(mainFields.size() > 1) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "核销单据第%s行只能设置一个核销主字段。", "WriteOffTypeSaveValidatorDataRepeat_3",
                        "mpscmm-mscommon-writeoff", new Object[0]),
                        seq));
            }

        }
    }

    /**
     * 判断核销记录单据是否继承自左右结构核销记录模板
     * @param wfRecordBill 核销记录单据
     * @return 是否左右结构
     */
    private static boolean isLeftRightRecord(DynamicObject wfRecordBill) {
        // Uses the record bill's number as the entity name to look up its metadata. A null bill or
        // a null number counts as not left-right.
        String recordTypeName = wfRecordBill == null ? null : wfRecordBill.getString("number");
        if (recordTypeName == null) {
            return false;
        }
        // Only the direct parent named by the inherit path is compared. A record bill with no
        // inherit path, or one based on some other template, returns false.
        String inheritPath = EntityMetadataCache.getDataEntityType(recordTypeName).getInheritPath();
        if (inheritPath != null) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityTypeById(inheritPath);
            if ("msmod_leftrighwfrecordtpl".equals(dataEntityType.getName())) {
                return true;
            }
            if ("msmod_updownwfrecordtpl".equals(dataEntityType.getName())) {
                return false;
            }
        }
        return false;
    }

    /**
     * Catches the same bill alias used on two rows. It reports each repeat by its seq and records
     * only the first occurrence.
     */
    private void valEntryRepeat(ExtendedDataEntity dataEntity) {
        // 校验分录是否数据重复
        Set<Object> ids = new HashSet<>(16);

        DynamicObject entityObj = dataEntity.getDataEntity();
        DynamicObjectCollection wfBillEntry = entityObj.getDynamicObjectCollection("writeoffbillentry");
        for (DynamicObject entryObj : wfBillEntry) {
            int seq = entryObj.getInt("seq");
            DynamicObject alias = entryObj.getDynamicObject("wfbillalias");
            if(alias == null) {
                // Throws instead of adding a message. This ends validation for the whole batch, so
                // no later check sees a missing alias.
                throw new KDBizException(FormLang.writeOffTypeAliasIsEmpty(seq));
            }
            if (ids.contains(alias.getPkValue())) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "“核销类别”的“核销单据标识”分录第%s行数据重复，请检查并修改。", "WriteOffTypeSaveValidatorDataRepeat_0",
                        "mpscmm-mscommon-writeoff", new Object[0]),
                        seq));
                continue;
            }
            ids.add(alias.getPkValue());

        }
    }

    /**
     * Strict-mode rule: another enabled type with the same type code may not pair the same bills
     * and also write off the same bill field. A different number is required, and also a different
     * id when one is present.
     */
    private void checkSameBillAndFields(ExtendedDataEntity dataEntity) {
        DynamicObject curWriteOffObj = dataEntity.getDataEntity();
        //当前对象ID
        Long entityId = curWriteOffObj.getLong("id");
        String writeOffNumber = curWriteOffObj.getString("number");
        //当前对象的核销单据分录
        DynamicObjectCollection wfBillEntrys = curWriteOffObj.getDynamicObjectCollection("writeoffbillentry");
        List<Object> wfBillNumberSet = new ArrayList(16);
        for (DynamicObject entry : wfBillEntrys) {
            DynamicObject wfBillNumer = entry.getDynamicObject("wfbillalias");
            wfBillNumberSet.add(wfBillNumer.get("wfbill.number"));
        }
        //当前对象每对单据之间的参与核销的 Key  ： N1@N2
        Set<String> wfBillRelKeys = this.buildWriteOffBillRelKeys(curWriteOffObj);
        //当前对象的单据+字段所属分录
        Map<String, DynamicObject> curWfFieldKeys = this.buildWriteOffFieldKeys(curWriteOffObj);
        //构造查询条件,查询在表头核销类别编码，与当前核销类别编码不一致，并且核销逻辑相同，并且核销单据在 wfBillNumberSet中
        QFilter sameWfBillQ = new QFilter("number", "!=", writeOffNumber).and(
                "writeofftype", "=", curWriteOffObj.getString("writeofftype")).and(
                "enable", "=", Boolean.TRUE);
        if(entityId != null) {
            sameWfBillQ.and("id", "!=", entityId);
        }
        // A rough first filter: any candidate sharing at least one bill number is loaded. The pair
        // and field comparisons below narrow this down.
        sameWfBillQ.and("writeoffbillentry.wfbillalias.wfbill.number",
                        "in", wfBillNumberSet);
        //先通过单据标识初步筛选
        Map<Object, DynamicObject> sameWfTypes = BusinessDataServiceHelper.loadFromCache(
                "msmod_writeofftype", sameWfBillQ.toArray());

        //未查询到数据
        if (sameWfTypes.isEmpty()) {
            return;
        }

        //判断当前核销单据的单据+字段，是否在查询到的核销类别中存在
        for (DynamicObject dbWriteOffType : sameWfTypes.values()) {
            //如果核销单据之间的参与核销标识，是一样的，那么在进行核销字段的比对
            Set<String> relJoinSet = new HashSet<>(wfBillRelKeys);
            // The intersection is empty unless both types contain the same pair of bills. A type
            // with a single bill row builds no pairs, so it never reaches the field comparison.
            relJoinSet.retainAll(this.buildWriteOffBillRelKeys(dbWriteOffType));

            //当前核销类别的核销单据，在数据库不存在参与核销逻辑相同的核销单据，那么不进行校验
            if (relJoinSet.isEmpty()) {
                continue;
            }
            //取出数据里的字段
            Map<String, DynamicObject> dbFieldKeys = this.buildWriteOffFieldKeys(dbWriteOffType);
            Set<String> fieldKeyJoinSet = new HashSet<>(curWfFieldKeys.keySet());
            // Overlap is counted on bill-number#field-key strings. Example: both types have a
            // subrow with field key f under bill S, so "S#f" is shared.
            fieldKeyJoinSet.retainAll(dbFieldKeys.keySet());

            if (fieldKeyJoinSet.isEmpty()) {
                continue;
            }
            List<String> fieldInfo = new ArrayList(16);

            //将存在相同的核销字段提示出来
            for (String sameFieldKey : fieldKeyJoinSet) {
                DynamicObject fiedEntry = curWfFieldKeys.get(sameFieldKey);
                String fieldName = fiedEntry.getString("writeofffieldname");
                // Walks up from the field subrow to its bill row to get the bill name for the
                // message. The message names the current object's fields, not the stored type's.
                DynamicObject wfBillEntry = (DynamicObject) fiedEntry.getParent();
                DynamicObject wfBillNumer = wfBillEntry.getDynamicObject("wfbillalias");
                String entityName = wfBillNumer.getString("wfbill.name");
                fieldInfo.add(entityName + "-" + fieldName);
            }
            String billNum = dbWriteOffType.getString("number");
            String errorMsg = MessageFormat.format(ResManager.loadKDString("已经存在相同核销单据、相同核销字段的核销类别编码{0}。",
                    "WriteOffTypeSaveValidatorDataRepeat_13", "mpscmm-mscommon-writeoff",
                    new Object[0]), billNum);

            // The list is appended in its toString form, for example "[Name-field]", after the
            // localized text.
            this.addErrorMessage(dataEntity, errorMsg + fieldInfo);

        }
    }

    /**
     * Builds ordered-pair keys in both directions for every two bill rows, using the bill number
     * through the alias. Example: bills X, Y and Z give X@Y, Y@X, X@Z, Z@X, Y@Z and Z@Y. A single
     * row gives an empty set.
     */
    private Set<String> buildWriteOffBillRelKeys(DynamicObject curWriteOffObj) {
        Set<String> keys = new HashSet<>(16);
        List<String> writeOffBills = new ArrayList(16);
        DynamicObjectCollection wfBillEntrys = curWriteOffObj.getDynamicObjectCollection("writeoffbillentry");
        for (DynamicObject entry : wfBillEntrys) {
            DynamicObject wfBillNumer = entry.getDynamicObject("wfbillalias");
            String wfBillEntity = wfBillNumer.getString("wfbill.number");

            if (!writeOffBills.isEmpty()) {
                for (String wfBill : writeOffBills) {
                    keys.add(wfBill + "@" + wfBillEntity);
                    keys.add(wfBillEntity + "@" + wfBill);
                }
            }

            writeOffBills.add(wfBillNumer.getString("wfbill.number"));
        }
        return keys;
    }


    /**
     * Maps bill-number#field-key to its field subrow, skipping subrows with an empty field key. If
     * the same key occurs twice, the later subrow overwrites the earlier one.
     */
    private Map<String, DynamicObject> buildWriteOffFieldKeys(DynamicObject curWriteOffObj) {
        Map<String, DynamicObject> fieldKeyEntryMap = new HashMap<>();
        DynamicObjectCollection wfBillEntrys = curWriteOffObj.getDynamicObjectCollection("writeoffbillentry");
        for (DynamicObject entry : wfBillEntrys) {
            DynamicObject wfBillNumer = entry.getDynamicObject("wfbillalias");
            String wfBillEntity = wfBillNumer.getString("wfbill.number");
            DynamicObjectCollection fieldKeyEntry = entry.getDynamicObjectCollection("wffieldsubentry");

            for (DynamicObject wfFieldEntry : fieldKeyEntry) {
                String fieldKey = wfFieldEntry.getString("writeofffieldkey");
                if (StringUtils.isNotEmpty(fieldKey)) {
                    String key = wfBillEntity + "#" + fieldKey;
                    fieldKeyEntryMap.put(key, wfFieldEntry);
                }
            }
        }
        return fieldKeyEntryMap;
    }

}
