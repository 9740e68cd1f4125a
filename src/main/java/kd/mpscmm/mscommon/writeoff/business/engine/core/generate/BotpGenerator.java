/*
 * Turns a batch of write-off objects into target bills by running a BOTP push conversion from a
 * source bill type to a target bill type. create builds the generator and resolves both bill
 * configs from the write-off type config, using the aliases held in the BOTP config.
 * generateAutoWriteOffObjects then pushes the objects, stamps ids and numbers on the produced
 * bills, and wraps them in a success or failure result. paramMap is instance state that gathers
 * plugin parameters on every push.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.generate.entity.AuotBillGenResult;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.GenerateResult;
import kd.mpscmm.mscommon.writeoff.common.helper.BotpPushHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

import org.apache.commons.collections.CollectionUtils;

/**
 * BOTP单据生成器
 */
public class BotpGenerator {

    private static final Log logger = LogFactory.getLog(BotpGenerator.class);
    // 核销配置信息
    private WriteOffTypeConfig typeConfig;

    // 单据关联转换主表结构实体
    private BillBotpConfig billBotpConfig = null;
    // 生单来源单据配置
    private WriteOffBillConfig sourceBillConfig = null;
    // 生单目标单据配置
    private WriteOffBillConfig targetBillConfig = null;

    // 传参参量
    private Map<String, String> paramMap = new HashMap<>(16);

    /**
     * Callers go through this factory because initInfo needs both configs assigned before it can
     * resolve the source and target bill configs.
     */
    public static BotpGenerator create(WriteOffTypeConfig typeConfig, BillBotpConfig botpConfig) {
        BotpGenerator generator = new BotpGenerator(botpConfig, typeConfig);
        generator.initInfo();
        return generator;
    }

    private BotpGenerator(BillBotpConfig billConfig, WriteOffTypeConfig typeConfig) {
        this.billBotpConfig = billConfig;
        this.typeConfig = typeConfig;
    }

    private void initInfo() {
        // Both lookups take aliases from the BOTP config, and buildPushArgs later receives
        // whatever these return.
        sourceBillConfig = typeConfig.getBillConf(billBotpConfig.getSrcBillAlias());
        targetBillConfig = typeConfig.getBillConf(billBotpConfig.getTargetBillAlias());
    }

    /**
     * 生成指定单据
     */
    public AuotBillGenResult generateAutoWriteOffObjects(List<WriteOffObjectBase> wfObjs) {
        // try-with-resources closes the trace span on both the success and the failure return.
        try (TraceSpan span = Tracer.create("BotpGenerator", "generateBill")) {
            GenerateResult generateResult = callBotpPush(wfObjs);
            if (generateResult.isSuccess()) {
                List<DynamicObject> bills = generateResult.getBill();
                // Ids and numbers are set only on bills from a successful push, before they are
                // handed back in the result.
                DynamicObjectUtil.setBillIdAndNumber(bills);
                return createResultFromBill(bills);
            }
            // A failure is reported, not thrown: the localized template gets the fail reason, is
            // logged at info level and goes back inside a failed result.
            String errorMessage =
                String.format(ResManager.loadKDString("核销生成单据失败，原因为:%s", "WriteOffBillGenerator_0",
                    "mpscmm-mscommon-writeoff", new Object[0]), generateResult.getFailReason());
            logger.info(errorMessage);
            return AuotBillGenResult.createFail(errorMessage);
        }
    }


    private GenerateResult callBotpPush(List<WriteOffObjectBase> objs) {
        String botpRule = billBotpConfig.getBotpRule();
        // Parameters from the plugin factory are merged into the instance map; because it is never
        // cleared, keys from earlier calls stay and a repeated key takes the newest value.
        paramMap.putAll(WfPluginExtFactory.botpParams(objs, typeConfig));
        PushArgs botp = BotpPushHelper.buildPushArgs(sourceBillConfig, targetBillConfig, botpRule, objs, paramMap);
        ConvertOperationResult convertResult = BotpPushHelper.push(botp);
        if (!convertResult.isSuccess()) {
            // The conversion message is joined with a localized label and the rule ID, so the
            // failure names the rule that was used.
            return GenerateResult.createFailResult(CommonUtils.strConnect(convertResult.getMessage(),
                    ResManager.loadKDString("转换规则ID：", "BOTPBillGenerator_0", "mpscmm-mscommon-writeoff", new Object[0]),
                    botpRule));
        }
        List<DynamicObject> purInBills = BotpPushHelper.getTargetObjectWithRefence(convertResult);
        // A successful conversion that yields no target bills is still a failure, reported as a
        // BOTP configuration error with the source bill name and rule.
        if (CollectionUtils.isEmpty(purInBills)) {
            GenerateResult result = GenerateResult.createFailResult(
                    CommonUtils.strConnect(sourceBillConfig.getBillName(), " - ", botpRule,
                            ResManager.loadKDString("BOTP配置错误。", "BOTPBillGenerator_1", "mpscmm-mscommon-writeoff",
                                    new Object[0])));
            result.setBotpid(botpRule);
            return result;
        }
        // Success results also carry the rule ID, matching the empty-result failure path.
        GenerateResult generateTargetBill = GenerateResult.createSuccessResult(purInBills);
        generateTargetBill.setBotpid(botpRule);
        return generateTargetBill;
    }

    private AuotBillGenResult createResultFromBill(List<DynamicObject> bills) {
        AuotBillGenResult success = AuotBillGenResult.createSuccess();
        success.setGenBills(bills);
        return success;
    }
}
