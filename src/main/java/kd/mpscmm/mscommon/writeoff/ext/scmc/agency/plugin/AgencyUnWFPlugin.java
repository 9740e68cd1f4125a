/*
 * An unwrite-off plugin for the HXLB_WTDX_SALES write-off type that builds write-back statements
 * against agency sales orders when write-off records are reversed. preparePropKey names the
 * sm_wfrecord fields that buildBackSql later reads, and check runs a batch validator over the
 * records. buildBackSql processes only records that contain an sm_salesagency entry. For each, it
 * finds the outgoing bills through AgencyWriteOffHelper and maps each matching entry id to its
 * quantity. The helper then turns that map into order write-back statements that accumulate across
 * records. autoBillDelete passes non-empty id lists to the helper.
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

/*
反核销时回写委托代销订单的剩余返收数量和委托核销数量
*/
public class AgencyUnWFPlugin implements IUnWriteOffPlugin, IUnWriteOffCheckPlugin {

    private static final Log LOG = LogFactory.getLog(AgencyUnWFPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Binds this plugin to a single write-off type id.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_WTDX_SALES);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        // These entry fields are exactly the ones buildBackSql reads (billtype, billid,
        // billentryid, qty), so dropping one would leave it unloaded.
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
        // A new validator is built on each call, so no state carries over between batches.
        BillTplIsPushBatchValidator validator = new BillTplIsPushBatchValidator();
        validator.validate(wfRecordList);
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        LOG.info("AgencyUnWFHandle-buildBackSql-start");
        // This map is passed to and returned from the helper for every record, so statements from
        // all records end up in one result.
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>();
        for (DynamicObject recordBill : records) {
            if (recordBill == null) {
                continue;
            }
            DynamicObjectCollection recordEntry = recordBill.getDynamicObjectCollection("entry");
            if (recordEntry == null || recordEntry.isEmpty()) {
                continue;
            }
            // Gathers the bill type numbers of every entry; entries without a bill type are
            // ignored.
            Set<String> entityType = new HashSet<>();
            for (DynamicObject entry : recordEntry) {
                DynamicObject billType = entry.getDynamicObject("billtype");
                if (billType != null) {
                    entityType.add(billType.getString("number"));
                }
            }
            // Records with no sm_salesagency entry produce no write-back.
            if (!entityType.contains("sm_salesagency")) {
                continue;
            }
            // The helper is given the record and a fixed id and returns the bills whose ids filter
            // the entries below.
            List<DynamicObject> sendBills = AgencyWriteOffHelper.getOutBill(recordBill, 688857787480045568L);
            List<Long> outBillIDs = sendBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
            Map<Long, BigDecimal> returnQty = new HashMap<>(16);
            for (DynamicObject record : recordEntry) {
                // Entries pointing at bills outside that set are skipped.
                if (!outBillIDs.contains(record.getLong("billid"))) {
                    continue;
                }
                // The key is the entry id. If two entries share one, the later quantity replaces
                // the earlier instead of being summed.
                returnQty.put(record.getLong("billentryid"), record.getBigDecimal("qty"));
            }
            List<FieldWriteBackEntity> backFields = new ArrayList<>(5);
            // Remaining-back quantity is marked ADD and entrust-verify quantity SUBTRACT. Each
            // field names its quantity and base-quantity columns with their units.
            backFields.add(new FieldWriteBackEntity("remainbackqty", "fremainbackqty",
                    "unit",
                    "remainbasebackqty", "fremainbasebackqty",
                    "baseunit", FormulaTypeEnum.ADD));
            backFields.add(new FieldWriteBackEntity("entrustverifyqty",
                    "fentrustverifyqty", "unit",
                    "entrustverifybaseqty", "fentrustverifybaseqty",
                    "baseunit", FormulaTypeEnum.SUBTRACT));
            // The helper is called even when returnQty is empty, and its returned map replaces the
            // accumulated one.
            sqlListMaps = AgencyWriteOffHelper.buildBackOrderSql(sendBills, returnQty, backFields, sqlListMaps);
        }
        LOG.info("AgencyUnWFHandle-buildBackSql-end");
        return sqlListMaps;
    }

    @Override
    public void autoBillDelete(String billType, List<Long> idList) {
        // A null or empty id list returns before the helper is called.
        if (idList == null || idList.isEmpty()) {
            return;
        }
        AgencyWriteOffHelper.executeOperateByUnWriteOff(idList);
    }
}
