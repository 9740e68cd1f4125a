/*
 * Builds and caches per-run plugin proxies for five write-off extension stages: write-off, match,
 * filter, check and end write-back. Each create method looks up a proxy by a string key. On a miss
 * it loads that stage's standard plugin list and extension PluginProxy once per factory, then
 * wires a new proxy with the shared parameter manager, the execution context and the stage's
 * config, caches it and logs which plugins it holds. The write-off, match, filter and check
 * proxies all receive one shared custom map, so a value one of their plugins stores there is
 * visible to the others created by the same factory.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.CheckPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.FilterPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.MatchPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WfEndWriteBackPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

public class PluginFactory {

    private static final Log logger = LogFactory.getLog(PluginFactory.class);

    /**
     * May be null; the constructor and createWriteOffPluginProxy(typeConfig) branch on that, and
     * every proxy is given it as is, null included.
     */
    private WriteOffExecuteContext exeucteContext;
    private WriteOffParamManager paramManager = null;
    /**
     * For each stage, the plugin list and its extension proxy are filled together on that stage's
     * first cache miss, then reused for every later key of the stage.
     */
    private List<IWriteOffPlugin> wofPlugins = null;
    private PluginProxy<IWriteOffPlugin> wofPluginProxy = null;
    /**
     * Proxy caches live as long as this factory, so a repeated call with the same key returns the
     * very same proxy object rather than a new one.
     */
    private Map<String, WriteOffPluginProxy> wofProxyInstance = new HashMap<>(16);
    private List<IMatchPlugin> mtPlugins = null;
    private PluginProxy<IMatchPlugin> mtPluginProxy = null;
    private Map<String, MatchPluginProxy> mtProxyInstance = new HashMap<>(16);
    private List<IFilterPlugin> fPlugins = null;
    private PluginProxy<IFilterPlugin> fPluginProxy = null;
    private Map<String, FilterPluginProxy> fProxyInstance = new HashMap<>(16);
    private List<IWriteOffCheckPlugin> ckPlugins = null;
    private PluginProxy<IWriteOffCheckPlugin> ckPluginProxy = null;
    private Map<String, CheckPluginProxy> ckProxyInstance = new HashMap<>(16);
    private List<IWfEndWriteBackPlugin> wfEPlugins = null;
    private PluginProxy<IWfEndWriteBackPlugin> wfEPluginProxy = null;
    private Map<String, WfEndWriteBackPluginProxy> wfEProxyInstance = new HashMap<>(16);

    /**
     * Custom map passed by reference to every write-off, match, filter and check proxy; the end
     * write-back proxy gets the caller's map instead.
     */
    private Map<String, Object> map = new HashMap<>(16);

    public PluginFactory(WriteOffExecuteContext exeucteContext) {
        this.exeucteContext = exeucteContext;
        // Without a context, a fresh parameter manager is created so every proxy still receives
        // one.
        if (exeucteContext != null) {
            paramManager = exeucteContext.getWfParam();
        } else {
            paramManager = WriteOffParamManager.create();
        }
    }

    public WriteOffPluginProxy createWriteOffPluginProxy(WriteOffTypeConfig typeConfig) {
        String wfMode = null;
        // With no context, wfMode stays null and reaches the plugin loader as null.
        if (exeucteContext != null) {
            wfMode = exeucteContext.getWfMode();
        }
        return createWriteOffPluginProxy(typeConfig, wfMode);
    }

    public WriteOffPluginProxy createWriteOffPluginProxy(WriteOffTypeConfig typeConfig, String wfMode) {
        // The cache key is the type id alone, e.g. id 100 gives "100", so wfMode plays no part in
        // the lookup and a hit returns the proxy built for whatever wfMode came first.
        String key = String.valueOf(typeConfig.getObjId());
        WriteOffPluginProxy proxy = wofProxyInstance.get(key);
        if (proxy == null) {
            // The list is loaded with the wfMode of the first miss only; later misses for other
            // types, even with another wfMode, reuse that list.
            if (wofPlugins == null || wofPluginProxy == null) {
                wofPlugins = DefaultStandardPluginFactory.getWriteOffPlugin(wfMode);
                wofPluginProxy = DefaultStandardPluginFactory.getWriteOffPluginProxy(null);
            }
            proxy = new WriteOffPluginProxy(paramManager);
            proxy.setCustMap(map);
            proxy.setExecContext(exeucteContext);
            proxy.setTypeConfig(typeConfig);
            proxy.addPlugins(wofPlugins, wofPluginProxy);
            wofProxyInstance.put(key, proxy);
            // Logged only when a proxy is created, naming the type's "name" field and the plugins
            // the proxy ended up with.
            logger.info(String.format("核销扩展插件IWriteOffPlugin加载：核销类别【%s】，适用插件%s", typeConfig.getObj().get("name"), proxy.getAllPlugins()));
        }
        return proxy;
    }

    public MatchPluginProxy createMatchPluginProxy(WriteOffTypeConfig typeConfig, MatchRuleConfig matchRuleConfig) {
        // The key joins both ids, e.g. type 100 and rule 200 give "100@@200", so each match rule
        // under a type gets its own proxy while sharing the loaded plugin list.
        String key = typeConfig.getObjId() + "@@" + matchRuleConfig.getObjId();
        MatchPluginProxy proxy = mtProxyInstance.get(key);
        if (proxy == null) {
            if (mtPlugins == null || mtPluginProxy == null) {
                mtPlugins = DefaultStandardPluginFactory.getMatchPlugin();
                mtPluginProxy = DefaultStandardPluginFactory.getMatchPluginProxy(null);
            }
            proxy = new MatchPluginProxy(paramManager);
            proxy.setCustMap(map);
            proxy.setExecContext(exeucteContext);
            proxy.setTypeConfig(typeConfig);
            proxy.setMatchRuleConfig(matchRuleConfig);
            proxy.addPlugins(mtPlugins, mtPluginProxy);
            mtProxyInstance.put(key, proxy);
            logger.info(String.format("核销扩展插件IMatchPlugin加载：核销类别【%s】，匹配规则【%s】，适用插件%s", typeConfig.getObj().get("name"), matchRuleConfig.getObj().get("name"), proxy.getAllPlugins()));
        }

        return proxy;
    }

    public FilterPluginProxy createFilterPluginProxy(WriteOffTypeConfig typeConfig) {
        // Keyed by type id only, like the write-off proxies, so one filter proxy serves a type for
        // the factory's lifetime.
        String key = String.valueOf(typeConfig.getObjId());
        FilterPluginProxy proxy = fProxyInstance.get(key);
        if (proxy == null) {
            if (fPlugins == null || fPluginProxy == null) {
                fPlugins = DefaultStandardPluginFactory.getFilterPlugin();
                fPluginProxy = DefaultStandardPluginFactory.getFilterPluginProxy(null);
            }
            proxy = new FilterPluginProxy(paramManager);
            proxy.setCustMap(map);
            proxy.setExecContext(exeucteContext);
            proxy.setTypeConfig(typeConfig);
            proxy.addPlugins(fPlugins, fPluginProxy);
            fProxyInstance.put(key, proxy);
            logger.info(String.format("核销扩展插件IFilterPlugin加载：核销类别【%s】，适用插件%s", typeConfig.getObj().get("name"), proxy.getAllPlugins()));
        }
        return proxy;
    }

    public CheckPluginProxy createCheckPluignProxy(WriteOffTypeConfig typeConfig) {
        // Keyed by type id only; the check plugin list is loaded on the first miss and shared by
        // every type.
        String key = String.valueOf(typeConfig.getObjId());
        CheckPluginProxy proxy = ckProxyInstance.get(key);
        if (proxy == null) {
            if (ckPlugins == null || ckPluginProxy == null) {
                ckPlugins = DefaultStandardPluginFactory.getWriteOffCheckPlugin();
                ckPluginProxy = DefaultStandardPluginFactory.getWriteOffCheckPluginProxy(null);
            }
            proxy = new CheckPluginProxy(paramManager);
            proxy.setCustMap(map);
            proxy.setExecContext(exeucteContext);
            proxy.setTypeConfig(typeConfig);
            proxy.addPlugins(ckPlugins, ckPluginProxy);
            ckProxyInstance.put(key, proxy);
            logger.info(String.format("核销扩展插件IWriteOffCheckPlugin加载：核销类别【%s】，适用插件%s", typeConfig.getObj().get("name"), proxy.getAllPlugins()));
        }
        return proxy;
    }

    public WfEndWriteBackPluginProxy createWfEndWriteBackPluginProxy(Long wfTypeId, Map<String, Object> wfExtParams) {
        // String.valueOf on a null Long yields "null", so all calls with a null id share one cache
        // entry.
        String key = String.valueOf(wfTypeId);
        WfEndWriteBackPluginProxy proxy = wfEProxyInstance.get(key);
        if (proxy == null) {
            if (wfEPlugins == null || wfEPluginProxy == null) {
                wfEPlugins = DefaultStandardPluginFactory.getWfEndWriteBackPlugin();
                wfEPluginProxy = DefaultStandardPluginFactory.getWfEndWriteBackPluginProxy(null);
            }
            proxy = new WfEndWriteBackPluginProxy(paramManager);
            // Unlike the other stages, the caller's wfExtParams becomes the custom map; on a later
            // cache hit for the same id, a newly passed map is ignored and the first one stays.
            proxy.setCustMap(wfExtParams);
            proxy.setExecContext(exeucteContext);
            proxy.setWfTypeId(wfTypeId);
            proxy.addPlugins(wfEPlugins, wfEPluginProxy);
            wfEProxyInstance.put(key, proxy);
            // Logs the raw type id, since no type config is available in this method.
            logger.info(String.format("核销扩展插件IWfEndWriteBackPlugin加载：核销类别【%s】，适用插件%s", wfTypeId, proxy.getAllPlugins()));
        }
        return proxy;
    }

}
