/*
 * Hides the formula field tree and the expression control on the condition editing page once its
 * data is bound.
 */
package kd.mpscmm.mscommon.writeoff.form;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.mscommon.writeoff.form.base.FormulaEditPlugin;

/**
 * 条件编辑页面（msmod_wfbillfilter）隐藏高级条件
 * <p>
 * 打开条件编辑页面时不显示高级条件，则追加此插件：隐藏公式的字段树和表达式，只保留过滤条件表格。
 */
public class ConditionHiddenPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Uses the control keys declared by FormulaEditPlugin, so a renamed control there must
        // also change here.
        this.getView().setVisible(Boolean.FALSE, FormulaEditPlugin.KEY_TREEVIEW, FormulaEditPlugin.KEY_EXPRESSION);
    }
}
