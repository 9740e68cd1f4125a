/*
 * Dispatches manual write-off extension calls to the page plugins configured on the form. Each
 * public method walks the form's plugin list, skips the default manual write-off plugin and
 * disabled ones, and asks WfPluginFactory for an IWfManualExtService for the rest.
 */
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.IFormView;
import kd.mpscmm.mscommon.writeoff.common.util.WfPluginFactory;

/**
 * <p>
 * 插件扩展支持,分发请求
 * </p>
 *
 */
public class WfManualPluginExtHandler {

    private static final String DEFAULT_CLASS = "kd.mpscmm.mscommon.writeoff.form.manual.WfManualPlugin";
    private final IFormView view;

    public WfManualPluginExtHandler(IFormView view) {
        this.view = view;
    }

    /**
     * 手工核销
     *
     * @param writeOffTypeId 核销规则
     * @param suffix         分录后缀
     */
    public String manualWriteOffField(Long writeOffTypeId, String suffix) {
        List<Plugin> plugins = getView().getFormShowParameter().getFormConfig().getPlugins();
        String field = null;
        // Every plugin is asked; the last non-empty answer wins, and null is returned when none
        // answer.
        for (Plugin plugin : plugins) {
            IWfManualExtService pagePlugin = getServicePlugin(plugin);
            if (pagePlugin != null) {
                String customField = pagePlugin.manualWriteOffField(writeOffTypeId, suffix);
                if (StringUtils.isNotEmpty(customField)){
                    field = customField;
                }
            }
        }
        return field;
    }

    /**
     * 详情查看参数
     *
     */
    public String viewHistoryRecordParam() {
        List<Plugin> plugins = getView().getFormShowParameter().getFormConfig().getPlugins();
        // Unlike manualWriteOffField, the first non-blank answer is returned at once.
        for (Plugin plugin : plugins) {
            IWfManualExtService pagePlugin = getServicePlugin(plugin);
            if (pagePlugin != null) {
                String viewHistoryRecordParam = pagePlugin.viewHistoryRecordParam();
                if (StringUtils.isNotBlank(viewHistoryRecordParam)) {
                   return viewHistoryRecordParam;
                }
            }
        }
        return null;
    }
    
    //过滤器
    private IWfManualExtService getServicePlugin(Plugin plugin) {
        String className = plugin.getClassName();
        // The default page plugin is excluded, presumably since it is the caller itself; disabled
        // plugins return null.
        if (!DEFAULT_CLASS.equals(className)) {
            if (plugin.isEnabled()) {
                return WfPluginFactory.getWfManualExtPlugin(className);
            }

        }
        return null;
    }

    /**
     * 单据界面视图
     *
     */
    public IFormView getView() {
        return view;
    }

}
