/*
 * Exercises SaloutBillVerifyInspectPlugin in the order the inspection framework calls it: prepare
 * field keys, query sale-out bills with them, inspect, then fix. Four sale-out bills of quantity 5
 * carry verified quantities of 5, 5, 4 and 0. One record stores 5 for the first bill in its header
 * fields and 3 for the second bill in an entry. Only the second and third bills are expected as
 * errors.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.datamanage.common.pojo.InspectOptionInfo;

/** 销售出库巡检：巡检框架按插件准备的字段取出库单，报告已核销数量与核销记录不符、有已核销数量却无核销记录的分录 */
public class SaloutBillVerifyInspectTest {

    @Test
    public void inspectionReportsSpoiledAndUnrecordedRows() {
        DynamicObject right = salout("S-RIGHT", "5");
        DynamicObject spoiled = salout("S-SPOILED", "5");
        DynamicObject unrecorded = salout("S-NORECORD", "4");
        // A row with nothing verified has nothing to check, so this bill yields no error.
        salout("S-OPEN", "0");
        // 核销记录：正常单在表头记 5，被改坏的单在分录只记 3
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cal_salwfrecord");
        record.set("billid", right.getPkValue());
        record.set("billentryid", entryId(right));
        record.set("verifyqty", new BigDecimal("5"));
        DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
        row.set("e_billid", spoiled.getPkValue());
        row.set("e_billentryid", entryId(spoiled));
        row.set("e_verifyqty", new BigDecimal("3"));
        SaveServiceHelper.save(new DynamicObject[] {record});

        // 巡检框架：准备字段，按字段取出库单，巡检，再做框架的修复
        SaloutBillVerifyInspectPlugin plugin = new SaloutBillVerifyInspectPlugin();
        // An option object is set before preparing, and the prepare step then sets its business
        // data type to 1.
        plugin.setInspectOptionInfo(new InspectOptionInfo());
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugin.onPreparePropertys(prepare);
        assertEquals(1, plugin.getInspectOptionInfo().getBizDataType());
        // No filter is given, so all sale-out bills are queried with the prepared keys.
        DataSet bills = QueryServiceHelper.queryDataSet("inspect", "im_saloutbill",
                String.join(",", prepare.getFieldKeys()), null, null);
        List<OperateErrorInfo> errors = plugin.exeInspectUnitExtPlugin(bills);

        // Traced: S-RIGHT matches 5 to 5, S-SPOILED holds 5 against 3, S-NORECORD holds 4 with no
        // record, and S-OPEN holds 0.
        assertEquals(2, errors.size());
        // Errors are matched by bill key because their order is not assumed.
        OperateErrorInfo first = errors.get(0).getPkValue().equals(spoiled.getPkValue()) ? errors.get(0) : errors.get(1);
        OperateErrorInfo second = first == errors.get(0) ? errors.get(1) : errors.get(0);
        assertEquals(spoiled.getPkValue(), first.getPkValue());
        assertTrue(first.getMessage(), first.getMessage().contains("核销记录对应“核销数量”为3"));
        assertEquals(unrecorded.getPkValue(), second.getPkValue());
        assertTrue(second.getMessage(), second.getMessage().contains("系统没有查询到对应核销记录"));
        // A fresh query is passed to the framework's fix step, which is expected to return
        // nothing.
        assertTrue(plugin.fixMainDataSet(QueryServiceHelper.queryDataSet("fix", "im_saloutbill",
                String.join(",", prepare.getFieldKeys()), null, null)).isEmpty());
    }

    private static DynamicObject salout(String billNo, String verifyQty) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
        bill.set("billno", billNo);
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("qty", new BigDecimal("5"));
        row.set("verifyqty", new BigDecimal(verifyQty));
        row.set("verifybaseqty", new BigDecimal(verifyQty));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    private static Object entryId(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry").get(0).getPkValue();
    }
}
