/*
 * For outsourcing purchase inbound write-off groups, finds material requisition out bills from the
 * same settlement org and supplier whose entries carry the order's sub-materials within a
 * book-date window. batchSetMatchFilter treats each group on its own. getMinBookDate gives the
 * upper end of the window, the first object supplies org and supplier, and the orders named by
 * mainbillid/mainbillentryid supply material ids from sctm_scpo. A requisition query then yields
 * the bill and entry ids set as the group's filter. A group with no materials or no requisitions
 * is marked not matched instead.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 委外采购匹配规则：按供应商和到货/入库日期匹配
 *
 */
public class PurOmSupplierMatchPlugin implements IMatchPlugin {

    private static final Log logger = LogFactory.getLog(PurOmSupplierMatchPlugin.class);


    /**
     * 获取插件维度
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OS_PURIN);
    }

    @Override
    public Set<Long> getMachRuleIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.PPGZ_PUR_OMSUPPLILER);
    }

    /**
     * 构造过滤条件
     * 执行模式选择为批量时，可以覆盖该方法
     */
    @Override
    public void batchSetMatchFilter(String srcAlias, List<WriteOffGroupArgs> mainWfObjs) {
        for (WriteOffGroupArgs mainWfGroup : mainWfObjs) {
            List<WriteOffObjectBase> wfObjBases = mainWfGroup.getObjects();
            // An empty group gets neither a filter nor a not-match mark.
            if (wfObjBases.isEmpty()) {
                continue;
            }

            Date minBookDate = getMinBookDate(wfObjBases);
            // Org and supplier come from the first object only and are applied to the whole group.
            DynamicObject topWfObj = wfObjBases.get(0).getWriteOffObject();
            Long orgId = topWfObj.getLong("entrysettleorg");
            Long supplierId = topWfObj.getLong("supplier");
            Set<Long> orderIds = new HashSet<>(16);
            Set<Long> orderEntryIds = new HashSet<>(16);
            for (WriteOffObjectBase wfObjBase : wfObjBases) {
                DynamicObject wfObj = wfObjBase.getWriteOffObject();
                orderIds.add((Long) wfObj.get("mainbillid"));
                orderEntryIds.add((Long) wfObj.get("mainbillentryid"));
            }
            // 查询订单上的物料
            QFilter orderBillQ = new QFilter("id", QCP.in, orderIds);
            orderBillQ.and("billentry.id", QCP.in, orderEntryIds);
            // Material ids are the submaterial values on the matching order entries, merged across
            // every order in the group.
            DataSet orderDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sctm_scpo",
                    "billentry.billentry_sub.submaterial as matid,org", orderBillQ.toArray(), null);
            Set<Long> matIDs = new HashSet<>(16);
            for (Row row : orderDs) {
                matIDs.add(row.getLong("matid"));
            }
            if (matIDs.isEmpty()) {
                mainWfGroup.setNotMatch("im_osmaterialreqoutbill");
                logger.info("PurOmSupplierMatchPlugin:未获取到订单信息,supplierid" + supplierId);
                continue;
            }
            QFilter reqBillQ = new QFilter("settleorg", QCP.equals, orgId);
            reqBillQ.and("supplier", QCP.equals, supplierId);
            // Only requisition entries with billstatus 'C', one of the order materials and a
            // positive unverified outsourcing quantity stay candidates.
            reqBillQ.and("billstatus", QCP.equals, 'C');
            reqBillQ.and("billentry.material", QCP.in, matIDs);
            reqBillQ.and("billentry.osunverifyqty", QCP.large_than, BigDecimal.ZERO);
            // 领料单日期范围默认365天，可由参数supwfdayrange配置
            Calendar bookDateRangeCalendar = Calendar.getInstance();
            bookDateRangeCalendar.setTime(minBookDate);
            int dateRange = 365;
            // The day range comes from the im_invdbparam row with key supwfdayrange and org 0; a
            // missing row or empty value keeps 365, and a non-numeric value makes Integer.parseInt
            // throw.
            QFilter qFilter = new QFilter("key", QCP.equals, "supwfdayrange");
            qFilter.and("org", QCP.equals, 0L);
            DynamicObject paramObj = QueryServiceHelper.queryOne("im_invdbparam", "value", qFilter.toArray());
            if (paramObj != null) {
                String paramValue = paramObj.getString("value");
                if (!StringUtils.isEmpty(paramValue)) {
                    dateRange = Integer.parseInt(paramValue);
                }
            }
            // The window is (upper end minus range days, upper end]; with an upper end of the 30th
            // at 23:59:59 and a range of 365, book dates after that clock time 365 days earlier,
            // up to and including the upper end, pass.
            bookDateRangeCalendar.add(Calendar.DAY_OF_YEAR, -dateRange);
            reqBillQ.and("bookdate", QCP.large_than, bookDateRangeCalendar.getTime());
            reqBillQ.and("bookdate", QCP.less_equals, minBookDate);
            DataSet reqBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_osmaterialreqoutbill", "id,billentry.id as entryid,billentry.material as matid", reqBillQ.toArray(), null);
            Set<Long> reqBillIds = new HashSet<>(16);
            Set<Long> reqBillEntryIds = new HashSet<>(16);
            for (Row row : reqBillDs) {
                reqBillIds.add(row.getLong("id"));
                reqBillEntryIds.add(row.getLong("entryid"));
            }
            if (reqBillIds.isEmpty()) {
                mainWfGroup.setNotMatch("im_osmaterialreqoutbill");
                logger.info("PurOmSupplierMatchPlugin:未获取到领料单,supplierid" + supplierId);
                continue;
            }
            QFilter targetFilter = new QFilter("id", QCP.in, reqBillIds);
            targetFilter.and("billentry.id", QCP.in, reqBillEntryIds);
            // The filter lists requisition bills and entries separately by id and covers every
            // entry the query returned.
            mainWfGroup.setFilter("im_osmaterialreqoutbill", targetFilter);
        }
    }

    /**
     * Returns the earliest bookdate in the group moved to the end of its month; if no date was
     * found it uses the current time, also moved to month end.
     */
    private Date getMinBookDate(List<WriteOffObjectBase> wfObjBases) {
        Date minBookDate = null;
        for (WriteOffObjectBase wfObjBase : wfObjBases) {
            DynamicObject writeOffObject = wfObjBase.getWriteOffObject();
            Date bookDate = writeOffObject.getDate("bookdate");
            if (minBookDate == null || bookDate.before(minBookDate)) {
                minBookDate = bookDate;
            }
        }
        minBookDate = minBookDate == null ? TimeServiceHelper.now() : minBookDate;
        // 取当月最后一天，按自然月筛选领料单
        minBookDate = getThisMonthEndDay(minBookDate);
        return minBookDate;
    }


    /**
     * 日期赋值到当月最大天
     */
    public static Date getThisMonthEndDay(Date minBookDate) {
        // Uses the month's actual last day (28, 29, 30 or 31 as the calendar gives it) and then
        // sets 23:59:59, so the whole last day falls inside a less-or-equal bound.
        Calendar ca = Calendar.getInstance();
        ca.setTime(minBookDate);
        ca.set(Calendar.DAY_OF_MONTH, ca.getActualMaximum(Calendar.DAY_OF_MONTH));
        ca.set(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        return ca.getTime();
    }


}
