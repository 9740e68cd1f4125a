/*
 * Hands out numbers for write-off records through the platform code rule service. It covers single
 * numbers for the current request's organization, AR/AP verification sequence numbers (one or a
 * batch) parsed into integers, bill number lookups, and a timestamp-plus-random string that needs
 * no rule. Purchase and sales write-off record types are mapped to the AP and AR verify record
 * entities, so they draw numbers from those entities' rules.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * 核销序号辅助类
 **/
public class WriteSeqHelper {

    /**
     * 获取核销序号
     *
     * @param billType 核销记录的标识
     * @return String 序号
     */
    public static String getSeq(String billType) {
        // An empty object of the entity serves as the context for the code rule; it is not saved.
        DynamicObject recordBill = BusinessDataServiceHelper.newDynamicObject(billType);
        RequestContext requestContext = RequestContext.get();
        long orgId = requestContext.getOrgId();
        return CodeRuleServiceHelper.getNumber(billType, recordBill, String.valueOf(orgId));
    }

    public static  List<Integer> batchGetArApSeq(String  wfRecord,String orgId,int size) {
        // Purchase records draw from the AP verify record's rule and sales records from the AR
        // one; any other name is used as given.
        if ("cal_purwfrecord".equals(wfRecord)) {
            wfRecord = "ap_verifyrecord";
        }
        if ("cal_salwfrecord".equals(wfRecord)) {
            wfRecord = "ar_verifyrecord";
        }
        DynamicObject recordBill = BusinessDataServiceHelper.newDynamicObject(wfRecord);
        recordBill.set("org",orgId);
        String[] settleSeqs = CodeRuleServiceHelper.getBatchNumber(wfRecord, recordBill, orgId, size);

        if (ObjectUtils.isEmpty(settleSeqs)) {
            throw new KDBizException(EngineLang.arapRecordNotExistCodeRule());
        }

        // Fewer numbers than requested is an error; if more come back, all of them are kept, so
        // the list can be longer than size.
        if (settleSeqs.length < size) {
            throw new KDBizException(EngineLang.arApNotGenerateEnoughSeq(wfRecord, size, settleSeqs.length, orgId));
        }
        List<Integer> seqs = new ArrayList<>(size);
        for (String settleSeq : settleSeqs) {
            // Each number must be a plain integer string, otherwise Integer.valueOf throws
            // NumberFormatException.
            seqs.add(Integer.valueOf(settleSeq));
        }
        return seqs;
    }

    public static  Integer getArApSeq(String  wfRecord,String orgId){
        if ("cal_purwfrecord".equals(wfRecord)) {
            wfRecord = "ap_verifyrecord";
        }
        if ("cal_salwfrecord".equals(wfRecord)) {
            wfRecord = "ar_verifyrecord";
        }
        DynamicObject recordBill = BusinessDataServiceHelper.newDynamicObject(wfRecord);
        recordBill.set("org",orgId);
        // As in the batch variant, a number that is not an integer string makes Integer.valueOf
        // throw.
        String settleSeq = CodeRuleServiceHelper.getNumber(wfRecord, recordBill, orgId);
        if (ObjectUtils.isEmpty(settleSeq)) {
            throw new KDBizException(EngineLang.arapRecordNotExistCodeRule());
        }
        return Integer.valueOf(settleSeq);
    }

    /**
     * 获取单据编号规则序号，没有编码规则时返回null
     */
    public static String getCodeRule(DynamicObject bill) {

        String billEntity = bill.getDataEntityType().getName();
        // Null is returned when the entity has no code rule, so callers must handle a missing
        // number.
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(billEntity, bill, null);
        if (codeRuleInfo != null) {
            return CodeRuleServiceHelper.getNumber(codeRuleInfo, bill);
        }
        return null;
    }


    public static boolean billCodeRuleIsExist(DynamicObject dynamicObject) {
        String name = dynamicObject.getDataEntityType().getName();
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        // Checks whether a code rule exists for the object's entity, without generating a number.
        return codeRuleService.isExist(name, dynamicObject, "");
    }

    /**
     * 获取序号
     */
    public static String getSeq() {
        // 当前时间戳 ms
        long time = System.currentTimeMillis();
        // 随机数 1000~2000
        SecureRandom sr = new SecureRandom();
        // nextDouble is in [0,1), so the result rounds into 1000..2000; for example 0.4567 gives
        // 1456.67, which rounds to 1457.
        long round = Math.round((sr.nextDouble() + 1) * 1000);
        // The result is the millisecond timestamp followed by four digits, for example time plus
        // "1457".
        String timeRound = time + "" + round;
        return timeRound;
    }

}
