/*
 * Drives the write-off validation tool form msmod_validate through its toolbar buttons and
 * operations. The tests cover refreshing operation-rule registrations, matching schemes against
 * selected bills, listing unfinished KDTX businesses as write-off locks, and opening the snapshot
 * list. Each test seeds data through TestData or SaveServiceHelper, opens the form, triggers one
 * action, then inspects the last shown form or the last message. billsOnTool sets up the shared
 * precondition of a bill type plus selected bill rows. kdtxBusiness registers a pending
 * distributed business. rules reads registered rule sets back as one sorted string, so the
 * comparison does not depend on load order.
 */
package kd.mpscmm.mscommon.writeoff.form.validate;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.matchRule;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.purchaseIn;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.OpBizRuleSetReader;
import kd.bos.entity.OpBizRuleSetWriter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.TestData;

/** 核销验证工具：刷新注册、方案匹配、核销锁检查、快照查看 */
public class MsModValidateTest {

    /**
     * The flow configuration for the purchase-in alias names audit as the write-off operation and
     * unaudit as the reverse. After the refresh, the registry must hold exactly those two rules
     * for im_purinbill. It must hold none for ap_finapbill, whose registration has no
     * configuration behind it.
     */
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

        // The refresh reports its work in the mdlog parameter of the msmod_matchcondition form it
        // opens, which is why the last shown form is inspected.
        FormView view = FormView.open("msmod_validate");
        view.itemClick("toolbarap", "refreshregister");

        FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("msmod_matchcondition", shown.getFormId());
        String log = (String) shown.getCustomParams().get("mdlog");
        // Each rule section is a heading, an underline, a header row, a separator and one row per
        // bill entity, with the operation list in brackets.
        assertTrue(log, log.contains("WriteoffOp\n==========\nbillentity|op\n----|----\nim_purinbill|[audit]\n"));
        assertTrue(log, log.contains("BackWriteoffOp\n==========\nbillentity|op\n----|----\nim_purinbill|[unaudit]\n"));
        // Because rules sorts its entries, BackWriteoffOp always precedes WriteoffOp here.
        assertEquals("[BackWriteoffOp:unaudit, WriteoffOp:audit]", rules("im_purinbill"));
        // The empty list proves the leftover audit registration on ap_finapbill was removed rather
        // than left in place.
        assertEquals("[]", rules("ap_finapbill"));
    }

    /**
     * The payable detail row refers only to M-IN-001 through e_sourcebillid. M-IN-002 is selected
     * too but has no payable, so it is absent from the result map.
     */
    @Test
    public void schemeMatchShowsThePayablesOfTheSelectedBills() {
        Object purIn = save("msmod_billtype", "number", "M-PURIN", "wfbill", "im_purinbill");
        Object finAp = save("msmod_billtype", "number", "M-FINAP", "wfbill", "ap_finapbill");
        FormView typeView = openType("M-PUR-AP", "test_lrwfrecord", "入库与应付");
        addBill(typeView, 0, purIn, TestData.mapping("M-MAP-PURIN", "im_purinbill"), "billentry.baseqty");
        addBill(typeView, 1, finAp, TestData.mapping("M-MAP-FINAP", "ap_finapbill"), "detailentry.e_baseunitqty");
        assertTrue(typeView.invokeOperation("save").isSuccess());
        Object typeId = typeView.getModel().getDataEntity().getPkValue();
        // 匹配规则：应付单明细的源单是入库单
        DynamicObject matchRule = matchRule("M-MATCH", typeId, purIn, finAp, "id", null,
                "detailentry.e_sourcebillid", null);
        Object scheme = save("msmod_scheme", "number", "M-SCHEME", "name", "按源单", "writeofftype", typeId,
                "matchrule", matchRule.getPkValue());
        Object in = purchaseIn("M-IN-001", "C").getPkValue();
        purchaseIn("M-IN-002", "C");
        DynamicObject ap = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        ap.set("billno", "M-AP-001");
        ap.set("billstatus", "C");
        DynamicObject apRow = ap.getDynamicObjectCollection("detailentry").addNew();
        apRow.set("quantity", new BigDecimal("6"));
        apRow.set("e_baseunitqty", new BigDecimal("6"));
        // The purchase-in id is stored in string form, in the field the match rule reads on the
        // payable side.
        apRow.set("e_sourcebillid", String.valueOf(in));
        SaveServiceHelper.save(new DynamicObject[] {ap});

        FormView view = billsOnTool("M-IN-001", "M-IN-002");
        view.setValue("wfschemes", new Object[] {scheme}, -1);
        view.click("schemematch");

        // The result message maps each matched bill number to the bill numbers of its payables.
        assertEquals("{M-IN-001=[M-AP-001]}", view.getMessages().get(view.getMessages().size() - 1));
    }

    /**
     * Two pending businesses are registered, one per bill type. Filtering the tool by im_purinbill
     * must list only the first.
     */
    @Test
    public void checkLockListsTheUnfinishedWriteOffBusinessesOfTheBill() {
        // 宿主按 WriteOffOpAction 登记的 KDTX 业务：入库单的一笔分支失败待重试，应付单的一笔同样未完成
        kdtxBusiness("im_purinbill#1001");
        kdtxBusiness("ap_finapbill#2001");

        FormView view = FormView.open("msmod_validate");
        view.setValue("billtype", "im_purinbill", -1);
        view.itemClick("toolbarap", "checklock");

        FormShowParameter shown = view.getShownForms().get(view.getShownForms().size() - 1);
        String[] lines = ((String) shown.getCustomParams().get("mdlog")).split("\n");
        // Three lines are a header, a separator and one data row, so the ap_finapbill business is
        // excluded.
        assertEquals(3, lines.length);
        // The data row holds an index of 1, then a 36-character transaction id of hex digits and
        // dashes, then the business id, then at least one more column.
        assertTrue(lines[2], lines[2].matches("1\\|[-0-9a-f]{36}\\|im_purinbill#1001\\|.+"));
    }

    /**
     * Both snapshots share the verify form and field. Only the first points at the saved in-bill,
     * while the second uses id 1. The list opened for the selected bill must therefore hold
     * exactly the first snapshot.
     */
    @Test
    public void checkSnapshotListsTheSnapshotsOfTheSelectedBill() {
        Object in = save("im_purinbill", "billno", "P-IN-001", "billstatus", "C");
        Object snapshot = save("msmod_wf_sp", "verifyform", "im_purinbill", "verifybillid", in, "verifyfield", "verifyqty",
                "verifyqty", new BigDecimal("5"));
        save("msmod_wf_sp", "verifyform", "im_purinbill", "verifybillid", 1L, "verifyfield", "verifyqty");

        FormView view = billsOnTool("P-IN-001");
        view.invokeOperation("checksnapshot");

        // checksnapshot opens a list of msmod_wf_sp filtered by link-query primary keys rather
        // than a single form, hence the cast.
        ListShowParameter shown = (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals("msmod_wf_sp", shown.getBillFormId());
        List<Object> ids = new ArrayList<>();
        for (LinkQueryPkId id : shown.getLinkQueryPkIdCollection()) {
            ids.add(id.getId());
        }
        assertEquals(Collections.singletonList(snapshot), ids);
    }

    /** 验证工具上选了入库单，列出并选中这些单据 */
    private static FormView billsOnTool(String... billNos) {
        FormView view = FormView.open("msmod_validate");
        view.setValue("billtype", "im_purinbill", -1);
        // Row indexes from addEntryRow are kept so that, after each row gets its bill number, all
        // rows are selected in one call.
        int[] rows = new int[billNos.length];
        for (int i = 0; i < billNos.length; i++) {
            rows[i] = view.addEntryRow("billlist");
            view.setValue("billno", billNos[i], rows[i]);
        }
        ((EntryGrid) view.getControl("billlist")).selectRows(rows);
        return view;
    }

    /** 一个提交后分支失败（服务不存在）的 KDTX 事务，业务类型 WriteOffOpAction */
    private static void kdtxBusiness(String businessId) {
        // The session is set up inside a fresh transaction scope that try-with-resources closes.
        // The business type and info are set after register, and the business id becomes the third
        // column that checklock prints.
        try (TXHandle tx = TX.requiresNew()) {
            ECGlobalSession.begin("msmod_writeoff", DBRoute.of("scm"));
            ECGlobalSession.register("mpscmm", "mscommon", "NoSuchService", new CommonParam(), "branch", businessId);
            ECGlobalSession.setBusinessType("WriteOffOpAction");
            ECGlobalSession.setBusinessInfo(Arrays.asList(businessId));
        }
    }

    /**
     * Loads every rule set registered for the entity and formats each as rule:operations. The
     * strings are sorted so the result does not depend on storage order, and an entity with no
     * rules gives "[]".
     */
    private static String rules(String bill) {
        List<String> rules = new ArrayList<>();
        for (DynamicObject rule : OpBizRuleSetReader.load(new QFilter("objecttype", "=", bill).toArray())) {
            rules.add(rule.getString("opbizrule") + ":" + rule.getString("operations"));
        }
        Collections.sort(rules);
        return rules.toString();
    }
}
