/*
 * Tests write-off of consignment sales lists against outbound bills issued from a consignment
 * sales order, for the sales and the return write-off types. order and out seed the order and the
 * linked outbound bill. writeOff configures the type, including an outbound bill generated through
 * the conversion rule that rule saves, runs a manual write-off and returns the record. The tests
 * then read the generated bill through its entry link with generated, and the written-back values
 * with field. Reversal is checked to be refused while a downstream bill exists, allowed once a
 * settlement record covers that bill, and to undo the write-backs.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc;

import static kd.mpscmm.mscommon.writeoff.TestData.addBill;
import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.openType;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.unWriteOff;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/** 委托代销：委托代销清单与发货（退货）出库单核销，回写委托代销订单（退货另回写出库单）；反核销恢复 */
public class AgencyWriteOffTest {

    @Test
    public void consignmentSaleWritesTheOrderBack() {
        DynamicObject order = order("A-SO-001");
        DynamicObject out = out("A-OUT-001", 688857787480045568L, order);
        DynamicObject record = writeOff(WriteOffTypeIdConst.HXLB_WTDX_SALES, "A-SALE", out);
        // 委托代销订单（1 件 = 0.5 个）：核销 4 件，剩余返收 10 - 2，委托核销 4 件
        assertEquals(0, new BigDecimal("8").compareTo(field(order, "remainbackqty")));
        // entrustverifybaseqty holds the 4 base units written off; remainbackqty drops 10 → 8
        // because those 4 are 2 in order units.
        assertEquals(0, new BigDecimal("4").compareTo(field(order, "entrustverifybaseqty")));
        // 生成的销售出库单：按清单拆行，基本数量 4 件、换算为 2 箱，取清单的单价，已审核
        DynamicObject gen = generated(out);
        // The generated bill's first row is the one split from the consignment list.
        DynamicObject genRow = gen.getDynamicObjectCollection("billentry").get(0);
        assertEquals("C", gen.getString("billstatus"));
        // The base quantity equals the 4 written off from the list, not the outbound row's 12.
        assertEquals(0, new BigDecimal("4").compareTo(genRow.getBigDecimal("baseqty")));
        // 4 pieces through the 1/2 conversion saved in out give 2 boxes.
        assertEquals(0, new BigDecimal("2").compareTo(genRow.getBigDecimal("qty")));
        // Price 5 is the list row's price; the outbound bill sets no price.
        assertEquals(0, new BigDecimal("5").compareTo(genRow.getBigDecimal("price")));
        // 客户插件给生单传的转换参数到达转换插件
        assertEquals("1", gen.getString("quotation"));

        // 生成的销售出库单已有下游单据：不能反核销；该下游单据是结算生成的则不阻止
        PushArgs push = new PushArgs();
        // Pushes the generated bill through rule id 900021, the id rule saved, to make a
        // downstream bill of it.
        push.setSourceEntityNumber("im_saloutbill");
        push.setTargetEntityNumber("im_saloutbill");
        push.setRuleId("900021");
        push.setSelectedRows(Collections.singletonList(new ListSelectedRow(gen.getPkValue())));
        DynamicObject down = ConvertServiceHelper.push(push).getTargetDataObjects().get(0);
        SaveServiceHelper.save(new DynamicObject[] {down});
        // With the downstream bill saved, reversal of the record is expected to fail.
        OperationResult refused = OperationServiceHelper.executeOperate("unwriteoff", "sm_wfrecord",
                new Object[] {record.getPkValue()}, OperateOption.create());
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage(), refused.getMessage().contains("存在下游单据，不能反结算。"));
        // Marks the downstream bill as produced by settlement from the generated bill; with this
        // record the reversal below goes through.
        save("im_settlerecord", "srcbillid", gen.getPkValue(), "targetentity", "im_saloutbill",
                "targetbillid", down.getPkValue());

        // 反核销：删除生成的销售出库单，恢复订单
        unWriteOff(record);
        // Reversal deletes the generated bill and restores both order fields to 10 and 0.
        assertFalse(QueryServiceHelper.exists("im_saloutbill", new QFilter("id", "=", gen.getPkValue()).toArray()));
        assertEquals(0, new BigDecimal("10").compareTo(field(order, "remainbackqty")));
        assertEquals(0, BigDecimal.ZERO.compareTo(field(order, "entrustverifybaseqty")));
    }

    @Test
    public void consignmentReturnWritesTheOutBillAndOrderBack() {
        DynamicObject order = order("A-SO-002");
        DynamicObject out = out("A-OUT-002", 1103399833190053888L, order);
        DynamicObject record = writeOff(WriteOffTypeIdConst.HXLB_WTDX_SALES_RETURN, "A-RETURN", out);
        // 生成的销售出库单退回 4 件即 2 箱；退货出库单：剩余退货、委托未核销各加 2 箱（4 件），委托核销减 2 箱；
        // 订单（1 件 = 0.5 个）剩余返收加 2
        DynamicObject genRow = generated(out).getDynamicObjectCollection("billentry").get(0);
        // For the return type the generated bill carries negative quantities: -4 base and -2
        // boxes.
        assertEquals(0, new BigDecimal("-4").compareTo(genRow.getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("-2").compareTo(genRow.getBigDecimal("qty")));
        // On the outbound bill the remaining-return fields and entrustunverifyqty rise by the 2
        // boxes or 4 pieces written off, and entrustverifyqty is -2.
        assertEquals(0, new BigDecimal("2").compareTo(field(out, "remainreturnqty")));
        assertEquals(0, new BigDecimal("4").compareTo(field(out, "remainreturnbaseqty")));
        assertEquals(0, new BigDecimal("2").compareTo(field(out, "entrustunverifyqty")));
        assertEquals(0, new BigDecimal("-2").compareTo(field(out, "entrustverifyqty")));
        // Order remainbackqty rises 10 → 12, the reverse of the sales case.
        assertEquals(0, new BigDecimal("12").compareTo(field(order, "remainbackqty")));

        unWriteOff(record);
        // Reversal clears the return quantity on the outbound bill and puts the order back to 10.
        assertEquals(0, BigDecimal.ZERO.compareTo(field(out, "remainreturnqty")));
        assertEquals(0, new BigDecimal("10").compareTo(field(order, "remainbackqty")));
    }

    /**
     * One-row order with 10 units and 20 base units, all of it still to come back, so
     * remainbackqty is 10 and remainbasebackqty 20.
     */
    private static DynamicObject order(String billNo) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        order.set("billno", billNo);
        order.set("billstatus", "C");
        DynamicObject row = order.getDynamicObjectCollection("billentry").addNew();
        row.set("qty", new BigDecimal("10"));
        row.set("baseqty", new BigDecimal("20"));
        row.set("remainbackqty", new BigDecimal("10"));
        row.set("remainbasebackqty", new BigDecimal("20"));
        SaveServiceHelper.save(new DynamicObject[] {order});
        return order;
    }

    /** 委托代销订单发出的出库单（单据类型：委托代销发货或退货），按箱（1 件 = 0.5 箱）出库 6 箱，基本数量 12 件 */
    private static DynamicObject out(String billNo, long billType, DynamicObject order) {
        Object pcs = save("bd_measureunits", "number", "PCS", "precision", 2, "precisionaccount", "1");
        Object box = save("bd_measureunits", "number", "BOX", "precision", 2, "precisionaccount", "1");
        // Conversion from pcs to box at numerator 1 over denominator 2 with materialid 0; at that
        // ratio 12 base pieces are the 6 boxes on the row.
        save("bd_measureunitconv", "materialid", 0L, "srcmuid", pcs, "desmuid", box, "numerator", BigDecimal.ONE,
                "denominator", new BigDecimal("2"));
        DynamicObject out = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
        out.set("billno", billNo);
        out.set("billstatus", "C");
        out.set("billtype_id", billType);
        out.set("bookdate", new Date());
        DynamicObject row = out.getDynamicObjectCollection("billentry").addNew();
        row.set("qty", new BigDecimal("6"));
        row.set("baseqty", new BigDecimal("12"));
        row.set("unit_id", box);
        row.set("baseunit_id", pcs);
        // Main-bill link to the order's only row, which is the row field() reads back.
        row.set("mainbillentity", "sm_salorder");
        row.set("mainbillid", order.getPkValue());
        row.set("mainbillentryid", order.getDynamicObjectCollection("billentry").get(0).getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {out});
        return out;
    }

    /** 在核销类别表单上按预置ID建类别与无条件方案；委托代销清单 4 件与出库单 12 件手工核销，返回委托代销核销记录 */
    private static DynamicObject writeOff(Long typeId, String number, DynamicObject out) {
        // Aliases, mappings and scheme numbers are all derived from number, so the two tests'
        // configurations carry distinct numbers.
        Object agencyAlias = save("msmod_billtype", "number", number + "-A", "wfbill", "sm_salesagency");
        Object outAlias = save("msmod_billtype", "number", number + "-O", "wfbill", "im_saloutbill");
        Object agencyMap = save("sbs_billfieldmapping", "number", number + "-AM", "sourcebill", "sm_salesagency",
                "targetobj", "sm_wfrecord", "isenable", Boolean.TRUE);
        Object outMap = save("sbs_billfieldmapping", "number", number + "-OM", "sourcebill", "im_saloutbill",
                "targetobj", "sm_wfrecord", "isenable", Boolean.TRUE);
        FormView view = openType(typeId, number, "sm_wfrecord", number);
        // 两个预置类别都按清单与出库单的基本数量核销：库存参数关闭严格校验，同单据的核销类别可用相同的核销字段
        save("im_invdbparam", "key", "wf_strictvalidate", "value", "0");
        addBill(view, 0, agencyAlias, agencyMap, "billentry.baseqty");
        addBill(view, 1, outAlias, outMap, "billentry.baseqty");
        // 核销时由出库单按转换规则生成销售出库单（不参与核销），按委托代销清单拆行取价
        Object genAlias = save("msmod_billtype", "number", number + "-G", "wfbill", "im_saloutbill");
        // Third bill row, index 2, right after the two rows added by addBill; it names the
        // generated outbound bill and is generated automatically instead of being picked.
        view.addEntryRow("writeoffbillentry");
        view.setValue("wfbillalias", genAlias, 2);
        view.setValue("wfmapping", outMap, 2);
        view.setValue("isautogenerate", Boolean.TRUE, 2);
        // Its write-off field is the unverified base quantity, with value method "A".
        int fieldRow = view.addEntryRow("wffieldsubentry");
        view.setValue("valuemethod", "A", fieldRow);
        view.setValue("writeofffieldkey", "billentry.unverifybaseqty", fieldRow);
        view.setValue("writeoffcalcfield", Boolean.TRUE, fieldRow);
        // Auto-generation row 0 turns the outbound alias into the generated alias through the
        // conversion rule returned by rule().
        view.addEntryRow("autogenebillentry");
        view.setValue("srcbilltype", outAlias, 0);
        view.setValue("targetbilltype", genAlias, 0);
        view.setValue("botprule", rule(), 0);
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.getMessage(), saved.isSuccess());
        Object schemeId = save("msmod_scheme", "number", number + "-S", "name", number, "writeofftype", typeId,
                "isunconditionmatch", Boolean.TRUE);
        DynamicObject agency = BusinessDataServiceHelper.newDynamicObject("sm_salesagency");
        agency.set("billno", number + "-AG");
        agency.set("billstatus", "C");
        agency.set("bizdate", new Date());
        // List row with 4 base units at price 5; 4 is the smaller side, so the outbound row's 12
        // is only partly used.
        DynamicObject agencyRow = agency.getDynamicObjectCollection("billentry").addNew();
        agencyRow.set("qty", new BigDecimal("4"));
        agencyRow.set("baseqty", new BigDecimal("4"));
        agencyRow.set("price", new BigDecimal("5"));
        SaveServiceHelper.save(new DynamicObject[] {agency});

        Object agencyEntry = agency.getDynamicObjectCollection("billentry").get(0).getPkValue();
        Object outEntry = out.getDynamicObjectCollection("billentry").get(0).getPkValue();
        // Offers all 4 list units and all 12 outbound units; the check below expects 4 on every
        // record row.
        manualWriteOff(typeId, schemeId, new String[] {"sm_salesagency", "im_saloutbill"},
                new String[] {"billentry.baseqty", "billentry.baseqty"}, rows(agencyEntry, "4"), rows(outEntry, "12"));

        // 上下结构的核销记录：清单与出库单（及生成的销售出库单，退货为负数）各核销 4 件（按最小的数量同量出队）
        DynamicObject record = BusinessDataServiceHelper.loadSingle("sm_wfrecord", null,
                new QFilter("writeofftypeid", "=", typeId).toArray());
        for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
            // abs because in the return case the generated bill's row is stored as negative.
            assertEquals(0, new BigDecimal("4").compareTo(row.getBigDecimal("qty").abs()));
        }
        return record;
    }

    /** 转换规则（平台数据）：发货出库单物料明细 -> 销售出库单物料明细，编码即规则ID */
    private static Object rule() {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("botp_crlist");
        // Id set explicitly to "900021" so the push in the first test can address the rule by that
        // id.
        rule.set("id", "900021");
        rule.set("number", "900021");
        rule.set("sourceentitynumber", "im_saloutbill");
        rule.set("targetentitynumber", "im_saloutbill");
        rule.set("sourceentrykey", "billentry");
        rule.set("targetentrykey", "billentry");
        // Names the conversion plugin that copies the quotation parameter onto the generated bill.
        rule.set("plugins", QuotationConvertPlugin.class.getName());
        // Each listed field maps to itself; price is not among them.
        for (String field : new String[] {"bookdate", "billentry.qty", "billentry.baseqty", "billentry.unit",
                "billentry.baseunit", "billentry.materialmasterid", "billentry.mainbillentity", "billentry.mainbillid",
                "billentry.mainbillentryid"}) {
            DynamicObject map = rule.getDynamicObjectCollection("fieldmapentry").addNew();
            map.set("targetfield", field);
            map.set("sourcefield", field);
        }
        SaveServiceHelper.save(new DynamicObject[] {rule});
        return rule.getPkValue();
    }

    /** 由出库单行生成的销售出库单 */
    private static DynamicObject generated(DynamicObject out) {
        Object outEntry = out.getDynamicObjectCollection("billentry").get(0).getPkValue();
        // Source and generated bill are both im_saloutbill, so the generated one is found by its
        // entry link whose source id is the outbound row's pk.
        return BusinessDataServiceHelper.loadSingle("im_saloutbill", null,
                new QFilter("billentry.billentry_lk.billentry_lk_sid", "=", outEntry).toArray());
    }

    private static BigDecimal field(DynamicObject bill, String field) {
        // Reloads by pk and the object's own entity name, so the value read is the stored one, not
        // the in-memory object saved before the write-off.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
        return stored.getDynamicObjectCollection("billentry").get(0).getBigDecimal(field);
    }

    /** 客户的核销扩展插件：委托代销核销生单时传入转换参数（换算方式） */
    public static class BotpParamPlugin implements IWriteOffPlugin {

        @Override
        public Set<Long> getWriteOffTypeIds() {
            // Lists only the consignment sales type, not the return type used by the second test.
            return Collections.singleton(WriteOffTypeIdConst.HXLB_WTDX_SALES);
        }

        @Override
        public Map<String, String> botpParams(List<WriteOffObjectArgs> writeOffObjects) {
            // The same parameter map is returned whatever write-off objects are passed.
            return Collections.singletonMap("quotation", "1");
        }
    }

    /** 客户的转换插件：生成的销售出库单取转换参数中的换算方式 */
    public static class QuotationConvertPlugin extends AbstractConvertPlugIn {

        @Override
        public void afterFieldMapping(AfterFieldMappingEventArgs e) {
            for (ExtendedDataEntity bill : e.getTargetExtDataEntitySet().FindByEntityKey("im_saloutbill")) {
                // Falls back to an empty string when no quotation variable is present.
                bill.setValue("quotation", getOption().getVariableValue("quotation", ""));
            }
        }
    }
}
