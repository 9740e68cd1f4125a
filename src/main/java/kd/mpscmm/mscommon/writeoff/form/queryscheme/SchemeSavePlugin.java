/*
 * Connects the scheme buttons and the scheme_entry list on a form to SchemeSaveHolder.
 * registerListener subscribes to the six button keys and to row clicks on the list, afterBindData
 * fills the list for the form, click dispatches on the control key, and a row click applies the
 * scheme held in that row. Each handler asks getSchemeSaveHolder for a holder built on the current
 * view, so nothing a holder keeps lasts from one event to the next.
 */
package kd.mpscmm.mscommon.writeoff.form.queryscheme;

import java.util.EventObject;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.mscommon.writeoff.common.util.FormUtils;

/**
 * @Des 查询方案表单插件
 * 挂在使用查询方案的表单上，由 SchemeSaveHolder 完成方案的加载、保存、删除、默认设置与选择；
 * 表单上其他实现了 ISchemeSavePlugin 的插件由 SchemeSaveHolder 调用，本插件不在其中（SchemeSaveHolder 按类名跳过）。
 * 只实现 SchemeSaveHolder 的公开方法所需的驱动：方案分录 scheme_entry 的行点击与方案按钮的点击；
 * deletescheme、setdefault、canceldefault 为 SchemeSaveHolder 控制显隐的按钮，
 * savescheme、addscheme、resetscheme 为保存、新增、重置方案的按钮。
 */
public class SchemeSavePlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * 方案列表分录
     */
    private static final String SCHEME_ENTRY = "scheme_entry";

    private static final String SAVE_SCHEME = "savescheme";

    private static final String ADD_SCHEME = "addscheme";

    private static final String RESET_SCHEME = "resetscheme";

    private static final String DELETE_SCHEME = "deletescheme";

    private static final String SET_DEFAULT = "setdefault";

    private static final String CANCEL_DEFAULT = "canceldefault";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 方案按钮的点击事件
        addClickListeners(SAVE_SCHEME, ADD_SCHEME, RESET_SCHEME, DELETE_SCHEME, SET_DEFAULT, CANCEL_DEFAULT);
        // 方案列表的行点击事件
        EntryGrid schemeGrid = getControl(SCHEME_ENTRY);
        // Without this registration entryRowClick is never called, so picking a row in the list
        // would not apply its scheme.
        schemeGrid.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 加载当前用户在本表单的方案，并选择默认方案
        this.getSchemeSaveHolder().initSchemesList();
        this.getSchemeSaveHolder().setDefaultScheme();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = FormUtils.getControlEventKey(evt);
        // One holder serves the whole click, so the two calls in the save branch share whatever
        // state it keeps.
        SchemeSaveHolder holder = this.getSchemeSaveHolder();
        switch (key) {
            case SAVE_SCHEME:
                holder.beforeSaveSchemeExt(this.getView());
                holder.saveScheme();
                break;
            case ADD_SCHEME:
                holder.addScheme();
                break;
            case RESET_SCHEME:
                holder.resetScheme();
                break;
            case DELETE_SCHEME:
                holder.deleteScheme();
                break;
            case SET_DEFAULT:
                holder.defaultScheme();
                break;
            case CANCEL_DEFAULT:
                holder.cancelScheme();
                break;
            default:
                break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        // 选择方案：把方案保存的数据设置到表单上
        int row = e.getRow();
        // A negative row index is not a row of the list, so nothing is applied and the
        // after-select step is not run either.
        if (row < 0) {
            return;
        }
        SchemeSaveHolder holder = this.getSchemeSaveHolder();
        holder.setScheme(row);
        // afterSelScheme runs only after setScheme has put the row's scheme on the form.
        holder.afterSelScheme();
    }

    /**
     * 公共方案维护类：每次请求新建，不在插件中保留（新增、重置方案的标记只属于当次请求）
     */
    private SchemeSaveHolder getSchemeSaveHolder() {
        return new SchemeSaveHolder(this.getView());
    }
}
