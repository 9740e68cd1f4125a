/*
 * Builds a workflow write-off configuration on its form and checks what is stored, what the
 * pickers offer, the business rules registered on the bills' operations, and that a second enabled
 * configuration for the same type is refused. The type is saved directly with two alias rows,
 * along with a scheme under it. On the form, each alias gets a bill row with a scheme sub-row, and
 * pickOps fills each row's write-off and reverse operations through the operation picker's close
 * callback. The stored configuration is deleted at the end so that no enabled configuration is
 * left behind.
 */
package kd.mpscmm.mscommon.writeoff.form.schemeset;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.OpBizRuleSetReader;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;

/** 流程核销配置：在表单上配置并保存 */
public class SchemeSetEditTest {

    @Test
    public void schemeSetIsStoredAsEnteredAndSecondEnabledSetOfTypeIsRefused() {
        Object alias = save("msmod_billtype", "number", "SS-PURIN", "wfbill", "im_purinbill");
        Object finAp = save("msmod_billtype", "number", "SS-FINAP", "wfbill", "ap_finapbill");
        // The type is saved straight through SaveServiceHelper with two alias rows, and their ids
        // later form the bill picker's filter.
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype");
        type.set("number", "SS-TYPE");
        type.set("name", "流程核销SS");
        type.set("writeofftype", "A");
        type.getDynamicObjectCollection("writeoffbillentry").addNew().set("wfbillalias", alias);
        type.getDynamicObjectCollection("writeoffbillentry").addNew().set("wfbillalias", finAp);
        SaveServiceHelper.save(new DynamicObject[] {type});
        Object scheme = save("msmod_scheme", "number", "SS-SCHEME", "writeofftype", type.getPkValue());

        FormView view = FormView.open("msmod_schemeset");
        view.setValue("number", "SS-GOOD", -1);
        view.addEntryRow("msmod_scheme_bill");
        view.addEntryRow("msmod_sch_subentry");
        // 核销方案：只列有条件匹配的方案；选了方案，插件带出核销类别
        ListShowParameter schemes = view.selectF7("sub_wf_scheme", 0);
        // The filter text is compared literally; the id exclusion list is empty here because no
        // scheme has been chosen yet.
        assertEquals("[id not in [] and (isunconditionmatch = false)]", schemes.getListFilterParameter().getQFilters().toString());
        view.setValue("sub_wf_scheme", scheme, 0);
        // Choosing a scheme fills the header writeofftype with that scheme's type.
        assertEquals(type.getPkValue(), ((DynamicObject) view.getModel().getValue("writeofftype")).getPkValue());
        // 核销方式互斥：勾选同源优先取消全额
        view.setValue("sub_whole", Boolean.TRUE, 0);
        // Setting sub_equalsfirst after sub_whole clears sub_whole, and the stored row below
        // confirms it is false.
        view.setValue("sub_equalsfirst", Boolean.TRUE, 0);
        // 核销单据：只列核销类别的单据别名
        ListShowParameter bills = view.selectF7("writeoffbill", 0);
        // The two alias keys appear in the filter text in the order of the type's rows.
        assertEquals("[id in [" + alias + ", " + finAp + "]]", bills.getListFilterParameter().getQFilters().toString());
        view.setValue("writeoffbill", alias, 0);
        pickOps(view, "im_purinbill", "writeoffopname", "审核", "audit");
        pickOps(view, "im_purinbill", "rewriteoffopname", "反审核", "unaudit");
        // addEntryRow returns the new row's index, which is used directly as the row for the
        // following setValue calls.
        int apRow = view.addEntryRow("msmod_scheme_bill");
        view.setValue("writeoffbill", finAp, apRow);
        view.setValue("sub_wf_scheme", scheme, view.addEntryRow("msmod_sch_subentry"));
        pickOps(view, "ap_finapbill", "writeoffopname", "审核", "audit");
        pickOps(view, "ap_finapbill", "rewriteoffopname", "反审核", "unaudit");
        OperationResult saved = view.invokeOperation("save");
        // The save message is passed as the assertion text so a refusal shows its reason.
        assertTrue(saved.getMessage(), saved.isSuccess());
        // 再次打开并保存：两张单据的操作与业务规则都保留
        BillShowParameter reopen = new BillShowParameter();
        reopen.setFormId("msmod_schemeset");
        reopen.setPkId(view.getModel().getDataEntity().getPkValue());
        // Reopening by key and saving again checks that a save of a loaded configuration keeps
        // both bills' operations and rules.
        assertTrue(FormView.open(reopen).invokeOperation("save").isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle("msmod_schemeset", null,
                new QFilter("number", "=", "SS-GOOD").toArray());
        assertEquals(type.getPkValue(), stored.getDynamicObject("writeofftype").getPkValue());
        DynamicObject bill = stored.getDynamicObjectCollection("msmod_scheme_bill").get(0);
        assertEquals("im_purinbill", bill.getDynamicObject("writeoffbill").getDynamicObject("wfbill").getPkValue());
        assertEquals("audit", bill.getString("writeoffop"));
        assertEquals("审核", bill.getString("writeoffopname"));
        assertEquals("unaudit", bill.getString("rewriteoffop"));
        DynamicObject sub = bill.getDynamicObjectCollection("msmod_sch_subentry").get(0);
        assertEquals(scheme, sub.getDynamicObject("sub_wf_scheme").getPkValue());
        assertTrue(sub.getBoolean("sub_equalsfirst"));
        assertFalse(sub.getBoolean("sub_whole"));
        // 流程核销按单据和操作读到这条配置的核销方案
        WorkflowSchemeConfig config = WorkflowSchemeConfig.build(stored, "audit", "im_purinbill");
        // For operation audit on im_purinbill, the first operation config's first scheme context
        // carries the scheme chosen on the sub-row.
        assertEquals(scheme, config.getOperateConfigs().get(0).getSchemeContextConfigs().get(0).getSchemeId());
        // 保存后按配置在单据的操作上注册核销、反核销业务规则
        List<String> rules = new ArrayList<>();
        // Each rule is turned into rule:operations text and the list is sorted, so the check does
        // not depend on the loader's order.
        for (DynamicObject rule : OpBizRuleSetReader.load(new QFilter("objecttype", "=", "im_purinbill").toArray())) {
            rules.add(rule.getString("opbizrule") + ":" + rule.getString("operations"));
        }
        Collections.sort(rules);
        assertEquals("[BackWriteoffOp:unaudit, WriteoffOp:audit]", rules.toString());
        DynamicObject apBill = stored.getDynamicObjectCollection("msmod_scheme_bill").get(1);
        assertEquals("反审核", apBill.getString("rewriteoffopname"));
        // The payable bill also gets two rules, one for its audit pick and one for its unaudit
        // pick.
        assertEquals(2, OpBizRuleSetReader.load(new QFilter("objecttype", "=", "ap_finapbill").toArray()).size());

        // 同一核销类别只能有一条启用的流程核销配置
        FormView second = FormView.open("msmod_schemeset");
        second.setValue("number", "SS-SECOND", -1);
        // Only the number and type are set; the save is refused because SS-GOOD is already enabled
        // for the same type, and the message quotes the type name.
        second.setValue("writeofftype", type.getPkValue(), -1);
        OperationResult refused = second.invokeOperation("save");
        assertFalse(refused.isSuccess());
        assertEquals("核销类别（流程核销SS）,已存在启用的流程核销配置。", refused.getMessage());
        assertTrue(QueryServiceHelper.query("msmod_schemeset", "id",
                new QFilter("number", "=", "SS-SECOND").toArray()).isEmpty());
        // 不留下启用的流程核销配置：其他用例审核入库单时会按它核销
        OperationServiceHelper.executeOperate("delete", "msmod_schemeset", new DynamicObject[] {stored}, OperateOption.create());
    }

    /** 点操作名称，在操作选择框中选一个操作并返回 */
    private static void pickOps(FormView view, String billType, String opNameKey, String opName, String opNumber) {
        // Clicking the operation field opens the msmod_button picker, whose params JSON carries
        // the bill type. The helper answers with a one-element list of a map holding opname and
        // opnumber, which end up stored as the operation name and key. Here the callback's plugin
        // is cast straight to AbstractFormPlugin, unlike the helpers that match plugins by class
        // name.
        view.click(opNameKey);
        List<FormShowParameter> shown = view.getShownForms();
        FormShowParameter picker = shown.get(shown.size() - 1);
        assertEquals("msmod_button", picker.getFormId());
        assertEquals(billType, ((JSONObject) picker.getCustomParams().get("params")).getString("billType"));
        Map<String, Object> picked = new HashMap<>();
        picked.put("opname", opName);
        picked.put("opnumber", opNumber);
        CloseCallBack callBack = picker.getCloseCallBack();
        ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                new ClosedCallBackEvent(view, callBack.getActionId(), Collections.singletonList(picked)));
    }
}
