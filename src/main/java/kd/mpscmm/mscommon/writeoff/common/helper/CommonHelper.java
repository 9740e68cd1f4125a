/*
 * Static write-off helpers: always-true and always-false query filters, a bill alias key, and
 * passing extension params to check plugins.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractWriteOffExtPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;

/**
 * 核销公共帮助类
 */
public class CommonHelper {

    /**
     * 全部数据的过滤条件（恒真）
     *
     * @return 过滤条件
     */
    public static QFilter getAllFilter() {
        // A constant-true condition, so a query using it matches every row.
        return QFilter.of("1 = 1");
    }

    /**
     * 空数据的过滤条件（恒假），其文本为 "1 != 1"
     *
     * @return 过滤条件
     */
    public static QFilter getEmptyFilter() {
        return QFilter.of("1 != 1");
    }

    /**
     * 核销单据（单据别名）的标识，与转换关系中引用的单据别名主键一致
     *
     * @param wfBill 核销单据别名
     * @return 单据别名标识，未指定单据时返回 null
     */
    public static String getWfBillKey(DynamicObject wfBill) {
        if (wfBill == null) {
            return null;
        }
        // The key is the primary key converted to a string, for example 1001 becomes "1001".
        return String.valueOf(wfBill.getPkValue());
    }

    /**
     * 将核销类别的扩展参数交给插件（继承核销扩展插件基类的插件作为其自定义上下文数据），同插件代理交给插件的方式
     *
     * @param plugin 校验插件
     * @param wfExtParams 核销前端指定的扩展参数
     */
    public static void setExtParam(IWriteOffCheckPlugin plugin, Map<String, Object> wfExtParams) {
        // Plugins that do not extend AbstractWriteOffExtPlugin are left without the params and no
        // error is raised.
        if (plugin instanceof AbstractWriteOffExtPlugin) {
            ((AbstractWriteOffExtPlugin) plugin).setCustMap(wfExtParams);
        }
    }
}
