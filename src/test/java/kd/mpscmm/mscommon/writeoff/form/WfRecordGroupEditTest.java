/*
 * Configures a group field for write-off record entries and checks the F7 filters and clearing
 * rules of its form. Three write-off types share one bill alias: two use the up-down record form
 * and one uses the left-right form. The type F7 must offer only up-down types, and the bill F7
 * needs a type. Switching the type must clear the bill and group field and refill the group-field
 * combo from that type's record entry. The test then saves and reads the stored row. offered runs
 * an F7's filters as a query to list the ids the F7 would show.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;

/** 核销分录分组字段：在表单上配置并保存 */
public class WfRecordGroupEditTest {

    @Test
    public void groupFieldIsPickedFromTheRecordEntryOfAnUpDownType() {
        Object alias = save("msmod_billtype", "number", "G-PURIN", "wfbill", "im_purinbill");
        Object upDown = type("G-UPDOWN", "tcetr_updownwfrecord", alias);
        // The second up-down type gives the form a value to switch away from, so the clearing on
        // change can be seen.
        Object other = type("G-UPDOWN2", "tcetr_updownwfrecord", alias);
        Object leftRight = type("G-LEFTRIGHT", "test_lrwfrecord", alias);

        FormView view = FormView.open("msmod_recordfieldgroup");
        // 核销类别：只列上下结构核销记录的类别
        List<Object> types = offered("msmod_writeofftype", view.selectF7("wftype", -1));
        assertTrue(types.contains(upDown));
        assertFalse(types.contains(leftRight));
        // 未选核销类别，不能选单据
        assertNull(view.selectF7("billtype", -1));
        assertEquals("请先选择核销类别。", view.getMessages().get(0));

        // Bill type and group field are first set under the other type, so both hold values for
        // the change to clear.
        view.setValue("wftype", other, -1);
        view.setValue("billtype", alias, -1);
        view.setValue("groupfield", "billid", -1);
        // 换核销类别：清空单据和分组字段，分组字段从该类别核销记录的分录字段中选（核销信息除外）
        view.setValue("wftype", upDown, -1);
        assertNull(view.getModel().getValue("billtype"));
        assertNull(view.getModel().getValue("groupfield"));
        List<String> fields = new ArrayList<>();
        for (ComboItem item : view.<ComboEdit>getControl("groupfield").getComboItems()) {
            fields.add(item.getValue());
        }
        // The combo is checked to contain four record entry keys and to exclude wfinfo.
        assertTrue(fields.containsAll(Arrays.asList("billtype", "billid", "billentryid", "qty")));
        assertFalse(fields.contains("wfinfo"));
        // 单据：该类别的核销单据
        assertEquals(Collections.singletonList(alias), offered("msmod_billtype", view.selectF7("billtype", -1)));
        view.setValue("billtype", alias, -1);
        view.setValue("groupfield", "qty", -1);
        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle("msmod_recordfieldgroup", null,
                new QFilter("wftype", "=", upDown).toArray());
        assertEquals(alias, stored.getDynamicObject("billtype").getPkValue());
        assertEquals("qty", stored.getString("groupfield"));
        // enable is stored as true even though the test never sets it.
        assertTrue(stored.getBoolean("enable"));
    }

    private static List<Object> offered(String entity, ListShowParameter list) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id",
                list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    /**
     * Saves a type with writeofftype A, the given record form and one bill row for alias. The bill
     * F7 and the group-field combo both depend on this row and record form.
     */
    private static Object type(String number, String record, Object alias) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype");
        type.set("number", number);
        type.set("writeofftype", "A");
        type.set("writeoffrecordbill", record);
        type.getDynamicObjectCollection("writeoffbillentry").addNew().set("wfbillalias", alias);
        SaveServiceHelper.save(new DynamicObject[] {type});
        return type.getPkValue();
    }
}
