/*
 * Decides whether the write-off plan parameter is on for an organization, either by querying the
 * inventory parameter table directly or by loading the enabled parameter records from cache and
 * then testing membership in that set. In both paths a parameter row for organization id 0 acts as
 * a wildcard that switches the plan on for every organization. getAllWFPlanType separately returns
 * a fixed set of flow bill type ids taken from constants.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeObjConst;

import org.apache.commons.lang3.ArrayUtils;

/***
 * 核销服务器端辅助类
 *
 */
public class WriteOffServerHelper {

    /***
     * 在组织级获取参数
     */
    public static boolean isWriteOffPlan(Long orgId) {

        DBRoute route = new DBRoute("scm");
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select forgid,fkey,fvalue from t_im_invdbparam where fkey = 'iswriteoffplan'");
        // Every organization's row for this key is read, not just the requested one, so the org-0
        // wildcard row can be checked as well.
        DataSet paramSet = DB.queryDataSet("WriteOffServerHelper", route, sqlBuilder);

        //将组织和参数值维护到map中
        Map<Long, String> orgAndValueMap = new HashMap<>(16);
        for (Row param : paramSet) {
            // If two rows share an organization id, the row read later overwrites the earlier
            // value in the map.
            orgAndValueMap.put(param.getLong("forgid"), param.getString("fvalue"));
        }

        // The wildcard is checked first: with rows (0,"1") and (5,"0"), a call for org 5 still
        // returns true.
        String value = orgAndValueMap.get(0L);
        // 如果组织id=0且fvalue=1，说明该参数对所有组织均启用。
        if (value != null && "1".equals(value)) {
            return true;
        }

        // 根据组织id获取fvalue
        value = orgAndValueMap.get(orgId);
        // A missing row or any value other than "1" falls through to false.
        if (value != null && "1".equals(value)) {
            return true;
        }
        return false;
    }

    /***
     * 获取所有有反写计划协同单据类型
     *
     */
    public static Set<Long> getAllWFPlanType() {
        //记录流程单据类型ID
        Set<Long> allWFPlanTypeIdSet = new HashSet<>(16);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURIN); // 采购入库单
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURIN_REDBACK);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURRECIVE_REDBACK);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_AP_REDBACK);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_PURRECIVE);  // 采购收货单
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_SALOUT); // 销售出库单
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_SALOUT_REDBACK);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_REVCFM_REDBACK);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_OMCMPLIN);
        allWFPlanTypeIdSet.add(WriteOffTypeObjConst.WFTYPE_OMCMPLIN_REDVACK);

        // A new mutable set is built on each call, so a caller can change its copy without
        // affecting other callers.
        return allWFPlanTypeIdSet;
    }

    /***
     * 获取所有启用核销反写功能的反写组织ID集合
     *
     */
    public static Set<Object> getWFPlanOrgSet(DynamicObject[] dataEntities) {
        // The entities only act as a gate: a null or empty array returns an immutable empty set,
        // and their contents are never read.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return Collections.emptySet();
        }

        //过滤启用反写计划的参数
        QFilter qFilter = new QFilter("key", "=", "iswriteoffplan");
        qFilter.and("value", "=", "1");
        // Only parameter rows whose value is "1" are loaded, with just the org field, so the
        // result holds the organizations with the plan enabled and may include 0.
        Map<Object, DynamicObject> entityMap = BusinessDataServiceHelper.loadFromCache("im_invdbparam", "org", qFilter.toArray());

        // The ids are collected as Long, so isWriteOffPlan(Set, Object) matches only when it is
        // given a Long org id; an Integer or a String with the same number is not equal and will
        // not match.
        return entityMap.values().stream()
                .map(item -> item.getLong("org.id"))
                .collect(Collectors.toSet());
    }

    /***
     * 判断本次是否启用核销反写功能
     *
     */
    public static boolean isWriteOffPlan(Set<Object> orgIdSet, Object orgId) {
        //包括所有组织
        if (orgIdSet.contains(0L))
            return true;

        //判断包含当前组织
        return orgIdSet.contains(orgId);

    }


}
