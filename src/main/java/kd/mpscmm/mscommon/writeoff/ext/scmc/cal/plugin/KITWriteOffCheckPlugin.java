/*
 * Checks, before a sales write-off, that a kit parent record's child items have enough unverified
 * quantity on audited sales outbound bills. check first fills the shared ratio map from the
 * parent's sales order child entries, then sums unverified base quantity of matching outbound
 * child lines per order entry. Each sum is compared with the parent's verify quantity times that
 * entry's ratio. Records without a product type property, or that are not kit parents, pass at
 * once; a missing or short child raises a business exception. The ratio map is instance state
 * cleared on each call, so calls on one instance must not overlap.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

public class KITWriteOffCheckPlugin implements IWriteOffCheckPlugin {

    private static final Log logger = LogFactory.getLog(KITWriteOffCheckPlugin.class);

    /**
     * 订单子项与父项比例（子项数量/父项数量）
     */
    private Map<Long, BigDecimal> childRateMap = new HashMap<>(16);

    private String orderBillEntityNum = "sm_salorder";

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Limits the check to the sales write-off type.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE);
    }

    @Override
    public boolean check(DynamicObject recordBill) {

        logger.info("KITWriteOffCheckPlugin-开始check");

        // Bills whose entity type has no producttype property cannot be kit records, so they pass
        // unchecked.
        if (!recordBill.getDataEntityType().getProperties().containsKey("producttype")) {
            return true;
        }

        if (!"kitparent".equals(recordBill.getString("producttype"))) {
            logger.info("KITWriteOffCheckPlugin-非父项记录");
            return true;
        }

        Long pid = recordBill.getLong("pid");
        BigDecimal verifyBaseQty = recordBill.getBigDecimal("verifybaseqty");

        // A negative verify quantity marks a red bill; it decides which sign of unverified child
        // quantity the query below accepts.
        boolean isRedBill = verifyBaseQty.compareTo(BigDecimal.ZERO) < 0;

        // Clearing stops ratios left from a previous parent from being checked against this one.
        childRateMap.clear();

        loadOrderChildRate(pid);

        // With no child order entries for this parent, completeness cannot be judged, so the check
        // fails instead of passing.
        if (childRateMap.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("KITWriteOffCheckPlugin-根据父项ID未获取到订单子项分录,pid:%1$s",
                    "KITWriteOffCheckPlugin_1", "mpscmm-mscommon-writeoff", new Object[0]), pid));
        }

        QFilter childBillQ = new QFilter("billentry.kitproducttype", "=", "kitchild");
        // 仅业务单据审核
        childBillQ.and("billstatus", "=", "C");
        // 是否红字控制过滤
        if (isRedBill) {
            // true:"<0"
            childBillQ.and("billentry.unverifyqty", "<", BigDecimal.ZERO);
        } else {
            // false:">0"
            childBillQ.and("billentry.unverifyqty", ">", BigDecimal.ZERO);
        }
        // 原单父项过滤
        childBillQ.and("billentry.kitpid", "=", pid);

        String childSelect = "billentry.unverifybaseqty as unverifybaseqty,"
                // 映射订单字段
                + "billentry.mainbillentryid as orderentryid,"
                + "billentry.baseunit.precision as baseunitprecision";

        // Each row is an outbound child line whose mainbillentryid points back to a sales order
        // child entry, the same ids used as childRateMap keys.
        DataSet childDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_saloutbill", childSelect, childBillQ.toArray(), null);

        // Sums unverified base quantity over all outbound lines that map to the same order child
        // entry.
        childDS = childDS.groupBy(new String[]{"orderentryid", "baseunitprecision"}).sum("unverifybaseqty").finish().select("orderentryid,unverifybaseqty,baseunitprecision");

        Map<Long, BigDecimal> orderEIdAndUnWfQtyMap = new HashMap<>(16);
        Map<Long, Integer> orderEIdAndUnitPrecisionMap = new HashMap<>(16);
        for (Row childRow : childDS) {
            orderEIdAndUnWfQtyMap.put(childRow.getLong("orderentryid"), childRow.getBigDecimal("unverifybaseqty"));
            orderEIdAndUnitPrecisionMap.put(childRow.getLong("orderentryid"), childRow.getInteger("baseunitprecision"));
        }

        for (Map.Entry<Long, BigDecimal> orderEntry : childRateMap.entrySet()) {
            Long orderEntryId = orderEntry.getKey();
            BigDecimal orderEntryRate = orderEntry.getValue();

            Integer baseUnitPrescision = orderEIdAndUnitPrecisionMap.get(orderEntryId);
            // Defaults to two decimals when no outbound line exists for the entry; that entry then
            // fails the null check below.
            int unitPrescision = baseUnitPrescision == null ? 2 : baseUnitPrescision.intValue();

            // Example: verify qty 3, ratio 2.0000000000, precision 0 gives 6 child units needed; a
            // red bill's negative verify qty gives a negative need.
            BigDecimal childNeedWfQty = verifyBaseQty.multiply(orderEntryRate).setScale(unitPrescision, RoundingMode.HALF_UP);

            BigDecimal childHasWfQty = orderEIdAndUnWfQtyMap.get(orderEntryId);
            if (childHasWfQty == null) {
                logger.info("KITWriteOffCheckPlugin-订单子项分录没有业务数据，orentryid:" + orderEntryId);
                throw new KDBizException(
                        ResManager.loadKDString("套件销售核销不满足齐套条件，核销失败。", "KITWriteOffCheckPlugin_2", "mpscmm-mscommon-writeoff", new Object[0]));
            }

            // Absolute values let one comparison serve red bills too: available -5 against needed
            // -6 compares 5 with 6 and fails.
            if (childHasWfQty.abs().compareTo(childNeedWfQty.abs()) < 0) {
                logger.info("KITWriteOffCheckPlugin-剩余未核销数量:" + childHasWfQty + " < 本次需要的未核销数量:" + childNeedWfQty);
                throw new KDBizException(
                        ResManager.loadKDString("套件销售核销不满足齐套条件，核销失败。", "KITWriteOffCheckPlugin_2", "mpscmm-mscommon-writeoff", new Object[0]));
            }
        }

        // Reached only when every child order entry in the map has enough unverified quantity.
        return true;
    }

    /**
     * Fills childRateMap, keyed by sales order entry id, with kit quantity divided by parent
     * quantity. Only kit child entries of the given parent whose line type has storage-out set are
     * read.
     */
    private void loadOrderChildRate(Long pid) {
        QFilter orderBillQ = new QFilter("billentry.producttype", "=", "kitchild");
        orderBillQ.and("billentry.kitpid", "=", pid);
        orderBillQ.and("billentry.linetype.storageout", "=", "1");

        DataSet orderBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), orderBillEntityNum,
                "billentry.kitpid as pid,billentry.id as entryid,billentry.kitqty as kitqty,billentry.parentqty as parentqty", orderBillQ.toArray(), null);
        for (Row row : orderBillDS) {
            Long entryId = row.getLong("entryid");
            BigDecimal kitQty = row.getBigDecimal("kitqty");
            BigDecimal parentQty = row.getBigDecimal("parentqty");
            BigDecimal qtyRate = BigDecimal.ZERO;
            // A zero parent quantity would make divide throw; the ratio stays zero, so that child
            // needs no quantity but still must have outbound data.
            if (parentQty.compareTo(BigDecimal.ZERO) != 0) {
                // Example: kitqty 4 and parentqty 2 give 2.0000000000 child units per parent unit.
                qtyRate = kitQty.divide(parentQty, 10, RoundingMode.HALF_UP);
            }
            childRateMap.put(entryId, qtyRate);
        }
    }

}
