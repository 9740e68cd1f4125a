package kd.mpscmm.mscommon.writeoff.form.validate;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.OpBizRuleSetReader;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/** 核销验证工具：刷新注册按启用的流程核销配置重新注册单据操作上的核销业务规则 */
public class MsModValidateTest {

    @Test
    public void refreshRegisterReRegistersTheRulesOfTheEnabledFlowConfigurations() {
        Object alias = save("msmod_billtype", "number", "V-PURIN", "wfbill", "im_purinbill");
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype");
        type.set("number", "V-TYPE");
        type.set("name", "流程核销V");
        type.set("writeofftype", "A");
        type.getDynamicObjectCollection("writeoffbillentry").addNew().set("wfbillalias", alias);
        SaveServiceHelper.save(new DynamicObject[] {type});
        DynamicObject set = BusinessDataServiceHelper.newDynamicObject("msmod_schemeset");
        set.set("number", "V-SET");
        set.set("writeofftype", type.getPkValue());
        DynamicObject bill = set.getDynamicObjectCollection("msmod_scheme_bill").addNew();
        bill.set("writeoffbill", alias);
        bill.set("writeoffop", "audit");
        bill.set("rewriteoffop", "unaudit");
        SaveServiceHelper.save(new DynamicObject[] {set});
        // 应付单上留着一条已没有配置的注册
        OpBizRuleSetWriter.saveOpBizRuleSet("ap_finapbill", "WriteoffOp", Collections.singletonList("audit"));

        FormView view = FormView.open("msmod_validate");
        view.itemClick("toolbarap", "refreshregister");

        FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("msmod_matchcondition", shown.getFormId());
        String log = (String) shown.getCustomParams().get("mdlog");
        assertTrue(log, log.contains("WriteoffOp\n==========\nbillentity|op\n----|----\nim_purinbill|[audit]\n"));
        assertTrue(log, log.contains("BackWriteoffOp\n==========\nbillentity|op\n----|----\nim_purinbill|[unaudit]\n"));
        assertEquals("[BackWriteoffOp:unaudit, WriteoffOp:audit]", rules("im_purinbill"));
        assertEquals("[]", rules("ap_finapbill"));
    }

    private static String rules(String bill) {
        List<String> rules = new ArrayList<>();
        for (DynamicObject rule : OpBizRuleSetReader.load(new QFilter("objecttype", "=", bill).toArray())) {
            rules.add(rule.getString("opbizrule") + ":" + rule.getString("operations"));
        }
        Collections.sort(rules);
        return rules.toString();
    }
}
