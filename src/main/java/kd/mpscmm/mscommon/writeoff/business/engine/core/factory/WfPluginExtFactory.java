/*
 * Collects write-off extension plugins and either returns them or hands a call to a plugin proxy.
 * Each lookup merges the built-in plugins from DefaultStandardPluginFactory with those from the
 * matching PluginProxy, then keeps the ones registered for a write-off type id, a dynamic field or
 * a class name. Checks, end-writeback queries, pull-down parameters and the after-record strategy
 * go through proxies built by a PluginFactory. The only shared state is the logger, and the static
 * methods can be called in any order.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.factory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultStandardPluginFactory;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultWfPlugin;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.CheckPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WfEndWriteBackPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class WfPluginExtFactory {
    private static final Log logger = LogFactory.getLog(WfPluginExtFactory.class);

    /**
     * Returns the strategy plugins registered for this type, with the built-in ones first and the
     * proxy ones after. The proxy plugins are appended to the list that
     * DefaultStandardPluginFactory returns, and the result is a new filtered list.
     */
    public static List<IWriteOffStrategyPlugin> execute(WriteOffTypeConfig typeConfig) {
        List<IWriteOffStrategyPlugin> plugins = DefaultStandardPluginFactory.getWriteOffStartegyPlugin();
        PluginProxy<IWriteOffStrategyPlugin> pluginProxy = DefaultStandardPluginFactory.getWriteOffStartegyPluginProxy();
        plugins.addAll(pluginProxy.getPlugins());
        List<IWriteOffStrategyPlugin> strategyPluginList = new ArrayList<>(16);
        for (IWriteOffStrategyPlugin plugin : plugins) {
            // A plugin is kept when its declared write-off type ids include the config's id, so a
            // plugin with no type ids is never selected.
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfig.getId())) {
                strategyPluginList.add(plugin);
            }
        }
        return strategyPluginList;
    }

    /**
     * 扩展返回需要预取数的字段。
     *
     * @param typeConfigs
     * @return map 返回插件在扩展点中传入的单据标识对应的自定义字段，返回值key：单据标识，value:自定义字段。
     */
    public static Map<String, Set<String>> getPrePareFieldMap(List<WriteOffTypeConfig> typeConfigs) {
        // Gathers plugins from every extension point whose fields may need prefetching. The
        // proxies here are built with a null argument, unlike the deprecated
        // checkWithoutException, which passes a DefaultWfPlugin.
        List<IWriteOffBasePlugin> plugins = new ArrayList<>(16);
        // 默认插件
        plugins.addAll(DefaultStandardPluginFactory.getPrepareKeyPlugins(null));
        plugins.addAll(DefaultStandardPluginFactory.getWriteOffCheckPluginProxy(null).getPlugins());
        plugins.addAll(DefaultStandardPluginFactory.getFilterPluginProxy(null).getPlugins());
        plugins.addAll(DefaultStandardPluginFactory.getMatchPluginProxy(null).getPlugins());
        plugins.addAll(DefaultStandardPluginFactory.getWriteOffPluginProxy(null).getPlugins());
        plugins.addAll(DefaultStandardPluginFactory.getWriteOffStartegyPluginProxy().getPlugins());
        plugins.addAll(DefaultStandardPluginFactory.getKDTXWfPluginProxy().getPlugins());

        // Collecting the ids into a set collapses duplicate configs before the plugins are matched
        // against them.
        Set<Long> typeIds = new HashSet<>(16);
        for (WriteOffTypeConfig config : typeConfigs) {
            typeIds.add(config.getId());
        }

        Map<String, Set<String>> propareFieldMap = new HashMap<>(16);
        for (IWriteOffBasePlugin plugin : plugins) {
            IWriteOffBasePlugin basePlugin = plugin;
            // Each matching plugin's bill-key-to-fields map is merged into the accumulated map
            // through MapUtils.addSet, so several plugins can contribute fields for the same bill
            // key.
            if (CommonUtils.isContain(basePlugin.getWriteOffTypeIds(), typeIds)) {
                Map<String, Set<String>> preparePropKey = basePlugin.preparePropKey();
                MapUtils.addSet(propareFieldMap, preparePropKey);
            }
        }
        return propareFieldMap;
    }

    /**
     * 扩展返回需要预取数的字段。
     *
     * @param typeConfig
     * @return
     */
    public static Map<String, Set<String>> getPrePareFieldMap(WriteOffTypeConfig typeConfig) {
        // Wraps the single config in a one-element list, so plugin selection and merging are the
        // same as in the list overload.
        return getPrePareFieldMap(Collections.singletonList(typeConfig));
    }

    /**
     * 扩展点中检查核销数据的合法性。
     *
     * @param record
     * @param typeConfig
     * @return
     */
    public static boolean check(DynamicObject record, WriteOffTypeConfig typeConfig) {
        // Creates a new PluginFactory on every call. Callers checking many records can pass one
        // factory to the overload below and reuse it.
        return check(new PluginFactory(null), record, typeConfig);
    }

    public static boolean check(PluginFactory factory, DynamicObject record, WriteOffTypeConfig typeConfig) {
        // The check proxy is built per type config, and the outcome, including any exception a
        // plugin raises, comes from CheckPluginProxy.check.
        CheckPluginProxy proxy = factory.createCheckPluignProxy(typeConfig);
        return proxy.check(record);
    }

    /**
     * 扩展点中检查核销数据的合法性。(不抛异常)
     *
     * @param record
     * @param typeConfig
     * @return
     */
    @Deprecated
    public static boolean checkWithoutException(DynamicObject record, WriteOffTypeConfig typeConfig) {
        // Builds a DefaultWfPlugin for the type that carries the config's extension params, and
        // hands it to the check proxy.
        DefaultWfPlugin wfPlugin = new DefaultWfPlugin(typeConfig.getId());
        wfPlugin.setWfExtParams(typeConfig.getWfExtParams());
        PluginProxy<IWriteOffCheckPlugin> pluginProxy = DefaultStandardPluginFactory.getWriteOffCheckPluginProxy(wfPlugin);
        // callAfter runs this lambda for each plugin and collects the booleans. Plugins not
        // registered for the type return true, so they can never veto.
        List<Boolean> booleans = pluginProxy.callAfter(plugin -> {
            IWriteOffCheckPlugin checkPlugin = (IWriteOffCheckPlugin) plugin;
            if (CommonUtils.isContain(checkPlugin.getWriteOffTypeIds(), typeConfig.getId())) {
                logger.info("执行核销扩展点checkWithoutException插件：" + checkPlugin.getClass().getSimpleName());
                if (!checkPlugin.checkWithoutException(record)) {
                    return false;
                }
            }
            return true;
        });

        // The record fails when any collected result is false. For example, results [true, false,
        // true] make present true, so the method returns false. An empty result list returns true.
        boolean present = booleans.stream().filter(flag -> !flag).findAny().isPresent();
        return !present;
    }

    /**
     * 扩展点中检查核销数据的合法性。(不抛异常)
     *
     * @param record
     * @param typeConfig
     * @return
     */
    public static boolean checkWithoutException(PluginFactory factory, DynamicObject record, WriteOffTypeConfig typeConfig) {
        // Same check as the deprecated overload, but delegated to the proxy from the supplied
        // factory, so plugin selection follows PluginFactory.
        return factory.createCheckPluignProxy(typeConfig).checkWithoutException(record);
    }

    /**
     * 扩展点中，返回当前表是否是结束回写定稿阶段
     *
     * @return
     */
    public static boolean isEndWriteBack(Long typeId , String dbRouteKey) {
        // Builds an end-writeback proxy with an empty extension-param map, then asks whether the
        // given db route key is at the end-writeback stage.
        return createEndWriteBackProxy(typeId,new HashMap<>(16)).isEndWriteBack(dbRouteKey);
    }

    /**
     * 创建结束回写插件代理
     *
     * @return
     */
    public static WfEndWriteBackPluginProxy createEndWriteBackProxy(Long typeId,Map<String, Object> wfExtParams) {
        // Builds a new PluginFactory on each call, and passes the type id and extension params
        // straight to the proxy it creates.
        return new PluginFactory(null).createWfEndWriteBackPluginProxy(typeId, wfExtParams);
    }

    /**
     * 查询核销工作流平台扩展点
     *
     * @param typeId
     * @return
     */
    public static List<IKdtxWfPlugin> kdtxWfPlugin(Long typeId, Map<String, Object> wfExtParams) {
        // Same merge-then-filter as execute, but for workflow-platform plugins, selected by the
        // type id alone.
        List<IKdtxWfPlugin> plugins = DefaultStandardPluginFactory.getKDTXWfPlugin();
        PluginProxy<IKdtxWfPlugin> pluginProxy = DefaultStandardPluginFactory.getKDTXWfPluginProxy();
        plugins.addAll(pluginProxy.getPlugins());

        List<IKdtxWfPlugin> pluginList = new ArrayList<>(16);
        for (IKdtxWfPlugin plugin : plugins) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                pluginList.add(plugin);
            }
        }
        return pluginList;
    }


    /**
     * 获取主字段的取值插件
     *
     * @param pluginField
     * @param wfTypeBillEntryId 类别基础单据分录id
     * @return
     */
    public static IWriteOffMainFieldCalPlugin getWfMainFiledPlugin(String pluginField, Long wfTypeBillEntryId) {
        logger.info("getWfMainFiledPlugin获取主字段插件，类别单据:" + wfTypeBillEntryId);
        // Merges the built-in main-field plugins with the proxy ones before selecting by field and
        // entry.
        List<IWriteOffMainFieldCalPlugin> plugins = DefaultStandardPluginFactory.getWfMainFiledPlugin();
        PluginProxy<IWriteOffMainFieldCalPlugin> pluginProxy = DefaultStandardPluginFactory.getWfMainFieldPluginProxy();
        plugins.addAll(pluginProxy.getPlugins());

        List<IWriteOffMainFieldCalPlugin> mainPluginList = new ArrayList<>(16);
        for (IWriteOffMainFieldCalPlugin plugin : plugins) {
            // A plugin with a null entry-id collection is skipped. pluginField.equals is reached
            // only for plugins that pass the entry check, so pluginField must be non-null once any
            // plugin lists this entry.
            boolean isWfBill = plugin.getWfTypeBillEntryId() != null && plugin.getWfTypeBillEntryId().contains(wfTypeBillEntryId);
            if (isWfBill && pluginField.equals(plugin.getPluginField())) {
                mainPluginList.add(plugin);
            }
        }
        // Exactly one plugin must match. If no plugin matches, or two plugins declare the same
        // field for the same entry, the size is not 1 and the method logs and throws.
        if (mainPluginList.size() != 1) {
            // "核销单据取值方式为动态字段时，需要配置一个主字段插件。动态字段标识[%1$s]，使用分录id[%2$s]"
            logger.info("动态字段已加载的插件信息:" + plugins);
            logger.info("核销单据分录id为:" + wfTypeBillEntryId);
            // The localized template is loaded by its resource key, then filled with the field
            // mark as %1$s and the entry id as %2$s.
            String erroInfo = ResManager.loadKDString("核销单据取值方式为动态字段时，需要配置一个主字段插件。动态字段标识[%1$s]，使用分录id[%2$s]", "WriteOffColumnConfig_1",
                    "mpscmm-mscommon-writeoff", new Object[0]);
            throw new KDBizException(String.format(erroInfo, pluginField, wfTypeBillEntryId));
        }
        return mainPluginList.get(0);
    }

    /**
     * 获取主字段的取值插件
     *
     * @param pluginName
     * @return
     */
    public static IWriteOffMainFieldCalPlugin getWfMainFiledPlugin(String pluginName) {
        // Selects by the plugin's fully qualified class name from getClass().getName(), so a
        // simple class name never matches.
        List<IWriteOffMainFieldCalPlugin> plugins = DefaultStandardPluginFactory.getWfMainFiledPlugin();
        PluginProxy<IWriteOffMainFieldCalPlugin> pluginProxy = DefaultStandardPluginFactory.getWfMainFieldPluginProxy();
        plugins.addAll(pluginProxy.getPlugins());

        List<IWriteOffMainFieldCalPlugin> mainPluginList = new ArrayList<>(16);
        for (IWriteOffMainFieldCalPlugin plugin : plugins) {
            if (pluginName.equals(plugin.getClass().getName())) {
                mainPluginList.add(plugin);
            }
        }
        // Zero matches, or the same class loaded through both the default list and the proxy,
        // gives a size other than 1, and the method throws.
        if (mainPluginList.size() != 1) {
            logger.info("核销单据插件名称为:" + pluginName);
            throw new KDBizException(ResManager.loadKDString("核销单据取值方式为插件时，需要配置一个主字段插件。", "WriteOffColumnConfig_0",
                    "mpscmm-mscommon-writeoff", new Object[0]));
        }
        return mainPluginList.get(0);
    }


    /**
     * 执行下游单据拉单的插件。
     *
     * @param writeOffObjects
     * @param typeConfig
     * @return
     */
    public static Map<String, String> botpParams(List<WriteOffObjectBase> writeOffObjects, WriteOffTypeConfig typeConfig) {
        // Wraps each WriteOffObjectBase in WriteOffObjectArgs and passes the list to the write-off
        // plugin proxy for this type. The returned map comes from that proxy.
        return new PluginFactory(null).createWriteOffPluginProxy(typeConfig).botpParams(batchWriteBaseChangeArgs(writeOffObjects));
    }

    /**
     * 执行反写回单事务完成策略
     *
     * @param records
     * @param typeId
     * @param wfMode
     */
    public static void afterWfRecordStrategy(List<DynamicObject> records, Long typeId, String wfMode, Map<String, Object> wfExtParams) {
        // The type config is rebuilt from its id, and the extension params are attached before the
        // proxy is created so the selected plugins can see them. wfMode also takes part in
        // choosing the proxy.
        WriteOffTypeConfig typeConfig = WriteOffTypeConfig.buildById(typeId);
        typeConfig.setWfExtParams(wfExtParams);
        new PluginFactory(null).createWriteOffPluginProxy(typeConfig, wfMode)
                .afterWfRecordStrategy(records);


    }

    public static WriteOffObjectArgs writeObjectChangeArgs(WriteOffObject writeOffObject) {
        // Exposes only the wrapped WriteOffObjectBase to plugins, not the full WriteOffObject.
        WriteOffObjectArgs args = new WriteOffObjectArgs(writeOffObject.getWriteOffObjectBase());
        return args;
    }

    public static List<WriteOffObjectArgs> batchWriteObjectChangeArgs(List<WriteOffObject> writeOffObjects) {
        // Produces one args object per input, in input order. An empty input gives an empty list.
        List<WriteOffObjectArgs> list = new ArrayList<>(16);
        for (WriteOffObject writeOffObject : writeOffObjects) {
            WriteOffObjectArgs args = writeObjectChangeArgs(writeOffObject);
            list.add(args);
        }

        return list;
    }

    public static List<WriteOffObjectArgs> batchWriteBaseChangeArgs(List<WriteOffObjectBase> writeOffObjects) {
        List<WriteOffObjectArgs> list = new ArrayList<>(16);
        // Same conversion as batchWriteObjectChangeArgs, but for bases the caller already holds,
        // with no unwrapping step.
        for (WriteOffObjectBase base : writeOffObjects) {
            WriteOffObjectArgs args = new WriteOffObjectArgs(base);
            list.add(args);
        }
        return list;
    }


}
