/*
 * Checks WriteOffHelpr.getMatchedBillByScheme, which takes scheme keys, a bill entity and bill
 * keys. For each purchase-in bill number, it returns the set of payable bill numbers that the
 * scheme's match rule reaches. The first test builds a two-party type, a rule that matches a
 * payable entry's source bill id to the purchase-in id, and a second, unconditional scheme. It
 * then checks that matching skips unconditional schemes, fails when only one is given, and saves
 * no record or log. The second test adds a relation between two other bill kinds to a four-party
 * rule. It checks that this relation neither blocks saving nor changes the purchase-in result.
 */
package kd.mpscmm.mscommon.writeoff.business;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.matchRule;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.payable;
import static kd.mpscmm.mscommon.writeoff.TestData.purchaseIn;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffHelpr;

/** 方案匹配（核销外部接口）：按方案的匹配规则找出入库单能匹配的应付单，不生成核销记录 */
public class SchemeMatchTest {

    @Test
    public void schemeFindsThePayablesEachPurchaseInMatches() {
        Object purIn = save("msmod_billtype", "number", "S-PURIN", "wfbill", "im_purinbill");
        Object finAp = save("msmod_billtype", "number", "S-FINAP", "wfbill", "ap_finapbill");

        FormView view = openType("S-PUR-AP", "test_lrwfrecord", "采购入库与应付方案匹配");
        addBill(view, 0, purIn, mapping("S-MAP-PURIN", "im_purinbill"), "billentry.baseqty");
        addBill(view, 1, finAp, mapping("S-MAP-FINAP", "ap_finapbill"), "detailentry.e_baseunitqty");
        OperationResult saved = view.invokeOperation("save");
        // The message is the assertion text, so a failed save shows why it failed.
        assertTrue(saved.getMessage(), saved.isSuccess());
        Object typeId = view.getModel().getDataEntity().getPkValue();

        // 匹配规则：应付单明细的源单是该入库单
        DynamicObject matchRule = matchRule("S-MATCH", typeId, purIn, finAp, "id", "入库单",
                "detailentry.e_sourcebillid", "源单ID");
        Long schemeId = (Long) save("msmod_scheme", "number", "S-SCHEME", "name", "按源单匹配", "writeofftype", typeId,
                "matchrule", matchRule.getPkValue());
        // An unconditional scheme of the same type, used to check that matching skips it.
        Long noCondition = (Long) save("msmod_scheme", "number", "S-SCHEME-ALL", "name", "无条件核销", "writeofftype",
                typeId, "isunconditionmatch", Boolean.TRUE);

        DynamicObject in = purchaseIn("S-IN-001", "C");
        DynamicObject lonelyIn = purchaseIn("S-IN-002", "C");
        // Two payables name the first purchase-in as their source, while S-AP-003 names key 1 and
        // is expected in no result.
        payable("S-AP-001", in.getPkValue());
        payable("S-AP-002", in.getPkValue());
        payable("S-AP-003", 1L);

        // 入库单 1 匹配到由它下推的两张应付单，入库单 2 没有匹配；无条件的方案不参与匹配
        Map<Object, Set<Object>> matched = WriteOffHelpr.getMatchedBillByScheme(Arrays.asList(schemeId, noCondition),
                "im_purinbill", Arrays.asList(in.getPkValue(), lonelyIn.getPkValue()));
        assertEquals(Collections.singletonMap("S-IN-001", new HashSet<>(Arrays.asList("S-AP-001", "S-AP-002"))),
                matched);

        // 只有无条件的方案时没有可匹配的方案
        try {
            // With no scheme left once unconditional ones are skipped, the helper throws
            // KDBizException with code MSWF-MBS-000001.
            WriteOffHelpr.getMatchedBillByScheme(Collections.singletonList(noCondition), "im_purinbill",
                    Collections.singletonList(in.getPkValue()));
            fail("无条件的方案不能匹配");
        } catch (KDBizException e) {
            assertEquals("MSWF-MBS-000001", e.getErrorCode().getCode());
        }

        // 匹配不生成核销记录和核销日志
        QFilter byType = new QFilter("writeofftypeid", "=", typeId);
        assertEquals(0, BusinessDataServiceHelper.load("test_lrwfrecord", "id", byType.toArray()).length);
        assertEquals(0, BusinessDataServiceHelper.load("msmod_wf_nlog", "id",
                new QFilter("wftype", "=", typeId).toArray()).length);
    }

    /** 匹配规则另有一条与入库单不相连的匹配关系（出库单与销售订单之间）：保存通过，入库单照常匹配应付单 */
    @Test(timeout = 20000)
    public void relationNotReachingThePurchaseInIsLeftOut() {
        Object purIn = save("msmod_billtype", "number", "U-PURIN", "wfbill", "im_purinbill", "falias",
                "u_purin");
        Object finAp = save("msmod_billtype", "number", "U-FINAP", "wfbill", "ap_finapbill", "falias",
                "u_finap");
        Object saleOut = save("msmod_billtype", "number", "U-SALOUT", "wfbill", "im_saloutbill", "falias",
                "u_salout");
        Object order = save("msmod_billtype", "number", "U-ORDER", "wfbill", "sm_salorder", "falias",
                "u_order");
        // 多方核销用上下结构的核销记录
        FormView view = openType("U-FOUR", "sm_wfrecord", "四方单据核销");
        addBill(view, 0, purIn, mapping("U-MAP-PURIN", "im_purinbill", "sm_wfrecord"), "billentry.qty");
        addBill(view, 1, finAp, mapping("U-MAP-FINAP", "ap_finapbill", "sm_wfrecord"), "detailentry.quantity");
        addBill(view, 2, saleOut, mapping("U-MAP-SALOUT", "im_saloutbill", "sm_wfrecord"), "billentry.qty");
        addBill(view, 3, order, mapping("U-MAP-ORDER", "sm_salorder", "sm_wfrecord"), "billentry.qty");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        Object typeId = view.getModel().getDataEntity().getPkValue();

        DynamicObject rule = matchRule("U-MATCH", typeId, purIn, finAp, "id", "入库单", "detailentry.e_sourcebillid",
                "源单ID");
        // 再加出库单与销售订单的匹配关系，经保存操作（含校验）存下
        DynamicObject other = rule.getDynamicObjectCollection("matchrelateentry").addNew();
        other.set("srcbilltype", saleOut);
        other.set("targetbilltype", order);
        DynamicObject condition = other.getDynamicObjectCollection("matchcditsubentry").addNew();
        condition.set("srcbillfieldkey", "billno");
        condition.set("comparison", "=");
        condition.set("targetbillfieldkey", "billno");
        saved = OperationServiceHelper.executeOperate("save", "msmod_matchrule", new DynamicObject[] {rule},
                OperateOption.create());
        assertTrue(saved.getMessage(), saved.isSuccess());
        Long schemeId = (Long) save("msmod_scheme", "number", "U-SCHEME", "name", "按源单匹配", "writeofftype", typeId,
                "matchrule", rule.getPkValue());

        // Only the purchase-in and the payable are saved, so no sale-out or order bill exists for
        // the extra relation.
        DynamicObject in = purchaseIn("U-IN-001", "C");
        payable("U-AP-001", in.getPkValue());
        // The result equals the two-party case: one purchase-in number mapped to its single
        // payable.
        assertEquals(Collections.singletonMap("U-IN-001", Collections.singleton("U-AP-001")),
                WriteOffHelpr.getMatchedBillByScheme(Collections.singletonList(schemeId), "im_purinbill",
                        Collections.singletonList(in.getPkValue())));
    }
}
