/*
 * The return-side unwrite-off plugin, bound to HXLB_WTDX_SALES_RETURN. It loads the same
 * sm_wfrecord fields and runs the same batch validator as the sales plugin. buildBackSql also
 * keeps only records that contain an sm_salesagency entry and maps matching entry ids to
 * quantities. It then writes back in two passes: first three fields on the sales bills through
 * buildBackSendBillSql, then two fields on the related orders through buildBackOrderSql. Both
 * passes add to one accumulated statement map. autoBillDelete hands non-empty id lists to the
 * helper.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.AgencyWriteOffHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.FieldWriteBackEntity;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.FormulaTypeEnum;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im.BillTplIsPushBatchValidator;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

public class ReturnAgencyUnWFPlugin implements IUnWriteOffPlugin, IUnWriteOffCheckPlugin {

    private static final Log LOG = LogFactory.getLog(ReturnAgencyUnWFPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Binds this plugin to a single write-off type id, the return type.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WTDX_SALES_RETURN);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        // The listed entry fields are the ones buildBackSql reads, so the loaded records carry
        // everything it needs.
        fieldMap.put("sm_wfrecord", new HashSet<>(Arrays.asList(
                "headwfinfo_tag",
                "entry.billtype",
                "entry.billid",
                "entry.billentryid",
                "entry.qty")));
        return fieldMap;
    }

    @Override
    public void check(List<DynamicObject> wfRecordList) {
        BillTplIsPushBatchValidator validator = new BillTplIsPushBatchValidator();
        validator.validate(wfRecordList);
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        LOG.info("ReturnAgencyUnWFHandle-buildBackSql-start");
        // Passed through both helper calls for each record and reassigned from their results, so
        // it gathers statements from every record and both passes.
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>(16);
        for (DynamicObject recordBill : records) {
            if (recordBill == null) {
                continue;
            }
            DynamicObjectCollection recordEntry = recordBill.getDynamicObjectCollection("entry");
            if (recordEntry == null || recordEntry.isEmpty()) {
                continue;
            }
            // Collects entry bill type numbers; records with no sm_salesagency entry are skipped.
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
            // Same helper as the sales plugin but with a different fixed id, so a different set of
            // bills drives the filtering.
            List<DynamicObject> salesBills = AgencyWriteOffHelper.getOutBill(recordBill, 1103399833190053888L);
            List<Long> salesBillIDs = salesBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
            Map<Long, BigDecimal> returnQty = new HashMap<>(4);
            // 回写单据 剩余退货数量 委托未核销数量 委托核销数量
            for (DynamicObject record : recordEntry) {
                // Only entries on the fetched sales bills contribute quantities.
                if (!salesBillIDs.contains(record.getLong("billid"))) {
                    continue;
                }
                // Keyed by entry id. A repeated id keeps only the last quantity.
                returnQty.put(record.getLong("billentryid"), record.getBigDecimal("qty"));
            }
            // With nothing matched, both write-back passes are skipped for this record.
            if (returnQty.isEmpty()) {
                continue;
            }
            List<FieldWriteBackEntity> backFields = new ArrayList<>(5);
            // Sales-bill pass: remaining return and entrust-unverify quantities are marked
            // SUBTRACT, entrust-verify ADD, each with its base-quantity column.
            backFields.add(new FieldWriteBackEntity("remainreturnqty",
                    "fremainreturnqty", "unit",
                    "remainreturnbaseqty", "fremainreturnbaseqty",
                    "baseunit", FormulaTypeEnum.SUBTRACT));
            backFields.add(new FieldWriteBackEntity("entrustunverifyqty",
                    "fentrustunverifyqty", "unit",
                    "entrustunverifybaseqty", "fentrustunverifybaseqty",
                    "baseunit", FormulaTypeEnum.SUBTRACT));
            backFields.add(new FieldWriteBackEntity("entrustverifyqty",
                    "fentrustverifyqty", "unit",
                    "entrustverifybaseqty", "fentrustverifybaseqty",
                    "baseunit", FormulaTypeEnum.ADD));
            // The same returnQty map feeds both passes, so each entry's quantity is applied to the
            // bill and to its order.
            sqlListMaps = AgencyWriteOffHelper.buildBackSendBillSql(salesBills, returnQty, backFields, sqlListMaps);

            // 回写委托代销订单 已返收数量 委托核销计算字段
            backFields.clear();
            // Order pass: remaining-back quantity SUBTRACT and entrust-verify quantity ADD, the
            // reverse of the markings the sales plugin uses for the same two fields.
            backFields.add(new FieldWriteBackEntity("remainbackqty",
                    "fremainbackqty", "unit",
                    "remainbasebackqty", "fremainbasebackqty",
                    "baseunit", FormulaTypeEnum.SUBTRACT));
            backFields.add(new FieldWriteBackEntity("entrustverifyqty",
                    "fentrustverifyqty", "unit",
                    "entrustverifybaseqty", "fentrustverifybaseqty",
                    "baseunit", FormulaTypeEnum.ADD));
            sqlListMaps = AgencyWriteOffHelper.buildBackOrderSql(salesBills, returnQty, backFields, sqlListMaps);
        }
        LOG.info("ReturnAgencyUnWFHandle-buildBackSql-end");
        return sqlListMaps;
    }

    @Override
    public void autoBillDelete(String billType, List<Long> idList) {
        // A null or empty id list returns before any helper call.
        if (idList == null || idList.isEmpty()) {
            return;
        }
        AgencyWriteOffHelper.executeOperateByUnWriteOff(idList);
    }
}
