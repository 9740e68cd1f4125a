/*
 * Records, persists and checks write-off snapshots: per-object quantities captured during a
 * write-off run so the amount already written off can be compared with each source bill's current
 * value. addSnapShot builds snapshot entities and adds their quantities to an in-memory map keyed
 * by form, bill, entry sign, entry id and verify field, while loadSnapShootMap reads the last
 * three days of stored snapshots into a second map. getWriteOffQty adds both maps together.
 * saveWfSnapShoot and deleteSnapShoots persist or remove the collected entities. checkPass, which
 * must run inside a transaction, re-reads stored snapshots and bill values and returns the groups
 * written off beyond the bill quantity.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WfSnapShootConst;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * Description: 核销快照
 */
public class WFSnapshotContext extends AbstractWriteOffTypeContext implements IWFSnapshotQtyHolder {


    private static final Log logger = LogFactory.getLog(WriteOffTypeContext.class);
    private static DBRoute SP_DBRoute = new DBRoute(MetadataServiceHelper.getDataEntityType(WfSnapShootConst.ENTITY).getDBRouteKey());

    /**
     * Snapshot entities created by addSnapShot in this context; saveWfSnapShoot persists them and
     * checkPass uses them to decide which bills, entries and fields to check.
     */
    private Set<DynamicObject> snapShoots = new HashSet<>(8);
    /**
     * Ids of the snapshots in snapShoots, generated before save so deleteSnapShoots can remove
     * exactly the rows this context created.
     */
    private Set<Long> snapShootIds = new HashSet<>(8);
    /**
     * Same snapshot ids grouped by the DB route key of the write-off bill's entity type, exposed
     * through getSnapShootIdMap.
     */
    private Map<String, Set<Long>> snapShootIdMap = new HashMap<>(8);
    /**
     * Running totals of quantities added in this context, keyed by buildSnapShotKey; they are not
     * yet in the database.
     */
    private Map<String, BigDecimal> snapShootWfQtyMap = new HashMap<>(16);
    /**
     * Totals read from stored snapshots by loadSnapShootData, with the same key format as
     * snapShootWfQtyMap so getWriteOffQty can add the two.
     */
    private Map<String, BigDecimal> loadSnapShootWfQtyMap = new HashMap<>(16);


    public WFSnapshotContext(WriteOffTypeConfig typeConfig) {
        super(typeConfig);
    }


    /**
     * Returns the current time minus three days; both snapshot queries use it as the lower bound
     * on exetime, so older snapshots are ignored entirely.
     */
    private Date getBeforeDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_YEAR, -3);
        return calendar.getTime();
    }

    /**
     * 加载快照信息
     */
    public void loadSnapShootMap(Map<String, List<Object>> entityids) {
        // The map is cleared once before the loop, not for each form, so totals from every form
        // accumulate; keys contain the form name, so forms do not overwrite each other.
        loadSnapShootWfQtyMap.clear();
        for (Map.Entry<String, List<Object>> entityId : entityids.entrySet()) {
            loadSnapShootData(entityId.getValue(), entityId.getKey());
        }
    }

    /**
     * Single-form variant; it discards any totals loaded earlier before reading the given ids.
     */
    public void loadSnapShootMap(Collection<Object> ids, String entityName) {
        loadSnapShootWfQtyMap.clear();
        loadSnapShootData(ids, entityName);
    }

    /**
     * Restricts to the given bill ids of one form and the three-day window, then groups by all key
     * parts and sums verifyqty, so each key appears once with its total.
     */
    private void loadSnapShootData(Collection<Object> ids, String entityName) {
        QFilter spFilter = new QFilter("verifybillid", "in", ids);
        spFilter.and("verifyform", "=", entityName);
        spFilter.and("exetime", ">=", getBeforeDay());
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), WfSnapShootConst.ENTITY,
                        "verifyform,verifybillid,verifyentrysign,verifybilleid,verifyfield,verifyqty", spFilter.toArray(), null)
                .groupBy(new String[]{"verifyform", "verifybillid", "verifyentrysign", "verifybilleid", "verifyfield"}).sum("verifyqty").finish();
        // The try-with-resources closes the grouped data set after iteration, including when
        // reading a row throws.
        try (DataSet closeableDataSet = dataSet) {
            for (Row row : dataSet) {
                String veriform = row.getString("verifyform");
                Long verifybillid = row.getLong("verifybillid");
                String verifyentrysign = row.getString("verifyentrysign");
                Long verifybilleid = row.getLong("verifybilleid");
                String verifyfield = row.getString("verifyfield");
                BigDecimal verifyqty = row.getBigDecimal("verifyqty");
                // Header snapshots are stored with entry sign " " and entry id 0 by addSnapShot,
                // so the rebuilt key matches the in-memory one, e.g. form F, bill 100, field qty
                // gives "F#100# #0#qty".
                String spKey = buildSnapShotKey(verifyfield, verifybillid, veriform, verifybilleid, verifyentrysign);
                loadSnapShootWfQtyMap.put(spKey, verifyqty);
            }
        }
    }



    /**
     * Each object is handled independently by addSnapShot; objects without a column config are
     * silently skipped there.
     */
    public void addSnapShots(Collection<WriteOffObjectBase> writeOffObjects) {
        for (WriteOffObjectBase writeOffObjectBase : writeOffObjects) {
            addSnapShot(writeOffObjectBase);
        }
    }

    public void addSnapShot(WriteOffObjectBase writeOffObject) {
        Long billid = (Long) writeOffObject.getWriteOffBillPk();
        MainEntityType wfBillEntityType = writeOffObject.getWFBillEntityType();
        String entity = writeOffObject.getWFBillEntityName();
        Long entryid = (Long) writeOffObject.getPkValue();
        String entrysign = writeOffObject.getMainFieldEntityType().getName();
        // When the main field belongs to the bill header itself, the entry sign becomes " " and
        // the entry id 0, so header and entry rows give distinct keys and line up with what
        // loadSnapShootData and checkPass read back.
        boolean isHead = entity.equals(entrysign);
        if (isHead) {
            entrysign = " ";
            entryid = 0L;
        }
        // The bill config is looked up by the write-off bill entity's primary key; without a
        // column config nothing is recorded, neither an entity nor a quantity.
        WriteOffBillConfig writeOffBillConfig = getTypeConfig().getBillConfigsById((Long) writeOffObject.getWfBillEntity()
                .getPkValue());
        WriteOffColumnConfig writeOffColumnConfig = writeOffBillConfig.getWriteOffColumnConfig();
        if (writeOffColumnConfig == null) {
            return;
        }
        // Value method "C" marks a main field computed by a plugin; the stored verify field is
        // then the plugin's class name, which checkPass hands to WfPluginExtFactory to obtain the
        // plugin again.
        boolean isplugin = "C".equals(writeOffColumnConfig.getValueMethod());
        String verifyField  = writeOffObject.getPrimaryColumn();
        if (isplugin) {
            verifyField = writeOffColumnConfig.mainFieldCalClass().getClass().getName();
        }
        DynamicObject snapShoot = BusinessDataServiceHelper.newDynamicObject(WfSnapShootConst.ENTITY);
        // The id is generated up front so it can be tracked in snapShootIds and snapShootIdMap
        // before the entity is saved.
        Long id = DB.genLongId(WfSnapShootConst.TABLE);
        snapShoot.set("id", id);
        snapShoot.set(WfSnapShootConst.STATUS, "A");
        snapShoot.set(WfSnapShootConst.EXETIME, TimeServiceHelper.now());
        snapShoot.set(WfSnapShootConst.VERIFYFORM, entity);
        snapShoot.set(WfSnapShootConst.VERIFYBILLID, billid);
        snapShoot.set(WfSnapShootConst.VERIFYENTRYSIGN, entrysign);
        snapShoot.set(WfSnapShootConst.VERIFYBILLENTRYID, entryid);
        snapShoot.set(WfSnapShootConst.ISPLUGIN, isplugin);
        snapShoot.set(WfSnapShootConst.VERIFYFIELD, verifyField);
        snapShoot.set(WfSnapShootConst.VERIFYQTY, writeOffObject.getWriteOffNumber());
        String snapShootKey = buildSnapShotKey(verifyField, billid, entity, entryid, entrysign);
        // Quantities for the same key accumulate, e.g. two objects on one entry and field with 5
        // and 3 leave 8 in snapShootWfQtyMap.
        BigDecimal snapShootWfQty = snapShootWfQtyMap.get(snapShootKey);
        if (snapShootWfQty != null) {
            snapShootWfQty = snapShootWfQty.add(writeOffObject.getWriteOffNumber());
        } else {
            snapShootWfQty = writeOffObject.getWriteOffNumber();
        }
        snapShootWfQtyMap.put(snapShootKey, snapShootWfQty);
        snapShoots.add(snapShoot);
        snapShootIds.add(id);
        // The set for a route key is created on first use and shared by later snapshots on the
        // same route.
        Set<Long> ids =  snapShootIdMap.computeIfAbsent(wfBillEntityType.getDBRouteKey(), k -> new HashSet<>());
        ids.add(id);
    }

    public void deleteSnapShoots() {
        // With nothing added there is nothing to delete, so no transaction is opened.
        if (snapShootIds.isEmpty()) {
            return;
        }
        // The delete runs in a new transaction from TX.requiresNew rather than in the caller's
        // transaction.
        try (TXHandle tx = TX.requiresNew()) {
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(WfSnapShootConst.ENTITY), snapShootIds.toArray());
        }
    }


    public void saveWfSnapShoot() {
        // An empty set skips the save and the new transaction.
        if (snapShoots.isEmpty()) {
            return;
        }
        // Saving also happens in a new transaction from TX.requiresNew, separate from the
        // caller's.
        try (TXHandle txHandle = TX.requiresNew()) {
            SaveServiceHelper.save(snapShoots.toArray(new DynamicObject[0]));
        }
    }


    /**
     * 已核销数量
     */
    @Override
    public BigDecimal getWriteOffQty(WriteOffObject writeOffObj) {
        // The main column's write-off field key supplies the field part of the snapshot key; the
        // other parts come from the write-off object.
        String snapShotKey = writeOffObj.getMainColumn().getWriteOffFieldKey();
        return getWriteOffQty(writeOffObj.getWriteOffObjectBase(), snapShotKey);
    }


    /**
     * Returns this context's unsaved total plus the stored three-day total for the key, treating a
     * missing entry as zero, e.g. 8 in memory and 12 loaded gives 20.
     */
    private BigDecimal getWriteOffQty(WriteOffObjectBase baseObj, String snapFieldKey) {
        Long billid = (Long) baseObj.getWriteOffBillPk();
        String entity = baseObj.getWFBillEntityName();
        Long entryid = (Long) baseObj.getPkValue();
        String entrysign = baseObj.getMainFieldEntityType().getName();
        boolean isHead = entity.equals(entrysign);
        if (isHead) {
            entrysign = " ";
            entryid = 0L;
        }
        // The key is built exactly as in addSnapShot, with the header case mapped to entry sign "
        // " and entry id 0.
        String snapShootKey = buildSnapShotKey(snapFieldKey,billid, entity, entryid, entrysign);
        BigDecimal writeOffQty = BigDecimal.ZERO;
        BigDecimal wfQty1 = snapShootWfQtyMap.get(snapShootKey);
        if (wfQty1 != null) {
            writeOffQty = writeOffQty.add(wfQty1);
        }
        BigDecimal wfQty2 = loadSnapShootWfQtyMap.get(snapShootKey);
        if (wfQty2 != null) {
            writeOffQty = writeOffQty.add(wfQty2);
        }
        return writeOffQty;
    }

    /**
     * Reads only the loaded stored totals, not this context's unsaved ones, and returns zero when
     * the key is absent; callers must pass the header sign " " and id 0 themselves for header
     * rows.
     */
    public BigDecimal getSnapShotValue(String snapFieldKey, Long billid, String entity, Long entryid, String entrysign){
        String key = buildSnapShotKey(snapFieldKey,billid, entity, entryid, entrysign);
        BigDecimal result = loadSnapShootWfQtyMap.get(key);
        return result == null ? BigDecimal.ZERO : result;
    }


    /**
     * Quantities come from stored snapshots, not from snapShoots, so this context's snapshots
     * count only once saveWfSnapShoot has stored them; snapShoots only selects which bills,
     * entries and fields are checked. Returns an empty list when nothing is exceeded.
     */
    public List<WriteOffOverCheckResult> checkPass() {
        // 必须在事务内调用
        checkWriteOffTx();
        // 需要校验的单据、单据分录 id
        Map<String, Set<Long>> entityField2BillIds = new HashMap<>(16);
        Map<String, Set<Long>> entityField2BillEntryIds = new HashMap<>(16);
        Map<String, String> entrySignMap = new HashMap<>(16);
        Set<DynamicObject> isPluginSPs = new HashSet<>(16);


        Map<String,Set<String>> queryFieldMap = new HashMap<>(16);
        Map<String,IWriteOffMainFieldCalPlugin> mainFieldCals = new HashMap<>(16);
        Map<String,Set<Long>> entity2isPluginIdMap = new HashMap<>(16);

        Set<Long> verifybillids = new HashSet<>(16);
        Set<Long> verifybilleids =  new HashSet<>(16);
        Set<String> entitys = new HashSet<>(16);
        Set<String> keys = new HashSet<>(16);
        // Splits the snapshots into plugin-computed ones and expression-based ones, collecting the
        // filter sets and exact combination keys used by getCheckSPDS.
        for (DynamicObject snapShoot : snapShoots) {
            String entitykey = snapShoot.getString(WfSnapShootConst.VERIFYFORM);
            String verifyfield = snapShoot.getString(WfSnapShootConst.VERIFYFIELD);
            Long billid = snapShoot.getLong(WfSnapShootConst.VERIFYBILLID);
            Long billEntryid = snapShoot.getLong(WfSnapShootConst.VERIFYBILLENTRYID);
            String entrySign =  snapShoot.getString(WfSnapShootConst.VERIFYENTRYSIGN);
            boolean isplugin = snapShoot.getBoolean(WfSnapShootConst.ISPLUGIN);
            entitys.add(entitykey);
            verifybillids.add(billid);
            verifybilleids.add(billEntryid);
            // Form, bill, entry id and field are concatenated without separators; getCheckSPDS
            // builds the same string to keep only recorded combinations.
            keys.add(entitykey + billid + billEntryid + verifyfield);
            if (isplugin) {
                isPluginSPs.add(snapShoot);
                Set<Long> billIds = entity2isPluginIdMap.computeIfAbsent(entitykey, k -> new HashSet<>(16));
                billIds.add(billid);
                // Plugins are cached per form and field, and the fields each form must load are
                // collected: id, the entry id when the plugin names an entry, and the fields the
                // plugin asks for.
                IWriteOffMainFieldCalPlugin mainFieldCalClass = mainFieldCals.get(entitykey + verifyfield);
                if(mainFieldCalClass == null){
                    mainFieldCalClass = WfPluginExtFactory.getWfMainFiledPlugin(verifyfield);
                    if(mainFieldCalClass != null){
                        List<String> fields = new ArrayList<>(16);
                        fields.add("id");
                        String entryKey = mainFieldCalClass.mainFieldEntry();
                        if(StringUtils.isNotEmpty(entryKey)){
                            fields.add(entryKey + ".id");
                        }
                        fields.addAll(mainFieldCalClass.calNeedFields());
                        MapUtils.mapGetSetValue(queryFieldMap,entitykey).addAll(fields);
                        mainFieldCals.put(entitykey + verifyfield, mainFieldCalClass);
                    }
                }
            } else {
                // Expression groups are keyed form#field, where the field holds the formula; the
                // entry sign is stored per group, so the last snapshot seen sets it.
                String key = entitykey + "#" + verifyfield;
                Set<Long> billIds = entityField2BillIds.computeIfAbsent(key, k -> new HashSet<>(16));
                Set<Long> billEntryIds = entityField2BillEntryIds.computeIfAbsent(key, k -> new HashSet<>(16));
                billIds.add(billid);
                billEntryIds.add(billEntryid);
                entrySignMap.put(key, entrySign);
            }
        }

        // 已核销数量
        DataSet spDS = getCheckSPDS(entitys, verifybillids,verifybilleids,keys);
        if(spDS == null){
            return Collections.emptyList();
        }
        // Plugin values are computed first and passed in as the starting data set, to which
        // getCheckBillDS unions the expression-based results.
        DataSet bill = getCheckBillDSByPlugin(isPluginSPs,entity2isPluginIdMap,mainFieldCals,queryFieldMap);
        // 单据金额
        DataSet billDS = getCheckBillDS(entityField2BillIds, entityField2BillEntryIds, entrySignMap, bill);
        if(billDS == null){
            return Collections.emptyList();
        }
        // The entry id is converted to LONG so it joins with the snapshot side's Long
        // verifybilleid, including header rows selected as the literal 0.
        billDS.updateField("entryid", "LONG(entryid)");
        // The inner join keeps only bill, entry and group combinations present on both sides; a
        // bill row or snapshot group without a partner is not checked.
        DataSet dataSet = billDS.join(spDS, JoinType.INNER)
                .on("id", "verifybillid")
                .on("entryid", "verifybilleid")
                .on("groupno", "groupno")
                .select(new String[]{"id", "entryid", "groupno", "qty"}, new String[]{"verifyqty"})
                .finish();
        // Keeps rows whose absolute written-off total exceeds the absolute bill quantity, e.g. qty
        // -10 and verifyqty 12 gives 10-12 < 0, so it is reported.
        dataSet = dataSet.where("abs(qty)-abs(verifyqty) < 0");
        // Results are keyed by buildKey, so rows with the same key collapse to one entry.
        Map<String, WriteOffOverCheckResult> results = new HashMap<>(16);
        for (Row row : dataSet) {
            String groupno = row.getString("groupno");
            Long id = row.getLong("id");
            Long entryid = row.getLong("entryid");
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal verifyqty = row.getBigDecimal("verifyqty");
            WriteOffOverCheckResult reuslt = new WriteOffOverCheckResult(groupno, entryid, id, qty, verifyqty);
            results.put(reuslt.buildKey(), reuslt);
        }
        if (!results.isEmpty()) {
            logger.error("核销反写超额：" + results.keySet());
            return new ArrayList<>(results.values());
        } else {
            return Collections.emptyList();
        }
    }


    private void checkWriteOffTx() {
        // Throws a business exception when called outside a transaction, before any query is made.
        if (!TX.inTX()) {
            throw new KDBizException(ResManager.loadKDString("核销服务必须在事务内注册。", "WfSnapShootHolder_5", "mpscmm-mscommon-writeoff", new Object[0]));
        }
    }

    private  DataSet getCheckSPDS(Set<String> entitys, Set<Long> verifybillids,Set<Long> verifybilleids,Set<String>keys){
        // The three in-filters match each value independently and can return combinations that
        // were never recorded, so rows are narrowed below against the exact keys.
        QFilter spFilter = new QFilter("verifyform", "in", entitys);
        spFilter.and("verifybillid", "in", verifybillids);
        spFilter.and("verifybilleid", "in", verifybilleids);
        spFilter.and("exetime", ">=", getBeforeDay());
        DataSet spDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), WfSnapShootConst.ENTITY, "verifyform,verifybillid,verifybilleid,verifyfield,verifyqty", spFilter.toArray(), null);
        try (DataSet closeableSpDataSet = spDataSet) {
            RowMeta rowMeta = new RowMeta(new Field[]{
                    new Field("verifybillid", DataType.LongType),
                    new Field("verifybilleid", DataType.LongType),
                    new Field("groupno", DataType.StringType),
                    new Field("verifyqty", DataType.BigDecimalType)});
            DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
            for (Row row : spDataSet) {
                Long verifybillid = row.getLong("verifybillid");
                Long verifybilleid = row.getLong("verifybilleid");
                String entity = row.getString("verifyform");
                String verifyfield = row.getString("verifyfield");
                BigDecimal verifyqty = row.getBigDecimal("verifyqty");
                if (keys.contains(entity + verifybillid + verifybilleid + verifyfield)) {
                    // The group number is built as form#field, the same string
                    // getCheckBillDSByPlugin and getCheckBillDS put in their groupno column, which
                    // the join in checkPass relies on.
                    builder.append(new Object[]{ verifybillid, verifybilleid, entity + "#" + verifyfield, verifyqty});
                }
            }
            // Sums quantities per bill, entry and group so each appears once, even when several
            // stored snapshots fall within the three-day window.
            DataSet sp = builder.build().groupBy(new String[]{"verifybillid", "verifybilleid", "groupno"}).sum("verifyqty").finish();
            return sp;
        }
    }

    private DataSet getCheckBillDSByPlugin(Set<DynamicObject> isPluginSPs,Map<String,Set<Long>> entity2isPluginIdMap,
                                           Map<String,IWriteOffMainFieldCalPlugin> mainFieldCals, Map<String,Set<String>> queryFieldMap){
        // Returning null signals to getCheckBillDS that there is no plugin data set to start from.
        if(isPluginSPs == null || isPluginSPs.isEmpty() ){
            return null;
        }
        Map<String,DynamicObject> infoMap = new HashMap<>(16);
        for(Map.Entry<String,Set<Long>> entry : entity2isPluginIdMap.entrySet() ){
            String entity = entry.getKey();
            Set<Long> ids = entry.getValue();
            Set<String> selectFields = queryFieldMap.get(entity);
            // Loads each form's bills once with the union of fields the plugins need, then indexes
            // them by form#id.
            DynamicObject[] infos = BusinessDataServiceHelper.load(entity, String.join(",", selectFields), new QFilter("id", "in", ids).toArray());
            for(DynamicObject info : infos) {
                Long id = info.getLong("id");
                infoMap.put(entity + "#" + id, info);
            }
        }
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("id", DataType.LongType),
                new Field("entryid", DataType.LongType),
                new Field("groupno", DataType.StringType),
                new Field("qty", DataType.BigDecimalType)});
        DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        for(DynamicObject snapShoot : isPluginSPs){
            String entitykey = snapShoot.getString(WfSnapShootConst.VERIFYFORM);
            String verifyfield = snapShoot.getString(WfSnapShootConst.VERIFYFIELD);
            Long billid = snapShoot.getLong(WfSnapShootConst.VERIFYBILLID);
            Long billEntryid = snapShoot.getLong(WfSnapShootConst.VERIFYBILLENTRYID);
            String entrySign =  snapShoot.getString(WfSnapShootConst.VERIFYENTRYSIGN);

            DynamicObject info = infoMap.get(entitykey + "#" + billid);
            // Snapshots whose bill could not be loaded are skipped and so drop out of the check.
            if(info == null){
                continue;
            }
            IWriteOffMainFieldCalPlugin mainFieldCalClass = mainFieldCals.get(entitykey + verifyfield);
            BigDecimal value = null;
            // A blank entry sign (the header " " is blank) passes the whole bill to the plugin;
            // otherwise the plugin runs on the entry row whose id equals the snapshot's entry id.
            if(StringUtils.isBlank(entrySign)){
                value = mainFieldCalClass.mainFieldCal(info);
            }else{
                DynamicObjectCollection entry = info.getDynamicObjectCollection(entrySign);
                for(DynamicObject entryRow : entry){
                    Long id = entryRow.getLong("id");
                    if(id.compareTo(billEntryid) == 0){
                        // Entry values are rounded half-up to ten decimal places, while header
                        // values are used as returned.
                        value = mainFieldCalClass.mainFieldCal(entryRow).setScale(10, RoundingMode.HALF_UP);
                    }
                }
            }
            // A missing entry row or a null plugin result adds no row, so that snapshot group is
            // not checked.
            if(value == null){
                continue;
            }
            builder.append(new Object[]{ billid, billEntryid, entitykey + "#" + verifyfield, value});
        }
        DataSet bill = builder.build();
        return bill;
    }

    /**
     * For each form#expression group, queries the bill rows, evaluates the expression per row and
     * unions all results with the plugin data set; returns null when neither plugin nor expression
     * groups exist.
     */
    private DataSet  getCheckBillDS( Map<String, Set<Long>> entityField2BillIds, Map<String, Set<Long>> entityField2BillEntryIds, Map<String, String> entrySignMap, DataSet bill){
        List<DataSet> bills =new ArrayList<>(16);
        for (Map.Entry<String, Set<Long>> entry : entityField2BillIds.entrySet()) {
            String key = entry.getKey();
            Set<Long> billIds = entry.getValue();
            Set<Long> entryids = entityField2BillEntryIds.get(key);
            String entrySign =  entrySignMap.get(key);
            String[] keys = key.split("#");
            String entity = keys[0];
            String expression = keys[1];
            // The variables of the expression are the bill fields to select; getRealFields
            // qualifies entry fields with their entry name.
            String[] fields = FormulaEngine.extractVariables(expression);
            String realFields = getRealFields(entity ,fields);
            String realFieldSelects = StringUtils.isEmpty(realFields) ? "" : "," + realFields;
            String billSelects;
            // Header groups select the literal 0 as entry id, matching the 0 stored for header
            // snapshots; entry groups select the entry's own id and filter on the recorded entry
            // ids.
            if(StringUtils.isBlank(entrySign)){
                billSelects ="id,0 as entryid,'" + key + "' as groupno" + realFieldSelects;
            }else{
                billSelects ="id," + entrySign + ".id as entryid,'" + key + "' as groupno" + realFieldSelects;
            }
            QFilter billFilter = new QFilter("id", "in", billIds);
            if(!StringUtils.isBlank(entrySign)){
                billFilter.and(entrySign + ".id", "in", entryids);
            }
            DataSet billDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,billSelects, billFilter.toArray(), null);
            billDS = resolveBillDS(billDS, fields,expression);
            // The first data set produced becomes the base when there was no plugin set; the rest
            // are collected and unioned at the end.
            if (bill == null){
                bill = billDS;
            }else{
                bills.add(billDS);
            }
        }
        if (bill == null){
            return null;
        }
        if(!bills.isEmpty()){
            bill = bill.union(bills.toArray(new DataSet[0]));
        }
        return bill;
    }

    /**
     * Evaluates the expression for each row with the row's field values as variables, e.g. a*b
     * with a = 2 and b = 3 yields 6, and emits the same four columns as the plugin path so the
     * union lines up.
     */
    private DataSet resolveBillDS(DataSet billDS, String[] fields, String expression) {
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("id", DataType.LongType),
                new Field("entryid", DataType.LongType),
                new Field("groupno", DataType.StringType),
                new Field("qty", DataType.BigDecimalType)});
        DataSetBuilder builder = Algo.create(this.getClass().getName()).createDataSetBuilder(rowMeta);
        Map<String, Object> params = new HashMap<>(16);
        for (Row row : billDS) {
            // The params map is reused across rows and cleared first so no value carries over from
            // the previous row.
            params.clear();
            for (String field : fields) {
                params.put(field, row.get(field));
            }
            BigDecimal qty = (BigDecimal) FormulaEngine.execExcelFormula(expression, params);
            builder.append(new Object[]{row.getLong("id"), row.getLong("entryid"), row.getString("groupno"), qty});
        }
        return  builder.build();
    }

    /**
     * Fields on an entry are selected as entry.field aliased back to the bare name, so
     * resolveBillDS can read them by the name used in the expression; header fields and unknown
     * names are selected as given.
     */
    private String getRealFields(String entity, String[] fields){
        Set<String> results = new HashSet<>(16);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entity);
        for(String field : fields){
            IDataEntityProperty dataEntity = entityType.findProperty(field);
            if(dataEntity != null && dataEntity.getParent() instanceof EntryType ){
                results.add(dataEntity.getParent().getName() + "." + field + " as " + field);
            }else{
                results.add(field);
            }
        }
        // The set removes duplicate fields; its order does not matter since each column is read by
        // name.
        return String.join(",",results);
    }
    /**
     * Builds form#bill#entrysign#entryid#field, e.g. "F#100# #0#qty" for a header snapshot; every
     * lookup in this class must build its key here with the same argument order.
     */
    private String buildSnapShotKey(String snapFieldKey,Long billid, String entity, Long entryid, String entrysign) {
        return  entity + "#" + billid + "#" + entrysign + "#" + entryid+"#"+snapFieldKey;
    }

    /**
     * Returns the internal map itself, so a caller's changes are seen by this context.
     */
    public Map<String, Set<Long>> getSnapShootIdMap() {
        return snapShootIdMap;
    }

    /**
     * Returns the internal set of unsaved snapshot entities, the same set saveWfSnapShoot and
     * checkPass use.
     */
    public Set<DynamicObject> getSnapShoots() {
        return snapShoots;
    }
}
