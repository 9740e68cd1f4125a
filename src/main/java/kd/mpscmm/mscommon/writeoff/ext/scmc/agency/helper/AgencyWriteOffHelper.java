/*
 * Supports consignment write-off around sales outbound bills. Quantities come in as two ordered
 * maps: one per generated outbound entry from autoBillWfQty and one per write-off object from
 * getQueueWfQty. groupWriteOff pairs them in order, and spiltRow passes that pairing on for
 * splitting. On write-off, generated bills are submitted and then audited; on reversal they are
 * unaudited and then deleted, and any failed operation raises KDBizException. For write-back,
 * getOutBill loads the outbound bills named in a write-off record. The two build methods then
 * append parameterised update statements, grouped by database route and statement text, to a
 * caller-supplied map; no update is run here.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im.PrecisionAccountHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 委托代销核销：拆分自动生成的销售出库单、生成单的提交审核与反审核删除、回写发货出库单及委托代销订单。
 */
public class AgencyWriteOffHelper {

    private static final Log LOG = LogFactory.getLog(AgencyWriteOffHelper.class);

    private static final String IM_SALOUTBILL = "im_saloutbill";
    private static final String BILLENTRY = "billentry";
    /**
     * Fields loaded for each outbound bill: qty and baseqty feed the unit conversion in
     * addEntrySql, and the mainbill fields link each entry to the order entry it came from.
     */
    private static final String SALOUT_SELECT = "id,billno,billtype,billentry.id,billentry.qty,billentry.baseqty,"
            + "billentry.unit,billentry.baseunit,billentry.mainbillentity,billentry.mainbillid,billentry.mainbillentryid";

    /**
     * 自动生成单分录的基本数量
     * @param generateBills 生单配置
     * @return 生成单分录id -> 基本数量
     */
    public static Map<Long, BigDecimal> autoBillWfQty(List<GeneratorBillWf> generateBills) {
        // Insertion order is kept because groupWriteOff fills generated entries in iteration
        // order.
        Map<Long, BigDecimal> result = new LinkedHashMap<>(16);
        for (GeneratorBillWf generateBill : generateBills) {
            for (DynamicObject autoBill : generateBill.getAutoDynamic()) {
                DynamicObjectCollection entries = autoBill.getDynamicObjectCollection(BILLENTRY);
                if (entries == null) {
                    continue;
                }
                for (DynamicObject entry : entries) {
                    // A repeated entry id overwrites the earlier quantity rather than adding to
                    // it.
                    result.put((Long) entry.getPkValue(), entry.getBigDecimal("baseqty"));
                }
            }
        }
        return result;
    }

    /**
     * 核销队列中某一单据的核销数量
     * @param queues 核销队列
     * @param entityName 核销单据标识
     * @return 核销对象id -> 核销数量
     */
    public static Map<Long, BigDecimal> getQueueWfQty(List<IWriteOffQueue> queues, String entityName) {
        Map<Long, BigDecimal> result = new LinkedHashMap<>(16);
        for (IWriteOffQueue queue : queues) {
            for (WriteOffObjectBase wfObj : queue.peekAll()) {
                if (!entityName.equals(wfObj.getWFBillEntityName())) {
                    continue;
                }
                Long pk = (Long) wfObj.getPkValue();
                BigDecimal qty = wfObj.getWriteOffNumber();
                // The same object id in several queues is summed with its sign, so 3 and -1 give
                // 2.
                BigDecimal sum = result.get(pk);
                result.put(pk, sum == null ? qty : sum.add(qty));
            }
        }
        return result;
    }

    /**
     * 按顺序将核销数量分配到生成单分录上，每个生成单分录分到的数量之和等于其数量（按绝对值分配）。
     * @param wfQtys 核销对象id -> 核销数量
     * @param autoBillQtys 生成单分录id -> 数量
     * @param negate 分配的数量是否取反
     * @return 生成单分录id -> (核销对象id -> 分配数量)
     */
    public static Map<Long, Map<Long, BigDecimal>> groupWriteOff(Map<Long, BigDecimal> wfQtys,
            Map<Long, BigDecimal> autoBillQtys, boolean negate) {
        // The signs of the inputs are dropped here; only negate decides the sign of the output.
        Map<Long, BigDecimal> remains = new LinkedHashMap<>(wfQtys.size());
        for (Map.Entry<Long, BigDecimal> wfQty : wfQtys.entrySet()) {
            remains.put(wfQty.getKey(), wfQty.getValue().abs());
        }
        Map<Long, Map<Long, BigDecimal>> result = new LinkedHashMap<>(autoBillQtys.size());
        for (Map.Entry<Long, BigDecimal> autoBillQty : autoBillQtys.entrySet()) {
            // Example with objects {A:3, B:-4} and entries {E1:5, E2:2}: E1 takes 3 from A and 2
            // from B, then E2 takes the last 2 from B. The result is {E1:{A:3,B:2}, E2:{B:2}}, and
            // with negate the values become -3, -2 and -2.
            BigDecimal need = autoBillQty.getValue().abs();
            Map<Long, BigDecimal> allocated = new LinkedHashMap<>(4);
            for (Map.Entry<Long, BigDecimal> remain : remains.entrySet()) {
                if (need.signum() == 0) {
                    break;
                }
                if (remain.getValue().signum() == 0) {
                    continue;
                }
                BigDecimal qty = need.min(remain.getValue());
                remain.setValue(remain.getValue().subtract(qty));
                need = need.subtract(qty);
                allocated.put(remain.getKey(), negate ? qty.negate() : qty);
            }
            // An entry that received nothing is left out, so a shortfall in object quantity shows
            // up as missing keys rather than zeros.
            if (!allocated.isEmpty()) {
                result.put(autoBillQty.getKey(), allocated);
            }
        }
        return result;
    }

    /**
     * 按分配结果拆分生成单的分录
     * @param groupWriteOffRes 生成单分录id -> (委托代销分录id -> 数量)
     * @param autoBills 生成单id -> 生成单
     * @return 生成单id -> 处理结果
     */
    public static Map<Long, Map<String, String>> spiltRow(Map<Long, Map<Long, BigDecimal>> groupWriteOffRes,
            Map<Long, DynamicObject> autoBills) {
        return InvEntrustHelper.salOutBillWriteBack(groupWriteOffRes, autoBills);
    }

    /**
     * 核销生成的销售出库单提交并审核
     * @param ids 销售出库单id
     */
    public static void executeOperateByWriteOff(List<Object> ids) {
        // Null or empty input runs no operation.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        Object[] pks = ids.toArray();
        // Submit runs first; if it fails, executeOperate throws and audit is never attempted.
        executeOperate("submit", pks);
        executeOperate("audit", pks);
    }

    /**
     * 反核销时将核销生成的销售出库单反审核并删除
     * @param ids 销售出库单id
     */
    public static void executeOperateByUnWriteOff(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        Object[] pks = ids.toArray();
        // Status is read so that only bills whose billstatus is C are unaudited; the others go
        // straight to delete.
        DynamicObject[] bills = BusinessDataServiceHelper.load(IM_SALOUTBILL, "id,billstatus",
                new QFilter("id", "in", ids).toArray());
        List<Object> auditedIds = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            if ("C".equals(bill.getString("billstatus"))) {
                auditedIds.add(bill.getPkValue());
            }
        }
        if (!auditedIds.isEmpty()) {
            executeOperate("unaudit", auditedIds.toArray());
        }
        // Delete covers every id, audited or not, and runs only after unaudit has succeeded.
        executeOperate("delete", pks);
    }

    private static void executeOperate(String operation, Object[] pks) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult result = OperationServiceHelper.executeOperate(operation, IM_SALOUTBILL, pks, option);
        // On failure the operation name and ids are logged, and the KDBizException carries the
        // result detail, which stops any later step in the caller.
        if (!result.isSuccess()) {
            LOG.error("AgencyWriteOffHelper " + operation + " failed: " + Arrays.toString(pks));
            throw new KDBizException(CommonUtils.getErrDetail(result));
        }
    }

    /**
     * 核销记录中指定单据类型的出库单
     * @param record 核销记录
     * @param billTypeId 出库单的单据类型id
     * @return 出库单（含分录的数量、单位及核心单据）
     */
    public static List<DynamicObject> getOutBill(DynamicObject record, long billTypeId) {
        // A set is used, so a bill that appears on several record lines is loaded once.
        Set<Long> billIds = new HashSet<>(16);
        for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
            DynamicObject billType = entry.getDynamicObject("billtype");
            // Record lines with no bill type, or with a type other than im_saloutbill, are
            // ignored.
            if (billType != null && IM_SALOUTBILL.equals(billType.getString("number"))) {
                billIds.add(entry.getLong("billid"));
            }
        }
        // If no line matches, no query runs and an empty, modifiable list is returned.
        if (billIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        // The billTypeId filter keeps only the outbound bills of the requested type among those
        // ids.
        QFilter filter = new QFilter("id", "in", billIds).and("billtype", "=", billTypeId);
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(IM_SALOUTBILL, SALOUT_SELECT, filter.toArray())));
    }

    /**
     * 回写出库单核心单据（委托代销订单）分录的数量字段
     * @param outBills 出库单
     * @param backQtys 出库单分录id -> 回写基本数量（核销数量即基本数量）
     * @param backFields 回写字段
     * @param sqlListMaps 数据库路由 -> (sql -> 参数)
     * @return 追加回写sql后的sqlListMaps
     */
    public static Map<String, Map<String, List<Object[]>>> buildBackOrderSql(List<DynamicObject> outBills,
            Map<Long, BigDecimal> backQtys, List<FieldWriteBackEntity> backFields,
            Map<String, Map<String, List<Object[]>>> sqlListMaps) {
        // 核心单据标识 -> 核心单据分录id -> 回写基本数量
        Map<String, Map<Long, BigDecimal>> orderBaseQtys = new HashMap<>(4);
        // Totals are merged per order entry: two outbound entries of 2 and 3 that both point to
        // order entry 77 give 5 for entry 77.
        for (DynamicObject outBill : outBills) {
            for (DynamicObject outEntry : outBill.getDynamicObjectCollection(BILLENTRY)) {
                BigDecimal backQty = backQtys.get((Long) outEntry.getPkValue());
                String orderEntity = outEntry.getString("mainbillentity");
                long orderEntryId = outEntry.getLong("mainbillentryid");
                // Entries without a write-back quantity, without a source entity, or with a source
                // entry id of 0 are skipped.
                if (backQty == null || orderEntity == null || orderEntity.isEmpty() || orderEntryId == 0L) {
                    continue;
                }
                Map<Long, BigDecimal> entryQtys = orderBaseQtys.computeIfAbsent(orderEntity, k -> new HashMap<>(16));
                entryQtys.merge(orderEntryId, backQty, BigDecimal::add);
            }
        }
        for (Map.Entry<String, Map<Long, BigDecimal>> order : orderBaseQtys.entrySet()) {
            String orderEntity = order.getKey();
            Map<Long, BigDecimal> entryBaseQtys = order.getValue();
            // Each source entity is loaded once, fetching the bills that contain any listed entry;
            // entries not in the map are passed over below.
            DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntity, "id," + getEntrySelect(backFields),
                    new QFilter(BILLENTRY + ".id", "in", entryBaseQtys.keySet()).toArray());
            for (DynamicObject orderBill : orders) {
                for (DynamicObject orderEntry : orderBill.getDynamicObjectCollection(BILLENTRY)) {
                    BigDecimal baseQty = entryBaseQtys.get((Long) orderEntry.getPkValue());
                    if (baseQty != null) {
                        addEntrySql(orderEntity, orderEntry, baseQty, backFields, sqlListMaps);
                    }
                }
            }
        }
        // The same map that was passed in is returned, now holding the added statements.
        return sqlListMaps;
    }

    /**
     * 回写出库单分录的数量字段
     * @param outBills 出库单
     * @param backQtys 出库单分录id -> 回写基本数量（核销数量即基本数量）
     * @param backFields 回写字段
     * @param sqlListMaps 数据库路由 -> (sql -> 参数)
     * @return 追加回写sql后的sqlListMaps
     */
    public static Map<String, Map<String, List<Object[]>>> buildBackSendBillSql(List<DynamicObject> outBills,
            Map<Long, BigDecimal> backQtys, List<FieldWriteBackEntity> backFields,
            Map<String, Map<String, List<Object[]>>> sqlListMaps) {
        // Here the statements target the outbound entries themselves rather than their source
        // order.
        for (DynamicObject outBill : outBills) {
            for (DynamicObject outEntry : outBill.getDynamicObjectCollection(BILLENTRY)) {
                BigDecimal backQty = backQtys.get((Long) outEntry.getPkValue());
                if (backQty != null) {
                    addEntrySql(IM_SALOUTBILL, outEntry, backQty, backFields, sqlListMaps);
                }
            }
        }
        return sqlListMaps;
    }

    private static String getEntrySelect(List<FieldWriteBackEntity> backFields) {
        // A set drops duplicate paths when several write-back fields share a unit field.
        Set<String> fields = new HashSet<>(8);
        fields.add(BILLENTRY + ".id");
        fields.add(BILLENTRY + ".qty");
        fields.add(BILLENTRY + ".baseqty");
        for (FieldWriteBackEntity backField : backFields) {
            fields.add(BILLENTRY + "." + backField.getUnitField());
            fields.add(BILLENTRY + "." + backField.getBaseUnitField());
        }
        return String.join(",", fields);
    }

    /**
     * 按回写字段生成分录的回写sql：数量按分录的数量与基本数量之比由基本数量换算，按单位精度处理。
     */
    private static void addEntrySql(String entity, DynamicObject entry, BigDecimal baseQty,
            List<FieldWriteBackEntity> backFields, Map<String, Map<String, List<Object[]>>> sqlListMaps) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        // Statements are bucketed first by the entity's database route, then by statement text.
        Map<String, List<Object[]>> sqlLists = sqlListMaps.computeIfAbsent(entityType.getDBRouteKey(), k -> new HashMap<>(16));
        BigDecimal entryQty = entry.getBigDecimal("qty");
        BigDecimal entryBaseQty = entry.getBigDecimal("baseqty");
        Object entryId = entry.getPkValue();
        for (FieldWriteBackEntity backField : backFields) {
            BigDecimal qty = baseQty;
            // Converts the base quantity into the entry's own unit by the ratio qty/baseqty at 10
            // decimals: a base of 12 with qty 2 and baseqty 24 gives 1. A null qty or baseqty, or
            // a zero baseqty, leaves the base quantity unconverted.
            if (entryQty != null && entryBaseQty != null && entryBaseQty.signum() != 0) {
                qty = baseQty.multiply(entryQty).divide(entryBaseQty, 10, RoundingMode.HALF_UP);
            }
            // Both values pass through PrecisionAccountHelper.dealWithprecision with the unit
            // object read from the entry's configured unit field.
            qty = PrecisionAccountHelper.dealWithprecision(entry.getDynamicObject(backField.getUnitField()), qty);
            BigDecimal backBaseQty = PrecisionAccountHelper.dealWithprecision(entry.getDynamicObject(backField.getBaseUnitField()), baseQty);
            // Quantity and base quantity use the same operator from the formula type.
            String operator = backField.getFormulaType().getOperator();
            addSql(sqlLists, entityType, backField.getField(), backField.getDbField(), operator, qty, entryId);
            addSql(sqlLists, entityType, backField.getBaseField(), backField.getBaseDbField(), operator, backBaseQty, entryId);
        }
    }

    private static void addSql(Map<String, List<Object[]>> sqlLists, MainEntityType entityType, String field,
            String dbField, String operator, BigDecimal qty, Object entryId) {
        IDataEntityProperty property = entityType.findProperty(field);
        // A field key missing from the metadata stops the build with a localised KDBizException
        // that names the entity and the field.
        if (property == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s没有回写字段%2$s。",
                    "AgencyWriteOffHelper_0", "mpscmm-mscommon-writeoff"), entityType.getName(), field));
        }
        // The table name is the owning entity's alias, with an underscore and the table group
        // appended when the property has a table group.
        String table = property.getParent().getAlias();
        String tableGroup = property.getTableGroup();
        if (tableGroup != null && !tableGroup.isEmpty()) {
            table = table + "_" + tableGroup;
        }
        // Table and column names are joined into the text and the values are bound as parameters.
        // For operator + the statement reads update T set c = c + ? where fentryid = ?, and
        // identical texts share one parameter list.
        String sql = "update " + table + " set " + dbField + " = " + dbField + " " + operator + " ? where fentryid = ?";
        sqlLists.computeIfAbsent(sql, k -> new ArrayList<>(16)).add(new Object[]{qty, entryId});
    }
}
