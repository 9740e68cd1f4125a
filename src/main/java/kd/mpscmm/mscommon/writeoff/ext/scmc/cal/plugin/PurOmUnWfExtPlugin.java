/*
 * Builds the SQL that gives back requisition write-off quantities when outsourcing purchase
 * inbound write-off records are undone. buildBackSql first gathers the ids of record entries whose
 * bill type is not im_ospurinbill. It then sums their diffqty and diffbaseqty from
 * cal_omwfadjustrecord per record entry and makes one parameter row for each such entry that has a
 * difference, aimed at the requisition entry in billentryid. The result maps the key scm to the
 * update statement and its parameter rows, and it is empty when any stage finds nothing.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 委外采购逆向过账对账逻辑
 *
 */
public class PurOmUnWfExtPlugin implements IUnWriteOffPlugin {

    /**
     * The statement takes the given qty and base qty off the verified columns and adds them to the
     * unverified columns of the entry with that fentryid, so each pair moves by the same amount.
     */
    private static final String REWRITE_REQBILL_SQL =
            "update t_im_osmreqoutbillentry_r set fosverifyqty = fosverifyqty - ?, fosverifybaseqty = fosverifybaseqty - ?,"
                    + "fosunverifyqty = fosunverifyqty + ?,fosunverifybaseqty = fosunverifybaseqty + ? where fentryid = ?";

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OS_PURIN);
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        Map<String, Map<String, List<Object[]>>> backSqlMap = new HashMap<>(16);
        // 收集回写信息
        Set<Long> recordEntryIds = new HashSet<>(16);
        for (DynamicObject record : records) {
            // 收集非委外采购入库单的核销记录分录
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                String billType = entry.getDynamicObject("billtype").getString("number");
                if ("im_ospurinbill".equals(billType)) {
                    continue;
                }
                recordEntryIds.add(entry.getLong("id"));
            }
        }
        if (recordEntryIds.isEmpty()) {
            return backSqlMap;
        }
        // 获取核销记录差异信息
        DataSet adjustRecordDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_omwfadjustrecord",
                "entryentity.recordentryid as recordentryid,entryentity.diffbaseqty as diffbaseqty,entryentity.diffqty as diffqty",
                new QFilter("entryentity.recordentryid", QCP.in, recordEntryIds).toArray(), null);
        // Grouping adds up several adjustment rows of one record entry, so diffqty 3 and 2 give 5
        // and the update moves 5 from verified to unverified.
        adjustRecordDs = adjustRecordDs.groupBy(new String[]{"recordentryid"}).sum("diffbaseqty").sum("diffqty").finish();
        Map<Long, BigDecimal> diffBaseQtyMap = new HashMap<>(16);
        Map<Long, BigDecimal> diffQtyMap = new HashMap<>(16);
        for (Row row : adjustRecordDs) {
            Long recordEntryId = row.getLong("recordentryid");
            diffBaseQtyMap.put(recordEntryId, row.getBigDecimal("diffbaseqty"));
            diffQtyMap.put(recordEntryId, row.getBigDecimal("diffqty"));
        }
        if (diffBaseQtyMap.isEmpty()) {
            return backSqlMap;
        }
        List<Object[]> reWriteParamsList = new ArrayList<>(16);
        // A second pass over the same entries pairs each with its summed differences; entries with
        // no adjustment row are left untouched.
        for (DynamicObject record : records) {
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                String billType = entry.getDynamicObject("billtype").getString("number");
                if ("im_ospurinbill".equals(billType)) {
                    continue;
                }
                Long recordEntryId = entry.getLong("id");
                BigDecimal diffBaseQty = diffBaseQtyMap.get(recordEntryId);
                BigDecimal diffQty = diffQtyMap.get(recordEntryId);
                if (diffBaseQty != null && diffQty != null) {
                    // The order matches the placeholders: diffQty, diffBaseQty, diffQty,
                    // diffBaseQty, then the requisition entry id.
                    reWriteParamsList.add(new Object[]{diffQty, diffBaseQty, diffQty, diffBaseQty, entry.getLong("billentryid")});
                }
            }
        }
        if (reWriteParamsList.isEmpty()) {
            return backSqlMap;
        }
        Map<String, List<Object[]>> reqBillSqlMap = new HashMap<>(16);
        reqBillSqlMap.put(REWRITE_REQBILL_SQL, reWriteParamsList);
        backSqlMap.put("scm", reqBillSqlMap);
        return backSqlMap;
    }
}
