/*
 * Generates target bills for write-off objects one source/target bill-type pair at a time, and
 * keeps state across calls so that check can later demand that every pair succeeded. generate
 * builds a key from the two bill types and skips any pair that has already succeeded. Otherwise it
 * records the key, finds the entry name of the write-off field, and delegates to
 * dealAutoGenerator, which runs BOTPBillGenerator with plugin-supplied parameters. Successes are
 * added to successKeys and failure messages are collected. Callers should make all their generate
 * calls on one instance and then call check. The instance is not reset between runs.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.generate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.vo.BillBotpConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffColumnConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.AutoGeneratorParam;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.BOTPBillGenerator;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.GenerateBillArgs;
import kd.mpscmm.mscommon.writeoff.common.billgenerate.GenerateResult;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.sdk.mpscmm.mscommon.writeoff.params.AutoBill;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 生单操作实现类
 */
public class WriteOffBillGenerator {
    private static final Log logger = LogFactory.getLog(WriteOffBillGenerator.class);
    //成功key集合
    private Set<String> successKeys = new HashSet<>(8);
    //总key集合
    private Set<String> allKeys = new HashSet<>(8);
    //错误信息
    private List<String> errorMessages = new ArrayList<>(16);

    /**
     * 核销单据自动生单
     *
     * @param param 生单参数
     * @return 自动生单对象
     */
    public AutoBill generate(AutoGeneratorParam param) {
        // The key joins the two bill types with no separator.
        String key = param.getBotp().getSrcBillType() + param.getBotp().getTargetBillType();
        //判断本次是否生单成功<两个单据只需要成功一次就可以>, 成功了直接不生单
        if (this.successKeys.contains(key)) {
            // null is returned here for an already-succeeded pair, and also on failure, so the
            // return value alone does not tell a skip from a failure.
            return null;
        }
        // The key is recorded before generation, so a pair that fails once and succeeds on a later
        // call ends up counted as successful.
        allKeys.add(key);
        String entry = getWfObjectMainField(param.getWriteOffObjects(), param.getTypeConfig());
        return dealAutoGenerator(param.getWriteOffObjects(), param.getTypeConfig(), entry, param.getBotp());
    }

    //检查一下key的数量和成功的数量是否相等
    public void check() {
        // Only the counts are compared. When they differ, the exception text lists every collected
        // error message, including ones from pairs that later succeeded.
        if (this.successKeys.size() != this.allKeys.size()) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("核销生成单据失败，原因为:%s", "WriteOffBillGenerator_0",
                    "mpscmm-mscommon-writeoff", new Object[0]), this.errorMessages));
        }
    }

    private String getWfObjectMainField(List<WriteOffObjectBase> writeOffObjects, WriteOffTypeConfig typeConfig) {
        // Only the first write-off object's bill config is used, so the list must be non-empty;
        // the primary key is cast to Long.
        WriteOffBillConfig writeOffBillConfig = typeConfig.getBillConfigsById((Long) writeOffObjects.get(0).getWfBillEntity().getPkValue());
        String writeOffBillMainField = writeOffBillConfig.getWriteOffColumnConfig().getWriteOffFieldKey();
        String[] fields = writeOffBillMainField.split("\\.");

        String entry = null;
        // The second-to-last dotted segment is the entry name: "billentry.qty" gives "billentry",
        // and "a.b.c" gives "b". A single-segment key such as "qty" leaves entry null.
        if (fields.length > 1) {
            entry = fields[fields.length - 2];
        }
        return entry;
    }

    private AutoBill dealAutoGenerator(List<WriteOffObjectBase> writeOffObjects, WriteOffTypeConfig typeConfig,
                                       String entry, BillBotpConfig botp) {
        try (TraceSpan span = Tracer.create("WriteOffBillGenerator", "dealAutoGenerator")) {
            String targetBillTypeKey = botp.getTargetBillAlias();
            WriteOffBillConfig billConf = typeConfig.getBillConf(targetBillTypeKey);
            WriteOffColumnConfig writeOffColumnConfig = billConf.getWriteOffColumnConfig();
            // The first object is the representative for the args, but the whole list is still
            // passed in.
            WriteOffObjectBase writeOffBill = writeOffObjects.get(0);
            GenerateBillArgs args = new GenerateBillArgs(writeOffBill, botp.getTargetBillType(), botp.getBotpRule(),
                    entry, writeOffColumnConfig, writeOffObjects);
            // Extension plugins supply extra BOTP parameters from the objects and type config.
            Map<String, String> paramMap = WfPluginExtFactory.botpParams(writeOffObjects, typeConfig);
            args.addParam(paramMap);
            GenerateResult generateResult = new BOTPBillGenerator().generateBill(args);
            if (generateResult.isSuccess()) {
                // 设置一下单据ID和获取编号
                DynamicObject[] objs = generateResult.getBill()
                        .toArray(new DynamicObject[generateResult.getBill().size()]);
                DynamicObjectUtil.setBillIdAndNumber(generateResult.getBill());
                AutoBill autoBillData = buildAutoBillData(botp, objs);
                // The success key is built from the args' source type, not from the param's BOTP
                // config used in generate.
                this.successKeys.add(args.getSourceBillType() + args.getTagBillType());
                return autoBillData;
            }
            String errorMessage =
                    String.format(ResManager.loadKDString("核销生成单据失败，原因为:%s", "WriteOffBillGenerator_0",
                                    "mpscmm-mscommon-writeoff", new Object[0]),
                            generateResult.getFailReason());
            logger.info(errorMessage);
            // The message is kept for check, and null is returned so processing of other pairs
            // continues.
            this.errorMessages.add(errorMessage);
            return null;
        }
    }

    private AutoBill buildAutoBillData(BillBotpConfig botp, DynamicObject[] bills) {
        // The bills are wrapped with a TRUE flag, and the target type, alias, rule, filter and
        // need-generate setting are copied from the BOTP config.
        AutoBill autoBill = new AutoBill(Arrays.asList(bills), Boolean.TRUE);
        autoBill.setBillType(botp.getTargetBillType());
        autoBill.setBillTypeKey(botp.getTargetBillAlias());
        autoBill.setBotpRule(botp.getBotpRule());
        autoBill.setFilterString(botp.getFilterString());
        autoBill.setNeedGenerate(botp.getNeedGenerate());
        return autoBill;
    }
}
