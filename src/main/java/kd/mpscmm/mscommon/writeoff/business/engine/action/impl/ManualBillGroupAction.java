/*
 * Builds manual write-off groups from the entries the user selected, one group per main-field
 * value map in the request. buildManualEntity pairs the i-th value map with the i-th bill config
 * of the type and resolves the main field from the request's entry and main-field parameters.
 * getManuBillGroup then limits each group with an "in" filter on the keys of its map. It hands the
 * amounts to the group only for partial write-off and initializes the write-off object on the
 * first group alone. The action is skipped when no write-off type config has been loaded.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextManualConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualEntity;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.ManualWriteOffReqParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 手工单据分组动作
 */
public class ManualBillGroupAction extends AbstractManualBillGroupAction {

    public static final String WFFIELD_FORMULA = "B"; // 公式动态属性
    public static final String WFFIELD_PLUGIN = "C"; // 插件动态属性
    public static final String SPIT = "@@";

    @Override
    protected boolean isSkipAction() {
        // The parent's skip condition still applies; an empty type config list adds a second
        // reason to skip.
        return super.isSkipAction() || CollectionUtils.isEmpty(getConfigManager().getAllWriteOffTypeConfigs());
    }

    @Override
    protected List<WriteOffManualGroup> getManuBillGroup() {
        WriteOffExecuteContext executeContext = getExecuteContext();
        Integer maxHandleBillSize = executeContext.getWfParam().getMaxHandleBillSize();
        ManualWriteOffReqParam reqParam = (ManualWriteOffReqParam)executeContext.getReqParam();

        // 核销类型实例
        WriteOffTypeConfig writeOffTypeConfig = getConfigManager().getWfTypeConfigById(reqParam.getWfTypeId());
        SchemeContextManualConfig schemeContextConfig = reqParam.getSchemeContextConfig();
        // The scheme config is fetched once, outside the loop, and shared by all groups.
        SchemeConfig schemeConfig = getConfigManager().getSchemeConfigById(schemeContextConfig.getSchemeId(), writeOffTypeConfig.getId());

        List<WriteOffManualGroup> groups = new ArrayList<>(16);

        List<WriteOffManualEntity> manualEntity = buildManualEntity(reqParam, writeOffTypeConfig);
        int i = 0;
        for (WriteOffManualEntity writeOffManualEntity : manualEntity) {
            WriteOffBillConfig billConfig = writeOffManualEntity.getBillConfig();
            WriteOffManualGroup writeOffManualGroup =
                WriteOffManualGroup.build(writeOffTypeConfig, billConfig, schemeConfig, executeContext.getBillDataSource());

            // 设定过滤条件
            String billEntryIdKey = writeOffManualEntity.getMainFieldIdKey();
            String entityName = billConfig.getBillType();
            Map<Object, BigDecimal> curMainFieldValueMap = writeOffManualEntity.getCurMainFieldValueMap();

            // 在此处封装过滤条件
            writeOffManualGroup.setFilter(Collections.singletonList(
                FilterFactory.create(entityName, billEntryIdKey, "in", curMainFieldValueMap.keySet())), maxHandleBillSize);

            // 非整单核销时，将当前主字段取值填充至分组中
            if (!schemeContextConfig.isLastWhole() && !schemeContextConfig.isWhole()) {
                writeOffManualGroup.setCurMainFieldValueMap(curMainFieldValueMap);
            }

            // 仅在第一个分组上初始化核销对象
            if (i == 0) {
                writeOffManualGroup.initWriteOffObject(schemeContextConfig.isSingle());
            }

            groups.add(writeOffManualGroup);
            i++;
        }

        return groups;
    }

    /**
     * 构建手动操作实体信息
     * <p>
     * 根据手工操作请求参数与核销类型配置存储，构建每个核销对象实际对应的金额字段取值
     */
    private List<WriteOffManualEntity> buildManualEntity(ManualWriteOffReqParam reqParam,
        WriteOffTypeConfig writeOffTypeConfig) {
        // This requires that value map i belongs to bill config i. If there are more maps than
        // bill configs, List.get throws IndexOutOfBoundsException.
        List<WriteOffManualEntity> entitys = new ArrayList<>(16);
        List<Map<Object, BigDecimal>> curMainFieldValueMaps = reqParam.getCurMainFieldValueMaps();
        // The entry map is looked up with the boxed Integer index i, and the value found is used
        // as the key into the main-field map.
        Map<Object, Object> entryMap = (Map<Object, Object>)reqParam.getParams().get("entry");
        Map<String, String> mainFieldKey = (Map<String, String>)reqParam.getParams().get("entrywfmainfieldmap");

        for (int i = 0; i < curMainFieldValueMaps.size(); i++) {
            WriteOffBillConfig writeOffBillConfig = (WriteOffBillConfig)writeOffTypeConfig.getBillConfigs().get(i);
            Map<Object, BigDecimal> curMainFieldValueMap = curMainFieldValueMaps.get(i);
            WriteOffManualEntity entity = new WriteOffManualEntity(writeOffBillConfig, curMainFieldValueMap);

            // 根据主字段映射确定核销主字段
            String fieldKey = mainFieldKey.get(entryMap.get(i));
            // Without a mapping, the entity keeps whatever main field key its constructor set.
            if (fieldKey != null) {
                // String.split treats "@@" as a regex, which here matches the literal pair. A
                // value without the separator has no split[1] and throws
                // ArrayIndexOutOfBoundsException.
                String[] split = fieldKey.split(SPIT);
                String wfMainField = split[0]; // 核算金额字段
                String wfMainFieldMethod = split[1]; // 主字段取值方式

                // "A" uses the configured field directly. Formula ("B") and plugin ("C") values
                // read the bill's calculated field instead. Any other code leaves the key
                // unchanged.
                if ("A".equals(wfMainFieldMethod)) {
                    entity.setMainFieldKey(wfMainField);
                } else if (WFFIELD_FORMULA.equals(wfMainFieldMethod) || WFFIELD_PLUGIN.equals(wfMainFieldMethod)) {
                    // 公式或插件动态属性，使用核算字段标识
                    String wfCalcFieldIdName = entity.getBillConfig().getWfCalcFieldIdName();
                    entity.setMainFieldKey(wfCalcFieldIdName);
                }
            }
            entitys.add(entity);
        }

        return entitys;
    }
}
