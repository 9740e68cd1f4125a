/*
 * Connects contract write-offs to the receipt-bill matching service. During check, a record's
 * entries are turned into detail maps and sent with operate matchValidate, and a non-success reply
 * aborts through KDBizException. After records are generated, afterWfRecordStrategy sends the same
 * kind of details with operate match. Both requests pass through dispachService, which serialises
 * them to JSON, invokes the remote service and parses the reply into WriteOffResponse.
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
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.WriteOffResponse;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * @Description: 销售合同收款匹配：核销时调用收款单匹配接口。
 * 按取消匹配插件(SalContractBackWriteOffPlugin)的做法写成：校验调用 matchValidate，核销记录生成后调用 match。
 */
public class SalContractWriteOffPlugin implements IWriteOffCheckPlugin, IWriteOffPlugin {
    private static final Log log = LogFactory.getLog(SalContractWriteOffPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_REC_PLAN);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        // Fields of the conm_scmatch record that check, afterWfRecordStrategy and getDetails read:
        // wfseq becomes the batch number and each entry field feeds one detail key.
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        fieldMap.put("conm_scmatch", new HashSet<>(Arrays.asList("wfseq", "entry.billid", "entry.billentryid", "entry.entryseq", "entry.billno", "entry.assbillid",
                "entry.assbillentryid", "entry.asscurwfamount", "entry.sallDetailId")));
        return fieldMap;
    }

    @Override
    public boolean check(DynamicObject record) {
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
        String batchNumber = record.getString("wfseq");
        List<Map<String, Object>> list = getDetails(entrys);
        WriteOffResponse validate = matchValidate(batchNumber, list);
        log.info("收款单匹配校验接口返回值：" + JSON.toJSONString(validate));
        // Only a non-null reply whose status equals success, ignoring case, passes; every other
        // outcome, including a null reply, reaches the exception below.
        if (validate != null && "success".equalsIgnoreCase(validate.getStatus())) {
            return true;
        }
        // The reply handed to the message builder may be null here.
        String errorMsg = CommonHelper.showCalMatchFailMsg(validate);
        throw new KDBizException(errorMsg);

    }


    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        // Each record is a separate match call with its own wfseq as batch number; the first
        // record whose reply is not success throws and ends the loop.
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

    private List<Map<String, Object>> getDetails(DynamicObjectCollection entrys) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject entry : entrys) {
            Map<String, Object> map = new HashMap<>();
            // sourceBillType is fixed to conm_salcontract; billid, billentryid, entryseq and
            // billno describe the contract line, assbillid and assbillentryid the receipt line,
            // and asscurwfamount is sent as matchAmt.
            map.put("sourceBillType", "conm_salcontract");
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
            // A null or non-positive id is replaced by CommonHelper.getRandomLong and written back
            // onto the entry, so the entry holds the same id that the detail sends.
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
     * Request shape is {details, operate, batchNumber}; match below differs only in operate.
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
        // Calls recBusinessAccountService.operate of the fi/cas service with the JSON text as its
        // single argument and casts the result to String.
        String re = (String) DispatchServiceHelper.invokeBizService("fi", "cas",
                "recBusinessAccountService", "operate", new Object[]{param});
        log.info("预收款匹配调用收款单匹配接口返回值：" + re);
        // A reply without status parses with status null, which check and afterWfRecordStrategy
        // treat as failure.
        WriteOffResponse writeOffResponse = JSON.parseObject(re, WriteOffResponse.class);
        return writeOffResponse;
    }

}
