/*
 * Builds the match groups for a scheme-match request. For each write-off type registered by the
 * config load, it keeps the bill configs whose bill type equals the requesting entity. It then
 * queries the requested bill ids through the first such config's main entry and filters, and turns
 * the rows into write-off objects. It drops duplicates, objects with nothing left to write off,
 * completed flows and objects that fail the high condition. The objects that remain form one
 * WriteOffBillGroup for each type. That group is split once for each conditional scheme of the
 * type that has a resolvable match rule, using WriteOffGroupHelper.groupByMatchRule. Rows that
 * yield no objects are recorded in the execute info against the type.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.schematch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.AbstractBillGroupAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffBillGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.SchemeMatchReqParam;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

import org.apache.commons.collections.CollectionUtils;

/**
 * 方案匹配的流程单据分组Action
 * 分组仅依据核销类别进行
 * <p/>
 */
public class SchemeMatchGroupAction extends AbstractBillGroupAction {

    @Override
    protected boolean isSkipAction() {
        // This is the same gate as in the config load, and the cast in getBillGroup depends on it.
        IWriteOffReqParam reqParam = this.getExecuteContext().getReqParam();
        return !(reqParam instanceof SchemeMatchReqParam);
    }
    @Override
    protected List<WriteOffMatchGroup> getBillGroup() {
        WriteOffExecuteContext executeContext = this.getExecuteContext();
        SchemeMatchReqParam reqParam = (SchemeMatchReqParam) executeContext.getReqParam();
        String reqbillEntity = reqParam.getReqbillEntity();
        List<WriteOffMatchGroup> groups = new ArrayList<>(16);

        List<WriteOffTypeConfig> typeConfigs = this.getConfigManager().getAllWriteOffTypeConfigs();
        for (WriteOffTypeConfig typeConfig : typeConfigs) {
            log.info("读取类别"+typeConfig.getName()+"分组配置");
            // getBillType is called on every bill config, so each one must have a non-null bill
            // type for this filter to run.
            List<WriteOffBillConfig> bills = typeConfig.getBillConfigs().stream().filter(n -> n.getBillType().equals(reqbillEntity)).collect(Collectors.toList());
            // A type that has no bill config for the requesting entity adds nothing to the result.
            if (CollectionUtils.isEmpty(bills)) {
                // 不包括当前方案单据类型的核销类别，跳过
                continue;
            }
            List<WriteOffMatchGroup> billGroup = this.doGroup(typeConfig, bills, reqParam);
            groups.addAll(billGroup);
        }
        return groups;
    }

    /**
     * 进行分组并构建核销数据
     * @param typeConfig  核销类别
     * @param bills       单据列表
     * @param reqParam    方案匹配核销执行参数
     * @return
     */
    private List<WriteOffMatchGroup> doGroup(WriteOffTypeConfig typeConfig, List<WriteOffBillConfig> bills, FlowWriteOffReqParam reqParam) {

        // Only the first matching bill config is used, so if a type lists the requesting entity
        // more than once, the later entries do not take part.
        WriteOffBillConfig writeOffBillConfig = bills.get(0);
        if (writeOffBillConfig.isNeedGenerate()){
            // 自动生成单据不进行方案加载
            log.info("核销平台：自动生成单据不能作为主方进行核销——"+typeConfig.getName());
            return Collections.emptyList();
        }
        String mainFieldEntry = writeOffBillConfig.getMainFieldEntry();
        List<QFilter> billFilter = new ArrayList<>(16);
        // The query is limited to the ids in the request, plus whatever filters the bill config
        // defines.
        billFilter.add(new QFilter("id", "in", reqParam.getReqbillIds()));
        billFilter.addAll(writeOffBillConfig.getFilters());
        DynamicObjectCollection dataEntities = this.getExecuteContext().getBillDataSource().queryBillData(reqParam.getReqbillEntity(), mainFieldEntry,
                billFilter.toArray(new QFilter[billFilter.size()]));
        // When no row passes the filters, an empty list is returned and no execute info is
        // written.
        if (dataEntities.isEmpty()) {
            log.info("核销平台：未满足单据过滤条件—"+typeConfig.getName());
            return Collections.emptyList();
        }

        // 按照单方案类型分组
        List<WriteOffBillGroup> writeOffBillTypeGroups = this.groupBillByWriteOffType(typeConfig, writeOffBillConfig, dataEntities,reqParam.getReqbillEntity());

        // The grouping returns either no group or a single group. It returns none when every
        // object was filtered out, and then each queried row gets a not-matched entry keyed by its
        // primary key and the type id.
        if (CollectionUtils.isEmpty(writeOffBillTypeGroups)) {
            // 未匹配到任何核销类别, 写入执行情况
            for (DynamicObject dataEntity : dataEntities) {
                this.getExecuteContext().getExecuteInfo().addInfo(dataEntity.getPkValue(), typeConfig.getId(), EngineLang.writeOffTypeNotMatch(typeConfig));
            }
            return Collections.emptyList();
        }

        // 按照方案拆分
        return this.splitGroup(typeConfig, reqParam, writeOffBillTypeGroups, false);
    }

    /**
     * 按照核销类别对单据的核销对象进行分组（过滤已核销完成及不满足条件的核销对象）
     * @param typeConfig       核销类别配置
     * @param writeOffBillConfig  单据类型配置
     * @param dataEntities     单据数据集
     * @param reqbillEntity
     * @return
     */
    private List<WriteOffBillGroup> groupBillByWriteOffType(WriteOffTypeConfig typeConfig, WriteOffBillConfig writeOffBillConfig, DynamicObjectCollection dataEntities, String reqbillEntity) {
        // 核销主体对象（分录或单据）
        Set<Object> groupedObjIds = new HashSet<>(16);
        // 记录分组的单据分组
        List<WriteOffBillGroup> writeOffBillGroups = new ArrayList<>();
        // 统一构建
        List<WriteOffObject> writeOffObjects = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {
            // 组装核销主数据对象
            List<WriteOffObject> loadObjects = WriteOffGroupHelper.buildWriteOffObjects(typeConfig, writeOffBillConfig, dataEntity);
            for (WriteOffObject writeOffObject : loadObjects) {
                // The checks stop at the first one that fails, so checkHighCondtion runs only for
                // objects that are new, still have an amount to write off and belong to an
                // unfinished flow.
                if (groupedObjIds.contains(writeOffObject.getWriteOffObjectPk()) // 已存在的核销主体
                        || writeOffObject.isCurWriteOffZero() // 核销后满足停核销金额条件
                        || writeOffObject.isWfComplete()      // 流程执行完成
                        || !writeOffBillConfig.checkHighCondtion(writeOffObject)) {
                    // 不满足条件分组跳过
                    continue;
                }
                // 满足分组条件
                writeOffObjects.add(writeOffObject);
                groupedObjIds.add(writeOffObject.getWriteOffObjectPk());
            }
        }
        // All the objects that passed go into one bill group for this type and bill config, and no
        // group is created when none passed.
        if (CollectionUtils.isNotEmpty(writeOffObjects)) {
            WriteOffBillGroup writeOffGroup = new WriteOffBillGroup(typeConfig, writeOffBillConfig);
            writeOffGroup.addWriteOffObjects(writeOffObjects);
            writeOffBillGroups.add(writeOffGroup);
        }
        return writeOffBillGroups;
    }

    /**
     * 根据方案配置将核销对象拆分编辑核销分组进行拆分
     * @param typeConfig                     核销类别
     * @param reqParam                       方案核销参数
     * @param writeOffBillTypeGroups         单据类型分组
     * @param isShareAssist                  是否共享单据分组
     * @return
     */
    private List<WriteOffMatchGroup> splitGroup(WriteOffTypeConfig typeConfig, FlowWriteOffReqParam reqParam, List<WriteOffBillGroup> writeOffBillTypeGroups, boolean isShareAssist) {

        // The scheme-by-type map is rebuilt from every registered scheme config on each call, one
        // call for each write-off type.
        List<SchemeConfig> allSchemeConfigs = this.getConfigManager().getAllSchemeConfigs();

        // 梳理核销类别上的方案
        Map<Long, List<SchemeConfig>> typeToSchemeConfig = new HashMap<>(16);
        for (SchemeConfig schemeConfig : allSchemeConfigs) {
            MapUtils.mapGetListValue(typeToSchemeConfig, schemeConfig.getWriteOffTypeId()).add(schemeConfig);
        }

        List<WriteOffMatchGroup> groups = new ArrayList<>(16);
        for (WriteOffBillGroup writeOffBillTypeGroup : writeOffBillTypeGroups) {
            WriteOffBillConfig billTypeConfig = writeOffBillTypeGroup.getBillTypeConfig();
            List<WriteOffObject> typeWriteOffObjs = writeOffBillTypeGroup.getWriteOffObjects();
            List<SchemeConfig> schemeConfigs = typeToSchemeConfig.get(typeConfig.getId());
            for (SchemeConfig schemeConfig : schemeConfigs) {
                // Unconditional schemes are checked again here, even though the config load never
                // registers them.
                if (schemeConfig.isNoCondition()){
                    // 忽略无条件匹配的存在
                    continue;
                }
                // The rule is looked up by both the rule id and the type id. When no rule is
                // found, the scheme adds no group.
                MatchRuleConfig matchRuleConfig = this.getConfigManager().getMatchRuleConfigById(schemeConfig.getMatchRuleId(), typeConfig.getId());
                if (matchRuleConfig == null) {
                    continue;
                }
                // Each conditional scheme receives the whole object list of the bill group, and
                // the groups it produces are added to the result.
                List<WriteOffMatchGroup> writeOffMatchGroups = WriteOffGroupHelper.groupByMatchRule(typeConfig, billTypeConfig, schemeConfig, matchRuleConfig, typeWriteOffObjs, this.getExecuteContext().getPluginFactory());
                groups.addAll(writeOffMatchGroups);
            }
        }
        return groups;
    }
}
