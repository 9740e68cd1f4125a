/*
 * Checks that the manual write-off page saves its current settings as a query scheme, marks it as
 * default, restores it when reopened, and deletes it. The type and two schemes are saved directly
 * through TestData.save. Each call to open builds a new page bound to QS-TYPE by number, so every
 * reopen reads the stored query schemes again instead of reusing page state.
 */
package kd.mpscmm.mscommon.writeoff.form.queryscheme;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;

/** 手工核销页面的查询方案：把当前条件存为方案并设为默认，再次打开页面时带出；删除方案 */
public class WfManualSchemeTest {

    @Test
    public void userSavesDefaultSchemeAndGetsItBackOnReopen() {
        Object typeId = save("msmod_writeofftype", "number", "QS-TYPE", "name", "查询方案核销类别", "writeofftype", "A",
                "writeoffrecordbill", "test_lrwfrecord");
        Object firstScheme = save("msmod_scheme", "number", "QS-SCHEME-1", "name", "先按编码", "writeofftype", typeId);
        Object otherScheme = save("msmod_scheme", "number", "QS-SCHEME-2", "name", "按金额", "writeofftype", typeId);

        // 打开页面：方案取类别下编码第一的方案，还没有保存的查询方案
        FormView view = open();
        // QS-SCHEME-1 sorts before QS-SCHEME-2 by number, so it is the one chosen on opening.
        assertEquals(firstScheme, ((DynamicObject) view.getModel().getValue("wfscheme")).getPkValue());
        assertEquals(0, view.getModel().getEntryRowCount("scheme_entry"));

        // 换方案、勾选完全核销，命名后保存为查询方案
        view.setValue("wfscheme", otherScheme, -1);
        view.setValue("whole", Boolean.TRUE, -1);
        view.setValue("schemename", "我的完全核销", -1);
        view.click("savescheme");
        // The saved query scheme appears as one row, and that row's schemeid_entry holds the
        // stored record's id.
        assertEquals(1, view.getModel().getEntryRowCount("scheme_entry"));
        Object schemeId = view.getModel().getValue("schemeid_entry", 0);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(schemeId, "msmod_query_scheme");
        assertEquals("我的完全核销", stored.getString("name"));
        assertEquals("msmod_wfmanual", stored.getString("formid"));
        // The scheme is stored under the current user and is not the default until setdefault is
        // clicked.
        assertEquals(RequestContext.get().getCurrUserId(), stored.getLong("creator_id"));
        assertFalse(stored.getBoolean("isdefault"));
        // The page settings are saved as a string, which is expected to contain a custfilters key.
        assertTrue(stored.getString("schemestr_tag").contains("custfilters"));

        // 设为默认方案
        view.click("setdefault");
        assertTrue(view.isVisible("canceldefault"));
        // isDefault reads the flag from the stored record, so this checks persistence and not just
        // the page.
        assertTrue(isDefault(schemeId));

        // 再次打开：默认方案选中，带出它保存的方案和核销方式
        FormView reopened = open();
        assertEquals(1, reopened.getModel().getEntryRowCount("scheme_entry"));
        assertEquals(Boolean.TRUE, reopened.getModel().getValue("isdefaultscheme_entry", 0));
        // The reopened page restores the scheme and the whole flag saved earlier, not the first
        // scheme it would otherwise pick.
        assertEquals(otherScheme, ((DynamicObject) reopened.getModel().getValue("wfscheme")).getPkValue());
        assertEquals(Boolean.TRUE, reopened.getModel().getValue("whole"));
        assertEquals("我的完全核销", reopened.getModel().getValue("schemename"));

        // 删除方案：库中不再有，页面回到新方案的空条件
        reopened.click("deletescheme");
        assertFalse(QueryServiceHelper.exists("msmod_query_scheme", new QFilter("id", "=", schemeId).toArray()));
        assertEquals(0, reopened.getModel().getEntryRowCount("scheme_entry"));
        // After deletion the page clears the scheme and resets whole to false.
        assertNull(reopened.getModel().getValue("wfscheme"));
        assertEquals(Boolean.FALSE, reopened.getModel().getValue("whole"));
        assertFalse(reopened.isVisible("deletescheme"));
        // A new page also finds no query scheme, which confirms the deletion was stored.
        assertEquals(0, open().getModel().getEntryRowCount("scheme_entry"));
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("msmod_wfmanual");
        parameter.setCustomParam("wftypenumber", "QS-TYPE");
        return FormView.open(parameter);
    }

    /**
     * The scheme row must exist, because the flag is read straight from the single queried row.
     */
    private static boolean isDefault(Object schemeId) {
        return QueryServiceHelper.queryOne("msmod_query_scheme", "isdefault",
                new QFilter("id", "=", schemeId).toArray()).getBoolean("isdefault");
    }
}
