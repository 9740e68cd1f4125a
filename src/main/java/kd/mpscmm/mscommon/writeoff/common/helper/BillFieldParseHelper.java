/*
 * Turns write-off configuration into the field lists used for queries. extractVariables takes the
 * field names used in a serialized condition's expression, and buildSelectProperties turns those
 * names into entry-qualified paths joined with commas for a select clause. The template-based
 * methods return the fixed fields a write-off record needs, depending on whether its layout is
 * main/assist, left/right or up/down.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.formula.FormulaEngine;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

/**
 * Stateless static helpers; every method builds a new result from its arguments and the cached
 * entity metadata.
 */
public class BillFieldParseHelper {

    /**
     * 提取表达式当中的变量字段
     */
    public static Set<String> extractVariables(String filterString) {
        if(StringUtils.isBlank(filterString)){
            return new HashSet<String>(2);
        }
        // Only the expression of the condition is read here; its separate filter-condition part is
        // not examined.
        CRCondition condition = SerializationUtils.fromJsonString(filterString, CRCondition.class);
        String expression = condition.getExpression();
        if (StringUtils.isBlank(expression)) {
            return new HashSet<String>(2);
        }
        String[] columns = FormulaEngine.extractVariables(expression);
        if (ArrayUtils.isEmpty(columns)) {
            // An expression with no variables still needs at least the id column. This branch
            // returns an immutable singleton, so callers must not add to it, while the other
            // branches return mutable sets.
            return Collections.singleton("id");
        } else {
            return new HashSet<String>(Arrays.asList(columns));
        }
    }


    /**
     * 拼接fields
     */
    public static String buildSelectProperties(String entityKey, Set<String> fields) {
        // With no entity or no fields, the select falls back to just the primary key column.
        if(null == entityKey || ObjectUtils.isEmpty(fields)){
            return "id";
        }
        Set<String> fullPathFields = new HashSet<String>(4);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        for(String field : fields){
            // Names that the entity does not define are dropped silently rather than causing the
            // query to fail.
            IDataEntityProperty property = RowDataModel.findProperty(mainEntityType, field);
            if(null == property){
                continue;
            }
            String fieldPath = property.getName();
            IDataEntityType parentEntityType = property.getParent();
            // Walks up through entry levels and prefixes each entry name. For example, field qty
            // in entry billentry becomes "billentry.qty", and one more nested level gives
            // "entry.subentry.qty"; the walk stops at the main entity.
            while(null != parentEntityType && parentEntityType instanceof EntryType){
                fieldPath = parentEntityType.getName()+ "." + fieldPath;
                parentEntityType = parentEntityType.getParent();
            }
            fullPathFields.add(fieldPath);
        }
        // The order of the joined names is not fixed because they come from a HashSet.
        return StringUtils.join(fullPathFields.toArray(), ",");
    }

    /**
     * Adds the write-off tag fields to the base fields. The head tag is always added; the entry
     * tags depend on the template, and the left/right layout carries one tag for each side.
     */
    public static Set<String> getBaseFieldsByTpl(WriteoffTemplateTypeEnum wfRecordTemplateEnum){
        Set<String> baseFields = getBaseInfoFieldsByTpl(wfRecordTemplateEnum);
        //获取核销单头的核销标志
        baseFields.add("headwfinfo_tag");
        //核销流程的基础信息字段
        if(WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfRecordTemplateEnum){
            baseFields.add("entry.wfinfo_tag");
        }else if(WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfRecordTemplateEnum){
            baseFields.add("entry.mainwfinfo_tag");
            baseFields.add("entry.asswfinfo_tag");
        }else if(WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfRecordTemplateEnum){
            baseFields.add("entry.wfinfo_tag");
        }

        return baseFields;
    }
    /**
     * Returns a new mutable set each time, so getBaseFieldsByTpl can add to it. Every template
     * gets the common header and entry id fields; any other template value gets only those.
     */
    public static Set<String> getBaseInfoFieldsByTpl(WriteoffTemplateTypeEnum wfRecordTemplateEnum) {
        Set<String> baseFields = new HashSet<>(16);
        //核销流程的基础信息字段
        baseFields.add("id");
        baseFields.add("createtime");
        baseFields.add("writeofftypeid");
        baseFields.add("wfseq");
        baseFields.add("wfnumber");
        baseFields.add("entry.id");

        // In the main/assist layout the main bill sits on the header, and the entry rows hold the
        // e_-prefixed assist bill references.
        if(WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfRecordTemplateEnum){
            baseFields.add("verifyseq");
            baseFields.add("billid");
            baseFields.add("billentryid");
            baseFields.add("billtype");
            baseFields.add("entry.e_billid");
            baseFields.add("entry.e_billentryid");
            baseFields.add("entry.e_billtype");
        }else if(WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfRecordTemplateEnum){
            baseFields.add("entry.billid");
            baseFields.add("entry.billentryid");
            baseFields.add("entry.billtype");
            baseFields.add("entry.assbillid");
            baseFields.add("entry.assbillentryid");
            baseFields.add("entry.assbilltype");
        }else if(WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfRecordTemplateEnum){
            baseFields.add("entry.billid");
            baseFields.add("entry.billentryid");
            baseFields.add("entry.billtype");
        }

        return baseFields;
    }


}
