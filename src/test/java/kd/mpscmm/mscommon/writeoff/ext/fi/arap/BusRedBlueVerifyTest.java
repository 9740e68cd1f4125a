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

/** 暂估应付红蓝核销（按数量）：蓝字与红字暂估应付单核销，按转换规则下推生成两张冲回单并审核，记录冲回单；反核销删除记录 */
public class BusRedBlueVerifyTest {

    private static final long HXLB_AP_BUSBILL_QTY = 1399982985108795392L;

    @Test
    public void blueAndRedBusinessBillsAreVerifiedWithReversalBills() {
        Object cny = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        Object pcs = save("bd_measureunits", "number", "PCS", "name", "个", "precision", 2);
        Object org = save("bos_org", "number", "ORG-1", "name", "结算组织");
        Object property = save("ap_payproperty", "number", "P-01", "name", "采购", "isbasedonamt", Boolean.FALSE);
        // 产品预置的暂估应付冲回转换规则：暂估应付单自身下推
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("botp_crlist");
        rule.set("id", "712748085842822144");
        rule.set("number", "ap_busbill_woff");
        rule.set("sourceentitynumber", "ap_busbill");
        rule.set("targetentitynumber", "ap_busbill");
        rule.set("sourceentrykey", "entry");
        rule.set("targetentrykey", "entry");
        for (String field : new String[] {"org", "payproperty", "currency", "basecurrency", "exchangerate", "quotation",
                "entry.e_quantity", "entry.e_unitprice", "entry.e_taxrate", "entry.e_measureunit", "entry.e_baseunit",
                "entry.e_unitcoefficient", "entry.e_pricetaxtotal"}) {
            DynamicObject map = rule.getDynamicObjectCollection("fieldmapentry").addNew();
            map.set("targetfield", field);
            map.set("sourcefield", field);
        }
        DynamicObject srcEntry = rule.getDynamicObjectCollection("fieldmapentry").addNew();
        srcEntry.set("targetfield", "entry.e_srcentryid");
        srcEntry.set("sourcefield", "entry.id");
        SaveServiceHelper.save(new DynamicObject[] {rule});

        Object blueAlias = save("msmod_billtype", "number", "B-BUS-BLUE", "wfbill", "ap_busbill");
        Object redAlias = save("msmod_billtype", "number", "B-BUS-RED", "wfbill", "ap_busbill");
        Object busMap = save("sbs_billfieldmapping", "number", "B-MAP-BUS", "sourcebill", "ap_busbill", "targetobj",
                "ap_bus_verifyrecord", "isenable", Boolean.TRUE);
        DynamicObject map = BusinessDataServiceHelper.loadSingle(busMap, "sbs_billfieldmapping");
        DynamicObject col = map.getDynamicObjectCollection("colsmap").addNew();
        col.set("sourcebillcol", "payproperty");
        col.set("targetobjcol", "payproperty");
        col.set("selectvalue", "0");
        SaveServiceHelper.save(new DynamicObject[] {map});

        // 预置核销类别：蓝字暂估应付单与红字暂估应付单按数量核销
        FormView view = FormView.open("msmod_writeofftype");
        view.getModel().getDataEntity().set("id", HXLB_AP_BUSBILL_QTY);
        view.setValue("number", "HXLB_AP_BUSBILL_QTY", -1);
        view.setValue("writeofftype", "A", -1);
        view.setValue("writeoffrecordbill", "ap_bus_verifyrecord", -1);
        view.setValue("name", "暂估应付红蓝按数量核销", -1);
        addBill(view, 0, blueAlias, busMap);
        addBill(view, 1, redAlias, busMap);
        // 红字一方取反计算
        view.setValue("calculationrule", Boolean.TRUE, 0);
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        Object schemeId = save("msmod_scheme", "number", "B-SCHEME", "name", "暂估红蓝核销", "writeofftype",
                HXLB_AP_BUSBILL_QTY, "isunconditionmatch", Boolean.TRUE);

        DynamicObject blue = bill(org, property, cny, pcs, "B-BLUE-001", "10");
        DynamicObject red = bill(org, property, cny, pcs, "B-RED-001", "-4");
        Object blueRow = blue.getDynamicObjectCollection("entry").get(0).getPkValue();
        Object redRow = red.getDynamicObjectCollection("entry").get(0).getPkValue();

        // 手工核销：蓝字 4 与红字 -4
        Map<String, Object> schemaMap = new HashMap<>();
        schemaMap.put("sub_wf_scheme", schemeId);
        schemaMap.put("seq", 0);
        for (String key : new String[] {"sub_unilateral", "sub_rbpriority", "sub_equalsfirst", "sub_onlyequals",
                "sub_whole", "sub_lastwhole"}) {
            schemaMap.put(key, Boolean.FALSE);
        }
        List<Map<Object, BigDecimal>> cur = new ArrayList<>();
        cur.add(Collections.singletonMap(blueRow, new BigDecimal("4")));
        cur.add(Collections.singletonMap(redRow, new BigDecimal("-4")));
        Map<String, String> entryBill = new HashMap<>();
        entryBill.put("entry_a", "ap_busbill");
        entryBill.put("entry_b", "ap_busbill");
        Map<String, String> mainField = new HashMap<>();
        mainField.put("entry_a", "entry.e_quantity@@A");
        mainField.put("entry_b", "entry.e_quantity@@A");
        Map<Integer, String> entries = new HashMap<>();
        entries.put(0, "entry_a");
        entries.put(1, "entry_b");
        Map<String, Object> params = new HashMap<>();
        params.put("entrybillmap", entryBill);
        params.put("entrywfmainfieldmap", mainField);
        params.put("entry", entries);
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startManualWriteOff",
                new Object[] {HXLB_AP_BUSBILL_QTY, schemaMap, new Date(), cur, params});

        // 核销记录：蓝字 4 个 40，红字 -4 个 -40；两张冲回单已审核：蓝字冲回 -4 个，红字冲回 4 个
        DynamicObject record = BusinessDataServiceHelper.loadSingle("ap_bus_verifyrecord", null,
                new QFilter("writeofftypeid", "=", HXLB_AP_BUSBILL_QTY).toArray());
        assertEquals("manual", record.getString("verifytype"));
        DynamicObject row = record.getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal("40").compareTo(row.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("-40").compareTo(row.getBigDecimal("asstamount")));
        DynamicObject blueWoff = BusinessDataServiceHelper.loadSingle(row.getLong("woffbillid"), "ap_busbill");
        assertEquals("C", blueWoff.getString("billstatus"));
        assertTrue(blueWoff.getBoolean("isverifybusiness"));
        DynamicObject blueWoffRow = blueWoff.getDynamicObjectCollection("entry").get(0);
        assertEquals(row.getLong("woffbillentryId"), blueWoffRow.getLong("id"));
        assertEquals(0, new BigDecimal("-4").compareTo(blueWoffRow.getBigDecimal("e_quantity")));
        assertEquals(0, new BigDecimal("-45.2").compareTo(blueWoff.getBigDecimal("pricetaxtotal")));
        DynamicObject redWoff = BusinessDataServiceHelper.loadSingle(row.getLong("asstwoffbillid"), "ap_busbill");
        assertEquals(0, new BigDecimal("4").compareTo(redWoff.getDynamicObjectCollection("entry").get(0)
                .getBigDecimal("e_quantity")));

        // 反核销：删除核销记录
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "ap_bus_verifyrecord",
                new Object[] {record.getPkValue()}, OperateOption.create());
        assertTrue(result.getMessage(), result.isSuccess());
        assertFalse(QueryServiceHelper.exists("ap_bus_verifyrecord", new QFilter("id", "=", record.getPkValue()).toArray()));
    }

    private static DynamicObject bill(Object org, Object property, Object cny, Object pcs, String billNo, String qty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ap_busbill");
        bill.set("billno", billNo);
        bill.set("billstatus", "C");
        bill.set("org", org);
        bill.set("payproperty", property);
        bill.set("currency", cny);
        bill.set("basecurrency", cny);
        bill.set("exchangerate", BigDecimal.ONE);
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_measureunit", pcs);
        row.set("e_baseunit", pcs);
        row.set("e_unitcoefficient", BigDecimal.ONE);
        row.set("e_quantity", new BigDecimal(qty));
        row.set("e_unitprice", BigDecimal.TEN);
        row.set("e_actunitprice", BigDecimal.TEN);
        row.set("e_taxrate", new BigDecimal("13"));
        row.set("e_pricetaxtotal", new BigDecimal(qty).multiply(new BigDecimal("11.3")));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    private static void addBill(FormView view, int row, Object alias, Object mapping) {
        view.addEntryRow("writeoffbillentry");
        view.setValue("wfbillalias", alias, row);
        view.setValue("wfmapping", mapping, row);
        view.setValue("isinvolved", Boolean.TRUE, row);
        int fieldRow = view.addEntryRow("wffieldsubentry");
        view.setValue("valuemethod", "A", fieldRow);
        view.setValue("writeofffieldkey", "entry.e_quantity", fieldRow);
        view.setValue("writeoffcalcfield", Boolean.TRUE, fieldRow);
    }
}
