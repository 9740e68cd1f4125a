package kd.mpscmm.mscommon.writeoff.ext.fi.arap;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.helper.BOTPHelper;

/** 应收单与销售出库单按BOTP关联关系匹配核销：应收单只与下推它的销售出库单核销；反核销删除记录 */
public class FiBOTPLinkMatcherTest {

    private static final long HXLB_AR_SAL_BOTP = 1682538187484133376L;

    private static final long PPGZ_AR_SAL_BOTP = 1682628186049181696L;

    @Test
    public void receivableIsMatchedWithTheOutBoundItWasPushedFrom() {
        Object cny = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        // 销售出库单下推应收单的转换规则
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("botp_crlist");
        rule.set("id", "800001");
        rule.set("number", "im_saloutbill_ar");
        rule.set("sourceentitynumber", "im_saloutbill");
        rule.set("targetentitynumber", "ar_finarbill");
        rule.set("sourceentrykey", "billentry");
        rule.set("targetentrykey", "entry");
        String[][] fields = {{"currency", "settlecurrency"}, {"basecurrency", "currency"},
                {"entry.e_baseunitqty", "billentry.baseqty"}};
        for (String[] field : fields) {
            DynamicObject map = rule.getDynamicObjectCollection("fieldmapentry").addNew();
            map.set("targetfield", field[0]);
            map.set("sourcefield", field[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {rule});

        Object arAlias = save("msmod_billtype", "number", "L-FINAR", "wfbill", "ar_finarbill");
        Object outAlias = save("msmod_billtype", "number", "L-SALOUT", "wfbill", "im_saloutbill");
        Object arMap = mapping("L-MAP-FINAR", "ar_finarbill", "currency", "entry.currency", "basecurrency",
                "entry.basecurrency");
        Object outMap = mapping("L-MAP-SALOUT", "im_saloutbill", "settlecurrency", "entry.asscurrency", "currency",
                "entry.assbasecurrency");
        FormView view = FormView.open("msmod_writeofftype");
        view.getModel().getDataEntity().set("id", HXLB_AR_SAL_BOTP);
        view.setValue("number", "HXLB_AR_SAL_BOTP", -1);
        view.setValue("writeofftype", "A", -1);
        view.setValue("writeoffrecordbill", "ar_saloutwfrecord", -1);
        view.setValue("name", "应收单与销售出库BOTP核销", -1);
        addBill(view, 0, arAlias, arMap, "entry.e_baseunitqty");
        addBill(view, 1, outAlias, outMap, "billentry.baseqty");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        // 预置匹配规则：应收单匹配同币别的销售出库单，且须有BOTP关联关系（由匹配插件判定）
        DynamicObject matchRule = BusinessDataServiceHelper.newDynamicObject("msmod_matchrule");
        matchRule.set("id", PPGZ_AR_SAL_BOTP);
        matchRule.set("number", "PPGZ_AR_SAL_BOTP");
        matchRule.set("writeofftype", HXLB_AR_SAL_BOTP);
        DynamicObject relation = matchRule.getDynamicObjectCollection("matchrelateentry").addNew();
        relation.set("srcbilltype", arAlias);
        relation.set("targetbilltype", outAlias);
        DynamicObject condition = relation.getDynamicObjectCollection("matchcditsubentry").addNew();
        condition.set("srcbillfieldkey", "currency");
        condition.set("srcbillfieldname", "结算币别");
        condition.set("comparison", "=");
        condition.set("targetbillfieldkey", "settlecurrency");
        condition.set("targetbillfieldname", "结算币别");
        SaveServiceHelper.save(new DynamicObject[] {matchRule});
        Object schemeId = save("msmod_scheme", "number", "L-SCHEME", "name", "按BOTP关联核销", "writeofftype",
                HXLB_AR_SAL_BOTP, "matchrule", PPGZ_AR_SAL_BOTP);

        DynamicObject other = outBound("L-OUT-001", cny);
        DynamicObject source = outBound("L-OUT-002", cny);
        List<DynamicObject> pushed = BOTPHelper.push("im_saloutbill", "ar_finarbill", "800001",
                Collections.singletonList((Long) source.getPkValue()), new HashMap<>());
        DynamicObject ar = pushed.get(0);
        ar.set("billno", "L-AR-001");
        ar.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {ar});

        // 手工选中应收单与两张出库单：只与下推它的出库单核销
        Map<String, Object> schemaMap = new HashMap<>();
        schemaMap.put("sub_wf_scheme", schemeId);
        schemaMap.put("seq", 0);
        for (String key : new String[] {"sub_unilateral", "sub_rbpriority", "sub_equalsfirst", "sub_onlyequals",
                "sub_whole", "sub_lastwhole"}) {
            schemaMap.put(key, Boolean.FALSE);
        }
        Map<Object, BigDecimal> outs = new HashMap<>();
        outs.put(entryId(other, "billentry"), BigDecimal.TEN);
        outs.put(entryId(source, "billentry"), BigDecimal.TEN);
        List<Map<Object, BigDecimal>> cur = new ArrayList<>();
        cur.add(Collections.singletonMap(entryId(ar, "entry"), BigDecimal.TEN));
        cur.add(outs);
        Map<String, String> entryBill = new HashMap<>();
        entryBill.put("entry_a", "ar_finarbill");
        entryBill.put("entry_b", "im_saloutbill");
        Map<String, String> mainField = new HashMap<>();
        mainField.put("entry_a", "entry.e_baseunitqty@@A");
        mainField.put("entry_b", "billentry.baseqty@@A");
        Map<Integer, String> entries = new HashMap<>();
        entries.put(0, "entry_a");
        entries.put(1, "entry_b");
        Map<String, Object> params = new HashMap<>();
        params.put("entrybillmap", entryBill);
        params.put("entrywfmainfieldmap", mainField);
        params.put("entry", entries);
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startManualWriteOff",
                new Object[] {HXLB_AR_SAL_BOTP, schemaMap, new Date(), cur, params});

        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load("ar_saloutwfrecord", "id",
                new QFilter("writeofftypeid", "=", HXLB_AR_SAL_BOTP).toArray())) {
            records.add(record);
        }
        assertEquals(1, records.size());
        DynamicObject row = records.get(0).getDynamicObjectCollection("entry").get(0);
        assertEquals(ar.getPkValue(), row.get("billid"));
        assertEquals(source.getPkValue(), row.get("assbillid"));
        assertEquals(0, BigDecimal.TEN.compareTo(row.getBigDecimal("assqty")));

        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "ar_saloutwfrecord",
                new Object[] {records.get(0).getPkValue()}, OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());
        assertFalse(QueryServiceHelper.exists("ar_saloutwfrecord", new QFilter("writeofftypeid", "=", HXLB_AR_SAL_BOTP).toArray()));
    }

    private static Object entryId(DynamicObject bill, String entry) {
        return bill.getDynamicObjectCollection(entry).get(0).getPkValue();
    }

    private static DynamicObject outBound(String billNo, Object cny) {
        DynamicObject out = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
        out.set("billno", billNo);
        out.set("billstatus", "C");
        out.set("settlecurrency", cny);
        out.set("currency", cny);
        DynamicObject row = out.getDynamicObjectCollection("billentry").addNew();
        row.set("qty", BigDecimal.TEN);
        row.set("baseqty", BigDecimal.TEN);
        SaveServiceHelper.save(new DynamicObject[] {out});
        return out;
    }

    private static Object mapping(String number, String bill, String... cols) {
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("sbs_billfieldmapping");
        map.set("number", number);
        map.set("sourcebill", bill);
        map.set("targetobj", "ar_saloutwfrecord");
        map.set("isenable", Boolean.TRUE);
        for (int i = 0; i < cols.length; i += 2) {
            DynamicObject col = map.getDynamicObjectCollection("colsmap").addNew();
            col.set("sourcebillcol", cols[i]);
            col.set("targetobjcol", cols[i + 1]);
            col.set("selectvalue", "0");
        }
        SaveServiceHelper.save(new DynamicObject[] {map});
        return map.getPkValue();
    }

    private static void addBill(FormView view, int row, Object alias, Object mapping, String field) {
        view.addEntryRow("writeoffbillentry");
        view.setValue("wfbillalias", alias, row);
        view.setValue("wfmapping", mapping, row);
        view.setValue("isinvolved", Boolean.TRUE, row);
        int fieldRow = view.addEntryRow("wffieldsubentry");
        view.setValue("valuemethod", "A", fieldRow);
        view.setValue("writeofffieldkey", field, fieldRow);
        view.setValue("writeoffcalcfield", Boolean.TRUE, fieldRow);
    }
}
