/*
 * Builds database filters for write-off matching from configured match conditions and the source
 * dimension values held in a DataTable, and treats material, supplier and customer basic data by
 * their master ID. buildQueryFilter walks the conditions in order and calls specialFieldDeal to
 * rewrite a target key to its master ID path. It calls isUseMasterid to decide whether an extra
 * match on 0 is added when empty values are allowed to match. getDynamicOjbectId applies the same
 * master ID rule to a loaded object. The result is one filter per handled comparison, or a single
 * empty filter when a condition cannot match.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.sort.CommonComparator;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.DataTable;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;

/**
 * 核销通用匹配工具类
 */
public class MatcherUtil {

    /**
     * Shared logger; buildQueryFilter writes to it when it stops early on all-empty values.
     */
    public static final Log log = LogFactory.getLog(MatcherUtil.class);

    /**
     * 特殊字段处理
     * @param property 目标字段属性
     * @return 物料、供应商、客户类基础资料返回附带.masterid的字段，其它返回null
     */
    public static String specialFieldDeal(IDataEntityProperty property){
        //物料、往来单位类基础资料字段，目标字段自动附带上.masterid
        if (property instanceof BasedataProp){
            // The property's own name becomes the prefix of the returned path, so a field named
            // material yields "material.masterid".
            String name = property.getName();
            IDataEntityType complexType = ((BasedataProp) property).getComplexType();
            String bdType = complexType.getName();
            // The six material, supplier and customer types are mapped to a master ID path; any
            // other basic data type falls through and the method returns null.
            switch (bdType){
                case "bd_materialinventoryinfo":
                case "bd_materialpurchaseinfo":
                case "bd_materialsalinfo":
                case "bd_material":
                case "bd_supplier":
                case "bd_customer":{
                    return name+".masterid";
                }
            }
        }
        return null;
    }

    /**
     * Uses the same six basic data types as specialFieldDeal, but only answers yes or no; anything
     * that is not a BasedataProp returns false.
     */
    public static boolean isUseMasterid(IDataEntityProperty property) {
        boolean isUseMasterid = false;
        if (property instanceof BasedataProp){
            IDataEntityType complexType = ((BasedataProp) property).getComplexType();
            String bdType = complexType.getName();
            switch (bdType) {
                case "bd_material": // 物料
                case "bd_materialinventoryinfo": // 物料-库存信息
                case "bd_materialpurchaseinfo": // 物料-采购信息
                case "bd_materialsalinfo": // 物料-销售信息
                case "bd_supplier": // 供应商
                case "bd_customer": // 客户
                    isUseMasterid = true;
                    break;
                default:
                    // 其它基础资料不处理
                    break;
            }
        }
        return isUseMasterid;
    }

    /**
     * For the six master-ID types the id comes from the object referenced by "masterid", otherwise
     * from the object's own "id"; the initial 0L is overwritten on every path.
     */
    public static Long getDynamicOjbectId(DynamicObject obj) {
        Long id = 0L;
        String bdType = obj.getDataEntityType().getName();
        switch (bdType) {
            case "bd_material": // 物料
            case "bd_materialinventoryinfo": // 物料-库存信息
            case "bd_materialpurchaseinfo": // 物料-采购信息
            case "bd_materialsalinfo": // 物料-销售信息
            case "bd_supplier": // 供应商
            case "bd_customer": // 客户
                id = obj.getDynamicObject("masterid").getLong("id");
                break;
            default:
                id = obj.getLong("id");
                break;
        }
        return id;
    }

    /**
     * 根据规则构建数据库过滤条件
     *
     * @param matchConditionConfigs 对照条件配置
     * @param dataTable             对照条件值
     * @param wfMainFieldId         核销主字段
     * @return 过滤条件
     */
    public static List<QFilter> buildQueryFilter(List<MatchConditionConfig> matchConditionConfigs, DataTable dataTable, String wfMainFieldId) {
        List<QFilter> demosBillFilters = new ArrayList<>(16);
        for (MatchConditionConfig matchColumnConfig : matchConditionConfigs) {
            String srcBillFieldKey = matchColumnConfig.getSrcBillFieldKey();
            // This list is extended and sorted in place by the branches below.
            List<Object> dimValues = dataTable.getDimValues(srcBillFieldKey);

            String comparison = matchColumnConfig.getComparison();
            // Returning here replaces any filters already built for earlier conditions with the
            // single empty filter.
            if (!matchColumnConfig.getEmptyEqual() && matchColumnConfig.checkAllEmptyValues(dimValues)) { // 所有值都是空值，且空值不开启相等的情况，直接不查找
                log.info("核销批量获取匹配数据时【" + matchColumnConfig.getSrcBillFieldName() + "】未开启空值匹配，且值全部为空。");
                return Collections.singletonList(CommonHelper.getEmptyFilter());
            }

            String targetBillFieldKey = matchColumnConfig.getTargetBillFieldKey();
            //需要处理基础资料、客户、供应商特殊处理
            //基础资料（物料、辅助资料-物料、物料-基本资料）
            String specialField = specialFieldDeal(matchColumnConfig.getTgtPropType());
            // Only a dotted key is rewritten: "billentry.material" with property name material
            // becomes "billentry.material.masterid"; a key with no dot is kept as it is.
            if (specialField != null){
                String[] split = targetBillFieldKey.split("\\.");
                if (split.length>1){
                    targetBillFieldKey = split[0] + "." + specialField;
                }
            }
            // Any comparison not listed adds no filter, so that condition does not restrict the
            // query.
            switch (comparison) {
                case "=":
                    QFilter filter = null;
                    // 是空值且空值开启了满足要求时
                    if (matchColumnConfig.getEmptyEqual() && matchColumnConfig.checkEmptyValues(dimValues)) {
                        dimValues.addAll(matchColumnConfig.getEmptyValue());
                        filter = new QFilter(targetBillFieldKey, "in", new HashSet<>(dimValues));
                        // The extra match on 0 uses the original target key, not the master ID
                        // path. If the only value left is 0L, the "in" filter is replaced by a
                        // plain "= 0" filter instead of being widened with an or.
                        if (isUseMasterid(matchColumnConfig.getSrcPropType())) { // 如果使用对应基础资料主数据ID进行匹配时
                            // 如果目标单据聚合只有0会带上索引过来
                            if (dimValues.size() == 1 && dimValues.contains(0L)) {
                                filter = new QFilter(matchColumnConfig.getTargetBillFieldKey(), "=", 0L);
                            } else {
                                filter.or(matchColumnConfig.getTargetBillFieldKey(), "=", 0L);
                            }
                        }
                    } else {//不是空值或者不是空值并且空值未开启满足要求时
                        filter = new QFilter(targetBillFieldKey, "in", new HashSet<>(dimValues));
                    }
                    demosBillFilters.add(filter);
                    break;
                case ">=":
                case ">":
                    // After sorting, the smallest value is the bound: values 7, 3, 5 sort to 3, 5,
                    // 7 and give field >= 3. An empty list makes get(0) throw.
                    dimValues.sort(CommonComparator.getInstance());
                    demosBillFilters.add(new QFilter(targetBillFieldKey, comparison, dimValues.get(0)));
                    break;
                case "<=":
                case "<":
                    dimValues.sort(CommonComparator.getInstance());
                    // Mirror of the case above: the largest value is the bound, so 7, 3, 5 gives
                    // field <= 7.
                    demosBillFilters.add(new QFilter(targetBillFieldKey, comparison, dimValues.get(dimValues.size() - 1)));
                    break;
                case "!=":
                    // With two or more values no "!=" filter is added, so the condition is dropped
                    // rather than combined.
                    if (dimValues.size() == 1){ // 如果不等于只有一个值
                        demosBillFilters.add(new QFilter(targetBillFieldKey, "!=",  dimValues.get(0)));
                    }
                    break;
                default:
                    break;
            }
        }
        return demosBillFilters;
    }
}
