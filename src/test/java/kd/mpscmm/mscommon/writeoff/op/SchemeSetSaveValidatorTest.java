/*
 * Saves one deliberately invalid flow write-off configuration through the save operation and
 * checks that each validation rule reports its own message. The first bill row shares audit
 * between the write-off and reverse operations and lists three schemes, one of another write-off
 * type and one repeated. A second bill row has no operations at all. All four messages come back
 * from one save, in a fixed order.
 */
package kd.mpscmm.mscommon.writeoff.op;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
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

/** 流程核销配置保存校验的规则 */
public class SchemeSetSaveValidatorTest {

    @Test
    public void billRowsAndSchemesOfASetAreChecked() {
        Object type = save("msmod_writeofftype", "number", "SV-TYPE", "name", "SV", "writeofftype", "A");
        Object otherType = save("msmod_writeofftype", "number", "SV-OTHER", "name", "SV2", "writeofftype", "A");
        Object scheme = save("msmod_scheme", "number", "SV-SCHEME", "writeofftype", type);
        Object otherScheme = save("msmod_scheme", "number", "SV-OTHERSCHEME", "writeofftype", otherType);

        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("msmod_schemeset");
        set.set("number", "SV-SET");
        set.set("writeofftype", type);
        DynamicObject bill = set.getDynamicObjectCollection("msmod_scheme_bill").addNew();
        bill.set("writeoffbill", save("msmod_billtype", "number", "SV-PURIN", "falias", "入库", "wfbill", "im_purinbill"));
        bill.set("writeoffop", "submit,audit");
        bill.set("rewriteoffop", "audit");
        // The order scheme, otherScheme, scheme puts the mismatched type on row 2 and the
        // duplicate on row 3, which is the row the duplicate message names.
        for (Object s : new Object[] {scheme, otherScheme, scheme}) {
            bill.getDynamicObjectCollection("msmod_sch_subentry").addNew().set("sub_wf_scheme", s);
        }
        // This second bill row has no writeoffop, so it triggers the empty write-off order
        // message, which identifies the row by its falias.
        set.getDynamicObjectCollection("msmod_scheme_bill").addNew()
                .set("writeoffbill", save("msmod_billtype", "number", "SV-AP", "falias", "应付", "wfbill", "ap_finapbill"));

        OperationResult result = OperationServiceHelper.executeOperate("save", "msmod_schemeset",
                new DynamicObject[] {set}, OperateOption.create());
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        // The comparison is on the joined list, so both the wording and the order of the messages
        // are fixed.
        assertEquals("[核销单据第1行数据核销和反核销操作相同。, "
                + "流程核销方案的核销类别与基本信息中所选核销类别不一致。, "
                + "核销单据应付的核销顺序不能为空。, "
                + "第3行流程核销方案重复，请检查并修改。]", messages.toString());
    }
}
