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

/** 采购入库汇总核销（预置类别 HXLB_PUR）：入库单与应付单核销，核算插件算出核销金额，应付回写入库单；反核销退回 */
public class PurWriteOffCalTest {

    @Test
    public void purchaseInAgainstPayableIsCostedAndWrittenBack() {
        Object cny = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        Object purIn = save("msmod_billtype", "number", "C-PURIN", "wfbill", "im_purinbill");
        Object finAp = save("msmod_billtype", "number", "C-FINAP", "wfbill", "ap_finapbill");
        Object org = save("bos_org", "number", "C-ORG", "name", "采购组织");
        Object pcs = save("bd_measureunits", "number", "PCS", "name", "个", "precision", 2);
        // 入库单的组织、汇率带到记录表头，两方单位带到记录表头与分录，核销数量按公式 curdata 取本次核销数
        Object inMap = mapping("C-MAP-IN", "im_purinbill", "org", "org", "exchangerate", "exchangerate",
                "billentry.unit", "measureunit", "=curdata", "verifyqty", "=curdata", "verifybaseqty");
        Object apMap = mapping("C-MAP-AP", "ap_finapbill", "detailentry.measureunit", "entry.e_measureunit",
                "=curdata", "entry.e_verifyqty", "=curdata", "entry.e_verifybaseqty");

        // 预置的采购入库汇总核销类别：入库单为主方，应付单为辅方
        FormView view = FormView.open("msmod_writeofftype");
        view.getModel().getDataEntity().set("id", WriteOffTypeIdConst.HXLB_PUR);
        view.setValue("number", "HXLB_PUR", -1);
        view.setValue("writeofftype", "A", -1);
        view.setValue("writeoffrecordbill", "cal_purwfrecord", -1);
        view.setValue("name", "采购入库汇总核销", -1);
        addBill(view, 0, purIn, inMap, "billentry.qty");
        addBill(view, 1, finAp, apMap, "detailentry.quantity");
        assertTrue(view.invokeOperation("save").isSuccess());
        Object typeId = view.getModel().getDataEntity().getPkValue();
        assertEquals(WriteOffTypeIdConst.HXLB_PUR, typeId);
        Object schemeId = save("msmod_scheme", "number", "C-SCHEME", "name", "按数量核销", "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);

        // 入库单 10 个、单价 5；应付单 4 个、单价 6：部分核销 4 个
        DynamicObject in = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        in.set("billno", "C-IN-001");
        in.set("billstatus", "C");
        in.set("org", org);
        in.set("bookdate", new Date());
        in.set("settlecurrency", cny);
        in.set("currency", cny);
        in.set("exchangerate", BigDecimal.ONE);
        in.set("quotation", "0");
        DynamicObject inRow = in.getDynamicObjectCollection("billentry").addNew();
        inRow.set("unit", pcs);
        inRow.set("qty", new BigDecimal("10"));
        inRow.set("baseqty", new BigDecimal("10"));
        inRow.set("unverifyqty", new BigDecimal("10"));
        inRow.set("unverifybaseqty", new BigDecimal("10"));
        inRow.set("actualprice", new BigDecimal("5"));
        inRow.set("actualtaxprice", new BigDecimal("5"));
        inRow.set("amount", new BigDecimal("50"));
        inRow.set("amountandtax", new BigDecimal("50"));
        inRow.set("curamount", new BigDecimal("50"));
        inRow.set("curamountandtax", new BigDecimal("50"));
        DynamicObject ap = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        ap.set("billno", "C-AP-001");
        ap.set("billstatus", "C");
        ap.set("org", org);
        ap.set("bookdate", new Date());
        ap.set("currency", cny);
        ap.set("basecurrency", cny);
        ap.set("quotation", "0");
        DynamicObject apRow = ap.getDynamicObjectCollection("detailentry").addNew();
        apRow.set("measureunit", pcs);
        apRow.set("quantity", new BigDecimal("4"));
        apRow.set("e_baseunitqty", new BigDecimal("4"));
        apRow.set("unverifyquantity", new BigDecimal("4"));
        apRow.set("actprice", new BigDecimal("6"));
        apRow.set("actpricetax", new BigDecimal("6"));
        apRow.set("e_amount", new BigDecimal("24"));
        apRow.set("e_amountbase", new BigDecimal("24"));
        apRow.set("e_pricetaxtotal", new BigDecimal("24"));
        apRow.set("e_pricetaxtotalbase", new BigDecimal("24"));
        SaveServiceHelper.save(new DynamicObject[] {in, ap});

        Map<String, Object> schemaMap = new HashMap<>();
        schemaMap.put("sub_wf_scheme", schemeId);
        schemaMap.put("seq", 0);
        schemaMap.put("sub_unilateral", Boolean.FALSE);
        schemaMap.put("sub_rbpriority", Boolean.FALSE);
        schemaMap.put("sub_equalsfirst", Boolean.FALSE);
        schemaMap.put("sub_onlyequals", Boolean.FALSE);
        schemaMap.put("sub_whole", Boolean.FALSE);
        schemaMap.put("sub_lastwhole", Boolean.FALSE);
        List<Map<Object, BigDecimal>> cur = new ArrayList<>();
        cur.add(Collections.singletonMap(inRow.getPkValue(), new BigDecimal("10")));
        cur.add(Collections.singletonMap(apRow.getPkValue(), new BigDecimal("4")));
        Map<String, String> entryBill = new HashMap<>();
        entryBill.put("entry_a", "im_purinbill");
        entryBill.put("entry_b", "ap_finapbill");
        Map<String, String> mainField = new HashMap<>();
        mainField.put("entry_a", "billentry.qty@@A");
        mainField.put("entry_b", "detailentry.quantity@@A");
        Map<Integer, String> entries = new HashMap<>();
        entries.put(0, "entry_a");
        entries.put(1, "entry_b");
        Map<String, Object> params = new HashMap<>();
        params.put("entrybillmap", entryBill);
        params.put("entrywfmainfieldmap", mainField);
        params.put("entry", entries);
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startManualWriteOff",
                new Object[] {typeId, schemaMap, new Date(), cur, params});

        // 记录：主方入库单 4 个按算法服务算得 20，辅方应付单全核销 24；核算按差额 4 生成成本调整单
        DynamicObject record = BusinessDataServiceHelper.loadSingle("cal_purwfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        assertEquals(0, new BigDecimal("20").compareTo(record.getBigDecimal("localverifyamt")));
        assertEquals(0, new BigDecimal("24").compareTo(
                record.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_localverifyamt")));
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle("cal_costadjustbill", null,
                new QFilter("srcrecordid", "=", record.getPkValue()).toArray());
        assertEquals(0, new BigDecimal("4").compareTo(adjust.getBigDecimal("adjustamt")));
        // 应付回写：入库单已核销 4，应付单未核销 0
        assertEquals(0, new BigDecimal("4").compareTo(entryOf(in, "im_purinbill", "billentry", "verifyqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(entryOf(ap, "ap_finapbill", "detailentry", "unverifyquantity")));

        // 反核销：调整单删除，数量退回
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "cal_purwfrecord",
                new Object[] {record.getPkValue()}, null);
        assertTrue(String.valueOf(result.getMessage()), result.isSuccess());
        assertFalse(QueryServiceHelper.exists("cal_costadjustbill", new QFilter("srcrecordid", "=", record.getPkValue()).toArray()));
        assertEquals(0, BigDecimal.ZERO.compareTo(entryOf(in, "im_purinbill", "billentry", "verifyqty")));
        assertEquals(0, new BigDecimal("4").compareTo(entryOf(ap, "ap_finapbill", "detailentry", "unverifyquantity")));
    }

    private static BigDecimal entryOf(DynamicObject bill, String entity, String entry, String field) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entity).getDynamicObjectCollection(entry).get(0)
                .getBigDecimal(field);
    }

    private static Object mapping(String number, String bill, String... cols) {
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("sbs_billfieldmapping");
        map.set("number", number);
        map.set("sourcebill", bill);
        map.set("targetobj", "cal_purwfrecord");
        map.set("isenable", Boolean.TRUE);
        for (int i = 0; i < cols.length; i += 2) {
            DynamicObject col = map.getDynamicObjectCollection("colsmap").addNew();
            col.set("targetobjcol", cols[i + 1]);
            if (cols[i].startsWith("=")) {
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
