/*
 * Resolves field and entry paths on bill metadata for manual write-off queries. It finds the
 * fields a main-field formula reads and the primary-key path of the entry that holds the main
 * field. It also builds the select string for extra form fields and determines the template type a
 * record type inherits from. All lookups go through EntityMetadataCache. A main field is a plain
 * field key, a JSON formula condition marked "@@B", or a plugin key marked "@@C".
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 手工核销Util
 */

public class WfManualUtil {

    /**
     * 获取表达式中的字段
     * @param billType 单据标识
     * @param wfMainField 主字段表达式
     * @return 待select的字段
     */
    public static Set<String> getExpressionField(String billType, String wfMainField) {

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
        CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(wfMainField, CRCondition.class);
        // The variables named in the formula expression are the fields that must be selected.
        String[] columns = FormulaEngine.extractVariables(condition.getExpression());
        Set<String> fieldSet = new HashSet<>(12);
        for (String column : columns) {
            IDataEntityProperty property = dataEntityType.findProperty(column);
            IDataEntityType parent = property.getParent();
            String name = parent.getName();
            // A field on the bill header is kept as it is; a field on an entry gets the entry name
            // in front, so "qty" in entry "billentry" becomes "billentry.qty".
            if (billType.equals(name)) {
                fieldSet.add(column);
            } else {
                fieldSet.add(name + "." + column);
            }
        }
        return fieldSet;
    }

    /**
     * 获取主字段分录
     * @param entityNumber 单据标识
     * @param wfMainField 主字段
     * @return 分录主键字段
     */
    public static String getEntryKey(String entityNumber, String wfMainField, Long writeOffTypeEntyId) {
        // The text after "@@" selects the kind: "B" is a formula and "C" is a plugin; anything
        // else, including a string without "@@", is treated as a plain field key.
        String[] split = wfMainField.split("@@");
        if (split.length > 1 && "B".equals(split[1])) {
            return getFormulaEntryKey(entityNumber, wfMainField);
        } else if (split.length > 1 && "C".equals(split[1])) {
            // The plugin is looked up by the part before "@@" together with the write-off type
            // entry id; the entry it reports decides the key.
            IWriteOffMainFieldCalPlugin mainFieldCal = WfPluginExtFactory.getWfMainFiledPlugin(split[0], writeOffTypeEntyId);
            String entry = mainFieldCal.mainFieldEntry();
            // An entry name equal to the bill itself means the header, whose key is "id";
            // otherwise the result is, for example, "billentry.id".
            return entityNumber.equals(entry) ? "id" : entry + ".id";
        } else {
            return getFieldEntryKey(entityNumber, wfMainField);
        }
    }

    /**
     * 获取表达式分录
     * @param entityNumber 单据标识
     * @param wfMainField 主字段
     * @return 分录主键字段
     */
    private static String getFormulaEntryKey(String entityNumber, String wfMainField) {

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(wfMainField, CRCondition.class);
        String[] columns = FormulaEngine.extractVariables(condition.getExpression());
        // Only the first variable in the expression decides which entry the key belongs to.
        IDataEntityProperty property = dataEntityType.findProperty(columns[0]);
        IDataEntityType parent = property.getParent();
        String name = parent.getName();
        if (!dataEntityType.getName().equals(name)) {
            return name + ".id";
        }
        return "id";
    }

    /**
     * 获取主字段分录
     * @param entityNumber 单据标识
     * @param wfMainField 主字段
     * @return 分录主键字段
     */
    public static String getFieldEntryKey(String entityNumber, String wfMainField) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String entryId = null;
        if (wfMainField != null) {
            // 46 is the character code of '.'. "billentry.qty" gives "billentry.id", "a.b.qty"
            // gives "a.b.id", and "qty" with no dot gives the header primary key name.
            int lastPointIndex = wfMainField.lastIndexOf(46);
            if (lastPointIndex == -1) {
                entryId = dataEntityType.getPrimaryKey().getName();
            } else {
                entryId = wfMainField.substring(0, lastPointIndex) + ".id";
            }
        } else {
            // With no main field the header primary key is used.
            entryId = dataEntityType.getPrimaryKey().getName();
        }
        return entryId;
    }

    /**
     * 获取核销模版类型，若不是系统模版返回空
     * @param recordTypeName 账务处理类型标识
     * @return 模版类型
     */
    public static WriteoffTemplateTypeEnum getWfTemplateType(String recordTypeName) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(recordTypeName);
        // The inherit path is the id of the parent entity. That parent's name is compared with the
        // known template names, and a type with no parent, or an unlisted parent, returns null.
        String inheritPath = mainEntityType.getInheritPath();
        if (inheritPath != null) {
            MainEntityType dataEntityTypeById = EntityMetadataCache.getDataEntityTypeById(inheritPath);
            if ("msmod_leftrighwfrecordtpl".equals(dataEntityTypeById.getName())
                    || "msmod_leftrtamounttpl".equals(dataEntityTypeById.getName())) {
                return WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT;
            } else if ("msmod_updownwfrecordtpl".equals(dataEntityTypeById.getName())
                    || "msmod_updownamounttpl".equals(dataEntityTypeById.getName())) {
                return WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN;
            } else if ("msmod_mainassisttpl".equals(dataEntityTypeById.getName())) {
                return WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * 添加附加字段
     * @param formFields 单据层级附加字段
     * @param entityNumber 单据标识
     * @return select字段串
     */
    public static StringBuilder addFormFields(Set<String> formFields,String entityNumber) {

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> billAllFields = dataEntityType.getAllFields();

        StringBuilder selectFieldSb = new StringBuilder();
        for (String item : formFields) {
            IDataEntityProperty prop = billAllFields.get(item);
            // Every requested field must exist on the bill; an unknown key stops the whole build
            // with a KDBizException.
            if (null == prop) {
                throw new KDBizException(ResManager.loadKDString("实体:{0}字段:{1}不存在。",
                        "WfManualUtil_0", "mpscmm-mscommon-writeoff",new Object[] {entityNumber,item}));
            }
            IDataEntityType parentProp = prop.getParent();
            String field = getFieldPath(item, parentProp);
            selectFieldSb.append(field);
            selectFieldSb.append(" as ");
            selectFieldSb.append(item);
            // Each item is written as "path as key," so "qty" in entry "billentry" gives
            // "billentry.qty as qty,". The last item also ends with a comma that the caller has to
            // handle.
            selectFieldSb.append(",");
        }
        return selectFieldSb;
    }

    /**
     * 根据单据字段获取返回字段路径
     * @param field 字段标识
     * @param parentProp 字段所属实体
     * @return 带分录路径的字段
     */
    private static String getFieldPath(String field, IDataEntityType parentProp) {
        // The method recurses upward, putting each enclosing entry name in front until it reaches
        // a non-entry type. A field in subentry "sub" under entry "billentry" becomes
        // "billentry.sub.field".
        if (parentProp instanceof EntryType) {
            field = parentProp.getName() + "." + field;
            return getFieldPath(field, parentProp.getParent());
        }
        return field;
    }

    /**
     * 获取field 最后截取的字段
     * @param wfPluginFields 字段列表
     * @return 截取后的字段集合
     */
    public static Set<String> changeField(List<String> wfPluginFields) {
        // Only the last segment is kept, so "a.qty" and "b.qty" collapse into one "qty" in the
        // set.
        Set<String> changeFields = new HashSet<>(16);
        for (String field : wfPluginFields) {
            String[] changeField = field.split("\\.");
            changeFields.add(changeField[changeField.length - 1]);
        }
        return changeFields;
    }

    /**
     * 获取field 最后截取的字段
     * @param wfPluginFields 字段
     * @return 截取后的字段
     */
    public static String changeField(String wfPluginFields) {
        // A string without a dot is returned whole.
        String[] changeField =  wfPluginFields.split("\\.");
        return changeField[changeField.length - 1];
    }
}
