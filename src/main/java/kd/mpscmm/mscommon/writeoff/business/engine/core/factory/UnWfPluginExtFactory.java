/*
 * Runs the un-write-off extension points (kdtx write-back, end write-back, common steps and
 * checks) for one write-off type. Most methods look up a PluginProxy in the MultiKeyMap cache by
 * extension-point name and a type key, and on a miss build one, usually around a
 * DefaultUnWfPlugin, and store it. Plugins are then called in turn and skipped when their
 * getWriteOffTypeIds lacks the type id or when isBreakPlugin reports that WriteOffParamManager has
 * switched off that plugin class and method for the type. The cache lives per factory instance, so
 * a proxy built on the first call is reused by later calls on the same instance for the same key.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.factory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultUnWfPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReMdcOmCmpWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReMdcOminWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReRevcfRedWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.ReWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SctmUnWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

import org.apache.commons.collections4.map.MultiKeyMap;

public class UnWfPluginExtFactory {
    private static final Log log = LogFactory.getLog(UnWfPluginExtFactory.class);

    /**
     * 扩展点缓存，key：扩展点ID,wfTypeId
     * 扩展点使用 {@link MultiKeyMap} 保存核销类别扩展点插件实例
     */
    private final MultiKeyMap<String, PluginProxy<? extends IWriteOffBasePlugin>> unWfPluginCache
            = new MultiKeyMap<>();

    /**
     * When never set, isBreakPlugin creates this on first use via WriteOffParamManager.create().
     */
    private WriteOffParamManager writeOffParamManager;

    /**
     * Returns this so the setter can be chained right after construction.
     */
    public UnWfPluginExtFactory setWriteOffParamManager(WriteOffParamManager writeOffParamManager) {
        this.writeOffParamManager = writeOffParamManager;
        return this;
    }

    /**
     * 获取核销类别可用的 kdtx 反核销插件，默认插件在扩展插件之前
     *
     * @param typeConfigId 核销类别id
     */
    public List<IKdtxUnWfPlugin> kdtxBackWfPlugin(Long typeConfigId) {
        // The cache key is the type id written as a decimal string.
        String wfTypeId = typeConfigId.toString();
        PluginProxy<IKdtxUnWfPlugin> pluginProxy = getPluginProxy("SCMC_UNWRITEOFF_KDTX", wfTypeId);
        if (null == pluginProxy) {
            // Unlike the other points, this proxy is created without a default plugin, and only
            // its extension plugins are added below.
            pluginProxy = PluginProxy.create(IKdtxUnWfPlugin.class, "SCMC_UNWRITEOFF_KDTX");
            cachePluginProxy("SCMC_UNWRITEOFF_KDTX", wfTypeId, pluginProxy);
        }
        // The five built-in plugins come first and the extension plugins are appended after them,
        // which fixes the order of the returned list.
        List<IKdtxUnWfPlugin> plugins = CommonUtils.getPlugins(new IKdtxUnWfPlugin[]{new ReWriteBackBillByPlugin(),
                new ReMdcOminWriteBackBillByPlugin(), new ReMdcOmCmpWriteBackBillByPlugin(), new ReRevcfRedWriteBackBillByPlugin(),
                new SctmUnWriteBackBillByPlugin()});
        plugins.addAll(pluginProxy.getPlugins());
        List<IKdtxUnWfPlugin> pluginList = new ArrayList<>(plugins.size());
        for (IKdtxUnWfPlugin plugin : plugins) {
            // A plugin is kept only if it is not switched off and lists this type id; for example,
            // a built-in plugin whose type ids omit the id is dropped.
            if (isBreakPlugin(typeConfigId, plugin, "kdtxBackWfPlugin")){
                continue;
            }
            if (!CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeConfigId)) {
                continue;
            }
            pluginList.add(plugin);
        }
        return pluginList;
    }

    /**
     * 反核销结束后回写插件
     *
     * @param DBRouteKey 数据库路由
     * @param records    核销记录
     * @param typeId     核销类别id
     */
    public void endWriteBack(String DBRouteKey, List<DynamicObject> records, Long typeId) {
        String wfTypeId = typeId.toString();
        PluginProxy<IUnWfEndWriteBackPlugin> pluginProxy = getPluginProxy("SCMC_UNWRITEOFF_END_BACK", wfTypeId);
        if (null == pluginProxy) {
            // On a cache miss, a DefaultUnWfPlugin bound to this type id becomes the proxy's
            // default plugin.
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeId);
            pluginProxy = PluginProxy.create(defaultUnWfPlugin, IUnWfEndWriteBackPlugin.class, "SCMC_UNWRITEOFF_END_BACK");
            cachePluginProxy("SCMC_UNWRITEOFF_END_BACK", wfTypeId, pluginProxy);
        }

        // The callback returns null because no result is collected; each eligible plugin just gets
        // endWriteBack with the route key and records.
        pluginProxy.callAfter(plugin -> {
            IUnWfEndWriteBackPlugin p = (IUnWfEndWriteBackPlugin) plugin;
            if (!CommonUtils.isContain(p.getWriteOffTypeIds(), typeId)){
                return null;
            }
            if (!isBreakPlugin(typeId, p, "endWriteBack")){
                p.endWriteBack(DBRouteKey, records);
            }
            return null;
        });
    }

    /**
     * 删除自动生成单据
     *
     * @param billType 生成单类型
     * @param idList   生成单id
     * @param typeId   核销类别id
     */
    public void autoBillDelete(String billType, List<Long> idList, Long typeId) {
        // No cache is used here: each call builds a fresh proxy around a new DefaultUnWfPlugin.
        DefaultUnWfPlugin unWfPlugin = new DefaultUnWfPlugin(typeId);
        PluginProxy<IUnWriteOffPlugin> pluginProxy = PluginProxy.create(unWfPlugin,IUnWriteOffPlugin.class,"SCMC_UNWRITEOFF_COMMON");
        pluginProxy.callAfter(plugin -> {
            IUnWriteOffPlugin p = (IUnWriteOffPlugin) plugin;
            if (!CommonUtils.isContain(p.getWriteOffTypeIds(), typeId)){
                return null;
            }
            if (!isBreakPlugin(typeId, p, "autoBillDelete")) {
                p.autoBillDelete(billType, idList);
            }
            return null;
        });
    }

    /**
     * 核销记录删除前
     *
     * @param records 核销记录
     * @param typeId  核销类别id
     * @param isCa    是否是总账调用
     */
    public void beforeWfRecordDelete(List<DynamicObject> records, Long typeId, Boolean isCa) {
        String wfTypeId = typeId.toString();
        PluginProxy<IUnWriteOffPlugin> pluginProxy = getPluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId);
        if (null == pluginProxy) {
            // isCa reaches the default plugin only when the proxy is first built; later calls for
            // the same type id reuse that proxy whatever isCa they pass.
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeId, isCa);
            pluginProxy = PluginProxy.create(defaultUnWfPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
            cachePluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId, pluginProxy);
        }

        pluginProxy.callAfter(plugin -> {
            IUnWriteOffPlugin p = (IUnWriteOffPlugin) plugin;
            if (!CommonUtils.isContain(p.getWriteOffTypeIds(), typeId)){
                return null;
            }
            if (!isBreakPlugin(typeId, p, "beforeWfRecordDelete")){
                p.beforeWfRecordDelete(records);
            }
            return null;
        });
    }

    /**
     * 反核销前
     *
     * @param records    核销记录
     * @param typeConfig 核销类别配置
     */
    public void beforeBackWriteOff(DynamicObject records, WriteOffTypeConfig typeConfig) {
        // The cache key here is the string form of the config object, not typeId.toString() as in
        // beforeWfRecordDelete, so both methods share a cached proxy only when those strings
        // match.
        String wfTypeId = typeConfig.toString();
        PluginProxy<IUnWriteOffPlugin> pluginProxy = getPluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId);
        if (null == pluginProxy) {
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeConfig.getId());
            pluginProxy = PluginProxy.create(defaultUnWfPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
            cachePluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId, pluginProxy);
        }

        pluginProxy.callAfter(plugin -> {
            IUnWriteOffPlugin p = (IUnWriteOffPlugin) plugin;
            if (!CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())){
                return null;
            }
            if (!isBreakPlugin(typeConfig.getId(), p, "beforeBackWriteOff")) {
                p.beforeBackWriteOff(records);
            }
            return null;
        });
    }

    /**
     * 构建反核销回写 SQL，按插件结果合并
     *
     * @param records    核销记录
     * @param typeConfig 核销类别配置
     */
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records,
                                                                 WriteOffTypeConfig typeConfig) {
        String wfTypeId = typeConfig.toString();
        PluginProxy<IUnWriteOffPlugin> pluginProxy = getPluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId);
        if (null == pluginProxy) {
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeConfig.getId());
            pluginProxy = PluginProxy.create(defaultUnWfPlugin, IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_COMMON");
            cachePluginProxy("SCMC_UNWRITEOFF_COMMON", wfTypeId, pluginProxy);
        }

        // Every eligible plugin's result is merged into this map by CommonUtils.buildSqlMap; null
        // results are skipped, and an empty map is returned if no plugin contributes.
        Map<String, Map<String, List<Object[]>>> map = new HashMap<>(16);
        pluginProxy.callAfter(plugin -> {
            IUnWriteOffPlugin p = (IUnWriteOffPlugin) plugin;
            if (!CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())){
                return null;
            }
            if (!isBreakPlugin(typeConfig.getId(), p, "buildBackSql")){
                Map<String, Map<String, List<Object[]>>> sqlMap = p.buildBackSql(records);
                if (sqlMap != null) {
                    CommonUtils.buildSqlMap(map, sqlMap);
                }
            }
            return null;
        });
        return map;
    }

    /**
     * Returns true whenever it returns normally: the first plugin that rejects the record throws
     * KDBizException with the unWriteOffFail message, and plugins after it are not called.
     */
    public boolean check(DynamicObject record, WriteOffTypeConfig typeConfig, boolean isCa) {
        String wfTypeId = typeConfig.getId().toString();
        PluginProxy<IUnWriteOffCheckPlugin> pluginProxy = getPluginProxy("SCMC_UNWRITEOFF_CHECK", wfTypeId);
        if (null == pluginProxy) {
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeConfig.getId(), isCa);
            pluginProxy = PluginProxy.create(defaultUnWfPlugin, IUnWriteOffCheckPlugin.class, "SCMC_UNWRITEOFF_CHECK");
            cachePluginProxy("SCMC_UNWRITEOFF_CHECK", wfTypeId, pluginProxy);
        }

        pluginProxy.callAfter(plugin -> {
            IUnWriteOffCheckPlugin p = (IUnWriteOffCheckPlugin) plugin;
            if (!CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())){
                return null;
            }
            if (!isBreakPlugin(typeConfig.getId(), p, "check")){
                if (!p.check(record)) {
                    throw new KDBizException(EngineLang.unWriteOffFail());
                }
            }
            return null;
        });
        return true;
    }

    /**
     * Each plugin gets the whole record list; any value its check returns is not used here, so a
     * plugin must throw to reject.
     */
    public void batchCheck(List<DynamicObject> wfRecordList, WriteOffTypeConfig typeConfig, boolean isCa) {
        String wfTypeId = typeConfig.getId().toString();
        PluginProxy<IUnWriteOffCheckPlugin> pluginProxy = getPluginProxy("SCMC_UNWRITEOFF_CHECK", wfTypeId);
        if (null == pluginProxy) {
            DefaultUnWfPlugin defaultUnWfPlugin = new DefaultUnWfPlugin(typeConfig.getId(), isCa);
            pluginProxy = PluginProxy.create(defaultUnWfPlugin, IUnWriteOffCheckPlugin.class, "SCMC_UNWRITEOFF_CHECK");
            cachePluginProxy("SCMC_UNWRITEOFF_CHECK", wfTypeId, pluginProxy);
        }

        pluginProxy.callAfter(plugin -> {
            IUnWriteOffCheckPlugin p = (IUnWriteOffCheckPlugin) plugin;
            if (!CommonUtils.isContain(p.getWriteOffTypeIds(), typeConfig.getId())){
                return null;
            }
            // The method name "check" is also used for the switch-off lookup in check above, so
            // one setting covers both the single and the batch check.
            if (!isBreakPlugin(typeConfig.getId(), p, "check")) {
                p.check(wfRecordList);
            }
            return null;
        });
    }

    /**
     * 提取公共方法，获取 pluginProxy
     */
    @SuppressWarnings("unchecked")
    private <T extends IWriteOffBasePlugin> PluginProxy<T> getPluginProxy(String extPointName, String wfTypeId) {
        // The cast is unchecked: callers must ask for the same plugin interface the proxy was
        // created with for that extension point, which holds as long as each point name is used
        // with one interface.
        return (PluginProxy<T>) unWfPluginCache.get(extPointName, wfTypeId);
    }
    /**
     * 提取公共方法，缓存 pluginProxy
     */
    private <T extends IWriteOffBasePlugin> void cachePluginProxy(String extPointName, String wfTypeId,
                                                                  PluginProxy<T> pluginProxy) {
        unWfPluginCache.put(extPointName, wfTypeId, pluginProxy);
    }

    /**
     * A null plugin counts as switched off so callers skip it; otherwise the decision comes from
     * the manager, keyed by type id, the plugin's simple class name (for example
     * ReWriteBackBillByPlugin) and the method name.
     */
    private boolean isBreakPlugin(Long wftypeId, IWriteOffBasePlugin plugin, String methodName) {
        if (null == plugin){
            return true;
        }
        if (null == writeOffParamManager) {
            writeOffParamManager = WriteOffParamManager.create();
        }
        String className = plugin.getClass().getSimpleName();
        boolean isBreakPlugin = writeOffParamManager.isBreakPlugin(wftypeId, className, methodName);
        if (isBreakPlugin) {
            // Logged only when a plugin method is switched off, naming the type id and the
            // class#method pair.
            log.info("熔断核销类别【{}】的反核销插件方法：{}#{}", wftypeId, className, methodName);
        }
        return isBreakPlugin;
    }
}
