/*
 * Checks share-rule documents before save by making three passes over every data entity's
 * "entryentity" rows and their "subentryentity" standard rows. Each pass only adds messages
 * through addErrorMessage and never stops the others, so one entity can collect messages from all
 * three. checkDenomAndNumer checks the numerator and denominator standards of each row, and the
 * match-condition rows that link their bills. checkConfigNoFilter and checkValueMethod check
 * filter conditions and the fields each value method requires.
 */
package kd.mpscmm.mscommon.writeoff.op.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.mpscmm.mscommon.writeoff.lang.FormLang;

public class ShareRuleSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Every check reads the entity directly and none depends on another's result, so this
        // order only decides the order of the messages.
        checkDenomAndNumer();
        checkConfigNoFilter();
        checkValueMethod();
    }

    /**
     * Value method "A" requires sharebillfieldkey and "C" requires wffieldplugin; any other value
     * passes unchecked. Messages carry both the row seq and the standard row seq, for example row
     * 2 and standard row 3.
     */
    private void checkValueMethod() {
        for (ExtendedDataEntity dataEntity :dataEntities){
            DynamicObjectCollection shareRuleEntries = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            for (DynamicObject shareRuleEntry : shareRuleEntries) {
                // 计算方法标准
                DynamicObjectCollection shareRuleStandardEntries = shareRuleEntry.getDynamicObjectCollection("subentryentity");
                for (DynamicObject shareRuleStandardEntry : shareRuleStandardEntries) {
                    String valueMethod = shareRuleStandardEntry.getString("valuemethod");
                    if("A".equals(valueMethod) && StringUtils.isEmpty(shareRuleStandardEntry.getString("sharebillfieldkey"))){
                        addErrorMessage(dataEntity, FormLang.plsInsertFieldKey(shareRuleEntry.getInt("seq"),shareRuleStandardEntry.getInt("seq")));
                    }else if("C".equals(valueMethod) && StringUtils.isEmpty(shareRuleStandardEntry.getString("wffieldplugin"))){
                        addErrorMessage(dataEntity, FormLang.plsInsertPluginField(shareRuleEntry.getInt("seq"),shareRuleStandardEntry.getInt("seq")));
                    }
                }
            }
        }
    }

    /**
     * A rule with a single row may leave its filter empty, but once there are two or more rows
     * every row needs one.
     */
    private void checkConfigNoFilter() {
        for (ExtendedDataEntity dataEntity :dataEntities){
            // Collects the seq of every row whose filter condition is empty, so one message can
            // name them all.
            List<Integer> noneConfigSeqs  = new ArrayList<>(16);
            DynamicObjectCollection shareRuleEntries = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            for (DynamicObject shareRuleEntry : shareRuleEntries) {
                String filters = shareRuleEntry.getString("filtercondition");
                if (StringUtils.isEmpty(filters)) {
                    noneConfigSeqs.add(shareRuleEntry.getInt("seq"));
                }
            }
            // Example: rows with seq 1, 2 and 3, where rows 2 and 3 have no filter, give one
            // message listing [2, 3]; a lone row with no filter gives none.
            if(shareRuleEntries.size() > 1 && !noneConfigSeqs.isEmpty()){
                addErrorMessage(dataEntity, FormLang.filterConditionNotAllowNull(noneConfigSeqs));
            }
        }
    }

    private void checkDenomAndNumer() {
        for (ExtendedDataEntity dataEntity :dataEntities){
            DynamicObjectCollection shareRuleEntries = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            for (DynamicObject shareRuleEntry : shareRuleEntries) {
                // 计算方法标准
                DynamicObjectCollection shareRuleStandardEntries = shareRuleEntry.getDynamicObjectCollection("subentryentity");
                // Counters and bills are reset for each share-rule row, so every row is judged on
                // its own standard rows.
                int denoms = 0;
                int numers = 0;
                DynamicObject numBill = null;
                DynamicObject demBill = null;
                String shareMatchType = null;
                for (DynamicObject shareRuleStandardEntry : shareRuleStandardEntries) {
                    // 分摊权重：0 为分子，1 为分母
                    String shareWeight = shareRuleStandardEntry.getString("shareweight");
                    if("0".equals(shareWeight)){
                        numers += 1;
                        // If there are several numerators, the last one's bill is kept, but the
                        // count check below rejects that row anyway.
                        numBill = shareRuleStandardEntry.getDynamicObject("sharewfbillalias");
                    } else if("1".equals(shareWeight)){
                        denoms += 1;
                        demBill = shareRuleStandardEntry.getDynamicObject("sharewfbillalias");
                        // The match type is read only from a denominator standard, so it stays
                        // null when the row has no denominator.
                        shareMatchType = shareRuleStandardEntry.getString("sharedembillmatchtype");
                    }
                }
                // The else-if chain reports at most one message per row, the first that applies.
                // For example, two denominators and no numerator give only the denominator
                // message. A row with no denominator is allowed and skips the match checks below,
                // since demBill stays null.
                if(denoms > 1){
                    addErrorMessage(dataEntity, FormLang.onlyOneDenominator(shareRuleEntry.getInt("seq")));
                }else if(numers != 1){
                    addErrorMessage(dataEntity, FormLang.onlyOneNumerator(shareRuleEntry.getInt("seq")));
                }else if(demBill != null && StringUtils.isBlank(shareMatchType)){
                    addErrorMessage(dataEntity, FormLang.plsInsertlineMatchType(shareRuleEntry.getInt("seq")));
                }
                else if(numBill != null && demBill != null && "0".equals(shareMatchType)
                        && !StringUtils.equals(numBill.getString("number"), demBill.getString("number"))){
                    // Reached only when both bills exist, the match type is "0" and the two bill
                    // numbers differ. The sets gather the source and target bill numbers of all
                    // match rows.
                    Set<String> srcNum = new HashSet<>(16);
                    Set<String> tgtDem = new HashSet<>(16);
                    // 如果不同，检查匹配关系是否有配置，没配置则二者不可保存
                    DynamicObjectCollection matchEntries = shareRuleEntry.getDynamicObjectCollection("matchconditionentity");
                    for (DynamicObject matchEntry : matchEntries) {
                        DynamicObject tgtBill = matchEntry.getDynamicObject("tgtwfbillalias");
                        DynamicObject srcBill = matchEntry.getDynamicObject("srcwfbillalias");
                        // A match row missing one side still adds its other side to the matching
                        // set.
                        if(srcBill != null){
                            srcNum.add(srcBill.getString("number"));
                        }
                        if (tgtBill != null){
                            tgtDem.add(tgtBill.getString("number"));
                        }
                    }
                    // 匹配关系的源单据须包含分子单据，目标单据须包含分母单据
                    if (!srcNum.contains(numBill.getString("number")) || !tgtDem.contains(demBill.getString("number"))){
                        // The two sets are checked apart, so the pair need not share a match row.
                        // For example, rows A→X and B→Y pass for numerator A and denominator Y.
                        addErrorMessage(dataEntity, FormLang.plsConfigSrcToTgtBillMatchEntry(shareRuleEntry.getInt("seq"), numBill, demBill));
                    }
                }
            }
        }
    }
}
