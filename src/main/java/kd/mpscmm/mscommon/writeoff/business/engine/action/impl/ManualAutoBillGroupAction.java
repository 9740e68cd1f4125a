/*
 * Builds manual write-off groups for the automatic-manual path. It takes the write-off type and
 * scheme context from the request and makes one WriteOffAutoManualEntiy per non-automatic bill
 * config of that type, each carrying the conditions supplied for that bill. Each entity becomes
 * one WriteOffManualGroup with its filters and the maximum bill size. Only the first group
 * initializes the write-off object.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextManualConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffAutoManualEntiy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualAutoWfReqParam;

/**
 * description: 自动核销类型：自动的人工核销处理执行类型
 */
public class ManualAutoBillGroupAction extends AbstractManualBillGroupAction {

    @Override
    protected List<WriteOffManualGroup> getManuBillGroup() {
        WriteOffExecuteContext executeContext = getExecuteContext();
        // The same maximum is handed to setFilter for every group.
        Integer MaxHandleBillSize = getExecuteContext().getWfParam().getMaxHandleBillSize();
        ManualAutoWfReqParam reqParam = (ManualAutoWfReqParam)executeContext.getReqParam();
        // The type config must already be in the config manager; ManualConfigLoadAction registers
        // it from the same type id.
        WriteOffTypeConfig writeOffTypeConfig = getConfigManager().getWfTypeConfigById(reqParam.getWfTypeId());
        SchemeContextManualConfig schemeContextConfig = reqParam.getSchemeContextConfig();

        // 先对每个参与单据构建过滤条件
        List<WriteOffAutoManualEntiy> autoManualEntitys = buildAutoManualEntity(reqParam, writeOffTypeConfig);
        // One group is created per entity, in the same order as the non-automatic bill configs.
        List<WriteOffManualGroup> writeOffManualGroups = new ArrayList<>(autoManualEntitys.size());
        int i = 0;

        // 按参与单据进行分组
        for (WriteOffAutoManualEntiy wfAutoManualEntity : autoManualEntitys) {
            WriteOffBillConfig writeOffBillConfig = wfAutoManualEntity.getBillConfig();
            List<IWFFilter> billFilter = wfAutoManualEntity.getQFilter();
            // The scheme id and the scheme config depend only on the request and the type, so
            // every group gets the same scheme config.
            long schemeId = schemeContextConfig.getSchemeId();
            SchemeConfig schemeConfig = getConfigManager().getSchemeConfigById(schemeId, writeOffTypeConfig.getId());

            WriteOffManualGroup writeOffManualGroup = WriteOffManualGroup.build(writeOffTypeConfig, writeOffBillConfig,
                schemeConfig, executeContext.getBillDataSource());
            writeOffManualGroup.setFilter(billFilter, MaxHandleBillSize);

            // The counter is used only to pick out the first group; the single flag comes from the
            // request's scheme context.
            if (i == 0) {
                // 仅在第一个分组上初始化核销对象
                writeOffManualGroup.initWriteOffObject(schemeContextConfig.isSingle());
            }
            writeOffManualGroups.add(writeOffManualGroup);
            i++;
        }

        return writeOffManualGroups;
    }

    /**
     * 构建手动操作实体信息
     * <p>
     * 根据手工操作请求参数与核销类型配置，构建每个非自动核销单据实际对应的过滤条件
     */
    private List<WriteOffAutoManualEntiy> buildAutoManualEntity(ManualAutoWfReqParam reqParam,
        WriteOffTypeConfig writeOffTypeConfig) {
        // Conditions are keyed by each bill config's object id rendered as a string.
        Map<String, Map<String, String>> conditionsMap = reqParam.getConditionsMap();
        List<WriteOffAutoManualEntiy> autoManualList = new ArrayList<>(16);
        // Only non-automatic bill configs get an entity, so automatic bills get no group here.
        for (WriteOffBillConfig billConfig : writeOffTypeConfig.getNoAutoBillConfigs()) {
            // A bill with no entry in the conditions map is given a null condition map.
            Map<String, String> conditionMap = conditionsMap.get(String.valueOf(billConfig.getObjId()));
            autoManualList.add(new WriteOffAutoManualEntiy(billConfig, conditionMap));
        }
        return autoManualList;
    }

}
