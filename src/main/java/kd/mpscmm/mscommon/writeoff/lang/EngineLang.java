/*
 * Builds the localized text of the write-off engine's prompts, errors and validation messages,
 * with one public static method per message and no shared state. Each method loads a default
 * Chinese text by resource key from the "mpscmm-mscommon-writeoff" project through
 * ResManager.loadKDString, so a translation under that key replaces the default. Methods that take
 * arguments fill them in one of two ways: String.format on "%s"-style placeholders after loading,
 * or loadKDString's extra arguments for "{0}"-style placeholders. Several methods first read a
 * number or name out of a configuration object, or a display name from entity metadata, before
 * formatting.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;

/**
 * 核销引擎静态提示语锁定语言
 */
public class EngineLang {

    /**
     * 没有匹配的流程核销配置。
     *
     * @return String
     */
    public static String noMatchedWriteOffScheme() {
        // Fixed message with no arguments, so the loaded text is returned as is; most
        // parameterless methods below follow the same pattern.
        return ResManager.loadKDString("没有匹配的流程核销配置。", "noMatchedWriteOffScheme",
                "mpscmm-mscommon-writeoff");
    }


    /**
     * 核销方案未启用。
     *
     * @return String
     */
    public static String writeOffSchemeNoEnable() {
        return ResManager.loadKDString("核销方案未启用。", "writeOffSchemeNoEnable",
                "mpscmm-mscommon-writeoff");
    }

    /**
     * 核销类别未启用。
     *
     * @return String
     */
    public static String writeOffTypeNoEnable() {
        return ResManager.loadKDString("核销类别未启用。", "writeOffTypeNoEnable",
                "mpscmm-mscommon-writeoff");
    }

    public static String matchRuleNotEnable(SchemeConfig schemeConfig) {
        // The scheme is identified by the "number" field of its underlying DynamicObject, not by
        // its name.
        return String.format(ResManager.loadKDString("核销方案“%s”的匹配规则不存在或未启用，流程核销无法执行。", "matchRuleNotEnable",
                "mpscmm-mscommon-writeoff"), schemeConfig.getObj().getString("number"));
    }

    public static String writeOffTypeNotMatch(WriteOffTypeConfig typeConfig) {
        // "%1s" is a width of one, not a position, so the type name fills the placeholder
        // unchanged.
        return String.format(ResManager.loadKDString("核销类别“%1s”匹配失败。", "writeOffTypeNotMatch",
                "mpscmm-mscommon-writeoff"), typeConfig.getName());
    }

    public static String writeOffTypeNotFilter(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig) {
        // The resource key here is "writeOffTypeNotMatchCondition", not the method name. The first
        // argument joins number and name, e.g. number "T01" and name "Sales" give "T01|Sales". The
        // "%2s" placeholder is a minimum width of two, so a one-character bill name gets a leading
        // space.
        return String.format(ResManager.loadKDString("未满足核销类别“%1s”“%2s”的过滤条件。", "writeOffTypeNotMatchCondition",
                "mpscmm-mscommon-writeoff"), typeConfig.getObj().getString("number") + "|" + typeConfig.getName(),
                billConfig.getBillName());
    }

    public static String curWriteOffIsZero(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig) {
        // One placeholder carries both values joined by a hyphen, e.g. type "A" and bill "B" give
        // "A-B".
        return String.format(ResManager.loadKDString("核销类别“%s”核销数量为0。", "curWriteOffIsZero",
                "mpscmm-mscommon-writeoff"), typeConfig.getName() + "-" + billConfig.getBillName());
    }

    public static String notMatchFlowSchemeFilter(WorkflowSchemeConfig workFlowShemeConfig) {
        // This message names the workflow scheme by its "name" field, while notFlowSchemeObjs
        // below uses its "number" field.
        return String.format(ResManager.loadKDString("未满足流程核销配置“%s”的过滤条件。", "notMatchFlowSchemeFilter",
                "mpscmm-mscommon-writeoff"), workFlowShemeConfig.getObj().getString("name"));
    }

    public static String notFlowSchemeObjs(WorkflowSchemeConfig workFlowShemeConfig) {
        return String.format(ResManager.loadKDString("无核销对象适用流程核销配置“%s”。", "notFlowSchemeObjs",
                "mpscmm-mscommon-writeoff"), workFlowShemeConfig.getObj().getString("number"));
    }

    public static String notAllowExecuteNoCondition(SchemeConfig schemeConfig) {
        return String.format(ResManager.loadKDString("核销方案“%s”无匹配条件，流程核销无法执行。", "notAllowExecuteNoCondition",
                "mpscmm-mscommon-writeoff"), schemeConfig.getObj().getString("number"));
    }

    public static String matchBillFail(WriteOffMatchGroup writeOffMatchGroup, MatchRelationConfig relationConfig) {
        // The scheme comes from the match group rather than from a parameter, and the target bill
        // is named by the display name of its entity type, looked up by the relation's target bill
        // type.
        DynamicObject wfSchemeObj = writeOffMatchGroup.getSchemeConfig().getObj();
        String targetBillType = relationConfig.getTargetBillType();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(targetBillType);
        // Arguments are taken in order: scheme name first, then entity display name; "%2s" pads a
        // one-character display name to width two.
        return String.format(ResManager.loadKDString("当前单据根据核销方案“%1s”匹配单据“%2s”失败，没有符合条件的单据。", "matchBillFail",
                "mpscmm-mscommon-writeoff"), wfSchemeObj.getString("name"), entityType.getDisplayName());
    }

    public static String executeFail(Exception e) {
        // Only the exception's message is shown; if it is null, String.format writes the text
        // "null".
        return String.format(ResManager.loadKDString("核销执行失败：%s", "executeFail",
                "mpscmm-mscommon-writeoff"), e.getMessage());
    }

    public static String billGetLockFail() {
        return ResManager.loadKDString("单据获取锁失败，请稍后再重试。", "billGetLockFail",
                "mpscmm-mscommon-writeoff");
    }
    public static String specbillGetLockFail(String billNo) {
        // The bill number is inserted as given, with no quoting.
        return String.format(ResManager.loadKDString("单据%s获取锁失败，请稍后再重试。", "specbillGetLockFail",
                "mpscmm-mscommon-writeoff"),billNo);
    }
    public static String mutexLockFail() {
        return ResManager.loadKDString("网络互斥锁加锁失败。", "mutexLockFail", "mpscmm-mscommon-writeoff");
    }

    public static String onlyMainAsissSuportChargeOff() {
        return ResManager.loadKDString("只有主辅结构核销记录才支持冲销。", "onlyMainAsissSuportChargeOff",
                "mpscmm-mscommon-writeoff");
    }

    public static String kdtxCallFail(Exception e) {
        // Same formatting as executeFail, with the exception message inside a sentence ending in a
        // full stop.
        return String.format(ResManager.loadKDString("调用最终一致失败，%s。", "kdtxCallFail",
                "mpscmm-mscommon-writeoff"), e.getMessage());
    }

    public static String billLockFailed(String needLockId) {
        // The id that could not be locked is appended after the fixed sentence.
        return String.format(ResManager.loadKDString("单据加锁失败，请稍后再试。%s。", "billLockFailed",
                "mpscmm-mscommon-writeoff"), needLockId);
    }

    public static String unWriteOffFail() {
        return ResManager.loadKDString("反核销校验失败。", "unWriteOffFail", "mpscmm-mscommon-writeoff");
    }

    public static String writeOffValidateFail() {
        return ResManager.loadKDString("核销校验失败。", "writeOffValidateFail",
                "mpscmm-mscommon-writeoff");
    }

    public static String pluginFilterFail(WriteOffMatchGroup writeOffMatchGroup, MatchRelationConfig relationConfig) {
        // Built the same way as matchBillFail and differs only in the failure reason, plugin
        // matching rather than no matching bill.
        DynamicObject wfSchemeObj = writeOffMatchGroup.getSchemeConfig().getObj();
        String targetBillType = relationConfig.getTargetBillType();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(targetBillType);
        return String.format(ResManager.loadKDString("当前单据根据核销方案“%1s”匹配单据“%2s”失败，插件匹配失败。", "pluginFilterFail",
                "mpscmm-mscommon-writeoff"), wfSchemeObj.getString("name"), entityType.getDisplayName());
    }

    public static String wfMappingFail(String number) {
        // The resource key is "writeoffMappingFail", which differs from the method name.
        return String.format(ResManager.loadKDString("通用映射配置%s不存在或已被禁用。", "writeoffMappingFail",
                "mpscmm-mscommon-writeoff"), number);
    }

    public static String chargeOff() {
        // Returns only a prefix ending in a hyphen, meant to be joined in front of other text
        // rather than shown alone.
        return ResManager.loadKDString("冲销-", "chargeOff",
                "mpscmm-mscommon-writeoff");
    }

    public static String mergeValidateFail() {
        // Loaded under the key "mainFieldValidate", not a key named after the method.
        return ResManager.loadKDString("自动生成单据合并分录生成需要填写主字段字段。", "mainFieldValidate",
                "mpscmm-mscommon-writeoff");
    }

    public static String matchRuleValidateFail() {
        return ResManager.loadKDString("匹配规则不存在或已被禁用。", "matchRuleValidateFail",
                "mpscmm-mscommon-writeoff");
    }
    public static String wfTypeValidateFail() {
        return ResManager.loadKDString("核销类别不存在或已被禁用。", "wfTypeValidateFail",
                "mpscmm-mscommon-writeoff");
    }

    public static String matchValidateFailBan(String number) {
        // Unlike the String.format methods, the number is passed to loadKDString and fills "{0}".
        return ResManager.loadKDString("匹配规则{0}已被禁用。", "matchValidateFailBan",
                "mpscmm-mscommon-writeoff", number);
    }

    public static String matchValidateFailDelete(Long id) {
        // The id is turned into text first, so a null id appears as "null" instead of failing.
        return ResManager.loadKDString("匹配规则id[{0}]不存在。", "matchValidateFailDelete",
                "mpscmm-mscommon-writeoff", String.valueOf(id));
    }

    public static String schemeValidateFailBan(String number) {
        // Same shape as matchValidateFailBan, for a scheme instead of a match rule.
        return ResManager.loadKDString("核销方案{0}已被禁用。", "schemeValidateFailBan",
                "mpscmm-mscommon-writeoff", number);
    }

    public static String schemeValidateFailDelete(Long id) {
        // Same null handling as matchValidateFailDelete.
        return ResManager.loadKDString("核销方案id[{0}]不存在。", "schemeValidateFailDelete",
                "mpscmm-mscommon-writeoff", String.valueOf(id));
    }
    public static String recordGroupValidateFail() {
        return ResManager.loadKDString("核销记录分组不存在或已被禁用。", "recordGroupValidateFail",
                "mpscmm-mscommon-writeoff");
    }
    public static String writeBackValidateFail() {
        return ResManager.loadKDString("反写规则不存在或已被禁用。", "writeBackValidateFail",
                "mpscmm-mscommon-writeoff");
    }
    public static String recordMappingValidateFail() {
        return ResManager.loadKDString("核销记录映射不存在或已被禁用。", "recordMappingValidateFail",
                "mpscmm-mscommon-writeoff");
    }
    public static String arapRecordNotExistCodeRule() {
        return ResManager.loadKDString("核销记录没有启用的编码规则。", "arapRecordNotExistCodeRule",
                "mpscmm-mscommon-writeoff");
    }

    public static String assistBillNotExist() {
        return ResManager.loadKDString("当前核销方案下没有满足条件的辅方单据。", "assistBillNotExist",
                "mpscmm-mscommon-writeoff");
    }
    public static String mainBillNotExist() {
        return ResManager.loadKDString("当前核销方案下没有满足条件的主方单据。", "mainBillNotExist",
                "mpscmm-mscommon-writeoff");
    }
    public static String overMaxHandleBillSize(Integer maxHandleBillSize) {
        // The limit is formatted into "%s" after loading, so a null limit is shown as "null".
        return String.format(ResManager.loadKDString("超出核销平台最大处理单据量（%s），请调整传入的单据量大小。", "overMaxHandleBillSize",
                "mpscmm-mscommon-writeoff"), maxHandleBillSize );
    }
    public static String overQueryBillSize(String entityNumber,Integer maxHandleBillSize) {
        // The entity's display name is resolved to the current locale's value before formatting.
        String entityAlias = MetadataServiceHelper.getDataEntityType(entityNumber).getDisplayName().getLocaleValue();
        // Three arguments follow the key but the text has only "{0}" and "{1}", so the limit
        // passed second fills "{1}".
        return ResManager.loadKDString("{0}查询的数据超过当前系统可展示数据量，仅显示前{1}条。", "overQueryBillSize",
                "mpscmm-mscommon-writeoff", entityAlias, maxHandleBillSize,maxHandleBillSize );
    }
    public static String overCurMaxHandleBillSize(Integer curSize, Integer maxHandleBillSize) {
        // Current size fills "{0}" and the limit fills "{1}".
        return ResManager.loadKDString("当前单据量{0}超出核销平台最大处理单据量{1}。请调整传入的单据量大小或修改后台参数继续核销。", "overCurMaxHandleBillSize",
                "mpscmm-mscommon-writeoff",  curSize, maxHandleBillSize);
    }
    public static String NotCongfigMainField(WriteOffBillConfig writeOffBillConfig) {
        // The bill is named through its "wfbillalias" reference object's "name" field.
        return String.format(ResManager.loadKDString("核销单据“%s”未配置核销主字段。", "NotCongfigMainField",
                "mpscmm-mscommon-writeoff"), writeOffBillConfig.getObj().getDynamicObject("wfbillalias").getString("name"));
    }
    public static String plsConfigMatchPlugin(DynamicObject shareRuleEntry) {
        // The entry row's parent object is the share rule, whose "number" identifies it.
        String shareRuleName = ((DynamicObject)shareRuleEntry.getParent()).getString("number");
        // "seq" is the row's sequence number, shown as the row referred to in the message.
        int seq = shareRuleEntry.getInt("seq");
        return ResManager.loadKDString("请配置分摊规则{0}第{1}行分摊标准的分母匹配插件。", "plsConfigMatchPlugin",
                "mpscmm-mscommon-writeoff", shareRuleName,seq);
    }
    public static String denmonIsZero() {
        return ResManager.loadKDString("分母为零，无法进行分摊计算。", "denmonIsZero", "mpscmm-mscommon-writeoff");
    }
    public static String NotSupportTargetDoLargetTextMatch() {
        return ResManager.loadKDString("当前版本不支持文本字段匹配大文本字段。", "NotSupportTargetDoLargetTextMatch",
                "mpscmm-mscommon-writeoff");
    }
    public static String reqBillNotExist(List<Object> reqbillIds) {
        // The resource key is "SBS-W-382234". The id list is shown in List.toString form, e.g. ids
        // 1 and 2 give "[1, 2]".
        return ResManager.loadKDString("重试核销失败，业务单据{0}已不存在，请检查单据是否已被删除。", "SBS-W-382234",
                "mpscmm-mscommon-writeoff",String.valueOf(reqbillIds));
    }

    public static String getHintBillFieldFail(String billname,String fieldName) {
        // The bill name fills "{0}" and the field name fills "{1}", so callers pass them in that
        // order.
        return ResManager.loadKDString("获取{0}的{1}值失败，请查看“核销加载单据字段配置”是否配置该字段。", "getHintBillFieldFail",
                "mpscmm-mscommon-writeoff",billname,fieldName);
    }

    public static String shareRuleValidateFail() {
        return ResManager.loadKDString("分摊规则不存在或已被禁用。", "shareRuleValidateFail",
                "mpscmm-mscommon-writeoff");
    }

    public static String noBotpLink() {
        return ResManager.loadKDString("未查询到关联关系。", "noBotpLink",
                "mpscmm-mscommon-writeoff");
    }

    public static String customWriteOffStrategyNeedConfigPlugin(String name) {
        // The write-off type's name fills "{0}" inside the quotation marks.
        return ResManager.loadKDString("核销类别“{0}”采取自定义核销策略时，需要配置一个核销策略插件。", "customWriteOffStrategyNeedConfigPlugin",
                "mpscmm-mscommon-writeoff", name);
    }

    /**
     * 生成的批号数少于需要生成的批号数时的提示。
     */
    public static String arApNotGenerateEnoughSeq(String recordEntity, int shouldGen, int actualGen, String orgIdStr) {
        // Four values in order: record entity, expected count, generated count and organization id
        // string.
        return ResManager.loadKDString("核销记录{0}当前生成的批号数少于需要生成的批号。应生成{1}，实际生成{2}，组织id：{3}",
                "arApNotGenerateEnoughSeq", "mpscmm-mscommon-writeoff", recordEntity,
                shouldGen, actualGen, orgIdStr);
    }

    public static String autoWriteOffNoCondition(SchemeConfig schemeConfig) {
        // Unlike notAllowExecuteNoCondition, which names the scheme by number, this message uses
        // the scheme's "name" field and brackets.
        return String.format(ResManager.loadKDString("核销方案【%s】无匹配条件，自动核销无法执行。", "autoWriteOffNoCondition",
                "mpscmm-mscommon-writeoff"), schemeConfig.getObj().getString("name"));
    }
    public static String NotSupportDoLargetTextMatch() {
        // Covers large-text field matching in general, whereas NotSupportTargetDoLargetTextMatch
        // covers a text field matched against a large-text field.
        return ResManager.loadKDString("当前版本核销不支持大文本字段匹配。", "NotSupportDoLargetTextMatch",
                "mpscmm-mscommon-writeoff");
    }



}
