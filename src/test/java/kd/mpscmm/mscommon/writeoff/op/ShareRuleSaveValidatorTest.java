/*
 * Checks the save validation of share rules (msmod_sharerule) with three rules, each built to
 * break one check. rule, line and standard assemble a rule, its precondition lines in entryentity
 * and each line's standards in subentryentity. errors runs the save operation and returns its
 * messages. It also asserts that success coincides with having no messages.
 */
package kd.mpscmm.mscommon.writeoff.op;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** 分摊规则保存校验的规则 */
public class ShareRuleSaveValidatorTest {

    @Test
    public void linesAndStandardsOfARuleAreChecked() {
        // 多行前置条件都要有条件过滤
        DynamicObject twoLines = rule("V-SR-LINES");
        standard(line(twoLines, null), "0", "A", "billentry.qty", null);
        standard(line(twoLines, "单据编号 = 1"), "0", "A", "billentry.qty", null);
        assertEquals("[分摊标准前置条件第1行，“条件过滤”不能为空。]", errors(twoLines).toString());

        // 一行只能有一个分母
        DynamicObject twoDenoms = rule("V-SR-DENOMS");
        DynamicObject line = line(twoDenoms, null);
        // One numerator and two denominators share the bill type and field. The error is reported
        // once for the line, not once per extra denominator row.
        standard(line, "0", "A", "billentry.qty", null);
        standard(line, "1", "A", "billentry.qty", "1");
        standard(line, "1", "A", "billentry.qty", "1");
        assertEquals("[分摊标准前置条件第1行，分摊单据关联的分摊标准字段只能有一行分摊权重为分母的分录行。]", errors(twoDenoms).toString());

        // 取值方式：源单字段要有字段，动态字段要有插件
        DynamicObject noValue = rule("V-SR-VALUE");
        line = line(noValue, null);
        standard(line, "0", "A", null, null);
        standard(line, "1", "C", null, "1");
        assertEquals("[分摊标准前置条件第1行：分摊标准第1行分摊标准取值方式为源单字段，请录入分摊标准字段。, "
                + "分摊标准前置条件第1行：分摊标准第2行分摊标准取值方式为动态字段，请录入动态字段。]", errors(noValue).toString());
    }

    private static List<String> errors(DynamicObject rule) {
        OperationResult result = OperationServiceHelper.executeOperate("save", "msmod_sharerule",
                new DynamicObject[] {rule}, OperateOption.create());
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        // Tying the result to the message list makes a failed save without messages, or a
        // successful one with messages, fail the test.
        assertEquals(messages.isEmpty(), result.isSuccess());
        return messages;
    }

    private static DynamicObject rule(String number) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("msmod_sharerule");
        rule.set("number", number);
        return rule;
    }

    private static DynamicObject line(DynamicObject rule, String filter) {
        DynamicObject line = rule.getDynamicObjectCollection("entryentity").addNew();
        line.set("filtercondition", filter);
        return line;
    }

    /** 一行分摊标准：权重（0 分子 / 1 分母），取值方式，字段，分母单据匹配类型；分子分母同为采购入库单 */
    private static void standard(DynamicObject line, String weight, String valueMethod, String fieldKey, String matchType) {
        DynamicObject standard = line.getDynamicObjectCollection("subentryentity").addNew();
        standard.set("shareweight", weight);
        // Numerator and denominator both name im_purinbill, so the denominator check compares rows
        // of one bill type and one field.
        standard.set("sharewfbillalias", "im_purinbill");
        standard.set("valuemethod", valueMethod);
        standard.set("sharebillfieldkey", fieldKey);
        standard.set("sharedembillmatchtype", matchType);
    }
}
