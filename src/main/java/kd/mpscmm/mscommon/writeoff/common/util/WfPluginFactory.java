package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.dataentity.TypesContainer;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;

/**
 * 按类名创建表单插件实例，用于调用表单插件实现的扩展接口
 */
public class WfPluginFactory {

    /**
     * 创建手工核销扩展插件
     *
     * @param className 表单插件类名
     * @return 插件实例，插件未实现 IWfManualExtService 时返回 null
     */
    public static IWfManualExtService getWfManualExtPlugin(String className) {
        Object plugin = newStrategy(className);
        if (plugin instanceof IWfManualExtService) {
            return (IWfManualExtService) plugin;
        }
        return null;
    }

    /**
     * 创建插件实例
     *
     * @param className 插件类名
     * @return 插件实例
     */
    public static Object newStrategy(String className) {
        return TypesContainer.createInstance(className);
    }
}
