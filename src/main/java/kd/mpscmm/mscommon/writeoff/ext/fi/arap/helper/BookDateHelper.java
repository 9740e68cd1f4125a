/*
 * Sets the verify date on AR or AP verification records from their creation time, held inside the
 * organization's current accounting period. One query first loads the current period of every
 * referenced organization that has finished initialization. The records are then walked and
 * verifydate is written on each one in place.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核销记录的核销日期（会计期间）处理
 */
public class BookDateHelper {

    /**
     * 设置核销记录的核销日期：取核销记录的创建时间，创建时间不在组织当前期间内时取当前期间的起始日期；
     * 组织未完成初始化时直接取创建时间
     * @param records 核销记录
     * @param isAr true-按应收初始化(ar_init)取当前期间，false-按应付初始化(ap_init)
     */
    public static void setVerifyDate(List<DynamicObject> records, boolean isAr) {
        if (records == null || records.isEmpty()) {
            return;
        }
        // A single lookup for all orgs avoids one query per record. Orgs whose initialization is
        // not finished are absent from the map, so their records keep the creation time.
        Map<Long, DynamicObject> orgInitMap = loadOrgInit(records, isAr);
        for (DynamicObject record : records) {
            Date createTime = record.getDate("createtime");
            DynamicObject org = record.getDynamicObject("org");
            DynamicObject initObj = org == null ? null : orgInitMap.get(org.getLong("id"));
            Date verifyDate = createTime;
            if (initObj != null && createTime != null) {
                Date startDate = initObj.getDate("curperiod.begindate");
                Date endDate = initObj.getDate("curperiod.enddate");
                // A time on either side of the period falls to the period's begin date. For
                // example, a record created after the current period ends is still dated to that
                // period's first day.
                if ((startDate != null && createTime.before(startDate)) || (endDate != null && createTime.after(endDate))) {
                    verifyDate = startDate;
                }
            }
            record.set("verifydate", verifyDate);
        }
    }

    /**
     * 查询已完成初始化组织的当前期间
     */
    private static Map<Long, DynamicObject> loadOrgInit(List<DynamicObject> records, boolean isAr) {
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject record : records) {
            DynamicObject org = record.getDynamicObject("org");
            if (org != null) {
                orgIds.add(org.getLong("id"));
            }
        }
        Map<Long, DynamicObject> orgInitMap = new HashMap<>(orgIds.size());
        if (orgIds.isEmpty()) {
            return orgInitMap;
        }
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("isfinishinit", "=", Boolean.TRUE);
        DynamicObjectCollection initObjs = QueryServiceHelper.query(isAr ? "ar_init" : "ap_init",
                "org,curperiod.begindate,curperiod.enddate", filter.toArray());
        for (DynamicObject initObj : initObjs) {
            // Keyed by the org id read from the query row; if several init rows share an org, the
            // last one read wins.
            orgInitMap.put(initObj.getLong("org"), initObj);
        }
        return orgInitMap;
    }
}
