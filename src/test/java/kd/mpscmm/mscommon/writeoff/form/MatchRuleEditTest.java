package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.TestData.pickField;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;

/** 匹配规则：在表单上配置并保存 */
public class MatchRuleEditTest {

    @Test
    public void ruleIsStoredAsEnteredAndSameBillsAreRefused() {
        Object purIn = save("msmod_billtype", "number", "MR-PURIN", "wfbill", "im_purinbill", "falias", "mr_purin");
        Object finAp = save("msmod_billtype", "number", "MR-FINAP", "wfbill", "ap_finapbill", "falias", "mr_finap");
        Object autoBill = save("msmod_billtype", "number", "MR-AUTO", "wfbill", "im_purinbill", "falias", "mr_auto");
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype");
        type.set("number", "MR-TYPE");
        type.set("writeofftype", "A");
        for (Object alias : new Object[] {purIn, finAp, autoBill}) {
            DynamicObject row = type.getDynamicObjectCollection("writeoffbillentry").addNew();
            row.set("wfbillalias", alias);
            row.set("isautogenerate", alias == autoBill);
        }
        SaveServiceHelper.save(new DynamicObject[] {type});

        FormView view = open("MR-GOOD", type.getPkValue());
        int row = view.addEntryRow("matchrelateentry");
        // 源单据：本核销类别的单据，自动生成的除外
        ListShowParameter bills = view.selectF7("srcbilltype", row);
        // The expected filter holds only the two ordinary bills' ids, in the order they were
        // entered, so any change in ordering or text format fails this check.
        assertEquals("[id in [" + purIn + ", " + finAp + "]]", bills.getListFilterParameter().getQFilters().toString());
        view.setValue("srcbilltype", purIn, row);
        view.setValue("targetbilltype", finAp, row);
        condition(view, "billno", "billno");
        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle("msmod_matchrule", null,
                new QFilter("number", "=", "MR-GOOD").toArray());
        // Enable is never set by the test, so a freshly saved rule must come out enabled.
        assertTrue(stored.getBoolean("enable"));
        // 引擎按保存的匹配规则取匹配关系与条件
        MatchRelationConfig relation = MatchRuleConfig.build(stored).getRelationConfigs().get(0);
        // The relation carries the bills' wfbill keys rather than the alias record ids picked on
        // the form.
        assertEquals("im_purinbill", relation.getSrcBillType());
        assertEquals("ap_finapbill", relation.getTargetBillType());
        assertEquals(type.getPkValue(), relation.getWfTypeId());
        MatchConditionConfig condition = relation.getMatchConditionConfigs().get(0);
        assertEquals("单据编号[billno] = 单据编号[billno]", condition.toString());

        // A fresh view's first added relation is row 0, so the index is hard-coded here rather
        // than taken from addEntryRow.
        FormView bad = open("MR-BAD", type.getPkValue());
        bad.addEntryRow("matchrelateentry");
        bad.setValue("srcbilltype", purIn, 0);
        bad.setValue("targetbilltype", purIn, 0);
        condition(bad, "billno", "billno");
        OperationResult refused = bad.invokeOperation("save");
        assertFalse(refused.isSuccess());
        // The message counts rows from 1, so index 0 is reported as the first row.
        assertEquals("匹配关系第1行源单据和目标单据不能相同。", refused.getMessage());
        assertTrue(QueryServiceHelper.query("msmod_matchrule", "id",
                new QFilter("number", "=", "MR-BAD").toArray()).isEmpty());
    }

    private static FormView open(String number, Object type) {
        FormView view = FormView.open("msmod_matchrule");
        // Row index -1 addresses header fields rather than an entry row.
        view.setValue("number", number, -1);
        view.setValue("writeofftype", type, -1);
        return view;
    }

    /** 当前匹配关系下加一行匹配条件，在字段树上选源单据字段、目标单据字段 */
    private static void condition(FormView view, String srcField, String targetField) {
        view.addEntryRow("matchcditsubentry");
        pickField(view, "srcbillfieldname", srcField);
        // 目标单据字段树只列与源单据字段同类的字段
        List<String> offered = pickField(view, "targetbillfieldname", targetField);
        // The offered list is the failure message, so a wrong field tree shows what was actually
        // listed; detailentry.quantity stands for a field of another kind that must be filtered
        // out.
        assertTrue(offered.toString(), offered.contains(targetField) && !offered.contains("detailentry.quantity"));
    }
}
