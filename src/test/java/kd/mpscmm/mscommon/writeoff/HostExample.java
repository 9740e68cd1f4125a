/*
 * Builds a small host scenario. Two bill-type aliases and two generic mappings to test_lrwfrecord
 * are stored at once. The msmod_writeofftype form is then driven like a user to save a type with
 * two involved bills, and the stored rows are printed. A second type whose bill row lacks an alias
 * is saved next and its outcome printed. alias and mapping persist immediately, while newType and
 * addBill only fill form values until invokeOperation("save").
 */
package kd.mpscmm.mscommon.writeoff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/**
 * 宿主的一小段：加载元数据，准备少量基础数据，像用户一样打开核销类别表单，配置并保存。
 */
public class HostExample {

    public static void main(String[] args) {
        // The returned primary keys are what the form's wfbillalias field later receives.
        Object purIn = alias("im_purinbill");
        Object finAp = alias("ap_finapbill");
        mapping("im_purinbill");
        mapping("ap_finapbill");

        FormView view = newType("PUR-AP", "采购入库与应付核销");
        // Rows 0 and 1 must follow the order in which writeoffbillentry rows are added, because
        // addBill does not use the index addEntryRow returns for that row.
        addBill(view, 0, purIn, "billentry.qty");
        addBill(view, 1, finAp, "detailentry.quantity");
        OperationResult saved = view.invokeOperation("save");
        System.out.println("保存核销类别 PUR-AP: " + (saved.isSuccess() ? "成功" : saved.getMessage()));
        // A null filter returns every stored type, and each combination of header, bill row and
        // field subrow prints as its own line.
        for (DynamicObject row : QueryServiceHelper.query("msmod_writeofftype",
                "number, writeoffrecordbill.number as record, writeoffbillentry.seq as seq, writeoffbillentry.writeoffbillnumber as bill,"
                        + " writeoffbillentry.wfmapping as mapping, writeoffbillentry.wffieldsubentry.writeofffieldkey as field", null)) {
            System.out.println("  " + row.getString("number") + " 核销记录 " + row.getString("record") + "，第" + row.getString("seq")
                    + "行 单据 " + row.getString("bill") + "，核销记录映射 " + row.getString("mapping") + "，核销字段 " + row.getString("field"));
        }

        FormView second = newType("NO-ALIAS", "缺少单据别名");
        second.addEntryRow("writeoffbillentry");
        second.setValue("isinvolved", Boolean.TRUE, 0);
        // The outcome is read from isSuccess and the message is printed either way, so the console
        // shows whatever the save reports.
        OperationResult refused = second.invokeOperation("save");
        System.out.println("保存核销类别 NO-ALIAS（单据行无别名）: " + (refused.isSuccess() ? "成功" : "未保存"));
        System.out.println("  " + refused.getMessage());
    }

    /** 核销单据类别（单据别名） */
    static Object alias(String bill) {
        DynamicObject alias = BusinessDataServiceHelper.newDynamicObject("msmod_billtype");
        alias.set("number", bill);
        alias.set("name", bill);
        alias.set("wfbill", bill);
        alias.set("falias", bill);
        SaveServiceHelper.save(new DynamicObject[] {alias});
        return alias.getPkValue();
    }

    /** 单据到核销记录的通用映射 */
    static void mapping(String bill) {
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("sbs_billfieldmapping");
        mapping.set("number", bill + "-test_lrwfrecord");
        mapping.set("sourcebill", bill);
        mapping.set("targetobj", "test_lrwfrecord");
        mapping.set("isenable", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[] {mapping});
    }

    static FormView newType(String number, String name) {
        // Row index -1 addresses header fields; writeofftype is always A and the record bill
        // always test_lrwfrecord.
        FormView view = FormView.open("msmod_writeofftype");
        view.setValue("number", number, -1);
        view.setValue("name", name, -1);
        view.setValue("writeofftype", "A", -1);
        view.setValue("writeoffrecordbill", "test_lrwfrecord", -1);
        return view;
    }

    /** 新增一行核销单据：选别名、参与核销，再加一个核销主字段 */
    static void addBill(FormView view, int row, Object alias, String field) {
        view.addEntryRow("writeoffbillentry");
        view.setValue("wfbillalias", alias, row);
        view.setValue("isinvolved", Boolean.TRUE, row);
        // The subentry row index does come from addEntryRow, unlike the bill row index passed in
        // by the caller.
        int fieldRow = view.addEntryRow("wffieldsubentry");
        view.setValue("valuemethod", "A", fieldRow);
        view.setValue("writeofffieldkey", field, fieldRow);
        view.setValue("writeofffieldname", field, fieldRow);
        view.setValue("writeoffcalcfield", Boolean.TRUE, fieldRow);
    }
}
