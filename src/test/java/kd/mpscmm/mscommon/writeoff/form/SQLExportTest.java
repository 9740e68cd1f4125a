/*
 * Exercises the export form that turns chosen records into INSERT scripts. The test first checks
 * the warning given when nothing is chosen, then exports two write-off types from their main table
 * and one match rule from its multi-language table. The export helper follows the form's own path:
 * set the business object, open its list, feed the selection back through the list's close
 * callback, tick the wanted column rows in the datainfo grid, run execute and read the script from
 * the code editor.
 */
package kd.mpscmm.mscommon.writeoff.form;

import static kd.mpscmm.mscommon.writeoff.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.FormView;

/** 配置脚本导出：选业务对象、数据和字段，生成预置数据的 INSERT 脚本 */
public class SQLExportTest {

    @Test
    public void chosenWriteOffTypesGiveTheirInsertStatements() {
        Object a = save("msmod_writeofftype", "number", "SQL-A", "name", "类别A", "writeofftype", "A");
        Object b = save("msmod_writeofftype", "number", "SQL-B", "name", "类别B", "writeofftype", "B");
        FormView view = FormView.open("msmod_sqlexport");
        // 未选业务对象：没有可选字段
        view.click("execute");
        // Only the newest message is checked, so earlier ones from opening the form do not matter.
        assertEquals("请选择需要的字段。", view.getMessages().get(view.getMessages().size() - 1));

        // Every statement, the last included, ends with a semicolon and the platform line
        // separator.
        String sep = System.lineSeparator();
        // 选表头的主键、编码、核销类型
        assertEquals("INSERT INTO T_MSMOD_WRITEOFFTYPE (FID,FNUMBER,FWRITEOFFTYPE) VALUES (" + a + ",'SQL-A','A');" + sep
                + "INSERT INTO T_MSMOD_WRITEOFFTYPE (FID,FNUMBER,FWRITEOFFTYPE) VALUES (" + b + ",'SQL-B','B');" + sep,
                export(view, "msmod_writeofftype", "T_MSMOD_WRITEOFFTYPE", "FID,FNUMBER,FWRITEOFFTYPE", a, b));
        // 多语言字段：选 _L 表的行，脚本还原规则的名称
        Object rule = save("msmod_matchrule", "number", "SQL-R", "name", "规则R");
        String sql = export(view, "msmod_matchrule", "T_MSMOD_MATCHRULE_L", "FPKID,FID,FLOCALEID,FNAME", rule);
        // The FPKID of the language row is generated, so only a quoted run of digits is required,
        // while FID is the rule's unquoted id.
        assertTrue(sql, sql.matches("INSERT INTO T_MSMOD_MATCHRULE_L \\(FPKID,FID,FLOCALEID,FNAME\\) VALUES \\('\\d+',"
                + rule + ",'zh_CN','规则R'\\);" + sep));
    }

    /** 选业务对象，在其列表中多选数据，勾选表 table 的列 columns，生成脚本 */
    private static String export(FormView view, String entity, String table, String columns, Object... ids) {
        view.setValue("targetobj", entity, -1);
        view.click("targetobjid");
        // Clicking the data field pushes the list as the newest shown form.
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        assertEquals(entity, list.getBillFormId());
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : ids) {
            ListSelectedRow row = new ListSelectedRow(id);
            row.setName(String.valueOf(id));
            rows.add(row);
        }
        CloseCallBack callBack = list.getCloseCallBack();
        ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), rows));
        IDataModel model = view.getModel();
        List<Integer> picked = new ArrayList<>();
        // Each datainfo row pairs one table with one column; a row is kept only when both its
        // table and its column are among the requested ones.
        for (int i = 0; i < model.getEntryRowCount("datainfo"); i++) {
            if (table.equals(model.getValue("tablename", i))
                    && Arrays.asList(columns.split(",")).contains(model.getValue("tablecolumn", i))) {
                picked.add(i);
            }
        }
        ((EntryGrid) view.getControl("datainfo")).selectRows(picked.stream().mapToInt(Integer::intValue).toArray());
        view.click("execute");
        return ((CodeEdit) view.getControl("sqlcodeeditap")).getText();
    }
}
