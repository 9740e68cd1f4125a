package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.AgencyWriteOffHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.FieldWriteBackEntity;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.FormulaTypeEnum;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.GeneratorBillWf;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;

/*
委托代销退货核销：拆分自动生成的退货单、生成单提交审核，回写退货单的剩余退货数量和委托核销数量及委托代销订单的剩余返收数量和委托核销数量。
按委托代销发货核销(AgencyWFPlugin)的做法写成，回写方向与反核销(ReturnAgencyUnWFPlugin)相反。
*/
public class ReturnAgencyWFPlugin implements IWriteOffPlugin {

    private static final Log LOG = LogFactory.getLog(ReturnAgencyWFPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Registers this plugin for the single write-off type HXLB_WTDX_SALES_RETURN.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WTDX_SALES_RETURN);
    }

    @Override
    public void generateBillDeal(List<IWriteOffQueue> list, List<GeneratorBillWf> generateBills){

        // Nothing is split unless both the write-off queue and the generated bills are present.
        if (list == null || list.isEmpty() || generateBills == null || generateBills.isEmpty()){
            return;
        }
        // 自动生成需拆分单据明细数据
        Map<Long, DynamicObject> autoBills = new HashMap<>(16);
        for (GeneratorBillWf bill : generateBills) {
            List<DynamicObject> autoDynamic = bill.getAutoDynamic();

            for (DynamicObject eachEntity : autoDynamic) {
                // The cast requires Long primary keys; any other key type throws
                // ClassCastException. A repeated key keeps the last bill seen.
                Long pkValue = (Long) eachEntity.getPkValue();

                autoBills.put(pkValue, eachEntity);
            }
        }
        // Both maps are keyed by Long with a BigDecimal quantity, one from the generated bills and
        // one from the queue lines of "sm_salesagency".
        Map<Long, BigDecimal> autoBillWfRes = AgencyWriteOffHelper.autoBillWfQty(generateBills);

        Map<Long, BigDecimal> agencyWfRes = AgencyWriteOffHelper.
            getQueueWfQty(list, "sm_salesagency");
        // If either map is empty there is nothing to pair, so the method stops before grouping and
        // splitting.
        if (agencyWfRes.isEmpty() || autoBillWfRes.isEmpty()) {
            return;
        }
        LOG.info(MessageFormat.format(ResManager
            .loadKDString("提取到的清单：{0}, 提取到的自动生成单 ：{1}",
                "ReturnAgencyWFHandle_0", "mpscmm-mscommon-writeoff"), agencyWfRes, autoBillWfRes));
        // 1.拆分核销记录
        Map<Long, Map<Long, BigDecimal>> groupWriteOffRes =
            AgencyWriteOffHelper.groupWriteOff(agencyWfRes, autoBillWfRes, true);

        LOG.info(ResManager.loadKDString("核销记录拆分结果：" + groupWriteOffRes,
            "ReturnAgencyWFHandle_1", "mpscmm-mscommon-writeoff"));
        // 2.拆分自动生成单数据
        Map<Long, Map<String, String>> res = AgencyWriteOffHelper.spiltRow(groupWriteOffRes, autoBills);
        LOG.info("res = " + res);
    }

    @Override
    public void afterWfAutoGenerate(List<DynamicObject> generateBills) {
        // Primary keys are collected in list order; an empty list passes an empty id list on.
        List<Object> ids = generateBills.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        AgencyWriteOffHelper.executeOperateByWriteOff(ids);
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        LOG.info("ReturnAgencyWFHandle-buildBackSql-start");
        // The map starts empty and is replaced by each builder's return value. A skipped record
        // therefore leaves it unchanged, and with no qualifying record the method returns an empty
        // map.
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>(16);
        for (DynamicObject recordBill : records) {
            if (recordBill == null) {
                // Null records and records without entries are passed over and add no SQL.
                continue;
            }
            DynamicObjectCollection recordEntry = recordBill.getDynamicObjectCollection("entry");
            if (recordEntry == null || recordEntry.isEmpty()) {
                continue;
            }
            // Bill types from all entries are gathered first, and entries without a bill type are
            // ignored. A record is processed if any entry is "sm_salesagency", even when other
            // entries have other types.
            Set<String> entityType = new HashSet<>();
            for (DynamicObject entry : recordEntry) {
                DynamicObject billType = entry.getDynamicObject("billtype");
                if (billType != null) {
                    entityType.add(billType.getString("number"));
                }
            }
            if (!entityType.contains("sm_salesagency")) {
                continue;
            }
            List<DynamicObject> salesBills = AgencyWriteOffHelper.getOutBill(recordBill, 1103399833190053888L);
            // Only each bill's id is used to pick record entries; the full bills still go to both
            // SQL builders.
            List<Long> salesBillIDs = salesBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
            Map<Long, BigDecimal> returnQty = new HashMap<>(4);
            // 回写单据 剩余退货数量 委托未核销数量 委托核销数量
            for (DynamicObject record : recordEntry) {
                // Entries whose billid is not among the fetched bills contribute no quantity.
                if (!salesBillIDs.contains(record.getLong("billid"))) {
                    continue;
                }
                // returnQty maps a bill entry id to the record entry's qty. When two entries name
                // the same billentryid, the later one replaces the earlier, so (7, 3) then (7, 2)
                // leaves 7 mapped to 2.
                returnQty.put(record.getLong("billentryid"), record.getBigDecimal("qty"));
            }
            // A record whose entries all point at other bills produces no SQL.
            if (returnQty.isEmpty()) {
                continue;
            }
            // Each entity takes the entry-unit field, its column and unit field, then the
            // base-unit field, its column and unit field, and finally the formula. The formula
            // sets the direction: this return raises remainreturnqty and entrustunverifyqty and
            // lowers entrustverifyqty.
            List<FieldWriteBackEntity> backFields = new ArrayList<>(5);
            backFields.add(new FieldWriteBackEntity("remainreturnqty",
                    "fremainreturnqty", "unit",
                    "remainreturnbaseqty", "fremainreturnbaseqty",
                    "baseunit", FormulaTypeEnum.ADD));
            backFields.add(new FieldWriteBackEntity("entrustunverifyqty",
                    "fentrustunverifyqty", "unit",
                    "entrustunverifybaseqty", "fentrustunverifybaseqty",
                    "baseunit", FormulaTypeEnum.ADD));
            backFields.add(new FieldWriteBackEntity("entrustverifyqty",
                    "fentrustverifyqty", "unit",
                    "entrustverifybaseqty", "fentrustverifybaseqty",
                    "baseunit", FormulaTypeEnum.SUBTRACT));
            // The bill statements are built before backFields is cleared and refilled, so the
            // order pass reuses the same list without the bill's three fields.
            sqlListMaps = AgencyWriteOffHelper.buildBackSendBillSql(salesBills, returnQty, backFields, sqlListMaps);

            // 回写委托代销订单 已返收数量 委托核销计算字段
            backFields.clear();
            // The order side adds the returned quantity back to remainbackqty and subtracts it
            // from entrustverifyqty, using the same returnQty map as the bill side.
            backFields.add(new FieldWriteBackEntity("remainbackqty",
                    "fremainbackqty", "unit",
                    "remainbasebackqty", "fremainbasebackqty",
                    "baseunit", FormulaTypeEnum.ADD));
            backFields.add(new FieldWriteBackEntity("entrustverifyqty",
                    "fentrustverifyqty", "unit",
                    "entrustverifybaseqty", "fentrustverifybaseqty",
                    "baseunit", FormulaTypeEnum.SUBTRACT));
            sqlListMaps = AgencyWriteOffHelper.buildBackOrderSql(salesBills, returnQty, backFields, sqlListMaps);
        }
        LOG.info("ReturnAgencyWFHandle-buildBackSql-end");
        // Statements from every processed record are returned together in this one map.
        return sqlListMaps;
    }
}
