/*
 * Reverses write-off records that match receivable bills (ar_finarbill) against sales outbound.
 * check blocks the reversal when a record has a voucher or any entry already marked as written
 * off. buildBackSql adds each bill's released amount back to its unverified amount and returns
 * status-update statements. beforeWfRecordDelete acts only on records of the core write-off type:
 * buildArToSalParam turns their entries into negated quantity and amount rows tied to sales order
 * or sales contract lines. Those rows are then sent through the order and contract write-back
 * services. preparePropKey lists the record fields these methods read.
 */
package kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.ECServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * <p>应收出库核销记录反核销插件</p>
 */
public class FinArSaloutUnWriteOffPlugin  implements IUnWriteOffCheckPlugin, IUnWriteOffPlugin {

    private final static Log logger = LogFactory.getLog(FinArSaloutUnWriteOffPlugin.class);
    /**
     * Both type ids are returned by getWriteOffTypeIds, but beforeWfRecordDelete only acts on
     * HXLB_AR_SAL_CORE, so records of the other type only get the status update from buildBackSql.
     */
    private final static Long HXLB_AR_SAL_BOTP = 1682538187484133376L;
    private final static Long HXLB_AR_SAL_CORE = 1679120508043735040L;
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(HXLB_AR_SAL_BOTP, HXLB_AR_SAL_CORE);
    }


    @Override
    public Map<String, Set<String>> preparePropKey() {
        // Keyed by the write-off record entity; each field listed is one the methods here read.
        // isvoucher and e_hadwrittenoff are read by check, billid and verifyamt by buildBackSql,
        // writeofftypeid by beforeWfRecordDelete, and billentryid, verifybaseqty and
        // verifypricetotal by buildArToSalParam.
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        fieldMap.put("ar_saloutwfrecord",
                new HashSet<>(Arrays.asList("isvoucher", "writeofftypeid", "entry.e_hadwrittenoff", "entry.billid",
                        "entry.billentryid", "entry.verifybaseqty", "entry.verifypricetotal", "entry.verifyamt")));
        return fieldMap;
    }

    /**
     * 反审核前校验
     */
    @Override
    public boolean check(DynamicObject record) {
        // 判断是否有凭证
        if(record.getBoolean("isvoucher")) {
            // Throwing rather than returning false stops the whole reversal; the message is loaded
            // by resource key FinArSaloutUnWriteOffPlugin_0.
            throw new KDBizException(ResManager.loadKDString("\u5bf9\u5e94\u7684\u5e94\u6536\u51fa\u5e93\u6838\u9500\u8bb0\u5f55\u5df2\u7ecf\u751f\u6210\u51ed\u8bc1\uff0c\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838\u3002", "FinArSaloutUnWriteOffPlugin_0", "mpscmm-mscommon-writeoff", new Object[0]));
        }
        // 判断是否被冲销
        boolean isHadWriteOff = false;
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
        // One flagged entry is enough to block the reversal, so the loop stops at the first one.
        for(DynamicObject entry : entries) {
            if (entry.getBoolean("e_hadwrittenoff")){
                isHadWriteOff = true;
                break;
            }
        }
        if(isHadWriteOff) {
            throw new KDBizException(ResManager.loadKDString("\u5bf9\u5e94\u7684\u5e94\u6536\u51fa\u5e93\u6838\u9500\u8bb0\u5f55\u5df2\u88ab\u51b2\u9500\uff0c\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838\u3002", "FinArSaloutUnWriteOffPlugin_1", "mpscmm-mscommon-writeoff", new Object[0]));
        }
        // Reaching here means neither blocking condition applied; the method never returns false.
        return true;
    }



    /**
     * 销售发货核销记录反审核 -- 修改应收单核销状态
     */
    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // 销售发货核销记录表 ar_saloutwfrecord 的所有核销记录
        if (records == null || records.size() < 1) {
            // Null or empty input yields an empty map, so no statements run.
            return new HashMap<>(8);
        }
        // 更新 t_ar_finarbill 应收单核销状态 -- 需要返回业务表和SQL的映射关系
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>(8);


        //  应收单 id 与 本次核销金额 映射关系（可能同一个应收单被核销多条记录）
        Map<Long, BigDecimal> finArIdAndVerifyAmt = new HashMap<>(8);
        // 应收单id集合
        Set<Long> finArBillIds = new HashSet<>(8);

        // Sums verifyamt across every record and entry per receivable bill id, because several
        // records can release amounts from one bill; for example, entries of 30 and 20 for bill 10
        // give 50.
        for (DynamicObject record : records) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long billId = entry.getLong("billid");
                finArBillIds.add(billId);

                BigDecimal verifyAmt = entry.getBigDecimal("verifyamt");
                finArIdAndVerifyAmt.merge(billId, verifyAmt, BigDecimal::add);
            }
        }

        // 根据核销金额变更应收单的核销状态

        // 变更后的应收单状态以及id   <状态,应收单id列表>
        Map<String, List<Long>> statusAndIdMap = new HashMap<>(8);

        // 1.获取到所有的应收单,以及其未核销金额
        DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill", "id,amount,unverifyamount",
                new QFilter[]{new QFilter("id", "in", finArBillIds)});

        // 2.加上本次反核销金额即为更改后的未核销金额
        for (DynamicObject bill : finArBills) {
            // 计算核销金额 并 判断是否被核销
            Long id = bill.getLong("id");
            // The restored unverified amount is the current unverifyamount plus the released
            // total, and it decides the new status.
            BigDecimal amount = bill.getBigDecimal("amount");
            BigDecimal unVerifyAmount = bill.getBigDecimal("unverifyamount");

            BigDecimal releaseVerifyAmount = finArIdAndVerifyAmt.get(id);
            BigDecimal billunVerifyAmountBase = unVerifyAmount.add(releaseVerifyAmount);
            // compareTo ignores scale, so 100.00 equals 100. With amount 100, unverified 50 and
            // released 50, the sum 100 gives "unverify". A sum of 0 gives "verified". With
            // unverified 20 and released 30, the sum 50 gives "partverify".
            if (amount.compareTo(billunVerifyAmountBase) == 0) {
                // getOrDefault followed by put keeps a single list per status value.
                List<Long> verified = statusAndIdMap.getOrDefault("unverify", new ArrayList<>(8));
                verified.add(id);
                statusAndIdMap.put("unverify",verified);
            } else if (BigDecimal.ZERO.compareTo(billunVerifyAmountBase)==0){
                List<Long> verified = statusAndIdMap.getOrDefault("verified", new ArrayList<>(8));
                verified.add(id);
                statusAndIdMap.put("verified",verified);
            } else {
                List<Long> partVerify = statusAndIdMap.getOrDefault("partverify", new ArrayList<>(8));
                partVerify.add(id);
                statusAndIdMap.put("partverify",partVerify);
            }
        }

        // 3.根据状态修改数据库
        Map<String, List<Object[]>> sqlLists = new HashMap<>(8);
        // Bill ids that ar_finarbill did not return get no entry here and therefore no statement.
        if (statusAndIdMap.size()>0){
            for (Map.Entry<String, List<Long>> statusIdEntry : statusAndIdMap.entrySet()) {
                String key = statusIdEntry.getKey();
                List<Long> value = statusIdEntry.getValue();
                // Every status uses the same parameterized SQL text, so all (status, id) pairs
                // collect as batch parameters under one map key.
                String sql = "update t_ar_finarbill set fverifystatus = ? where fid = ?";
                List<Object[]> sqlParams = new ArrayList<>(8);
                for (Long id : value) {
                    Object[] param = {key, id};
                    sqlParams.add(param);
                }
                sqlLists.computeIfAbsent(sql, k -> new ArrayList<>(8)).addAll(sqlParams);
            }
        }
        if (sqlLists.size()>0){
            // The statements are returned under the outer key "fi"; when nothing was collected the
            // returned map stays empty.
            sqlListMaps.put("fi",sqlLists);
        }


        return sqlListMaps;
    }

    /**
     * 销售发货核销记录反审核 -- 反写销售订单或销售合同
     */
    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {
        // Null or empty input means nothing to write back.
        if (records == null || records.size() < 1) {
            return;
        }
        //     核销类别id集合
        Set<Long> hxlbSet = new HashSet<>(8);
        hxlbSet.add(HXLB_AR_SAL_CORE);

        // Only records whose write-off type is the core type take part in the sales write-back.
        List<DynamicObject> arSalRecords = records.stream().filter(e ->
                hxlbSet.contains(e.getLong("writeofftypeid.id"))).collect(Collectors.toList());
        if (arSalRecords.size() < 1) {
            return;
        }
        try {
            // 1.参数准备
            List<Map<String, Object>> paramList = buildArToSalParam(arSalRecords);
            // Rows are split by the wbtype value that buildArToSalParam set from the core bill
            // type.
            List<Map<String, Object>> salOrderParamList = paramList.stream().filter(map -> "salorder".equals(map.get("wbtype"))).collect(Collectors.toList());
            List<Map<String, Object>> salContractParamList = paramList.stream().filter(map -> "salcontract".equals(map.get("wbtype"))).collect(Collectors.toList());
            if (salOrderParamList.size() > 0) {
                List<Map<String, Object>> salOrderParamHasSourceList = new ArrayList<>(8);
                // Rows carrying sourcebilltype have that key removed and are left out of the order
                // service call; rows without it go to the order service. The removal changes the
                // same maps that salOrderParamList holds.
                for (Map<String, Object> param : salOrderParamList) {
                    if (param.get("sourcebilltype") != null) {
                        param.remove("sourcebilltype");
                    } else {
                        salOrderParamHasSourceList.add(param);
                    }
                }
                // 2.1 调用销售订单的服务
                disposeSalOrderService(salOrderParamHasSourceList);
                // 2.2 调用合同服务
                disposeSalContractService(salOrderParamList);
            }
            // Rows whose core bill is a contract go only to the contract service.
            if (salContractParamList.size() > 0) {
                // 2.2 调用合同服务
                disposeSalContractService(salContractParamList);
            }
        } catch (RuntimeException e) {
            // Any runtime failure from the query or service calls is rethrown as KDBizException
            // carrying only the original message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * <p>组装反写销售订单、销售合同服务的参数</p>
     * <p>仅处理核心单据类型为销售订单或销售合同的应收单分录</p>
     *
     * @param records 应收出库核销记录
     */
    private List<Map<String, Object>> buildArToSalParam(List<DynamicObject> records) {
        List<Map<String, Object>> params = new ArrayList<>(8);

        // Maps each counterparty id to whether it is an internal business unit; the map is read
        // later per receivable row.
        Map<Long, Boolean> assactInterMap = isExistInternalBusinessUnit(records);
        List<Long> finArBillIds = new ArrayList<>(8);
        List<Long> finArBillEntryIds = new ArrayList<>(8);
        Map<Long, BigDecimal> entryIdQAndQty = new HashMap<>(8);
        Map<Long, BigDecimal> entryIdQAndAmt = new HashMap<>(8);
        // Collects the bill ids and entry ids used to filter the receivable query; the lists may
        // hold duplicates, which the IN filter tolerates.
        for (DynamicObject record : records) {
            DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long billEntryId = entry.getLong("billentryid");
                finArBillIds.add(entry.getLong("billid"));
                finArBillEntryIds.add(billEntryId);
                // 数量、金额取负数
                entryIdQAndQty.merge(billEntryId, entry.getBigDecimal("verifybaseqty").negate(), BigDecimal::add);
                entryIdQAndAmt.merge(billEntryId, entry.getBigDecimal("verifypricetotal").negate(), BigDecimal::add);
            }
        }
        // 2.取出应收单分录上的核销关联单据信息
        DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill",
                "id,sourcebilltype,entry.id,org.id,asstact.id,currency.amtprecision,entry.e_corebilltype,"
                        + "entry.e_corebillno,entry.e_corebillentryseq,entry.e_conbillentity.number"
                        + ",entry.e_conbillnumber,entry.e_conbillrownum",
                new QFilter[]{new QFilter("id", "in", finArBillIds), new QFilter("entry.id", "in",
                        finArBillEntryIds)});

        // 核心单据（销售订单或销售合同）与编号集合
        Map<String, Set<String>> coreBillNos = new HashMap<>(8);
        // 销售合同编号集合
        Set<String> conBillNos = new HashSet<>(8);
        // 销售订单编号 与 处理后的行号集合
        Map<String, Set<Integer>> coreNoAndSeqs = new HashMap<>(8);
        // 销售合同编号 与 处理后的行号集合
        Map<String, Set<String>> conNoAndSeqs = new HashMap<>(8);
        // 核心单据标识 + 核心单据编号 + 分录号 ——> 应收单分录id集合
        Map<String, List<Long>> coreNoSeqMapAndFinArEntryId = new HashMap<>(8);
        // 销售合同编号 + 销售合同分录号 ——> 应收单分录id集合
        Map<String, List<Long>> conNoSeqMapAndFinArEntryId = new HashMap<>(8);

        for (DynamicObject finArBill : finArBills) {
            Long entryId = finArBill.getLong("entry.id");
            // 核心单据
            String coreBillType = finArBill.getString("entry.e_corebilltype");
            String coreBillNo = finArBill.getString("entry.e_corebillno");
            // A sequence of 0 counts as missing, so that entry gets no core-bill lookup.
            int coreBillEntrySeq = finArBill.getInt("entry.e_corebillentryseq");
            // 1>核心单据信息完整时才处理
            if (!StringUtils.isEmpty(coreBillType) && !StringUtils.isEmpty(coreBillNo) && coreBillEntrySeq != 0) {
                // 1.-- 核心单据编号集：核心单据为销售合同的在销售合同中查找，其余在销售订单中查找
                String coreEntity = "conm_salcontract".equals(coreBillType) ? coreBillType : "sm_salorder";
                // The key joins entity, bill number and sequence as text, for example
                // "sm_salorder" + "SO001" + 2 gives "sm_salorderSO0012". Several receivable
                // entries can share one key.
                coreNoSeqMapAndFinArEntryId.computeIfAbsent(coreEntity + coreBillNo + coreBillEntrySeq, k -> new ArrayList<>(8)).add(entryId);
                coreBillNos.computeIfAbsent(coreEntity, k -> new HashSet<>(8)).add(coreBillNo);
                // 1.-- 核心单据分录号集
                Set<Integer> seqTemp = coreNoAndSeqs.get(coreBillNo);
                if (seqTemp == null) {
                    Set<Integer> seqList = new HashSet<>(8);
                    seqList.add(coreBillEntrySeq);
                    coreNoAndSeqs.put(coreBillNo, seqList);
                } else {
                    seqTemp.add(coreBillEntrySeq);
                }
            }

            // 销售合同
            String conBillType = finArBill.getString("entry.e_conbillentity.number");
            String conBillNo = finArBill.getString("entry.e_conbillnumber");
            String conBillEntrySeq = finArBill.getString("entry.e_conbillrownum");
            // 2>调用销售合同服务时的参数
            if (!StringUtils.isEmpty(conBillType) && !StringUtils.isEmpty(conBillNo) && !StringUtils.isEmpty(conBillEntrySeq) &&
                    conBillEntrySeq.matches("^[0-9]*$")) {
                // 2.-- 销售合同编号集
                conNoSeqMapAndFinArEntryId.computeIfAbsent(conBillNo + conBillEntrySeq, k -> new ArrayList<>(8)).add(entryId);
                conBillNos.add(conBillNo);
                // 2.-- 销售合同分录号集
                Set<String> seqTemp = conNoAndSeqs.get(conBillNo);
                if (seqTemp == null) {
                    Set<String> seqList = new HashSet<>(8);
                    seqList.add(conBillEntrySeq);
                    conNoAndSeqs.put(conBillNo, seqList);
                } else {
                    seqTemp.add(conBillEntrySeq);
                }
            }

        }

        // 应收单分录id对应的核心单据（销售订单或销售合同）id、分录id
        Map<Long, Long[]> finArEntryIdAndCoreIdEntryId = new HashMap<>(8);
        // 应收单分录id对应的销售合同id、分录id
        Map<Long, Long[]> finArEntryIdAndConIdEntryId = new HashMap<>(8);
        // One query per core entity, filtered by bill number. Each returned row is a bill entry,
        // kept only when its seq is among the sequences collected for that number.
        for (Map.Entry<String, Set<String>> coreEntityNos : coreBillNos.entrySet()) {
            DynamicObjectCollection salOrderBills = QueryServiceHelper.query(coreEntityNos.getKey(),
                    "id,billno,billentry.id,billentry.seq",
                    new QFilter[]{new QFilter("billno", "in", coreEntityNos.getValue())});
            for (DynamicObject salOrderBill : salOrderBills) {
                long salOrderId = salOrderBill.getLong("id");
                long salOrderEntryId = salOrderBill.getLong("billentry.id");
                int salOrderEntrySeq = salOrderBill.getInt("billentry.seq");
                String salOrderNo = salOrderBill.getString("billno");
                Set<Integer> seqTemp = coreNoAndSeqs.get(salOrderNo);
                if (seqTemp != null) {
                    if (seqTemp.contains(salOrderEntrySeq)) {
                        List<Long> finArEntryIds = coreNoSeqMapAndFinArEntryId.getOrDefault(coreEntityNos.getKey() + salOrderNo + salOrderEntrySeq, new ArrayList<>(0));
                        for (Long finArEntryId : finArEntryIds) {
                            // The first matching core line wins; later rows for the same
                            // receivable entry are ignored.
                            if (finArEntryId != null && finArEntryId != 0L && finArEntryIdAndCoreIdEntryId.get(finArEntryId) == null) {
                                // 3. 销售订单id与分录id
                                Long[] coreIdAndEntryId = {salOrderId, salOrderEntryId};
                                finArEntryIdAndCoreIdEntryId.put(finArEntryId, coreIdAndEntryId);
                            }
                        }
                    }

                }
            }
        }
        // 4. 销售合同id + 分录id
        if (conBillNos.size() > 0) {
            // Contract lines are matched on lineno as a string, so the receivable's row number
            // text must be identical to it.
            DynamicObjectCollection salContractBills = QueryServiceHelper.query("conm_salcontract",
                    "id,billno,billentry.id,billentry.lineno",
                    new QFilter[]{new QFilter("billno", "in", conBillNos)});
            for (DynamicObject salContractBill : salContractBills) {
                long salConId = salContractBill.getLong("id");
                long salConEntryId = salContractBill.getLong("billentry.id");
                String salConEntrySeq = salContractBill.getString("billentry.lineno");
                String salConNo = salContractBill.getString("billno");
                Set<String> seqTemp = conNoAndSeqs.get(salConNo);
                if (seqTemp != null) {
                    if (seqTemp.contains(salConEntrySeq)) {
                        List<Long> finArEntryIds = conNoSeqMapAndFinArEntryId.getOrDefault(salConNo + salConEntrySeq, new ArrayList<>(0));
                        for (Long finArEntryId : finArEntryIds) {
                            if (finArEntryId != null && finArEntryId != 0L && finArEntryIdAndConIdEntryId.get(finArEntryId) == null) {
                                Long[] coreIdAndEntryId = {salConId, salConEntryId};
                                finArEntryIdAndConIdEntryId.put(finArEntryId, coreIdAndEntryId);
                            }
                        }
                    }
                }
            }
        }


        // 5.遍历应收单分录，根据核心单据类型组装销售订单或销售合同的参数
        for (DynamicObject finArBill : finArBills) {
            Long billId = finArBill.getLong("id");
            String sourceBillType = finArBill.getString("sourcebilltype");
            // 应收单分录id
            Long entryId = finArBill.getLong("entry.id");
            Long settleOrgId = finArBill.getLong("org.id");
            // 往来户id
            Long asstactId = finArBill.getLong("asstact.id");
            int amtPrecision = finArBill.getInt("currency.amtprecision");
            // 是否内部往来户
            Boolean isExistInternal = assactInterMap.getOrDefault(asstactId, false);

            // 取对应的核心单据类型
            String coreBillType = finArBill.getString("entry.e_corebilltype");

            Long[] coreIdAndEntryId = finArEntryIdAndCoreIdEntryId.get(entryId);

            // Without a resolved core line the entry is skipped, even when a contract line was
            // resolved for it.
            if (coreIdAndEntryId == null) {
                continue;
            }
            Long coreBillId = coreIdAndEntryId[0];
            Long coreBillEntryId = coreIdAndEntryId[1];

            // 取基本单位数量、金额
            BigDecimal baseQty = entryIdQAndQty.get(entryId);
            BigDecimal amount = entryIdQAndAmt.get(entryId);
            Long[] conIdAndEntryId = finArEntryIdAndConIdEntryId.get(entryId);
            // A contract id and entry id of 0 are sent when no contract line was resolved.
            Long conbillid = 0L;
            Long conbillentryid = 0L;
            if (conIdAndEntryId != null) {
                conbillid = conIdAndEntryId[0];
                conbillentryid = conIdAndEntryId[1];
            }
            String conbillentity = finArBill.getString("entry.e_conbillentity.number");

            // Only sales-order and sales-contract core bill types produce a row; wbtype becomes
            // "salorder" or "salcontract", which beforeWfRecordDelete uses to split the rows.
            if (coreBillId != 0L && coreBillEntryId != 0L && ("sm_salorder".equals(coreBillType) || "conm_salcontract".equals(coreBillType))) {
                String wbType = "sm_salorder".equals(coreBillType) ? "salorder" : "salcontract";
                Map<String, Object> map = new HashMap<>(8);
                map.put("arinternalasst", isExistInternal);
                map.put("arasstactid", asstactId);
                map.put("arsettleorgid", settleOrgId);
                map.put("arMainBillEntity", coreBillType);
                map.put("soid", coreBillId);
                map.put("soentryid", coreBillEntryId);
                map.put("baseqty", baseQty);
                // Rounded HALF_UP to the currency's amount precision; -12.345 with precision 2
                // becomes -12.35.
                map.put("amount", amount.setScale(amtPrecision, RoundingMode.HALF_UP));
                map.put("conbillentity", conbillentity);
                map.put("conbillid", conbillid);
                map.put("conbillentryid", conbillentryid);
                map.put("wbtype", wbType);
                map.put("ArApBillId", billId);
                // Set only when the receivable header's source is a sales order;
                // beforeWfRecordDelete uses this key to keep such rows out of the order service
                // call.
                if ("sm_salorder".equals(sourceBillType)) {
                    map.put("sourcebilltype", "sm_salorder");
                }
                params.add(map);
            }
        }
        return params;
    }

    /**
     * 判断往来户是否为内部业务单元
     * <p>
     * 根据供应商和客户类型分别查询
     * </p>
     */
    private Map<Long, Boolean> isExistInternalBusinessUnit(List<DynamicObject> records) {
        Set<Long> supplierIds = new HashSet<>(8);
        Set<Long> customerIds = new HashSet<>(8);
        // Counterparty type and id come from the write-off record headers, not from the receivable
        // bills.
        for (DynamicObject adjust : records) {
            String asstactType = adjust.getString("asstacttype");
            if ("bd_supplier".equals(asstactType)) {
                supplierIds.add(adjust.getLong("asstact.id"));
            }
            if ("bd_customer".equals(asstactType)) {
                customerIds.add(adjust.getLong("asstact.id"));
            }
        }
        // Supplier results are added first, so a customer result with the same id overwrites them.
        Map<Long, Boolean> result = new HashMap<>(records.size());
        if (!supplierIds.isEmpty()) {
            Map<Long, Boolean> tempAssactMap = checkInternalBusinessUnit("bd_supplier", supplierIds);
            if (!tempAssactMap.isEmpty()) {
                result.putAll(tempAssactMap);
            }
        }
        if (!customerIds.isEmpty()) {
            Map<Long, Boolean> tempAssactMap = checkInternalBusinessUnit("bd_customer", customerIds);
            if (!tempAssactMap.isEmpty()) {
                result.putAll(tempAssactMap);
            }
        }
        return result;
    }

    private Map<Long, Boolean> checkInternalBusinessUnit(String entityName, Set<Long> assIds) {
        Map<Long, Boolean> result = new HashMap<>(assIds.size());
        // Loads the counterparties through the cache by id; ids that are not returned get no entry
        // in the result.
        Map<Object, DynamicObject> assactMap = BusinessDataServiceHelper.loadFromCache(entityName,
                "id,internal_company",
                new QFilter[]{new QFilter("id", "in", assIds)});

        for (Map.Entry<Object, DynamicObject> entrySet : assactMap.entrySet()) {
            DynamicObject asstact = entrySet.getValue();
            // 是否是内部组织
            DynamicObject internalCompany = asstact.getDynamicObject("internal_company");
            if (internalCompany == null) {
                result.put(asstact.getLong("id"), false);
                continue;
            }
            // A counterparty counts as internal only when internal_company is set and its primary
            // key, cast to Long, is non-zero.
            if ((internalCompany.getPkValue() != null && (Long) internalCompany.getPkValue() != 0L)) {
                result.put(asstact.getLong("id"), true);
                continue;
            }
            result.put(asstact.getLong("id"), false);

        }

        return result;
    }

    private void disposeSalOrderService(List<Map<String, Object>> params) {
        //生成唯一标识
        long uniqueKey = DB.genGlobalLongId();
        for (Map<String, Object> dispose : params) {
            dispose.put("uniquekey", uniqueKey);
        }

        // 调用销售订单的服务
        CommonParam param = new CommonParam();
        // 参数
        param.put("list", params);
        // 方法名
        param.put("method", "wbSOAr");

        logger.info("FinArSaloutUnWriteOffPlugin.disposeSalOrderService.params:" + params);

        // The distinct receivable bill ids, as strings, are passed to the execution helper
        // together with the method name and row list.
        List<String> arApBillIds = params.stream().filter(row -> row.get("ArApBillId") != null).map(row->row.get("ArApBillId").toString()).distinct().collect(Collectors.toList());
        logger.info("FinArSaloutUnWriteOffPlugin.disposeSalOrderService.billid: " + arApBillIds);
        // 直接执行
        ECServiceHelper.execute("ar_salout_verify", "ar_salout_verify_wborder", "scmc", "sm", "fi", "SalWbService", arApBillIds,
                param, null, true);
    }

    private void disposeSalContractService(List<Map<String, Object>> params) {
        //生成唯一标识
        long uniqueKey = DB.genGlobalLongId();
        for (Map<String, Object> dispose : params) {
            dispose.put("uniquekey", uniqueKey);
        }

        // 调用销售合同的服务
        CommonParam param = new CommonParam();
        // 参数
        param.put("list", params);
        // 方法名
        param.put("method", "wbSalContAr");
        logger.info("FinArSaloutUnWriteOffPlugin.disposeSalContractService.params:" + params);

        List<String> arApBillIds = params.stream().filter(row -> row.get("ArApBillId") != null).map(row->row.get("ArApBillId").toString()).distinct().collect(Collectors.toList());
        logger.info("FinArSaloutUnWriteOffPlugin.disposeSalContractService.billid:" + arApBillIds);
        // 直接执行
        ECServiceHelper.execute("ar_salout_verify", "ar_salout_verify_wbcontract", "scmc", "conm", "fi", "SalConmService", arApBillIds,
                param, null, true);

    }
}
