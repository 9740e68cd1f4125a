package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.common.consts.SelectParams;

/**
 * 核销表单插件的公共方法
 */
public class FormUtils {

    /**
     * 字段树选择页面。代码中没有写明该页面的表单标识，按本模块 msmod_ 前缀取值
     */
    private static final String COLS_TREE_FORM = "msmod_colstree";

    /**
     * 为基础资料字段添加 F7 选择监听，监听器为表单插件自身
     *
     * @param plugin 表单插件
     * @param f7Names 基础资料字段标识
     */
    public static <T extends AbstractFormPlugin & BeforeF7SelectListener> void addF7Listener(T plugin,
            String... f7Names) {
        addF7Listener(plugin, plugin, f7Names);
    }

    /**
     * 为基础资料字段添加 F7 选择监听
     *
     * @param listener F7 选择监听
     * @param plugin 表单插件
     * @param f7Names 基础资料字段标识
     */
    public static void addF7Listener(BeforeF7SelectListener listener, AbstractFormPlugin plugin,
            String... f7Names) {
        for (String f7Name : f7Names) {
            BasedataEdit basedataEdit = plugin.getView().getControl(f7Name);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(listener);
            }
        }
    }

    /**
     * 设置 F7 列表的过滤条件
     *
     * @param e F7 选择事件
     * @param filter 过滤条件
     */
    public static void setF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(filter);
    }

    /**
     * 触发事件的控件标识
     *
     * @param e 控件事件
     * @return 控件标识
     */
    public static String getControlEventKey(EventObject e) {
        return ((Control) e.getSource()).getKey();
    }

    /**
     * 操作标识
     *
     * @param e 操作前事件
     * @return 操作标识
     */
    public static String getOpKey(BeforeDoOperationEventArgs e) {
        return ((AbstractOperate) e.getSource()).getOperateKey();
    }

    /**
     * 操作标识
     *
     * @param e 操作后事件
     * @return 操作标识
     */
    public static String getOpKey(AfterDoOperationEventArgs e) {
        return e.getOperateKey();
    }

    /**
     * 准备字段树选择页面
     *
     * @param params 字段树参数
     * @param closeCallBack 关闭回调
     * @return 页面参数
     */
    public static FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(COLS_TREE_FORM);
        showParameter.getCustomParams().put("treenodes", params.getJsonTree());
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }
}
