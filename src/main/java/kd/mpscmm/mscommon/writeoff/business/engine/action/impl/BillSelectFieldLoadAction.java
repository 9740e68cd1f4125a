/*
 * Builds, for each bill entity, the set of field keys that the write-off run must load, and
 * registers them in the execution context's BillFieldInfoManager. doAction fills one shared map
 * from several sources in turn: write-off type bill configs and their write-back rules, plugin
 * extension fields, record mapping configs, scheme sort and match rules, workflow operate configs,
 * and rows of the msmod_loadbillfield configuration. addFixFields supplies the id, billno and
 * header-level org keys for every configured bill type. The map is keyed by entity identifier, and
 * its sets absorb duplicate keys, so the same field can be requested by several sources.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillSortConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MatcherUtil;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 加载单据选择字段
 *
 */
public class BillSelectFieldLoadAction extends AbstractWriteOffAction {

    /**
     * Steps run in a fixed order because the record mapping loop only extends entities that
     * earlier steps already put in the map.
     */
    @Override
    protected void doAction() {
        WriteOffConfigManager configManager = getConfigManager();
        // 各单据需要查询的字段Map<单据实体标识,Set<字段标识>>
        Map<String, Set<String>> entityConfigedFields = new HashMap<>(16);
        // 核销类型配置
        List<WriteOffTypeConfig> allWriteOffTypeConfigs = configManager.getAllWriteOffTypeConfigs();
        for (WriteOffTypeConfig typeConfig : allWriteOffTypeConfigs) {
            // 核销单据配置
            List<WriteOffBillConfig> billConfigs = typeConfig.getBillConfigs();
            for (WriteOffBillConfig billConfig : billConfigs) {
                String billType = billConfig.getBillType();
                // The set returned for the bill type is added to in place, so anything added to it
                // ends up in entityConfigedFields.
                Set<String> needFields = MapUtils.mapGetSetValue(entityConfigedFields, billType);
                needFields.addAll(addFixFields(billType));
                // The write-off calculation id field is requested only when the bill config has a
                // write-off column config.
                if (billConfig.getWriteOffColumnConfig() != null) {
                    needFields.add(billConfig.getWfCalcFieldIdName());
                }
                String wholeFieldKey = billConfig.getWholeFieldKey();
                if (StringUtils.isNotEmpty(wholeFieldKey)) {
                    needFields.add(wholeFieldKey);
                }
                // Configured field paths are normalised against the bill type by CommonUtils
                // before they are merged.
                Set<String> fields = CommonUtils.wfTypeQfiterFieldPathDeal(billType, billConfig.getFieldList());
                needFields.addAll(fields);

                // 核销列计算类所需字段
                List<WriteOffColumnConfig> columnConfigs = billConfig.getWriteOffColumnConfigs();
                for (WriteOffColumnConfig columnConfig : columnConfigs) {
                    // Each column's main-field calculation plugin declares the bill fields it
                    // reads, and those fields must be loaded for the plugin to compute its value.
                    IWriteOffMainFieldCalPlugin fieldCalClass = columnConfig.mainFieldCalClass();
                    List<String> calNeedFields = fieldCalClass.calNeedFields();
                    needFields.addAll(calNeedFields);
                }
            }
            // Write-back rules may name a source bill type that is not among this type's bill
            // configs; that entity then gains an entry holding only the source column.
            WriteBackConfig writeBackConfigById = configManager.getWriteBackConfigById(typeConfig.getId());
            if (writeBackConfigById != null) {
                List<WriteBackRuleConfig> backRuleConfigs = writeBackConfigById.getBackRuleConfigs();
                for (WriteBackRuleConfig writeBackRuleConfig : backRuleConfigs) {
                    String sourceBillType = writeBackRuleConfig.getSourceBillType();
                    String recordColumn = writeBackRuleConfig.getSourceColumn();
                    MapUtils.mapGetSetValue(entityConfigedFields, sourceBillType).add(recordColumn);
                }
            }
        }

        //加上插件扩展所需单据字段
        Map<String, Set<String>> prePareFieldMap = WfPluginExtFactory.getPrePareFieldMap(allWriteOffTypeConfigs);
        // Fields that extension plugins prepare for these write-off types are merged into the same
        // per-entity map.
        MapUtils.addSet(entityConfigedFields, prePareFieldMap);

        // 生单配置
        Collection<RecordMappingConfig> allConfig = configManager.getAllConfig();
        for (RecordMappingConfig mappingConfig : allConfig) {
            String srcEntity = mappingConfig.getSrcEntity();
            // Source entities not collected by the steps above are skipped, so a mapping never
            // adds an entity of its own. Entities first added by the sort, match or workflow steps
            // below get no mapping fields.
            Set<String> needFields = entityConfigedFields.get(srcEntity);
            if (needFields == null) {
                continue;
            }
            List<RecordColumnConfig> recordColumnConfigs = mappingConfig.getRecordColumnConfigs();
            for (RecordColumnConfig columnConifg : recordColumnConfigs) {
                // A select value of "0" is a direct field mapping, so its source column is loaded
                // as is.
                if ("0".equals(columnConifg.getSelectValue())) { // 字段映射
                    needFields.add(columnConifg.getSourceColumn());
                } else if ("curdata".equals(columnConifg.getExpression())) { // 无需取单据字段
                    continue;
                } else { // 公式参数字段
                    // Any other column is a formula, and the fields named in its function
                    // parameters are loaded.
                    Set<String> fields = CommonUtils.wfTypeQfiterFieldPathDeal(srcEntity, columnConifg.getFunctionParam());
                    needFields.addAll(fields);
                }
            }
        }
        List<SchemeConfig> allSchemeConfigs = configManager.getAllSchemeConfigs();
        for (SchemeConfig schemeConfig : allSchemeConfigs) {
            List<BillSortConfig> billSortConfigs = schemeConfig.getBillSortConfigs();
            for (BillSortConfig billSortConfig : billSortConfigs) {
                String sortBillEntity = billSortConfig.getSortBillEntity();
                String fieldNo = billSortConfig.getFieldNo();
                // Sort fields are loaded for the entity that a scheme sorts by, so bills can be
                // ordered on them.
                MapUtils.mapGetSetValue(entityConfigedFields, sortBillEntity).add(fieldNo);
            }

            // The match rule is looked up by both the scheme id and its write-off type id, and a
            // scheme without one adds nothing here.
            MatchRuleConfig matchRuleConfig = configManager.getMatchRuleConfigBySchemeId(schemeConfig.getId(), schemeConfig.getWriteOffTypeId());
            if (matchRuleConfig != null) {
                List<MatchRelationConfig> relationConfigs = matchRuleConfig.getRelationConfigs();
                for (MatchRelationConfig matchRelationConfig : relationConfigs) {
                    Set<String> srcEntityField = MapUtils.mapGetSetValue(entityConfigedFields, matchRelationConfig.getSrcBillType());
                    Set<String> tgtEntityField = MapUtils.mapGetSetValue(entityConfigedFields, matchRelationConfig.getTargetBillType());
                    List<MatchConditionConfig> matchConfigs = matchRelationConfig.getMatchConditionConfigs();
                    for (MatchConditionConfig config : matchConfigs) {
                        // A side whose property type is null contributes no field, because its key
                        // cannot be resolved on that bill.
                        IDataEntityProperty srcPropType = config.getSrcPropType();
                        if (srcPropType != null) {
                            String srcBillFieldKey = config.getSrcBillFieldKey();
                            srcEntityField.add(srcBillFieldKey);
                            // For properties that match on master id, the ".masterid" sub-path is
                            // loaded as well; for example, key "material" also yields
                            // "material.masterid".
                            if (MatcherUtil.isUseMasterid(srcPropType)) {
                                srcEntityField.add(srcBillFieldKey + ".masterid");
                            }
                        }
                        IDataEntityProperty tgtPropType = config.getTgtPropType();
                        if (tgtPropType != null) {
                            String targetBillFieldKey = config.getTargetBillFieldKey();
                            tgtEntityField.add(targetBillFieldKey);
                            if (MatcherUtil.isUseMasterid(tgtPropType)) {
                                tgtEntityField.add(targetBillFieldKey + ".masterid");
                            }
                        }
                    }
                }
            }
        }
        // Each workflow bill operation's field list is resolved against its bill type and added
        // like the bill config field lists.
        List<WorkflowSchemeConfig> allWorkflowScheme = getConfigManager().getAllWorkflowScheme();
        for (WorkflowSchemeConfig wfSchemeConfig : allWorkflowScheme) {
            List<WorkflowBillOperateConfig> operateConfigs = wfSchemeConfig.getOperateConfigs();
            for (WorkflowBillOperateConfig opConfig : operateConfigs) {
                String billType = opConfig.getBillType();
                Set<String> needFields = MapUtils.mapGetSetValue(entityConfigedFields, billType);
                Set<String> fields = CommonUtils.wfTypeQfiterFieldPathDeal(billType, opConfig.getFieldList());
                needFields.addAll(fields);
            }
        }
        // One query covers every collected entity. Each result row holds one entry line, so an
        // entity with several configured fields returns several rows.
        DynamicObjectCollection billFieldInfos = QueryServiceHelper.query("msmod_loadbillfield",
                "billentity, entryentity.fieldkey,entryentity.reffield",
                new QFilter("billentity", "in", entityConfigedFields.keySet()).toArray());
        for (DynamicObject fieldConfig : billFieldInfos) {
            String billEntity = fieldConfig.getString("billentity");
            String fieldKey = fieldConfig.getString("entryentity.fieldkey");
            // This step only adds fields to entities that are already in the map, because the
            // query filter is built from the existing keys.
            Set<String> configFields = MapUtils.mapGetSetValue(entityConfigedFields, billEntity);
            configFields.add(fieldKey);
            String reffield = fieldConfig.getString("entryentity.reffield");
            if (StringUtils.isNotEmpty(reffield)) {
                // Reference fields are comma-separated and become sub-paths of the field key; for
                // example, fieldkey "customer" with reffield "name,number" adds "customer.name"
                // and "customer.number". Parts are not trimmed.
                String[] reffields = reffield.split(",");
                for (String field : reffields) {
                    configFields.add(fieldKey + "." + field);
                }
            }
        }
        // The finished map is written as full field keys into the context's manager, which later
        // loading steps read.
        BillFieldInfoManager billFieldInfo = getExecuteContext().getBillFieldInfo();
        for (Map.Entry<String, Set<String>> entityConfigField : entityConfigedFields.entrySet()) {
            String entity = entityConfigField.getKey();
            Set<String> fields = entityConfigField.getValue();
            for (String field : fields) {
                billFieldInfo.addFullFieldKey(entity, field);
            }
        }
    }

    /**
     * Returns the keys that every bill type needs whatever its configuration: "id" and "billno",
     * plus "org" when the bill has a header-level org field.
     */
    private Set<String> addFixFields(String billEntity) {
        Set<String> fileds = new HashSet<>(16);
        // 加入固定字段
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billEntity);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        IDataEntityProperty orgPro = allFields.get("org");
        // Only an org whose parent is the BillEntityType counts, so an org field that sits on an
        // entry entity is not added here.
        if (orgPro != null && orgPro.getParent() != null && orgPro.getParent() instanceof BillEntityType) {
            fileds.add("org");
        }
        fileds.add("id");
        fileds.add("billno");
        return fileds;
    }
}
