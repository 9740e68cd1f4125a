/*
 * Checks the save validators of write-off types (msmod_writeofftype) by varying one input of a
 * builder at a time. type builds a left-right record type on test_lrwfrecord with a chosen number
 * of involved bill rows. Each row can carry a mapping and has a chosen number of main write-off
 * fields. errors runs the save operation, returns its messages and asserts that success coincides
 * with having none. The second test clears the record bill or adds incomplete auto-generate rows,
 * and expects at most one message each.
 */
package kd.mpscmm.mscommon.writeoff.op;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** 核销类别保存校验的规则 */
public class WriteOffTypeSaveValidatorTest {

    @Test
    public void billRowsOfATypeAreChecked() {
        // 左右结构核销记录只支持两方
        List<String> three = errors(type("V-THREE", 3, true, 1));
        assertTrue(three.toString(), three.contains("左右结构核销记录只支持两方核销。"));

        // 参与核销的单据要有核销记录映射
        List<String> unmapped = errors(type("V-NOMAP", 1, false, 1));
        assertEquals("[核销单据第1行，参与核销的核销单据，核销记录映射配置不能为空。]", unmapped.toString());

        // 参与核销的单据只能有一个核销主字段
        List<String> twoMain = errors(type("V-TWOMAIN", 1, true, 2));
        assertEquals("[核销单据第1行只能设置一个核销主字段。]", twoMain.toString());

        // Two mapped rows with one main field each form the valid case and give no messages.
        assertTrue(errors(type("V-OK", 2, true, 1)).isEmpty());
    }

    @Test
    public void missingRecordBillOrAutoBillTypesDoNotBreakTheSave() {
        // 未设核销记录的类别照常保存
        DynamicObject noRecord = type("V-NOREC", 1, true, 1);
        // Clearing writeoffrecordbill on an otherwise valid type must still produce no messages.
        noRecord.set("writeoffrecordbill", null);
        assertTrue(errors(noRecord).isEmpty());

        // 自动生成单据行未填源单、目标单：给出提示
        DynamicObject noBills = type("V-AUTO", 1, true, 1);
        // An empty auto-generate row yields only the source-bill message, not a target-bill
        // message as well.
        noBills.getDynamicObjectCollection("autogenebillentry").addNew();
        assertEquals("[自动生成单据第1行来源单据不是已选核销单据。]", errors(noBills).toString());

        // 只填了源单
        DynamicObject noTarget = type("V-NOTARGET", 1, true, 1);
        // The source is the alias of the type's own bill row, which satisfies the source check and
        // leaves only the target message.
        Object src = noTarget.getDynamicObjectCollection("writeoffbillentry").get(0).get("wfbillalias");
        noTarget.getDynamicObjectCollection("autogenebillentry").addNew().set("srcbilltype", src);
        assertEquals("[自动生成单据第1行目标单据不是已选核销单据。]", errors(noTarget).toString());
    }

    private static List<String> errors(DynamicObject type) {
        OperationResult result = OperationServiceHelper.executeOperate("save", "msmod_writeofftype",
                new DynamicObject[] {type}, OperateOption.create());
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        assertEquals(messages.isEmpty(), result.isSuccess());
        return messages;
    }

    /** 左右结构核销记录的核销类别：bills 行参与核销的单据，每行 mainFields 个核销主字段 */
    private static DynamicObject type(String number, int bills, boolean mapped, int mainFields) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype");
        type.set("number", number);
        type.set("writeofftype", "A");
        type.set("writeoffrecordbill", "test_lrwfrecord");
        for (int i = 0; i < bills; i++) {
            // Aliases and mappings are numbered from the type number and row index, such as V-OK-0
            // and V-OK-1, so their numbers differ across types and rows.
            String bill = number + "-" + i;
            DynamicObject row = type.getDynamicObjectCollection("writeoffbillentry").addNew();
            row.set("wfbillalias", save("msmod_billtype", "number", bill, "wfbill", "im_purinbill"));
            row.set("writeoffbilltype", "im_purinbill");
            row.set("isinvolved", Boolean.TRUE);
            if (mapped) {
                row.set("wfmapping", save("sbs_billfieldmapping", "number", bill, "isenable", Boolean.TRUE));
            }
            for (int f = 0; f < mainFields; f++) {
                DynamicObject field = row.getDynamicObjectCollection("wffieldsubentry").addNew();
                // Every main field is billentry.qty flagged as a calc field, so mainFields above 1
                // gives the duplicate-main-field case.
                field.set("writeofffieldkey", "billentry.qty");
                field.set("writeoffcalcfield", Boolean.TRUE);
            }
        }
        return type;
    }
}
