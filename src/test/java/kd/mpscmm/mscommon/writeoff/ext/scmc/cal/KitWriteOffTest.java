/*
 * Tests kit sales write-off, where writing off a kit parent row on a sales outbound bill also
 * writes off its kit child rows. The test builds a sales order whose child row is linked to the
 * parent row by kitpid, with 2 child pieces per parent set. It then builds an outbound bill with
 * two parent rows and one child row, plus a revenue confirmation bill. Three steps run in order on
 * the same saved bills: a single write-off, an unwrite-off of the parent record, and a manual
 * write-off of both parent rows together. The qty helper re-reads quantities after each step.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal;

import static kd.mpscmm.mscommon.writeoff.TestData.manualWriteOff;
import static kd.mpscmm.mscommon.writeoff.TestData.qty;
import static kd.mpscmm.mscommon.writeoff.TestData.rows;
import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static kd.mpscmm.mscommon.writeoff.TestData.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 套件销售核销：父项出库行核销时按订单子项比例校验齐套，生成子项核销记录，子项出库行回写、核算结转子项成本；反核销退回 */
public class KitWriteOffTest {

    @Test
    public void kitParentWriteOffGeneratesChildRecords() {
        Object pcs = save("bd_measureunits", "number", "PCS", "name", "个", "precision", 2);
        Object org = save("bos_org", "number", "K-ORG", "name", "销售组织");
        Object material = save("bd_material", "number", "K-CHILD", "name", "子项");
        Object out = save("bd_linetype", "number", "K-LT", "name", "出库行", "storageout", "1");
        Object typeId = SaleWriteOffCalTest.presetType();

        // 销售订单：套件父项 1 行，子项每套 2 个
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        order.set("billno", "K-SO-001");
        DynamicObjectCollection orderRows = order.getDynamicObjectCollection("billentry");
        orderRows.addNew().set("producttype", "kitparent");
        // The order is saved before the child row is added so the parent row has a primary key
        // that kitpid can point to.
        SaveServiceHelper.save(new DynamicObject[] {order});
        Object parentId = orderRows.get(0).getPkValue();
        DynamicObject orderChild = orderRows.addNew();
        orderChild.set("producttype", "kitchild");
        orderChild.set("kitpid", parentId);
        orderChild.set("linetype", out);
        set(orderChild, "kitqty", "2", "parentqty", "1");
        SaveServiceHelper.save(new DynamicObject[] {order});

        // 出库单：父项 2 套，子项 4 个（物料成本 40）；收入确认单 2 套
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
        bill.set("billno", "K-OUT-001");
        bill.set("billstatus", "C");
        bill.set("org", org);
        bill.set("bookdate", new Date());
        DynamicObject parent = bill.getDynamicObjectCollection("billentry").addNew();
        parent.set("unit", pcs);
        parent.set("kitproducttype", "kitparent");
        parent.set("mainbillentryid", parentId);
        set(parent, "qty", "2", "baseqty", "2", "unverifyqty", "2", "unverifybaseqty", "2");
        DynamicObject child = bill.getDynamicObjectCollection("billentry").addNew();
        child.set("unit", pcs);
        child.set("baseunit", pcs);
        child.set("material", material);
        child.set("kitproducttype", "kitchild");
        child.set("kitpid", parentId);
        child.set("mainbillentryid", orderChild.getPkValue());
        set(child, "qty", "4", "baseqty", "4", "unverifyqty", "4", "unverifybaseqty", "4", "materialcost", "40");
        // 同一订单父项的另一出库行 1 套
        DynamicObject parent2 = bill.getDynamicObjectCollection("billentry").addNew();
        parent2.set("unit", pcs);
        parent2.set("kitproducttype", "kitparent");
        parent2.set("mainbillentryid", parentId);
        set(parent2, "qty", "1", "baseqty", "1", "unverifyqty", "1", "unverifybaseqty", "1");
        DynamicObject cfm = BusinessDataServiceHelper.newDynamicObject("ar_revcfmbill");
        cfm.set("billno", "K-CFM-001");
        cfm.set("billstatus", "C");
        cfm.set("org", org);
        cfm.set("bookdate", new Date());
        DynamicObject cfmRow = cfm.getDynamicObjectCollection("entry").addNew();
        cfmRow.set("e_measureunit", pcs);
        set(cfmRow, "e_quantity", "2", "e_baseunitqty", "2", "e_unverifyqty", "2", "e_verifiedqty", "0");
        // Both bills are saved in one call so every row has a primary key before the write-offs
        // below refer to them.
        SaveServiceHelper.save(new DynamicObject[] {bill, cfm});

        // 核销父项 1 套：生成子项记录 2 个，子项出库行回写，核算结转子项成本 20
        SaleWriteOffCalTest.writeOff(typeId, parent.getPkValue(), cfmRow.getPkValue(), "1");
        DynamicObject childRecord = BusinessDataServiceHelper.loadSingle("cal_salwfrecord", null,
                new QFilter("producttype", "=", "kitchild").toArray());
        assertEquals(0, new BigDecimal("2").compareTo(childRecord.getBigDecimal("verifybaseqty")));
        assertEquals(child.getPkValue(), childRecord.get("billentryid"));
        // Index 1 is the child row, because it was the second row added to billentry.
        assertEquals(0, new BigDecimal("2").compareTo(qty(bill, "billentry", 1, "unverifyqty")));
        DynamicObject adjust = BusinessDataServiceHelper.loadSingle("cal_costadjustbill", null,
                new QFilter("srcrecordid", "=", childRecord.getPkValue()).toArray());
        assertEquals(0, new BigDecimal("20").compareTo(adjust.getBigDecimal("adjustamt")));

        // 反核销父项记录：子项未核销数量退回
        Object parentRecord = QueryServiceHelper.queryOne("cal_salwfrecord", "id",
                new QFilter("producttype", "=", "kitparent").toArray()).get("id");
        // The unwrite-off runs on the parent record only, and the test expects the child row's
        // quantity to be returned as well.
        OperationResult result = OperationServiceHelper.executeOperate("unwriteoff", "cal_salwfrecord",
                new Object[] {parentRecord}, null);
        assertTrue(String.valueOf(result.getMessage()), result.isSuccess());
        assertEquals(0, new BigDecimal("4").compareTo(qty(bill, "billentry", 1, "unverifyqty")));
        // The qty call without a row index is expected to give 2, which is the first parent row's
        // starting unverified quantity.
        assertEquals(0, new BigDecimal("2").compareTo(qty(bill, "billentry", "unverifyqty")));

        // 两个父项行一次核销各 1 套：同一子项出库行先部分、再剩余核销，每条子项记录核销 2 个
        Object schemeId = QueryServiceHelper.queryOne("msmod_scheme", "id", new QFilter("writeofftype", "=", typeId).toArray()).get("id");
        // The two parent rows, 1 set each, are written off against 2 on the confirmation row.
        // Together they need 4 child pieces, so the child row is split between two records: part
        // of it goes to the first and the rest to the second.
        manualWriteOff(typeId, schemeId, new String[] {"im_saloutbill", "ar_revcfmbill"},
                new String[] {"billentry.baseqty", "entry.e_baseunitqty"},
                rows(parent.getPkValue(), "1", parent2.getPkValue(), "1"), rows(cfmRow.getPkValue(), "2"));
        for (DynamicObject record : BusinessDataServiceHelper.load("cal_salwfrecord", "verifyqty",
                new QFilter("producttype", "=", "kitchild").toArray())) {
            assertEquals(0, new BigDecimal("2").compareTo(record.getBigDecimal("verifyqty")));
        }
        // The child row's unverified quantity ends at 4 − 2 − 2 = 0.
        assertEquals(0, BigDecimal.ZERO.compareTo(qty(bill, "billentry", 1, "unverifyqty")));
    }
}
