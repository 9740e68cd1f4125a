/*
 * Keeps the WriteoffOp and BackWriteoffOp operation rule sets on bill entities in step with the
 * write-off and reverse write-off operations configured in scheme sets. refreshRegister rebuilds
 * them all: it deletes both rule sets from every bill that has one, then saves them again from
 * enabled scheme sets whose write-off type is "A". register and deleteBillRegister handle the data
 * entities of an operation on scheme sets and rebuild rule sets bill by bill through wfOpRegister,
 * which deletes first and then saves from a fresh query. Operation lists are stored as
 * comma-separated strings and split by getSplitResult.
 */
package kd.mpscmm.mscommon.writeoff.business.config.service;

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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.OpBizRuleSetReader;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 核销操作注册插件
 */
public class WriteOffPluginRegisterService {

    /**
     * Rule-set name under which a bill's write-off operations are saved; it is also the filter
     * value when loading existing registrations.
     */
    private static final String WRITE_OFF_OP = "WriteoffOp";
    /**
     * Rule-set name for the reverse write-off operations, handled the same way as WRITE_OFF_OP.
     */
    private static final String BACK_WRITE_OFF_OP = "BackWriteoffOp";

    /**
     * Returns a map from rule-set name to the bill-number-to-operations map that was saved. A bill
     * that appears in no qualifying scheme set keeps no rule set after the delete pass.
     */
    public static Map<String, Map<String, Set<String>>> refreshRegister() {
        Set<String> registerBill = new HashSet<>(16);
        // Loads every registered rule set of either kind, so the delete pass reaches bills that
        // are no longer configured anywhere.
        List<DynamicObject> registerServices = OpBizRuleSetReader.load(
                new QFilter("opbizrule","in", new String[]{WRITE_OFF_OP,BACK_WRITE_OFF_OP}).toArray());

        for (DynamicObject opbizRule : registerServices) {
            DynamicObject objType = opbizRule.getDynamicObject("objecttype");
            // Rule sets with no object type name no bill and are skipped.
            if(objType == null) {
                continue;
            }
            String objNum = objType.getString("number");
            registerBill.add(objNum);
        }
        //删除所有已注册单据业务规则
        for (String bill : registerBill) {
            // Both kinds are deleted for each bill even if only one was registered.
            OpBizRuleSetWriter.deleteOpBizRuleSet(bill, WRITE_OFF_OP);
            OpBizRuleSetWriter.deleteOpBizRuleSet(bill, BACK_WRITE_OFF_OP);
        }

        Map<String, Set<String>> wfOps = new HashMap<>(16);
        Map<String, Set<String>> unwfOps = new HashMap<>(16);
        // Only enabled scheme sets with write-off type "A" count here. The other fields come from
        // the msmod_scheme_bill entry, so each row carries one entry's bill and its two operation
        // strings.
        DynamicObjectCollection schemesets = QueryServiceHelper.query("msmod_schemeset",
                "number,name, msmod_scheme_bill.writeoffbill.wfbill as wfbill, msmod_scheme_bill.writeoffop as writeoffop,msmod_scheme_bill.rewriteoffop as rewriteoffop",
                new QFilter("enable", "=", Boolean.TRUE).and("writeofftype.writeofftype","=", "A").toArray());
        for (DynamicObject schemeset : schemesets) {
            String wfBill = schemeset.getString("wfbill");
            List<String> wfOp = getSplitResult(schemeset.getString("writeoffop"));
            if(wfOp != null && !wfOp.isEmpty()) {
                // Operations are collected into a Set per bill, so an operation named by several
                // scheme entries is saved once.
                MapUtils.mapGetSetValue(wfOps, wfBill).addAll(wfOp);
            }
            List<String> unwfOp = getSplitResult(schemeset.getString("rewriteoffop"));
            if(unwfOp != null && !unwfOp.isEmpty()) {
                MapUtils.mapGetSetValue(unwfOps, wfBill).addAll(unwfOp);
            }
        }

        // 根据查询结果重新注册核销业务规则
        for(Map.Entry<String, Set<String>> mapEntry : wfOps.entrySet()) {
            String billEntity = mapEntry.getKey();
            // Set contents are copied into a list because saveOpBizRuleSet takes a List.
            OpBizRuleSetWriter.saveOpBizRuleSet(billEntity, WRITE_OFF_OP, new ArrayList<>(mapEntry.getValue()));
        }

        for(Map.Entry<String, Set<String>> mapEntry : unwfOps.entrySet()) {
            String billEntity = mapEntry.getKey();
            OpBizRuleSetWriter.saveOpBizRuleSet(billEntity, BACK_WRITE_OFF_OP, new ArrayList<>(mapEntry.getValue()));
        }

        // Keys are the two rule-set names, and each value is the bill-to-operations map saved
        // under it.
        Map<String, Map<String, Set<String>>> registerMap = new HashMap<>(16);
        registerMap.put(WRITE_OFF_OP, wfOps);
        registerMap.put(BACK_WRITE_OFF_OP, unwfOps);
        return registerMap;
    }

    /**
     * For each scheme set in the operation, its own entry bills are registered first. Bills listed
     * on the write-off type but absent from the scheme's entries are then rebuilt from empty
     * lists, so only operations that other scheme sets still name are saved for them.
     */
    public static void register(AfterOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection schemeBills = bill.getDynamicObjectCollection("msmod_scheme_bill");
            List<String> diffBillList = getDiffBill(bill, schemeBills);
            dealBillRegister(schemeBills);
            for (String diffBill : diffBillList) {
                wfOpRegister(diffBill, new ArrayList<>(10), new ArrayList<>(10));
            }
        }
    }

    /**
     * Gets bill numbers from the write-off type's entries that no scheme entry uses. For example,
     * type bills [A, B, C] and scheme bills [A] give [B, C].
     */
    private static List<String> getDiffBill(DynamicObject bill, DynamicObjectCollection schemeBills) {
        // A write-off type must be set, because its primary key is read without a null check.
        DynamicObject wfType = bill.getDynamicObject("writeofftype");
        QFilter qFilter = new QFilter("id", "=", wfType.getPkValue());
        DynamicObjectCollection wfTypeBills = QueryServiceHelper.query("msmod_writeofftype",
                "writeoffbillentry.writeoffbilltype as wfBill", qFilter.toArray());
        List<String> wfTypeBillList = new ArrayList<>(10);
        for (DynamicObject wfBill : wfTypeBills) {
            wfTypeBillList.add(wfBill.getString("wfBill"));
        }
        List<String> schemeBillList = new ArrayList<>(10);
        for (DynamicObject schemeBill : schemeBills) {
            DynamicObject writeOffBill = schemeBill.getDynamicObject("writeoffbill");
            String number = writeOffBill.getDynamicObject("wfbill").getString("number");
            schemeBillList.add(number);
        }
        return wfTypeBillList.stream().filter(n -> !schemeBillList.contains(n)).collect(Collectors.toList());
    }

    /**
     * For each scheme set in the operation, rebuilds the rule sets of its entry bills from
     * whatever scheme sets the query still finds.
     */
    public static void deleteBillRegister(AfterOperationArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection schemeBills = bill.getDynamicObjectCollection("msmod_scheme_bill");
            dealDeleteBillRegister(schemeBills);
        }
    }

    private static void dealDeleteBillRegister(DynamicObjectCollection schemeBills) {
        for (DynamicObject schemeBill : schemeBills) {
            DynamicObject writeOffBill = schemeBill.getDynamicObject("writeoffbill");
            String number = writeOffBill.getDynamicObject("wfbill").getString("number");
            // Empty starting lists mean the saved operations come only from the query.
            wfOpRegister(number, new ArrayList<>(10), new ArrayList<>(10));
        }
    }

    private static void dealBillRegister(DynamicObjectCollection schemeBills) {
        for (DynamicObject schemeBill : schemeBills) {
            DynamicObject writeOffBill = schemeBill.getDynamicObject("writeoffbill");
            String number = writeOffBill.getDynamicObject("wfbill").getString("number");
            String writeOffOp = schemeBill.getString("writeoffop");
            String rewriteOffOp = schemeBill.getString("rewriteoffop");
            List<String> writeOffOps = getSplitResult(writeOffOp);
            List<String> reWriteOffOp = getSplitResult(rewriteOffOp);

            // The entry's own operations are passed as starting lists, and the query's results are
            // appended to them.
            wfOpRegister(number, writeOffOps, reWriteOffOp);
        }
    }

    /**
     * Deletes both rule sets for the bill, appends the operations of every scheme set that
     * references the bill to the given lists, and saves each list that is non-empty. Unlike
     * refreshRegister, this query does not filter on enable or write-off type.
     */
    private static void wfOpRegister(String number, List<String> writeOffOps, List<String> reWriteOffOp) {
        // 根据查询结果重新注册核销业务规则
        OpBizRuleSetWriter.deleteOpBizRuleSet(number, WRITE_OFF_OP);
        OpBizRuleSetWriter.deleteOpBizRuleSet(number, BACK_WRITE_OFF_OP);

        QFilter filter1 = new QFilter("msmod_scheme_bill.writeoffbill.wfbill", "=", number);
        DynamicObjectCollection opList = QueryServiceHelper.query("msmod_schemeset",
                "msmod_scheme_bill.writeoffop,msmod_scheme_bill.rewriteoffop",
                filter1.toArray());
        for (DynamicObject op : opList) {
            String opString = op.getString("msmod_scheme_bill.writeoffop");
            String reWfOpString = op.getString("msmod_scheme_bill.rewriteoffop");
            writeOffOps.addAll(getSplitResult(opString));
            reWriteOffOp.addAll(getSplitResult(reWfOpString));
        }
        // A rule set is saved only when operations were found, so a bill with none is left
        // unregistered after the delete.
        if (CollectionUtils.isNotEmpty(writeOffOps)) {
            OpBizRuleSetWriter.saveOpBizRuleSet(number, WRITE_OFF_OP, new ArrayList<>(writeOffOps));
        }
        if (CollectionUtils.isNotEmpty(reWriteOffOp)) {
            OpBizRuleSetWriter.saveOpBizRuleSet(number, BACK_WRITE_OFF_OP, new ArrayList<>(reWriteOffOp));
        }
    }

    /**
     * Splits on commas and drops empty pieces, for example "save,,audit" gives [save, audit].
     * Empty input gives an empty list.
     */
    private static List<String> getSplitResult(String writeOffOp) {
        if (StringUtils.isEmpty(writeOffOp)) {
            return new ArrayList<>();
        }
        String[] split = writeOffOp.split(",");
        List<String> strings = Arrays.asList(split);
        List<String> writeOffOpNotEmptyList = strings.stream().filter(n -> StringUtils.isNotEmpty(n)).collect(Collectors.toList());
        return writeOffOpNotEmptyList;
    }
}
