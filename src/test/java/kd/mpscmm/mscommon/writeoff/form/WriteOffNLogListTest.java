/*
 * Retries a failed flow write-off from the write-off log list and checks which rows may be
 * retried. flowConfig builds a type with a match rule between purchase-in and payable, plus a
 * scheme, a write-back rule and a scheme set on the in-bill. Auditing an in-bill that has no
 * payable leaves a log with error type B. A payable tied to the in-bill is then saved, and againwf
 * on the list creates the record. The list must then show the new log first and the old one as F.
 * Three further againwf calls, on each row alone and on both rows, must all be refused without
 * creating a record.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.addWriteBack;
import static kd.mpscmm.mscommon.writeoff.TestData.mapping;
import static kd.mpscmm.mscommon.writeoff.TestData.matchRule;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.payable;
import static kd.mpscmm.mscommon.writeoff.TestData.purchaseIn;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.schemeSet;
import static kd.mpscmm.mscommon.writeoff.TestData.writeBackRule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/**
 * 核销日志列表：审核采购入库单时还没有由它下推的应付单，流程核销失败（未匹配）；应付单到了以后在列表上再次发起核销，
 * 入库单与应付单核销，失败日志标记为已重试；已重试的日志和成功的日志不能再发起
 */
public class WriteOffNLogListTest {

    @Test
    public void failedFlowWriteOffIsRetriedFromTheLogList() {
        Object purIn = save("msmod_billtype", "number", "LL-PURIN", "wfbill", "im_purinbill");
        Object finAp = save("msmod_billtype", "number", "LL-FINAP", "wfbill", "ap_finapbill");
        // flowConfig runs first, so the audit below finds a configuration to act on.
        Object typeId = flowConfig(purIn, finAp);

        DynamicObject in = purchaseIn("LL-IN-001", "A");
        // The audit operation succeeds even though the write-off inside it fails; the failure
        // shows only in the log.
        assertTrue(OperationServiceHelper.executeOperate("audit", "im_purinbill", new DynamicObject[] {in},
                OperateOption.create()).isSuccess());
        DynamicObject failed = BusinessDataServiceHelper.loadSingle("msmod_wf_nlog", null,
                new QFilter("wftype", "=", typeId).toArray());
        assertEquals("B", failed.getString("errortype"));

        // 由该入库单下推的应付单到了：用户在日志列表上选中失败的日志再次发起核销
        payable("LL-AP-001", in.getPkValue());
        // The payable is saved with the in-bill's primary key before the list opens, so the retry
        // has a bill to match.
        FormView list = FormView.openList("msmod_wf_nlog");
        // The failed log is selected by primary key, because its position in the list is not
        // fixed.
        list.selectRows(rowOf(list, failed.getPkValue()));
        list.invokeOperation("againwf");

        // 生成核销记录；列表已刷新，失败日志为已重试，新的流程核销日志在前
        DynamicObject record = BusinessDataServiceHelper.loadSingle("test_lrwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        // The record's first entry points back at the in-bill.
        assertEquals(in.getPkValue(), record.getDynamicObjectCollection("entry").get(0).get("billid"));
        assertEquals(2, list.getListRows().size());
        // The list is refreshed by the retry: index 0 holds the new log and index 1 the old one.
        DynamicObject retried = list.getListRows().get(1);
        assertEquals(failed.getPkValue(), retried.getPkValue());
        assertEquals("F", retried.getString("errortype"));
        assertEquals("", list.getListRows().get(0).getString("errortype"));

        list.selectRows(1);
        assertRefused(list, "核销失败类型为已重试，不允许重试核销。");
        list.selectRows(0);
        assertRefused(list, "核销失败类型为空，不允许重试核销。");
        list.selectRows(0, 1);
        assertRefused(list, "不支持批量重试核销，请选择一行数据。");
        // Exactly one record exists, so none of the refused retries wrote one.
        assertEquals(1, QueryServiceHelper.query("test_lrwfrecord", "id", null).size());
    }

    /** 入库单（基本数量）与其下推的应付单（基本数量）核销，入库单审核时流程核销 */
    private static Object flowConfig(Object purIn, Object finAp) {
        FormView view = openType("LL-PUR-AP", "test_lrwfrecord", "入库与应付流程核销");
        addBill(view, 0, purIn, mapping("LL-MAP-PURIN", "im_purinbill"), "billentry.baseqty");
        addBill(view, 1, finAp, mapping("LL-MAP-FINAP", "ap_finapbill"), "detailentry.e_baseunitqty");
        assertTrue(view.invokeOperation("save").isSuccess());
        Object typeId = view.getModel().getDataEntity().getPkValue();

        // id on the in-bill side and detailentry.e_sourcebillid on the payable side are passed as
        // the matching pair; the other two arguments are null.
        DynamicObject matchRule = matchRule("LL-MATCH", typeId, purIn, finAp, "id", null,
                "detailentry.e_sourcebillid", null);
        Object schemeId = save("msmod_scheme", "number", "LL-SCHEME", "name", "按源单核销", "writeofftype", typeId,
                "matchrule", matchRule.getPkValue());
        DynamicObject rule = writeBackRule("LL-WB", typeId);
        // Write-back rows send verifyqty on the in-bill to entry.qty and unverifyquantity on the
        // payable to entry.assqty.
        addWriteBack(rule, purIn, "billentry.verifyqty", "entry.qty", "0");
        addWriteBack(rule, finAp, "detailentry.unverifyquantity", "entry.assqty", "1");
        SaveServiceHelper.save(new DynamicObject[] {rule});

        // The scheme set ties the type and scheme to the in-bill alias, and its save must succeed.
        assertTrue(schemeSet("LL-SET", typeId, purIn, schemeId).isSuccess());
        return typeId;
    }

    /**
     * Returns the list position of pk, or -1 if no row has it.
     */
    private static int rowOf(FormView list, Object pk) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : list.getListRows()) {
            pks.add(row.getPkValue());
        }
        return pks.indexOf(pk);
    }

    /**
     * fail throws an AssertionError, which the KDBizException catch does not take, so an accepted
     * retry fails the test. A refusal with another text fails the equality check.
     */
    private static void assertRefused(FormView list, String message) {
        try {
            list.invokeOperation("againwf");
            fail("retried: " + message);
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
