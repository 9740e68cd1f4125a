/*
 * Loads the flow write-off configuration for one request, identified by an operation key and a
 * bill entity, into the config manager. loadConfig first selects enabled scheme settings that have
 * a single scheme-bill row matching both the bill and the operation. It builds a
 * WorkflowSchemeConfig for each setting and collects the referenced scheme ids and write-off type
 * ids. It then loads the enabled schemes, the enabled type "A" write-off types with their priority
 * from the sort records, and the field mappings those types reference. When something is missing,
 * an info message is recorded against the requested bill ids instead of throwing.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 *　@Description   流程核销配置加载实现类型，负责按当前单据及操作加载核销方案、核销类型及单据字段映射等配置，
 *                 并填充到配置信息管理器中。
 */
public class FlowWriteOffLoadAction extends AbstractLoadConfigParamAction<FlowWriteOffReqParam> {

    /**
     * The order of the lookups is fixed by the data: scheme ids and type ids are known only after
     * the scheme settings are built, and mapping ids only after the type configs are built.
     */
    @Override
    protected void loadConfig() {

        // 操作key和单据标识
        String operationKey = getReqParam().getOperationKey();
        String reqBillEntity = getReqParam().getReqbillEntity();

        // 获取到所有可参与流程核销的方案设置
        List<DynamicObject> schemeSetObjList = getSchemeSetList(operationKey, reqBillEntity);

        // This is the only early return. When no setting matches, every requested bill id gets the
        // same message and nothing is added to the config manager.
        if (schemeSetObjList.isEmpty()) {
            getExecuteContext().getExecuteInfo().addInfos(getReqParam().getReqbillIds(),
                EngineLang.noMatchedWriteOffScheme());
            return; // 匹配不到核销方案
        }

        // Hash sets drop ids shared by several scheme settings, so each id appears once in the
        // later "in" filters.
        Set<Long> schemeIds = new HashSet<>(16);
        Set<Long> writeOffTypeIds = new HashSet<>(16);

        // 填充方案对应的流程配置
        for (DynamicObject schemeSets : schemeSetObjList) {
            // The operation key and bill entity are read again from the request; they are the same
            // values already held in the locals above.
            WorkflowSchemeConfig workFlowConfigs =
                WorkflowSchemeConfig.build(schemeSets, getReqParam().getOperationKey(), getReqParam().getReqbillEntity());
            getConfigManager().addWorkflowSchemeConfig(workFlowConfigs); // 填充工作流核销方案到配置信息管理器(ConfigManager)中
            // Each scheme setting contributes exactly one write-off type id, whereas it may
            // contribute many scheme ids through its operate configs.
            writeOffTypeIds.add(workFlowConfigs.getWriteOffTypeId());

            // 遍历操作结果配置，获取核销方案
            for (WorkflowBillOperateConfig wfBillOperConfig : workFlowConfigs.getOperateConfigs()) {
                for (SchemeContextConfig schemeContext : wfBillOperConfig.getSchemeContextConfigs()) {
                    schemeIds.add(schemeContext.getSchemeId());
                }
            }
        }

        // 查询核销方案: 必须启用 可以多个
        QFilter schemeFilter = new QFilter("id", "in", schemeIds).and("enable", "=", Boolean.TRUE);
        Map<Object, DynamicObject> schemeEntities =
            BusinessDataServiceHelper.loadFromCache("msmod_scheme", schemeFilter.toArray());
        // 遍历核销方案，并填充核销方案配置到管理器中
        for (DynamicObject schemeEntity : schemeEntities.values()) {
            SchemeConfig schemeConfig = SchemeConfig.build(schemeEntity);
            getConfigManager().addSchemeContextConfig(schemeConfig);
        }

        // The empty check runs after the loop and does not return, so type and mapping loading
        // still continue when no scheme is enabled.
        if (schemeEntities.isEmpty()) { // 没有启用的核销方案时记录异常信息
            getExecuteContext().getExecuteInfo().addInfos(getReqParam().getReqbillIds(),
                EngineLang.writeOffSchemeNoEnable());
        }

        // 查询所有核销参与类型
        QFilter typeFilter = new QFilter("id", "in", writeOffTypeIds).and("enable", "=", Boolean.TRUE)
            .and("writeofftype", "=", "A");
        // Types are also limited to category "A", matching the filter on the scheme settings in
        // getSchemeSetList.
        Map<Object, DynamicObject> writeOffObjs =
            BusinessDataServiceHelper.loadFromCache("msmod_writeofftype", typeFilter.toArray());

        // The priority map is built once and shared by all types in the loop below.
        Map<Long, Integer> wfTypeSortMap = getWfTypeSortMap();
        Set<Long> recordMappingIds = new HashSet<>(16);

        // 遍历核销类型，并填充核销类型配置到管理器中
        for (DynamicObject writeOffObj : writeOffObjs.values()) {
            Long wrtieOffId = DynamicObjectUtil.getPkValue(writeOffObj); // 核销类型ID
            WriteOffTypeConfig wftypeConfig = WriteOffTypeConfig.build(writeOffObj);
            recordMappingIds.addAll(wftypeConfig.getRecordMappingIdByWfType());
            // A type with no enabled sort entry for this operation and bill is missing from the
            // map, so get returns null and null is passed on as the priority.
            wftypeConfig.setPriority(wfTypeSortMap.get(wrtieOffId)); // 设置核销类型优先级
            getConfigManager().addWriteOffTypeConfig(wftypeConfig);
        }

        // Mappings carry no enable condition. Every mapping id referenced by any loaded type is
        // fetched in a single query.
        QFilter mappingFilter = new QFilter("id", "in", recordMappingIds);
        Map<Object, DynamicObject> allRecordMappingObjs =
            BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", mappingFilter.toArray());
        // 遍历单据字段映射关系，并填充单据字段映射关系配置到管理器中
        for (DynamicObject mapping : allRecordMappingObjs.values()) {
            RecordMappingConfig rmConfig = RecordMappingConfig.build(mapping);
            getConfigManager().addRecordMappingConfig(rmConfig);
        }

        // Like the scheme check, this only records a message. The scheme configs already
        // registered stay in the manager.
        if (writeOffObjs.isEmpty()) { // 没有启用的核销类型时记录异常信息
            getExecuteContext().getExecuteInfo().addInfos(getReqParam().getReqbillIds(),
                EngineLang.writeOffTypeNoEnable());
        }

    }

    /**
     * A setting is kept only when one scheme-bill row matches both the bill number and the
     * operation. For example, with rows (X, "save") and (Y, "audit"), a request for Y/save passes
     * the query filter because of the Y row, but it is dropped here because no single row matches
     * both.
     */
    private List<DynamicObject> getSchemeSetList(String operationKey, String reqbillEntity) {

        // 按核销单据查询已启用且核销类型为流程核销的方案设置
        QFilter billFilter = new QFilter("msmod_scheme_bill.writeoffbill.wfbill", "=", reqbillEntity)
            .and("enable", "=", Boolean.TRUE).and("writeofftype.writeofftype", "=", "A");
        Map<Object, DynamicObject> schemeSetObjs =
            BusinessDataServiceHelper.loadFromCache("msmod_schemeset", billFilter.toArray());

        // 在此处过滤流程核销下的核销单
        List<DynamicObject> schemeSetObjList = new ArrayList<>(8);
        for (DynamicObject schemeObj : schemeSetObjs.values()) {
            // 单据和操作须同时满足
            DynamicObjectCollection schemeBills = schemeObj.getDynamicObjectCollection("msmod_scheme_bill");
            for (DynamicObject schemeBill : schemeBills) {
                String op = schemeBill.getString("writeoffop");
                DynamicObject writeOffBill = schemeBill.getDynamicObject("writeoffbill");
                String billEntity = writeOffBill.getDynamicObject("wfbill").getString("number");
                // Operations are a comma-separated list compared exactly. "save,audit" contains
                // "audit", but "save, audit" would yield " audit" with a leading space.
                String[] ops = op.split(",");
                Set<String> opSet = new HashSet<>(Arrays.asList(ops));
                if (reqbillEntity.equals(billEntity) && opSet.contains(operationKey)) {
                    schemeSetObjList.add(schemeObj);
                    // Breaking after the first matching row keeps each setting in the list at most
                    // once.
                    break;
                }
            }
        }
        return schemeSetObjList;
    }

    /**
     * Maps write-off type id to its sequence number, taken from the enabled sort records whose
     * operation and bill equal the request exactly. Unlike the comma split above, writeoffop is
     * compared here as a single value.
     */
    private Map<Long, Integer> getWfTypeSortMap() {
        FlowWriteOffReqParam param = getReqParam();
        Map<Long, Integer> wfTypeSortMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("writeoffop", "=", param.getOperationKey());
        qFilter.and("writeoffbill", "=", param.getReqbillEntity());
        qFilter.and("enable", "=", Boolean.TRUE);
        DynamicObjectCollection query =
            QueryServiceHelper.query("msmod_writeofftype_sort", "entryentity.writeofftype,entryentity.seq",
                qFilter.toArray());
        for (DynamicObject ob : query) {
            // If several rows name the same type, the row read last overwrites the earlier
            // sequence.
            wfTypeSortMap.put(ob.getLong("entryentity.writeofftype"), ob.getInt("entryentity.seq"));
        }
        return wfTypeSortMap;
    }
}
