/*
 * Adds extra bills to the write-off flow for one write-off type. From the bills already gathered,
 * it collects their order and order-entry ids, then queries other bills of the same entity on
 * those orders whose entries still have unverified base quantity above zero. It returns a filter
 * on the bills and entries found, or a filter that matches nothing.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 委外采购入库登记新增单据过滤
 */
public class PurOmFlowBillExtPlugin implements IWriteOffPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Binds this plugin to the single type id held by that constant.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OS_PURIN);
    }

    @Override
    public QFilter extendFlowBillObjFilter(String entity, DynamicObjectCollection billObjs) {
        if (!entity.equals("im_osmaterialreqoutbill")) {
            // Any other entity gets an always-false filter, so no bills are added.
            return QFilter.of("1 != 1");
        }
        Set<Long> orderBillIds = new HashSet<>(16);
        Set<Long> orderBillEntryIds = new HashSet<>(16);
        Set<Long> reqBillIds = new HashSet<>(16);
        for (DynamicObject billObj : billObjs) {
            reqBillIds.add(billObj.getLong("id"));
            orderBillIds.add(billObj.getLong("mainbillid"));
            orderBillEntryIds.add(billObj.getLong("mainbillentryid"));
        }
        // Excludes the bills passed in, so only additional bills are found.
        QFilter q = new QFilter("id", "not in", reqBillIds);
        q.and("billentry.mainbillid", "in", orderBillIds);
        q.and("billentry.mainbillentryid", "in", orderBillEntryIds);
        q.and("billentry.osunverifybaseqty", ">", BigDecimal.ZERO);
        DataSet reqBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "id,billentry.id as entryid", q.toArray(), null);
        // The set is reused to hold the bill ids returned by the query.
        reqBillIds.clear();
        Set<Long> reqBillEntryIds = new HashSet<>(16);
        try {
            for (Row row : reqBillDs) {
                reqBillIds.add(row.getLong("id"));
                reqBillEntryIds.add(row.getLong("entryid"));
            }
        } finally {
            // Closing in finally releases the DataSet even if reading a row fails.
            reqBillDs.close();
        }
        if (reqBillIds.isEmpty()) {
            // No matching bill means nothing to add.
            return QFilter.of("1 != 1");
        }
        QFilter billQ = new QFilter("id", "in", reqBillIds);
        billQ.and("billentry.id", "in", reqBillEntryIds);
        return billQ;
    }

}
