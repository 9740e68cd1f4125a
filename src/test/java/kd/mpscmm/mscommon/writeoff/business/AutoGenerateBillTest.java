package kd.mpscmm.mscommon.writeoff.business;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.matchRule;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.purchaseIn;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.schemeSet;
import static kd.mpscmm.mscommon.writeoff.TestData.writeBackRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/** 自动生成单据：入库单审核核销时按核销类别的转换规则下推生成应付单，保存并核销；反审核删除生成的应付单并恢复数量 */
public class AutoGenerateBillTest {

    @Test
    public void auditGeneratesTheTargetBillThroughTheRule() {
        // The two bill-type ids and the two mapping ids are passed into addBill and the rules
        // below, so these four saves must come first.
        Object purIn = save("msmod_billtype", "number", "G-PURIN", "wfbill", "im_purinbill");
        Object finAp = save("msmod_billtype", "number", "G-FINAP", "wfbill", "ap_finapbill");
        Object purInMap = mapping("G-MAP-PURIN", "im_purinbill");
        Object finApMap = mapping("G-MAP-FINAP", "ap_finapbill");
        // 转换规则（平台数据）：入库单物料明细 -> 应付单明细，转换插件为核销的自动下推调整插件；核销按规则编码下推，编码即规则ID
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("botp_crlist");
        // The rule's id and number get the same value because the write-off pushes down by rule
        // number; the assertion on the F7 value checks this id.
        rule.set("id", "900001");
        rule.set("number", "900001");
        rule.set("sourceentitynumber", "im_purinbill");
        rule.set("targetentitynumber", "ap_finapbill");
        rule.set("sourceentrykey", "billentry");
        rule.set("targetentrykey", "detailentry");
        rule.set("plugins", "kd.mpscmm.mscommon.writeoff.common.util.WfAfterBotpPlugin");
        // addNew creates the first field-map row, and the next line sets get(0) on it, so the row
        // is billentry.qty to detailentry.quantity.
        rule.getDynamicObjectCollection("fieldmapentry").addNew().set("targetfield", "detailentry.quantity");
        rule.getDynamicObjectCollection("fieldmapentry").get(0).set("sourcefield", "billentry.qty");
        SaveServiceHelper.save(new DynamicObject[] {rule});

        FormView view = openType("G-PUR-AP", "test_lrwfrecord", "入库单自动生成应付单");
        addBill(view, 0, purIn, purInMap, "billentry.baseqty");
        addBill(view, 1, finAp, finApMap, "detailentry.e_baseunitqty");
        view.setValue("isautogenerate", Boolean.TRUE, 1);
        // 应付单自动生成而未配置转换规则：拒绝保存
        OperationResult refused = view.invokeOperation("save");
        assertFalse(refused.isSuccess());
        // The message counts rows from 1, so entry index 1 appears as row 2.
        assertTrue(refused.getMessage(), refused.getMessage().contains("核销单据第2行已选自动生成，必须配置Botp规则。"));

        // 自动生成单据：选来源、目标单据后带出唯一的转换规则，F7 只列该规则，查看时只读
        view.addEntryRow("autogenebillentry");
        // Source is set before target; once both are set, the only rule matching im_purinbill to
        // ap_finapbill, 900001, is filled into botprule.
        view.setValue("srcbilltype", purIn, 0);
        view.setValue("targetbilltype", finAp, 0);
        assertEquals("900001", ((DynamicObject) view.getModel().getValue("botprule", 0)).getPkValue());
        // Running the F7's first list filter against botp_crlist must return exactly one row, so
        // the selector offers nothing but that rule.
        assertEquals(1, QueryServiceHelper.query("botp_crlist", "id",
                view.selectF7("botprule", 0).getListFilterParameter().getQFilters().get(0).toArray()).size());
        // The detail page opened from the F7 is read here only to check that the source entity and
        // the field-map entry are disabled.
        FormShowParameter shown = view.viewF7Detail("botprule", 0);
        FormView ruleView = FormView.open(shown);
        assertFalse(ruleView.isEnabled("sourceentitynumber"));
        assertFalse(ruleView.isEnabled("fieldmapentry"));
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        // The saved write-off type's primary key ties together the match rule, scheme, write-back
        // rule, scheme set and the record lookups below.
        Object typeId = view.getModel().getDataEntity().getPkValue();
        // 匹配规则：应付单明细的源单是该入库单
        DynamicObject matchRule = matchRule("G-MATCH", typeId, purIn, finAp, "id", null,
                "detailentry.e_sourcebillid", null);
        Object schemeId = save("msmod_scheme", "number", "G-SCHEME", "name", "入库单生成应付单", "writeofftype", typeId,
                "matchrule", matchRule.getPkValue());
        // 反写规则：入库单累加已核销数量
        DynamicObject writeBack = writeBackRule("G-WB", typeId);
        DynamicObject wbBill = writeBack.getDynamicObjectCollection("rewritebillentity").addNew();
        wbBill.set("alias", purIn);
        DynamicObject formula = wbBill.getDynamicObjectCollection("rewtformulentity").addNew();
        // The formula adds the record's entry.qty into billentry.verifyqty; rewtmethod "0" is the
        // adding method, as in the helper calls of the other tests.
        formula.set("rewtfieldnum", "billentry.verifyqty");
        formula.set("selectval", "0");
        formula.set("wffieldnum", "entry.qty");
        formula.set("rewtmethod", "0");
        SaveServiceHelper.save(new DynamicObject[] {writeBack});
        assertTrue(schemeSet("G-SET", typeId, purIn, schemeId).isSuccess());

        DynamicObject in = purchaseIn("G-IN-001", "A");
        DynamicObject inRow = in.getDynamicObjectCollection("billentry").get(0);
        DynamicObject payable = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        payable.set("billno", "G-AP-001");
        payable.set("billstatus", "C");
        DynamicObject apRow = payable.getDynamicObjectCollection("detailentry").addNew();
        apRow.set("e_baseunitqty", new BigDecimal("6"));
        // The inbound primary key is stored as a string so the match rule can pair this payable
        // row with the inbound bill through e_sourcebillid.
        apRow.set("e_sourcebillid", String.valueOf(in.getPkValue()));
        SaveServiceHelper.save(new DynamicObject[] {payable});

        // 审核：入库单与应付单匹配核销 6，同时按转换规则下推生成应付单（数量按字段映射 10），其核销数量由转换插件设为本次核销的 6，保存并核销
        OperationResult audit = OperationServiceHelper.executeOperate("audit", "im_purinbill",
                new DynamicObject[] {in}, OperateOption.create());
        assertTrue(audit.getMessage(), audit.isSuccess());
        // The lookup follows the link table back to the inbound row, so it finds the pushed-down
        // payable and not G-AP-001, which has no link.
        DynamicObject ap = BusinessDataServiceHelper.loadSingle("ap_finapbill", null,
                new QFilter("detailentry.detailentry_lk.detailentry_lk_sid", "=", inRow.getPkValue()).toArray());
        DynamicObject apRowGen = ap.getDynamicObjectCollection("detailentry").get(0);
        // 10 comes from billentry.qty through the field mapping, while 6 is the quantity written
        // off against G-AP-001 in this audit.
        assertEquals(0, new BigDecimal("10").compareTo(apRowGen.getBigDecimal("quantity")));
        assertEquals(0, new BigDecimal("6").compareTo(apRowGen.getBigDecimal("e_baseunitqty")));
        assertTrue(QueryServiceHelper.exists("test_lrwfrecord", new QFilter("writeofftypeid", "=", typeId).toArray()));
        // The inbound bill is reloaded because the write-back updates the stored bill, not the
        // `in` object held here.
        assertEquals(0, new BigDecimal("6").compareTo(verifyQty(in)));

        // 反审核：删除生成的应付单与核销记录
        OperationResult unaudit = OperationServiceHelper.executeOperate("unaudit", "im_purinbill",
                new Object[] {in.getPkValue()}, OperateOption.create());
        assertTrue(unaudit.getMessage(), unaudit.isSuccess());
        assertFalse(QueryServiceHelper.exists("ap_finapbill", new QFilter("id", "=", ap.getPkValue()).toArray()));
        assertFalse(QueryServiceHelper.exists("test_lrwfrecord", new QFilter("writeofftypeid", "=", typeId).toArray()));
        assertEquals(0, BigDecimal.ZERO.compareTo(verifyQty(in)));
    }

    /**
     * Reloads the inbound bill by primary key and returns verifyqty from the first billentry row;
     * callers rely on the bill having exactly one row, as purchaseIn builds it.
     */
    private static BigDecimal verifyQty(DynamicObject in) {
        return BusinessDataServiceHelper.loadSingle(in.getPkValue(), "im_purinbill").getDynamicObjectCollection("billentry")
                .get(0).getBigDecimal("verifyqty");
    }
}
