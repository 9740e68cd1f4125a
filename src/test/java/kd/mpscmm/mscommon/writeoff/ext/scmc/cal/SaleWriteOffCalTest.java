package kd.mpscmm.mscommon.writeoff.ext.scmc.cal;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

/** 销售出库汇总核销（预置类别 HXLB_SALE）：出库单与收入确认单核销，核算记下出库成本结转，应收回写出库单、收入确认单与应收单；反核销退回 */
public class SaleWriteOffCalTest {

    @Test
    public void salesOutAgainstRevenueConfirmationIsCostedAndWrittenBack() {
        Object cny = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        Object pcs = save("bd_measureunits", "number", "PCS", "name", "个", "precision", 2);
        Object org = save("bos_org", "number", "S-ORG", "name", "销售组织");
        Object typeId = presetType();
        // 应收单 10 个，由它生成的收入确认单 10 个；出库单 10 个：核销 4 个
        DynamicObject ar = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
        ar.set("billno", "S-AR-001");
        ar.set("billstatus", "C");
        ar.set("org", org);
        DynamicObject arRow = ar.getDynamicObjectCollection("entry").addNew();
        set(arRow, "e_quantity", "10", "e_baseunitqty", "10", "e_unverifyqty", "10", "e_verifiedqty", "0",
                "e_unverifyamt", "100");
        SaveServiceHelper.save(new DynamicObject[] {ar});
        DynamicObject cfm = BusinessDataServiceHelper.newDynamicObject("ar_revcfmbill");
        cfm.set("billno", "S-CFM-001");
        cfm.set("billstatus", "C");
        cfm.set("org", org);
        cfm.set("bookdate", new Date());
        cfm.set("sourcebilltype", "ar_finarbill");
        cfm.set("sourcebillid", ar.getPkValue());
        DynamicObject cfmRow = cfm.getDynamicObjectCollection("entry").addNew();
        cfmRow.set("e_measureunit", pcs);
        cfmRow.set("e_sourcebillentryid", arRow.getPkValue());
        set(cfmRow, "e_quantity", "10", "e_baseunitqty", "10", "e_unverifyqty", "10", "e_verifiedqty", "0",
                "e_unverifyamt", "100", "e_amount", "100");
        DynamicObject out = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
        out.set("billno", "S-OUT-001");
        out.set("billstatus", "C");
        out.set("org", org);
        out.set("bookdate", new Date());
        out.set("settlecurrency", cny);
        out.set("currency", cny);
        DynamicObject outRow = out.getDynamicObjectCollection("billentry").addNew();
        outRow.set("unit", pcs);
        set(outRow, "qty", "10", "baseqty", "10", "unverifyqty", "10", "unverifybaseqty", "10", "amount", "100",
                "materialcost", "60");
        SaveServiceHelper.save(new DynamicObject[] {cfm, out});

        writeOff(typeId, outRow.getPkValue(), cfmRow.getPkValue(), "4");

        DynamicObject record = BusinessDataServiceHelper.loadSingle("cal_salwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        assertTrue(record.getDate("verifydate") != null);
        // 核算按核销的 4 个结转出库成本 24
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle("cal_costadjustbill", null,
                new QFilter("srcrecordid", "=", record.getPkValue()).toArray());
        assertEquals(0, new BigDecimal("24").compareTo(adjust.getBigDecimal("adjustamt")));
        // 出库单、收入确认单、应收单各核销 4 个；收入确认单部分核销
        assertEquals(0, new BigDecimal("6").compareTo(entryOf(out, "im_saloutbill", "billentry", "unverifyqty")));
        assertEquals(0, new BigDecimal("4").compareTo(entryOf(cfm, "ar_revcfmbill", "entry", "e_verifiedqty")));
        assertEquals(0, new BigDecimal("4").compareTo(entryOf(ar, "ar_finarbill", "entry", "e_verifiedqty")));
        assertEquals("partverify", BusinessDataServiceHelper.loadSingle(cfm.getPkValue(), "ar_revcfmbill").getString("verifystatus"));

        // 反核销：数量退回
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "cal_salwfrecord",
                new Object[] {record.getPkValue()}, null);
        assertTrue(String.valueOf(result.getMessage()), result.isSuccess());
        assertFalse(QueryServiceHelper.exists("cal_salwfrecord", new QFilter("id", "=", record.getPkValue()).toArray()));
        assertFalse(QueryServiceHelper.exists("cal_costadjustbill", new QFilter("srcrecordid", "=", record.getPkValue()).toArray()));
        assertEquals(0, new BigDecimal("10").compareTo(entryOf(out, "im_saloutbill", "billentry", "unverifyqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(entryOf(cfm, "ar_revcfmbill", "entry", "e_verifiedqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(entryOf(ar, "ar_finarbill", "entry", "e_verifiedqty")));
        assertEquals("unverify", BusinessDataServiceHelper.loadSingle(cfm.getPkValue(), "ar_revcfmbill").getString("verifystatus"));
    }

    /** 预置的销售出库汇总核销类别（出库单为主方，收入确认单为辅方）、方案与收入确认单的反写规则，返回类别 */
    static Object presetType() {
        Object outAlias = save("msmod_billtype", "number", "S-SALOUT", "wfbill", "im_saloutbill");
        Object cfmAlias = save("msmod_billtype", "number", "S-REVCFM", "wfbill", "ar_revcfmbill");
        Object outMap = mapping("S-MAP-OUT", "im_saloutbill", "org", "org", "billentry.unit", "measureunit",
                "=curdata", "verifyqty", "=curdata", "verifybaseqty", "billentry.kitproducttype", "producttype",
                "billentry.mainbillentryid", "pid");
        Object cfmMap = mapping("S-MAP-CFM", "ar_revcfmbill", "entry.e_measureunit", "entry.e_measureunit",
                "=curdata", "entry.e_verifyqty", "=curdata", "entry.e_verifybaseqty");

        // 预置的销售出库汇总核销类别：出库单为主方，收入确认单为辅方
        FormView view = FormView.open("msmod_writeofftype");
        view.getModel().getDataEntity().set("id", WriteOffTypeIdConst.HXLB_SALE);
        view.setValue("number", "HXLB_SALE", -1);
        view.setValue("writeofftype", "A", -1);
        view.setValue("writeoffrecordbill", "cal_salwfrecord", -1);
        view.setValue("name", "销售出库汇总核销", -1);
        addBill(view, 0, outAlias, outMap, "billentry.baseqty");
        addBill(view, 1, cfmAlias, cfmMap, "entry.e_baseunitqty");
        assertTrue(view.invokeOperation("save").isSuccess());
        Object typeId = view.getModel().getDataEntity().getPkValue();
        // 反写规则：收入确认单已核销、未核销数量
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("msmod_rewriterule");
        rule.set("number", "S-WB");
        rule.set("writeofftype", typeId);
        DynamicObject wbBill = rule.getDynamicObjectCollection("rewritebillentity").addNew();
        wbBill.set("alias", cfmAlias);
        for (String[] f : new String[][] {{"entry.e_verifiedqty", "0"}, {"entry.e_unverifyqty", "1"}}) {
            DynamicObject formula = wbBill.getDynamicObjectCollection("rewtformulentity").addNew();
            formula.set("rewtfieldnum", f[0]);
            formula.set("selectval", "0");
            formula.set("wffieldnum", "entry.e_verifyqty");
            formula.set("rewtmethod", f[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {rule});
        save("msmod_scheme", "number", "S-SCHEME", "name", "按数量核销", "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);

        return typeId;
    }

    /** 按方案手工核销出库单行与收入确认单行 */
    static void writeOff(Object typeId, Object outRow, Object cfmRow, String qty) {
        Map<String, Object> schemaMap = new HashMap<>();
        schemaMap.put("sub_wf_scheme", QueryServiceHelper.queryOne("msmod_scheme", "id", new QFilter("writeofftype", "=", typeId).toArray()).get("id"));
        schemaMap.put("seq", 0);
        for (String key : new String[] {"sub_unilateral", "sub_rbpriority", "sub_equalsfirst", "sub_onlyequals",
                "sub_whole", "sub_lastwhole"}) {
            schemaMap.put(key, Boolean.FALSE);
        }
        List<Map<Object, BigDecimal>> cur = new ArrayList<>();
        cur.add(Collections.singletonMap(outRow, new BigDecimal(qty)));
        cur.add(Collections.singletonMap(cfmRow, new BigDecimal(qty)));
        Map<String, String> entryBill = new HashMap<>();
        entryBill.put("entry_a", "im_saloutbill");
        entryBill.put("entry_b", "ar_revcfmbill");
        Map<String, String> mainField = new HashMap<>();
        mainField.put("entry_a", "billentry.baseqty@@A");
        mainField.put("entry_b", "entry.e_baseunitqty@@A");
        Map<Integer, String> entries = new HashMap<>();
        entries.put(0, "entry_a");
        entries.put(1, "entry_b");
        Map<String, Object> params = new HashMap<>();
        params.put("entrybillmap", entryBill);
        params.put("entrywfmainfieldmap", mainField);
        params.put("entry", entries);
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startManualWriteOff",
                new Object[] {typeId, schemaMap, new Date(), cur, params});
    }

    static BigDecimal entryOf(DynamicObject bill, String entity, String entry, String field) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entity).getDynamicObjectCollection(entry).get(0)
                .getBigDecimal(field);
    }

    static void set(DynamicObject row, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set(keyValues[i], new BigDecimal(keyValues[i + 1]));
        }
    }

    private static Object mapping(String number, String bill, String... cols) {
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("sbs_billfieldmapping");
        map.set("number", number);
        map.set("sourcebill", bill);
        map.set("targetobj", "cal_salwfrecord");
        map.set("isenable", Boolean.TRUE);
        for (int i = 0; i < cols.length; i += 2) {
            DynamicObject col = map.getDynamicObjectCollection("colsmap").addNew();
            col.set("targetobjcol", cols[i + 1]);
            if (cols[i].startsWith("=")) {
                // 公式：本次核销数
                col.set("selectvalue", "1");
                col.set("formula_tag", "{\"expression\":\"" + cols[i].substring(1) + "\"}");
            } else {
                col.set("sourcebillcol", cols[i]);
                col.set("selectvalue", "0");
            }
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
