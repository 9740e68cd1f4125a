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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
        assertTrue(saved.getMessage(), saved.isSuccess());
        Object typeId = view.getModel().getDataEntity().getPkValue();

        // 匹配规则：应付单明细的源单是该入库单
        DynamicObject matchRule = matchRule("S-MATCH", typeId, purIn, finAp, "id", "入库单",
                "detailentry.e_sourcebillid", "源单ID");
        Long schemeId = (Long) save("msmod_scheme", "number", "S-SCHEME", "name", "按源单匹配", "writeofftype", typeId,
                "matchrule", matchRule.getPkValue());
        Long noCondition = (Long) save("msmod_scheme", "number", "S-SCHEME-ALL", "name", "无条件核销", "writeofftype",
                typeId, "isunconditionmatch", Boolean.TRUE);

        DynamicObject in = purchaseIn("S-IN-001", "C");
        DynamicObject lonelyIn = purchaseIn("S-IN-002", "C");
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
}
