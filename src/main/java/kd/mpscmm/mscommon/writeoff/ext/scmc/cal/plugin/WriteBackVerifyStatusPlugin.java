/*
 * Recomputes the verify status and unverified amount of finance bills when write-off or
 * un-write-off ends. endWriteBack first checks the route and the record entity with needHandle,
 * then buildParams collects ap_finapbill, ar_finarbill and ar_revcfmbill ids from record headers
 * and entries. For each bill it sums entry quantities and amounts and picks a status. flash2DB
 * then runs one batch update per entity on the fi route. ap_finapbill stores numeric status codes,
 * while the other two store text codes.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;

/**
 * 描述：核销结束后根据财务单据分录的核销数量反写单据的核销状态和未核销金额
 */
public class WriteBackVerifyStatusPlugin implements IWfEndWriteBackPlugin, IUnWfEndWriteBackPlugin {


    private static final Log logger = LogFactory.getLog(WriteBackVerifyStatusPlugin.class);

    @Override
    public Set<String> handleDbRouteKey() {
        // Only the fi route is handled; needHandle rejects any other key.
        return Collections.singleton("fi");
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Seven write-off types whose finishing records reach this plugin.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_PUR, WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_REVCF_RED_FLUSH, WriteOffTypeIdConst.HXLB_INVOICE_RED_FLUSH, WriteOffTypeIdConst.HXLB_PURRECEIVE, WriteOffTypeIdConst.HXLB_PRODUCT_OM, WriteOffTypeIdConst.HXLB_OM_PUR);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        // Declares the header and entry bill type and bill id fields that must be loaded on both
        // record entities, because buildParams reads exactly these.
        Map<String, Set<String>> fieldMap =new HashMap<>(4);
        fieldMap.put("cal_purwfrecord", new HashSet<>(Arrays.asList("billtype", "billid","entry.e_billtype","entry.e_billid")));
        fieldMap.put("cal_salwfrecord", new HashSet<>(Arrays.asList("billtype", "billid","entry.e_billtype","entry.e_billid")));
        return fieldMap;
    }

    /**
     * 核销结束后，根据财务单据的核销数量反写核销状态
     *
     * @param DBRouteKey 数据库路由键
     * @param records    核销记录
     */
    @Override
    public void endWriteBack(String DBRouteKey, List<DynamicObject> records) {
        logger.info("endWriteBack开始");
        // Wrong route, empty input or a record entity outside msmod_mainassisttpl ends the call
        // without touching the database.
        if (!needHandle(DBRouteKey, records)) {
            return;
        }
        logger.info("endWriteBack-开始查询核销状态");
        Map<String, List<Object[]>> updateParams = buildParams(records);
        logger.info("endWriteBack-核销状态" + updateParams);
        flash2DB(updateParams);
        logger.info("endWriteBack-核销状态反写结束");
    }


    /**
     * One batch per entity in the map; an entity with no matched bills sends no statement.
     */
    private void flash2DB(Map<String, List<Object[]>> updateParams) {
        DBRoute dbRoute = new DBRoute("fi");
        for (Map.Entry<String, List<Object[]>> entry : updateParams.entrySet()) {
            String entity = entry.getKey();
            List<Object[]> params = entry.getValue();

            updateFiSql(dbRoute, entity, params);
        }
    }

    private void updateFiSql(DBRoute dbRoute, String entity, List<Object[]> params) {
        DB.executeBatch(dbRoute, getUpdateSql(entity), params);
    }

    /**
     * Any entity other than the AP and AR finance bills falls to the t_ar_revcfmbill statement;
     * buildParams only emits three entity names, so that branch serves ar_revcfmbill, whose amount
     * column is funverifyamt.
     */
    private String getUpdateSql(String entity) {
        if ("ap_finapbill".equals(entity)) {
            return "update t_ap_finapbill set fverifystatus = ?,funverifyamount = ? where fid = ?";
        } else if ("ar_finarbill".equals(entity)) {
            return "update t_ar_finarbill set fverifystatus = ?,funverifyamount = ? where fid = ?";
        } else {
            return "update t_ar_revcfmbill set fverifystatus = ?,funverifyamt = ? where fid = ?";
        }
    }

    private Map<String, List<Object[]>> buildParams(List<DynamicObject> records) {
        // Bill ids are grouped by entity from both the record header and every entry, and the sets
        // drop repeated ids.
        Map<String, Set<Long>> entity2IdMap = new HashMap<>(4);
        for (DynamicObject record : records) {
            String entity = record.getString("billtype_id");
            Long id = record.getLong("billid");

            if ("ap_finapbill".equals(entity) || "ar_finarbill".equals(entity) || "ar_revcfmbill".equals(entity)) {
                Set<Long> ids = entity2IdMap.computeIfAbsent(entity, k -> new HashSet<>(16));
                ids.add(id);
            }

            DynamicObjectCollection entry = record.getDynamicObjectCollection("entry");
            for (DynamicObject dynamicObject : entry) {
                String e_entity = dynamicObject.getString("e_billtype_id");
                Long e_id = dynamicObject.getLong("e_billid");

                if ("ap_finapbill".equals(e_entity) || "ar_finarbill".equals(e_entity) || "ar_revcfmbill".equals(e_entity)) {
                    Set<Long> ids = entity2IdMap.computeIfAbsent(e_entity, k -> new HashSet<>(16));
                    ids.add(e_id);
                }
            }
        }
        Map<String, List<Object[]>> resultMap = new HashMap<>(4);
        for (Map.Entry<String, Set<Long>> entry : entity2IdMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> ids = entry.getValue();
            // One query per entity, filtered on all collected ids of that entity.
            QFilter filter = new QFilter("id", "in", ids);
            logger.info("endWriteBack-开始查询" + entity + "开始");
            // Grouping by id and summing the entry columns yields one row per bill. For example,
            // entries with unvqty 0 and 5 give a bill total of 5.
            try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), entity, getSelects(entity),
                    filter.toArray(), null).groupBy(new String[]{"id"}).sum("unvqty").sum("vqty").sum("unverifyamt").finish()) {
                for (Row row : ds) {
                    Long id = row.getLong("id");
                    BigDecimal unvqty = row.getBigDecimal("unvqty");
                    BigDecimal vqty = row.getBigDecimal("vqty");
                    BigDecimal unverifyamt = row.getBigDecimal("unverifyamt");
                    // A zero unverified total means verified. Otherwise a non-zero verified total
                    // means partly verified, and a zero one means unverified. unvqty 0 and vqty 10
                    // gives verified, 4 and 6 gives partial, 10 and 0 gives unverified.
                    if (unvqty.compareTo(BigDecimal.ZERO) == 0) {
                        Object[] params = new Object[]{getVerifyValue(entity), unverifyamt, id};
                        List<Object[]> list = resultMap.computeIfAbsent(entity, k -> new ArrayList<>(16));
                        list.add(params);
                    } else if (vqty.compareTo(BigDecimal.ZERO) != 0) {
                        Object[] params = new Object[]{getPartVerifyValue(entity), unverifyamt, id};
                        List<Object[]> list1 = resultMap.computeIfAbsent(entity, k -> new ArrayList<>(16));
                        list1.add(params);
                    } else if (vqty.compareTo(BigDecimal.ZERO) == 0) {
                        Object[] params = new Object[]{getUnVerifyValue(entity), unverifyamt, id};
                        List<Object[]> list2 = resultMap.computeIfAbsent(entity, k -> new ArrayList<>(16));
                        list2.add(params);
                    }
                }
            }
            logger.info("endWriteBack-开始查询" + entity + "结束");
        }
        return resultMap;
    }

    /**
     * ap_finapbill uses code "10"; the AR finance bill and ar_revcfmbill use "unverify".
     */
    private Object getUnVerifyValue(String entity) {
        if ("ap_finapbill".equals(entity)) {
            return "10";
        } else if ("ar_finarbill".equals(entity)) {
            return "unverify";
        } else {
            return "unverify";
        }
    }

    /**
     * ap_finapbill uses code "20"; the other two entities use "partverify".
     */
    private Object getPartVerifyValue(String entity) {
        if ("ap_finapbill".equals(entity)) {
            return "20";
        } else if ("ar_finarbill".equals(entity)) {
            return "partverify";
        } else {
            return "partverify";
        }
    }

    /**
     * ap_finapbill uses code "30"; the other two entities use "verified".
     */
    private String getVerifyValue(String entity) {
        if ("ap_finapbill".equals(entity)) {
            return "30";
        } else if ("ar_finarbill".equals(entity)) {
            return "verified";
        } else {
            return "verified";
        }
    }

    /**
     * Aliases unvqty, vqty and unverifyamt let one grouping routine serve all three entities;
     * ap_finapbill reads detailentry fields, the others read entry fields.
     */
    private String getSelects(String entity) {
        if ("ap_finapbill".equals(entity)) {
            return "id,detailentry.unverifyquantity as unvqty,detailentry.verifyquantity as vqty,detailentry.e_unverifyamount as unverifyamt";
        } else if ("ar_finarbill".equals(entity)) {
            return "id,entry.e_unverifyqty as unvqty,entry.e_verifiedqty as vqty,entry.e_unverifyamt as unverifyamt";
        } else {
            return "id,entry.e_unverifyqty as unvqty,entry.e_verifiedqty as vqty,entry.e_unverifyamt as unverifyamt";
        }
    }

    /**
     * 仅处理路由键为fi、且记录实体继承自msmod_mainassisttpl的核销记录
     */
    private boolean needHandle(String DBRouteKey, List<DynamicObject> records) {
        if (!"fi".equals(DBRouteKey) || records == null || records.isEmpty()) {
            return false;
        }
        // The whole list is judged by the first record's entity type.
        String entity = records.get(0).getDataEntityType().getName();
        // The inherit path of the record entity is resolved to its parent type, whose name must be
        // msmod_mainassisttpl.
        MainEntityType entityType = EntityMetadataCache.getDataEntityTypeById(EntityMetadataCache.getDataEntityType(entity).getInheritPath());
        if (!"msmod_mainassisttpl".equals(entityType.getName())) {
            return false;
        }
        return true;
    }
}
