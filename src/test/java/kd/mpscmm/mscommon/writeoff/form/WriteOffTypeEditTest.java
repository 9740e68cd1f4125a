/*
 * Drives the write-off type form through a stub FormView to check what a save stores, what it
 * refuses, and which records the form's pickers offer. Both tests start from open, which fills the
 * header fields every type needs. The first test first saves a bill alias and an enabled field
 * mapping through TestData.save, so that choosing the alias on an entry row lets the form fill in
 * the bill, the bill key and the mapping itself.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;

/** 核销类别：在表单上配置并保存 */
public class WriteOffTypeEditTest {

    @Test
    public void typeIsStoredAsEnteredAndRowWithoutAliasIsRefused() {
        Object alias = save("msmod_billtype", "number", "T-PURIN", "wfbill", "im_purinbill");
        // The assertion on wfmapping below expects exactly this mapping to be filled in, so it
        // must be the only enabled mapping from im_purinbill; WfManualTest deletes its own
        // mappings for this reason.
        Object mapping = save("sbs_billfieldmapping", "number", "T-MAP", "sourcebill", "im_purinbill",
                "targetobj", "test_lrwfrecord", "isenable", Boolean.TRUE);

        FormView view = open("T-GOOD");
        // The sub-entry row added next is also addressed as row 0, because rows are indexed within
        // their own entry.
        view.addEntryRow("writeoffbillentry");
        view.setValue("wfbillalias", alias, 0);
        view.setValue("isinvolved", Boolean.TRUE, 0);
        view.addEntryRow("wffieldsubentry");
        view.setValue("writeofffieldkey", "billentry.qty", 0);
        view.setValue("writeoffcalcfield", Boolean.TRUE, 0);
        // The save passes only because the row has an alias; the refused save below shows that an
        // entry row without one blocks it.
        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle("msmod_writeofftype", null,
                new QFilter("number", "=", "T-GOOD").toArray());
        DynamicObject bill = stored.getDynamicObjectCollection("writeoffbillentry").get(0);
        // 选了别名，插件带出核销单据、单据标识和唯一的核销记录映射；保存插件记下类别编码
        assertEquals("im_purinbill", bill.getDynamicObject("writeoffbilltype").getPkValue());
        assertEquals("im_purinbill", bill.getString("writeoffbillnumber"));
        assertEquals(mapping, bill.getDynamicObject("wfmapping").getPkValue());
        assertEquals("T-GOOD", bill.getString("writeofftypenumber"));
        assertEquals("billentry.qty", bill.getDynamicObjectCollection("wffieldsubentry").get(0).getString("writeofffieldkey"));

        FormView bad = open("T-BAD");
        bad.addEntryRow("writeoffbillentry");
        OperationResult refused = bad.invokeOperation("save");
        assertFalse(refused.isSuccess());
        // The message counts rows from 1, so the row added at index 0 is reported as row 1.
        assertEquals("“核销类别”的“核销单据标识”分录第1行为空，请检查并修改。", refused.getMessage());
        DynamicObjectCollection none = QueryServiceHelper.query("msmod_writeofftype", "id",
                new QFilter("number", "=", "T-BAD").toArray());
        // An empty result shows that the refused save wrote no record under T-BAD.
        assertTrue(none.isEmpty());
    }

    @Test
    public void basedataListsOfferWhatATypeMayUse() {
        FormView view = open("T-F7");
        // 核销记录：只列继承核销记录模板的单据
        ListShowParameter records = view.selectF7("writeoffrecordbill", -1);
        // The first filter's value is read as the list of entity numbers the record picker allows,
        // so test_lrwfrecord must be in it and the plain purchase-in bill must not.
        List<?> offered = (List<?>) records.getListFilterParameter().getQFilters().get(0).getValue();
        assertTrue(offered.contains("test_lrwfrecord"));
        assertFalse(offered.contains("im_purinbill"));
        // 单据别名：本类别的或未归属类别的
        int row = view.addEntryRow("writeoffbillentry");
        ListShowParameter aliases = view.selectF7("wfbillalias", row);
        // The filters are compared by their text form, so a change in filter order or formatting
        // fails this check even if the same aliases are offered.
        assertEquals("[writeofftypenumber in [T-F7, ]]", aliases.getListFilterParameter().getQFilters().toString());
    }

    /**
     * Index -1 sets header fields rather than entry fields. Each caller passes its own number,
     * which later lookups use to find the saved type. The record bill set here is the entity the
     * record picker check expects to be allowed.
     */
    private static FormView open(String number) {
        FormView view = FormView.open("msmod_writeofftype");
        view.setValue("number", number, -1);
        view.setValue("writeofftype", "A", -1);
        view.setValue("writeoffrecordbill", "test_lrwfrecord", -1);
        return view;
    }
}
