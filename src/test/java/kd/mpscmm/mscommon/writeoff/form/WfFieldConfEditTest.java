/*
 * Configures write-off fields for a bill on the field-configuration form and checks what is
 * stored. Setup saves two write-off types and one bill-type alias linked to the first type through
 * writeofftypenumber. The test checks four things. The bill F7 needs a type and then offers only
 * that alias. Choosing the alias lists the bill's fields as read-only rows. Save keeps those rows
 * in the same order. Switching the type and confirming empties the bill entry. fieldKeys and ids
 * turn entry rows and F7 filters into plain lists for comparison.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;

/** 核销字段配置：在表单上配置并保存 */
public class WfFieldConfEditTest {

    @Test
    public void pickedBillListsItsFieldsAndIsStored() {
        Object type = type("C-TYPE");
        Object other = type("C-OTHER");
        Object alias = save("msmod_billtype", "number", "C-PURIN", "wfbill", "im_purinbill",
                "writeofftypenumber", "C-TYPE");

        FormView view = FormView.open("msmod_wffieldconf");
        int row = view.addEntryRow("entryentity");
        // 未选核销类别，不能选单据
        assertNull(view.selectF7("wfbill", row));
        assertEquals("请先选择核销类别。", view.getMessages().get(0));

        view.setValue("writeofftype", type, -1);
        // 单据：本核销类别启用的单据
        ListShowParameter bills = view.selectF7("wfbill", row);
        // The F7's own filters are run as a query, so the assertion checks which aliases the list
        // would offer, not how the filter is written.
        assertEquals(Arrays.asList(alias), ids("msmod_billtype", bills.getListFilterParameter().getQFilters()));
        view.setValue("wfbill", alias, row);
        // 选了单据，插件列出它的字段（主键、序号除外），字段不能改
        List<String> listed = fieldKeys(view.getModel().getEntryEntity("subentryentity"));
        assertTrue(listed.containsAll(Arrays.asList("billno", "billstatus", "qty", "verifyqty")));
        assertFalse(listed.contains("id") || listed.contains("seq"));
        assertFalse(view.isEnabled("fieldkey"));
        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle("msmod_wffieldconf", null,
                new QFilter("writeofftype", "=", type).toArray());
        DynamicObject bill = stored.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(alias, bill.getDynamicObject("wfbill").getPkValue());
        // List equality also checks order, so the stored field rows must keep the order in which
        // the form listed them.
        assertEquals(listed, fieldKeys(bill.getDynamicObjectCollection("subentryentity")));
        assertEquals("单据编号", bill.getDynamicObjectCollection("subentryentity").get(0).getString("fieldname"));

        // 换核销类别，确认后清空单据
        view.setValue("writeofftype", other, -1);
        // Changing the type asks for confirmation; answering Yes is what clears the bill entry.
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(view.getModel().getEntryEntity("entryentity").isEmpty());
    }

    /**
     * Collects fieldkey from each row in iteration order; an empty collection gives an empty list.
     */
    private static List<String> fieldKeys(DynamicObjectCollection rows) {
        List<String> keys = new ArrayList<>();
        for (DynamicObject row : rows) {
            keys.add(row.getString("fieldkey"));
        }
        return keys;
    }

    /**
     * Runs the given filters as a query on entity and returns the matching ids in query order.
     */
    private static List<Object> ids(String entity, List<QFilter> filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filters.toArray(new QFilter[0]))) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    /**
     * Saves a write-off type with writeofftype A and the test_lrwfrecord record form, and returns
     * its primary key.
     */
    private static Object type(String number) {
        return save("msmod_writeofftype", "number", number, "writeofftype", "A", "writeoffrecordbill", "test_lrwfrecord");
    }
}
