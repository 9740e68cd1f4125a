/*
 * Connects sales-order write-offs to the receipt-bill matching service and writes amounts back to
 * the related sales contracts. check sends the entries as details with operate matchValidate, and
 * afterWfRecordStrategy sends them with operate match. Both calls go through dispachService to the
 * fi/cas recBusinessAccountService. In either call, a reply that is not success throws
 * KDBizException. buildBackSql then groups, under the scm key, statements that add each entry's
 * written-off amount to its order line's contract. preparePropKey also requests entry.curwfamount,
 * which buildBackSql reads.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.SalOrderWriteOffHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.WriteOffResponse;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * @Description: 销售订单收款匹配：核销时调用收款单匹配接口并回写销售合同。
 * 按取消匹配插件(SalOrderBackWriteOffPlugin)的做法写成：校验调用 matchValidate，核销记录生成后调用 match。
 */
public class SalOrderWriteOffPlugin implements IWriteOffCheckPlugin, IWriteOffPlugin {
    private static final Log log = LogFactory.getLog(SalOrderWriteOffPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ORDER_PLAN);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        // Fields of the sm_somatch record read here: wfseq as batch number, entry fields for the
        // detail maps, and curwfamount for the contract write-back.
        fieldMap.put("sm_somatch", new HashSet<>(Arrays.asList("wfseq", "entry.billid", "entry.billentryid", "entry.entryseq", "entry.billno", "entry.assbillid",
                "entry.assbillentryid", "entry.asscurwfamount", "entry.sallDetailId", "entry.curwfamount")));
        return fieldMap;
    }

    @Override
    public boolean check(DynamicObject record) {

        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
        String batchNumber = record.getString("wfseq");
        List<Map<String, Object>> list = getDetails(entrys);
        WriteOffResponse validate = matchValidate(batchNumber, list);
        log.info("收款单匹配校验接口返回值：" + JSON.toJSONString(validate));
        // Only a non-null reply whose status equals success, ignoring case, passes; a null reply
        // or any other status throws below.
        if (validate != null && "success".equalsIgnoreCase(validate.getStatus())) {
            return true;
        }
        String errorMsg = CommonHelper.showCalMatchFailMsg(validate);
        throw new KDBizException(errorMsg);
    }

    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        // Each record gets its own match call; the first failing reply throws and stops the loop.
        for (DynamicObject recordBill : records) {
            DynamicObjectCollection entrys = recordBill.getDynamicObjectCollection("entry");
            String batchNumber = recordBill.getString("wfseq");
            List<Map<String, Object>> list = getDetails(entrys);
            WriteOffResponse match = match(batchNumber, list);
            log.info("收款单匹配接口返回值：" + JSON.toJSONString(match));
            if (match == null || !"success".equalsIgnoreCase(match.getStatus())) {
                String errorMsg = CommonHelper.showCalMatchFailMsg(match);
                throw new KDBizException(errorMsg);
            }
        }
    }

    /**
     * 构建回写sql
     *
     * @param records 核销记录
     */
    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>();

        // sqlListMaps was just created empty, so this lookup yields null and the branch below
        // supplies a new map.
        Map<String, List<Object[]>> sqlLists = sqlListMaps.get("scm");
        if (sqlLists == null) {
            sqlLists = new HashMap<>();
        }
        log.info("SalOrderWriteOffHandler-准备构建反写sql-records_size：" + records.size());
        for (DynamicObject recordBill : records) {
            // Null records and records without entries add no statements.
            if (recordBill == null) {
                continue;
            }
            DynamicObjectCollection recordEntrys = recordBill.getDynamicObjectCollection("entry");
            if (recordEntrys == null || recordEntrys.isEmpty()) {
                continue;
            }
            // sm_somatch表
            for (DynamicObject recordEntry : recordEntrys) {
                // 核销记录分录所在订单行的销售合同, sm_salorder表
                Long conbillid = SalOrderWriteOffHelper.getContractId(recordEntry);
                // An entry whose order line has no contract, where getContractId gives null, is
                // skipped.
                if (conbillid == null) {
                    continue;
                }
                // The map returned by bulidOrderBackSql is reassigned on each pass, so statements
                // from all entries of all records collect in one sqlLists; the "add" flag goes
                // with every amount.
                BigDecimal curwfamount = recordEntry.getBigDecimal("curwfamount");
                // conbillid回写合同的id，curwfamount回写的金额，
                sqlLists = SalOrderWriteOffHelper.bulidOrderBackSql(conbillid, curwfamount, "add", sqlLists);
            }
        }
        log.info("SalOrderWriteOffHandler-构建反写sql完毕，sqlLists_size：" + sqlLists.size());
        // The scm key is always set, holding an empty map when no entry produced a statement.
        sqlListMaps.put("scm", sqlLists);
        return sqlListMaps;
    }

    private List<Map<String, Object>> getDetails(DynamicObjectCollection entrys) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject entry : entrys) {
            Map<String, Object> map = new HashMap<>();
            // sourceBillType is fixed to sm_salorder; the other keys map the order line, the
            // receipt line and asscurwfamount as matchAmt.
            map.put("sourceBillType", "sm_salorder");
            Long billid = entry.getLong("billid");
            map.put("sourceBillId", billid);
            Long entryid = entry.getLong("billentryid");
            map.put("sourceBillEntryId", entryid);
            Long entrySeq = entry.getLong("entryseq");
            map.put("sourceBillEntrySeq", entrySeq);
            String billNo = entry.getString("billno");
            map.put("sourceBillNo", billNo);
            Long casbillid = entry.getLong("assbillid");
            map.put("billId", casbillid);
            Long casEntryid = entry.getLong("assbillentryid");
            map.put("billEntryId", casEntryid);
            BigDecimal cas_amount = entry.getBigDecimal("asscurwfamount");
            map.put("matchAmt", cas_amount);
            Long sallDetailId = entry.getLong("sallDetailId");
            // A null or non-positive id is replaced by a random long and stored on the entry, so
            // the entry keeps the id that the detail sends.
            if (sallDetailId == null || sallDetailId <= 0) {
                sallDetailId = CommonHelper.getRandomLong();
                entry.set("sallDetailId", sallDetailId);
            }
            map.put("sallDetailId", sallDetailId);
            list.add(map);
        }
        return list;
    }


    /**
     * Request shape is {details, operate, batchNumber}; match differs only in operate.
     */
    private WriteOffResponse matchValidate(String batchNumber, List<Map<String, Object>> details) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("details", details);
        map.put("operate", "matchValidate");
        map.put("batchNumber", batchNumber);
        return dispachService(map);
    }

    private WriteOffResponse match(String batchNumber, List<Map<String, Object>> details) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("details", details);
        map.put("operate", "match");
        map.put("batchNumber", batchNumber);
        return dispachService(map);
    }

    private WriteOffResponse dispachService(HashMap<String, Object> map) {
        String param = JSON.toJSONString(map);
        log.info("预收款匹配调用收款单匹配接口参数：" + param);
        String re = (String) DispatchServiceHelper.invokeBizService("fi", "cas",
                "recBusinessAccountService", "operate", new Object[]{param});
        log.info("预收款匹配调用收款单匹配接口返回值：" + re);
        // A reply without status parses with status null, which the callers treat as failure.
        WriteOffResponse writeOffResponse = JSON.parseObject(re, WriteOffResponse.class);
        return writeOffResponse;
    }
}
