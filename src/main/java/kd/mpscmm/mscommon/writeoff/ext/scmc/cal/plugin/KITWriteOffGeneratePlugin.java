/*
 * Expands kit-parent sales write-off records into kit-child write-off records and then runs
 * write-off on the children. afterWfRecordStrategy picks the records marked kitparent and reloads
 * them with every field. It then calls loadOrderChildRate to read each child sales-order entry's
 * child-per-parent ratio, and buildChildInfo to gather audited child outbound entries that still
 * hold unverified quantity. These helpers fill the instance maps that the allocation loop reads,
 * so they must run first. For each parent, its verified base quantity times the ratio is spread
 * over the child's outbound entries in list order, with one cloned record per entry touched. The
 * new records are saved and passed to the cal business service.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.model.KITChildRecordInfo;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

public class KITWriteOffGeneratePlugin implements IWriteOffPlugin {

    private static final Log logger = LogFactory.getLog(PurWriteOffInvokeCalPlugin.class);
	/**
	 * Sales order entity that supplies the child-per-parent ratios.
	 */
	private String orderBillEntityNum = "sm_salorder";

	/**
	 * Write-off record entity that is reloaded and cloned, and that also selects the service
	 * action name.
	 */
	private String recordEntityNum = "cal_salwfrecord";

    /**
     * Sales outbound bill entity whose kit-child entries receive the child write-off records.
     */
    private String mainBillEntityNum = "im_saloutbill";
	
    /**
     * 子项核销记录 - 维度（订单分录id + 销售出库单分录id）
     */
    private Map<Long, List<KITChildRecordInfo>> childRecordInfoMap = new HashMap<>(16);
    /**
     * 订单子项与父项比例（子项数量/父项数量）
     */
    private Map<Long, BigDecimal> childRateMap = new HashMap<>(16);

    /**
     * Maps a kit parent id (pid) to its child sales-order entry ids, which decides the children
     * each parent record is spread over.
     */
    private Map<Long, Set<Long>> orderParentChildIdMap = new HashMap<>(16);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Limits this plugin to the sales write-off type.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE);
    }

    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        logger.info("KITWriteOffGeneratePlugin-开始套件子项核销处理");
        if (records == null || records.isEmpty()) {
            return;
        }

        // Record types without producttype cannot carry kit markers, so nothing is done.
        if (!records.get(0).getDataEntityType().getProperties().containsKey("producttype")) {
            return;
        }

        // 筛选父项核销记录
        final Set<Object> parentRecordIds = new HashSet<>(16);
        for (DynamicObject record : records) {
            // Only kitparent records are expanded; all other records pass through untouched.
            if ("kitparent".equals(record.getString("producttype"))) {
                parentRecordIds.add(record.getPkValue());
            }
        }

        if (parentRecordIds.isEmpty()) {
            return;
        }

        logger.info("KITWriteOffGeneratePlugin-父项核销记录id：" + parentRecordIds);

        final String recordFileds = this.getReorcdField(recordEntityNum);

        // Reloads the parents with every field from getReorcdField, so later clones carry the full
        // record including bill type and currency precisions.
        DynamicObject[] recordArray = BusinessDataServiceHelper.load(recordEntityNum, recordFileds, new QFilter("id", "in", parentRecordIds).toArray());

        Set<Long> pidSet = new HashSet<>(16);
        Map<Long, Boolean> pidIsRedBillMap = new HashMap<>(16);
        for (DynamicObject record : recordArray) {
            Long pid = record.getLong("pid");
            // A negative verified base quantity marks a red bill. This sign later decides whether
            // child entries with negative or positive unverified quantity are selected.
            boolean isRedBill = record.getBigDecimal("verifybaseqty").compareTo(BigDecimal.ZERO) < 0;
            pidSet.add(pid);
            // 父项id与是否红单关系
            pidIsRedBillMap.put(pid, isRedBill);
        }

        // Empty only when the reload returned no records.
        if (pidSet.isEmpty()) {
            logger.info("KITWriteOffGeneratePlugin-父项核销记录未记录PID");
            return;
        }

        logger.info("KITWriteOffGeneratePlugin-父项id与是否红单关系：" + pidIsRedBillMap);

        // 处理子项分录数量对应信息
        this.loadOrderChildRate(pidSet);

        // 查询子项业务数据
        final DataSet childBillDS = this.getChildSalOutBillDataSet(pidSet, pidIsRedBillMap);

        // 处理子项分录需要处理的记录信息
        this.buildChildInfo(childBillDS);

        // Collects child records from all parents so they are saved and dispatched as one batch.
        List<DynamicObject> childRecordList = new ArrayList<>(16);

        for (DynamicObject parentRecord : recordArray) {
            // 父项PID
            final Long pid = parentRecord.getLong("pid");
            // 父项本次核销*基本单位数量
            final BigDecimal parentVerifyBaseQty = parentRecord.getBigDecimal("verifybaseqty");

            // 订单子项分录集合
            final Set<Long> childEntryIds = this.orderParentChildIdMap.get(pid);
            // A parent whose order has no storage-out child entries produces nothing.
            if (childEntryIds == null) {
                continue;
            }
            for (Long childEntryId : childEntryIds) {
                // 获取当前子项每一条分录对应的销售出库单分录集合
                List<KITChildRecordInfo> childInfos = childRecordInfoMap.get(childEntryId);
                if (childInfos == null) {
                    continue;
                }
                // 当前订单父项：子项比例
                BigDecimal rate = this.childRateMap.get(childEntryId);
                // 当前订单子项：子分录核销时的固定比例
                BigDecimal qtyRate = childInfos.get(0).getQty().divide(childInfos.get(0).getBaseqty(), 10, RoundingMode.HALF_UP);
                // 基本单位精度
                final int baseUnitPrescision = childInfos.get(0).getBaseunitprecision();
                // 子项需要的基本单位核销数量（已经自整精度）
                BigDecimal childVerifyBaseQty = parentVerifyBaseQty.multiply(rate).setScale(baseUnitPrescision, RoundingMode.HALF_UP);

                // 生成子项核销数据
                for (KITChildRecordInfo childInfo : childInfos) {
                    // Skips entries already emptied, either by an earlier parent or by an earlier
                    // step for this child.
                    if (childInfo.isAllWf()) {
                        continue;
                    }
                    // 这个是基本单位的未核销
                    final BigDecimal unVerifyBaseQty = childInfo.getUnverifybaseqty();
                    // Stops once the child's need is used up (zeroed after a partial take) or when
                    // an entry has nothing left. Later entries in the list are not visited for
                    // this child.
                    if (childVerifyBaseQty.compareTo(BigDecimal.ZERO) == 0 || unVerifyBaseQty.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }

                    // Each outbound entry that is consumed gets its own clone of the parent
                    // record.
                    DynamicObject childRecordDym = WriteOffRecordHelper.cloneRecord(parentRecord, recordEntityNum);

                    // 设置核销记录字段数据
                    this.setChildRecordFields(childInfo, parentRecord, childRecordDym);

                    // 比较子项基本单位本次需要核销数量和子项基本单位未核销数量（存在红单，所以使用绝对值比较）
                    if (unVerifyBaseQty.abs().compareTo(childVerifyBaseQty.abs()) <= 0) {
                        // 累计扣除该子项剩余数量,并将当前子分录标识为全部核销
                        childVerifyBaseQty = childVerifyBaseQty.subtract(unVerifyBaseQty);
                        // Example: the parent verifies 3 base units, the rate is 2 and the base
                        // precision is 0, so the child needs 6. An entry with 4 unverified is
                        // taken whole (the record keeps the 4 set by setChildRecordFields),
                        // leaving 2 needed. Red bills follow the same path with signs: -6 minus -4
                        // leaves -2.
                        childInfo.setUnverifybaseqty(BigDecimal.ZERO);
                        childInfo.setAllWf(Boolean.TRUE);
                    } else {
                        // 比较后，子项剩余基本单位未核销比本次需要的多
                        // 核销数量按固定分录比例由基本单位核销数量反算
                        BigDecimal childVerifyQty = childVerifyBaseQty.multiply(qtyRate).setScale(childInfo.getUnitprecision(), RoundingMode.HALF_UP);
                        // Partial take, continuing the example: the next entry has 5 unverified
                        // and gets verifybaseqty 2. Its verifyqty is 2 times the first listed
                        // entry's qty/baseqty ratio at unit precision, and it keeps 3 unverified
                        // for later parents.
                        childRecordDym.set("verifyqty", childVerifyQty);
                        childRecordDym.set("verifybaseqty", childVerifyBaseQty);
                        // 未核销数刷新
                        childInfo.setUnverifybaseqty(unVerifyBaseQty.subtract(childVerifyBaseQty));
                        childInfo.setUnverifyqty(childInfo.getUnverifyqty().subtract(childVerifyQty));
                        // 子项本次需要的核销数量已经核销完
                        childVerifyBaseQty = BigDecimal.ZERO;
                    }
                    // 添加本次循环生成的子项核销记录
                    childRecordList.add(childRecordDym);
                }
            }
        }

        // Nothing was allocated, so nothing is saved or dispatched.
        if (childRecordList.isEmpty()) {
            logger.info("KITWriteOffGeneratePlugin-未生成子项核销记录");
            return;
        }
        //保存
        SaveServiceHelper.save(childRecordList.toArray(new DynamicObject[0]));
        
        // 调用核销
    	String actionName ="SALEWRITEOFF";
    	//采购核销
    	if("cal_purwfrecord".equals(recordEntityNum)) {
    		// The action name follows the record entity; with cal_salwfrecord it stays
    		// SALEWRITEOFF.
    		actionName = "PURWRITEOFF";
    	}
        // Passes the saved child records to CalBizService.doService in the cal app through the
        // dispatch service. The action name is the first argument and null the second.
        DispatchServiceHelper.invokeBizService( "fi", "cal", "CalBizService", "doService",
                new Object[]{actionName, null, childRecordList.toArray(new DynamicObject[0])});
    }

	/**
	 * 核销记录字段获取
	 */
	private String getReorcdField(String recordEntityNum) {
		// Builds a comma-separated select list of every field key of the entity, then appends the
		// bill type number and both currency amount precisions. The last item has no trailing
		// comma.
		StringBuilder fields = new StringBuilder();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(recordEntityNum);
		Set<String> selectorsSet = entityType.getAllFields().keySet();
		for(String fieldKey:selectorsSet) {
			fields.append(fieldKey).append(',');
		}
		fields.append("billtype.number").append(',');
		fields.append("currency.amtprecision").append(',');
		fields.append("basecurrency.amtprecision");

		return fields.toString();
	}

	/**
     * 设置核销记录字段数据
     *
     * @param childInfo         子项分录对应的销售出库单分录信息对象
     * @param parentRecord      当前子项核销记录对应的父项核销记录
     * @param childRecord       子项核销记录
     */
    private void setChildRecordFields(KITChildRecordInfo childInfo, DynamicObject parentRecord, DynamicObject childRecord) {
        // 清空原单信息
        childRecord.set("headwfinfo", "");
        childRecord.set("headwfinfo_tag", "");

        // 清除无效核销信息
        DynamicObject childRecordEntry = (DynamicObject) childRecord.getDynamicObjectCollection("entry").get(0);
        // Resets only the clone's first entry row. Its write-off info and both verified amounts
        // were copied from the parent, so they are cleared.
        childRecordEntry.set("wfinfo", "");
        childRecordEntry.set("wfinfo_tag", "");
        childRecordEntry.set("e_verifyamount", BigDecimal.ZERO);
        childRecordEntry.set("e_localverifyamt", BigDecimal.ZERO);

        // 类型：套件子分录
        childRecord.set("producttype", "kitchild");
        // 物料
        childRecord.set("material_id", childInfo.getMaterial());
        // 原单信息(单据编号、单据id、单据分录id)
        childRecord.set("billno", childInfo.getBillno());
        // Points the record at the child outbound bill and entry instead of the parent's.
        childRecord.set("billid", childInfo.getBillid());
        childRecord.set("billentryid", childInfo.getEntryid());
        childRecord.set("billdate", childInfo.getBookdate());

        // 数量
        childRecord.set("qty", childInfo.getQty());
        childRecord.set("measureunit_id", childInfo.getUnit());
        // 基本数量
        childRecord.set("baseqty", childInfo.getBaseqty());
        childRecord.set("baseunit_id", childInfo.getBaseunit());

        // 本次核销数量
        childRecord.set("verifyqty", childInfo.getUnverifyqty());
        // Sets the verified quantities to everything still unverified on the entry. The caller
        // overwrites both when it takes only part.
        childRecord.set("verifybaseqty", childInfo.getUnverifybaseqty());
    }

    /**
     * 处理子项分录需要处理的记录信息
     */
    private void buildChildInfo(DataSet childBillDS) {
        // Each row becomes one info object. Rows come from one query per parent, so entries of all
        // parents share one map.
        for (Row row : childBillDS) {
            KITChildRecordInfo childInfo = new KITChildRecordInfo();
            final Long orderentryid = row.getLong("orderentryid");
            childInfo.setOrderentryid(orderentryid);
            childInfo.setOrderpid(row.getLong("orderpid"));
            childInfo.setBookdate(row.getDate("bookdate"));
            childInfo.setBillno(row.getString("billno"));
            childInfo.setBillid(row.getLong("billid"));
            childInfo.setEntryid(row.getLong("billentryid"));
            childInfo.setQty(row.getBigDecimal("qty"));
            childInfo.setBaseqty(row.getBigDecimal("baseqty"));
            childInfo.setUnverifyqty(row.getBigDecimal("unverifyqty"));
            childInfo.setUnverifybaseqty(row.getBigDecimal("unverifybaseqty"));
            childInfo.setAmount(row.getBigDecimal("amount"));
            childInfo.setMaterial(row.getLong("materialid"));
            childInfo.setUnit(row.getLong("unit"));
            childInfo.setUnitprecision(row.getInteger("unitprecision"));
            childInfo.setBaseunit(row.getLong("baseunit"));
            childInfo.setBaseunitprecision(row.getInteger("baseunitprecision"));
            childInfo.setAllWf(Boolean.FALSE);
            // 同一订单子项分录可能有多个未核销的销售出库单
            List<KITChildRecordInfo> infoList = childRecordInfoMap.get(orderentryid);
            // A list is created the first time an order entry appears and is appended in row
            // order, which is the order the allocation loop consumes it.
            if (infoList == null) {
                infoList = new ArrayList<>(16);
            }
            infoList.add(childInfo);
            childRecordInfoMap.put(orderentryid, infoList);
        }
    }

    /**
     * 查询子项业务单据信息
     */
    private DataSet getChildSalOutBillDataSet(Set<Long> pidSet, Map<Long, Boolean> pidIsRedBillMap) {
        final List<OrmInput> allBillIOs = new ArrayList<>(16);

        // 查询字段
        final String childSelect = "bookdate,billno,id as billid,"
                + "billentry.id as billentryid,"
                + "billentry.mainbillid as orderid,"
                // 映射订单字段
                + "billentry.mainbillentryid as orderentryid,"
                + "billentry.kitpid as orderpid,"
                + "billentry.qty as qty,"
                + "billentry.baseqty as baseqty,"
                + "billentry.unverifyqty as unverifyqty,"
                + "billentry.unverifybaseqty as unverifybaseqty,"
                + "billentry.amount as amount,"
                + "billentry.material.masterid as materialid,"
                + "billentry.unit as unit,"
                + "billentry.unit.precision as unitprecision,"
                + "billentry.baseunit as baseunit,"
                + "billentry.baseunit.precision as baseunitprecision";

        // Only kit-child entries on audited outbound bills (status C) are candidates.
        QFilter childBillQ = new QFilter("billentry.kitproducttype", "=", "kitchild");
        // 仅业务单据审核
        childBillQ.and("billstatus", "=", "C");

        for (Long pid : pidSet) {
            // Copied so each parent's sign and pid conditions do not pile onto the shared base
            // filter.
            QFilter crtQfilter = childBillQ.copy();
            // Present for every pid because both collections were filled in the same loop.
            boolean isRedBill = pidIsRedBillMap.get(pid);
            // Red parents look only at entries with negative unverified quantity and blue parents
            // only at positive ones, matching the sign of the quantity they allocate.
            if (isRedBill) {
                crtQfilter.and("billentry.unverifyqty", "<", BigDecimal.ZERO);
            } else {
                crtQfilter.and("billentry.unverifyqty", ">", BigDecimal.ZERO);
            }
            // 父项过滤
            crtQfilter.and("billentry.kitpid", "=", pid);
            // 每个父项一个查询输入，加入集合
            OrmInput childBillIO = new OrmInput(this.getClass().getName(), mainBillEntityNum, childSelect, new QFilter[]{crtQfilter});
            allBillIOs.add(childBillIO);
        }

        // Merges the per-parent inputs into one DataSet. All inputs share childSelect, so their
        // columns match.
        final Algo algo = Algo.create(this.getClass().getName());
        return algo.createDataSet(allBillIOs.toArray(new OrmInput[allBillIOs.size()]));
    }

    /**
     * 处理订单子项数量对应信息
     *
     * @param pidSet 父项ID集合
     */
    private void loadOrderChildRate(Set<Long> pidSet) {
        // Selects child sales-order entries of the given parents whose line type is marked
        // storage-out.
        QFilter orderBillQ = new QFilter("billentry.producttype", "=", "kitchild");
        // 父项过滤
        orderBillQ.and("billentry.kitpid", "in", pidSet);
        // 出库行类型过滤
        orderBillQ.and("billentry.linetype.storageout", "=", "1");

        DataSet orderBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), orderBillEntityNum,
                "billentry.kitpid as pid,"
                        + "billentry.id as entryid,"
                        + "billentry.kitqty as kitqty,"
                        + "billentry.parentqty as parentqty",
                orderBillQ.toArray(), null);


        for (Row row : orderBillDS) {
            final Long pid = row.getLong("pid");
            final Long entryId = row.getLong("entryid");
            final BigDecimal kitQty = row.getBigDecimal("kitqty");
            final BigDecimal parentQty = row.getBigDecimal("parentqty");
            BigDecimal qtyRate = BigDecimal.ZERO;
            // Example: kitqty 4 and parentqty 2 give a rate of 2.0000000000. A parentqty of zero
            // leaves the rate at zero instead of dividing.
            if (parentQty.compareTo(BigDecimal.ZERO) != 0) {
                qtyRate = kitQty.divide(parentQty, 10, RoundingMode.HALF_UP);
            }
            this.childRateMap.put(entryId, qtyRate);

            // Child ids are gathered in one set per pid, so a repeated entry id is stored once.
            Set<Long> childEntryIdSet = this.orderParentChildIdMap.get(pid);
            if (childEntryIdSet == null) {
                childEntryIdSet = new HashSet<>(16);
            }
            childEntryIdSet.add(entryId);
            this.orderParentChildIdMap.put(pid, childEntryIdSet);
        }
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
    	//需要从核销记录上取的字段
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        
    	List<String> writeOffRecordFields = Collections.singletonList("producttype");
    	Set<String> keySet = new HashSet<>(16);
    	keySet.add("producttype");
        // Declares producttype as the field wanted from cal_salwfrecord. afterWfRecordStrategy
        // does nothing when the records lack that property.
        fieldMap.put("cal_salwfrecord", keySet);
        return fieldMap;
    }
}
