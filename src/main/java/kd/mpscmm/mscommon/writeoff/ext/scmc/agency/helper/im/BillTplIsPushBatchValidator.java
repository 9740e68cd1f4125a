package kd.mpscmm.mscommon.writeoff.ext.scmc.agency.helper.im;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWriteOffDetail;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.scmc.im.business.helper.SettleBillHelper;

/**
 * 校验结算生成的单据是否已被下游单据引用，存在引用时不能反结算。
 */
public class BillTplIsPushBatchValidator {


    private static final String PUR_IN_STOCK = "pur_instock";
    private static final String PUR_RETURN = "pur_return";
    private static final String PUR_RECEIPT = "pur_receipt";
    private static final String PUR_RECEIPT_RETURN = "pur_receipt_return";
    private static final String PM_TRANSFERBILL = "pm_transferbill";
    private static final String BBC_DELIVERY_RECORD = "bbc_delivery_record";
    private static final String OCBSOC_DELIVERY_RECORD = "ocbsoc_delivery_record";
    private static final String IM_SALOUTBILL = "im_saloutbill";


    /**
     * skipMap exempts downstream types for one source type only; skipList exempts its types
     * whatever the source.
     */
    private static Map<String, List<String>> skipMap = new HashMap<>(4);
    private static List<String> skipList = new ArrayList<>(4);

    static {
        // 源单类型 -> 不参与校验的下游单据类型
        List<String> targetBills = new ArrayList<>();
        targetBills.add(PUR_RECEIPT);
        targetBills.add(PUR_RECEIPT_RETURN);
        skipMap.put("im_purreceivebill", targetBills);

        targetBills = new ArrayList<>();
        targetBills.add(IM_SALOUTBILL);
        skipMap.put("im_purinbill", targetBills);

        targetBills = new ArrayList<>();
        targetBills.add(PM_TRANSFERBILL);
        skipMap.put("im_materialreqoutbill", targetBills);

        targetBills = new ArrayList<>();
        targetBills.add(BBC_DELIVERY_RECORD);
        targetBills.add(OCBSOC_DELIVERY_RECORD);
        targetBills.add(PM_TRANSFERBILL);
        skipMap.put(IM_SALOUTBILL, targetBills);


        targetBills = new ArrayList<>();
        targetBills.add(PM_TRANSFERBILL);
        skipMap.put("im_otheroutbill", targetBills);


        targetBills = new ArrayList<>();
        targetBills.add(PM_TRANSFERBILL);
        skipMap.put("im_transdirbill", targetBills);
        // skip all
        skipList.add(PUR_IN_STOCK);
        skipList.add(PUR_RETURN);
    }

    /**
     * If the list is empty, or no record has an auto-generation list, ids stays empty and the
     * method returns before any service call.
     */
    public void validate(List<DynamicObject> recordList) {
        Map<String, Set<Long>> map = new HashMap<>(16);
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject record : recordList) {
            BackWriteOffDetail backWriteOffDetail = WriteOffRecordHelper.getWfInfo(record);
            if (backWriteOffDetail != null && backWriteOffDetail.getAutoList() != null) {
                for (BackWriteOffDetail.AutoGeneration bill : backWriteOffDetail.getAutoList()) {
                    String billType = bill.getBillType();
                    Long billId = bill.getBillId();
                    ids.add(billId);
                    // Creates each type's set the first time that type appears, so the set
                    // de-duplicates a bill listed by several records.
                    map.putIfAbsent(billType, new HashSet<>(4));
                    map.get(billType).add(billId);
                }
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        // For each generated bill id, the bills by type that settlement produced from it; these
        // are subtracted later so they do not count as downstream references.
        Map<Long, Map<String, HashSet<Long>>> settleBills = SettleBillHelper.getGenerateSettleBills(ids);
        for (Map.Entry<String, Set<Long>> entry : map.entrySet()) {
            String billType = entry.getKey();
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billType);

            // Only ids that come back from load are checked, so an id that loads nothing is never
            // tested.
            DynamicObject[] dataEntities = BusinessDataServiceHelper.load(entry.getValue().toArray(), dataEntityType);
            List<Long> allIds = new ArrayList<>(8);
            Set<String> allSettleIds = new HashSet<>(8);
            if (dataEntities != null) {
                for (DynamicObject dataEntity : dataEntities) {
                    Long id = dataEntity.getLong("id");
                    allIds.add(id);
                    // An id with no entry in settleBills gives null here, and parseBillMap turns
                    // that into an empty set.
                    Set<String> settleIds = parseBillMap(settleBills.get(id));
                    allSettleIds.addAll(settleIds);
                }
            }

            if (!allIds.isEmpty()) {
                // allSettleIds covers every bill of this type, so a settlement-made key excuses a
                // matching downstream key found under any id of the same type.
                boolean isPushed = isPushed(allIds, billType, allSettleIds);
                if (isPushed) {
                    String pushMsg = ResManager.loadKDString("存在下游单据，不能反结算。", "BillTplIsPushValidator_0", "mpscmm-mscommon-writeoff");
                    throw new KDBizException(pushMsg);
                }
            }
        }
    }

    /***
     * 校验结算单是否被下游数据引用
     * @param batchIds 结算出来的单据id
     * @param srcBillType 结算出来的单据类型
     * @param settleIds 下游类型+下游id
     */
    private boolean isPushed(List<Long> batchIds, String srcBillType, Set<String> settleIds) {
        Map<String, HashSet<Long>> downBills = BFTrackerServiceHelper.findTargetBills(srcBillType, batchIds.toArray(new Long[0]));
        if (downBills != null && !downBills.isEmpty()) {
            // canSkipValidate removes exempt types through the keySet iterator, which on a
            // standard Map also drops those entries from downBills, so the parse below sees only
            // non-exempt types.
            boolean skipPushCheck = canSkipValidate(srcBillType, downBills.keySet());
            if (skipPushCheck) {
                return false;
            }

            Set<String> ids = parseBillMap(downBills);
            // Example: downstream {"pm_transferbill-5"} for source im_purinbill, with settleIds
            // containing "pm_transferbill-5", leaves nothing, so the result is false; an extra
            // "pm_transferbill-6" would remain and give true.
            ids.removeAll(settleIds);
            return !ids.isEmpty();
        }
        return false;
    }

    private boolean canSkipValidate(String srcBillType, Set<String> downBillTypes) {
        List<String> subBillTypes = skipMap.get(srcBillType);
        // Source types missing from skipMap get an empty list, so only skipList applies to them.
        if (subBillTypes == null || subBillTypes.isEmpty()) {
            subBillTypes = new ArrayList<>();
        }
        Iterator<String> iterator = downBillTypes.iterator();
        while (iterator.hasNext()) {
            String type = iterator.next();
            if (subBillTypes.contains(type) || skipList.contains(type)) {
                iterator.remove();
            }
        }
        // Example: source im_saloutbill with downstream types {pm_transferbill, pur_instock}
        // removes both and returns true; source im_purinbill with {im_saloutbill, pm_transferbill}
        // keeps pm_transferbill and returns false.
        if (downBillTypes.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Flattens a type-to-ids map into "type-id" strings such as "im_saloutbill-42" and returns a
     * new set that callers may change; a null map gives an empty set.
     */
    private Set<String> parseBillMap(Map<String, HashSet<Long>> maps) {
        Set<String> ids = new HashSet<>();
        if (maps != null) {
            for (Map.Entry<String, HashSet<Long>> entry : maps.entrySet()) {
                HashSet<Long> targetIds = entry.getValue();
                for (Long targetId : targetIds) {
                    ids.add(entry.getKey() + "-" + targetId);
                }
            }
        }
        return ids;
    }
}
