/*
 * Runs the write-off extension plugins for one write-off type behind the IWriteOffBasePlugin
 * interface, so callers can treat the proxy as a single plugin. addPlugins keeps only the plugins
 * that declare the current type id, split into standard and registered lists. getAllPlugins merges
 * both lists and injects the shared context into each AbstractWriteOffExtPlugin. It then drops
 * plugins circuit-broken for the given method name and caches the result per method name. The type
 * config must be set before addPlugins, and the context before the first getAllPlugins call,
 * because each reads them at that moment.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractWriteOffExtPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * T is the concrete extension point this proxy fans calls out to.
 */
public abstract class AbstractWFPluginProxy<T extends IWriteOffBasePlugin> implements IWriteOffBasePlugin {
	
	protected static final Log log = LogFactory.getLog(AbstractWFPluginProxy.class);

	/**
	 * 标准核销扩展点
	 */
	private List<T> standardPlugins = new ArrayList<>(16);

	/**
	 * 注册核销类型扩展点
	 */
	private List<T> extPlugins = new ArrayList<>(16);
	
	/**
	 * 执行上下文信息
	 */
	private WriteOffExecuteContext execContext;
	
	/**
	 * 核销类型配置
	 */
	private WriteOffTypeConfig wftConfig;
	
	/**
	 * 核销方案
	 */
	private SchemeContextConfig schemeContextConfig;

	/**
	 * 自定义上下文数据
	 */
	private Map<String,Object> custMap = new HashMap<>();
	
	/**
	 * 按方法名缓存的插件
	 */
	private Map<String, List<T>> methodPlugins = new HashMap<>(16);
	
	/**
	 * 核销配置管理，用于判断插件是否熔断
	 */
	private WriteOffParamManager paramManager = null;
	
	public AbstractWFPluginProxy(WriteOffParamManager paramManager) {
		this.paramManager = paramManager;
	}

	/**
	 * 判断代理类是否存在插件
	 * @return true-存在，false-不存在
	 */
	public boolean isOnPlugin() {
		// Uses the list cached under the null key, which is never circuit-filtered, so a plugin
		// broken for some method still counts here.
		List<T> plugins = getAllPlugins();
		return (plugins != null && !plugins.isEmpty());
	}
	
	/**
	 * 汇总所有插件需要的属性
	 */
	@Override
	public Map<String, Set<String>> preparePropKey() {
		Map<String, Set<String>> allKeys = new HashMap<>(16);
		// Same unfiltered list, so property keys are gathered from every plugin applicable to the
		// type.
		List<T> allPlugins = getAllPlugins();
		for (T t : allPlugins) {
			mapMerge(allKeys, t.preparePropKey());
		}
		return allKeys;
	}
	
	private void mapMerge(Map<String, Set<String>> tgtMap, Map<String, Set<String>> map) {
		if (tgtMap == null || map == null || map.isEmpty()) {
			return;
		}
		for (Map.Entry<String, Set<String>> mapEnty : map.entrySet()) {
			// Sets under a key shared by several plugins are unioned into one target set rather
			// than replaced.
			MapUtils.mapGetSetValue(tgtMap, mapEnty.getKey()).addAll(mapEnty.getValue());
		}
	}

	/**
	 * 设置上下文数据
	 */
	public void setCustMap(Map<String, Object> custMap) {
		this.custMap = custMap;
	}

	/**
	 * 设置核销执行上下文
	 * @param execContext
	 */
	public void setExecContext(WriteOffExecuteContext execContext) {
		this.execContext = execContext;
	}

	/**
	 * 设置当前核销类型
	 * @param wft 当前核销类型
	 */
	public void setTypeConfig(WriteOffTypeConfig wft) {
		this.wftConfig = wft;
	}
	
	/**
	 * 设置当前核销方案
	 * @param schemeContextConfig 当前核销方案
	 */
	public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig) {
		this.schemeContextConfig = schemeContextConfig;
		// The scheme is pushed straight to every plugin, so it also reaches plugins already in
		// cached lists; the other setters only take effect when a list is first built.
		List<T> plugins = new ArrayList<>(16);
		plugins.addAll(getStandardPlugins());
		plugins.addAll(getExtPlugins());
		for (T plugin : plugins) {
			if (plugin instanceof AbstractWriteOffExtPlugin) {
				AbstractWriteOffExtPlugin extPlugin = (AbstractWriteOffExtPlugin) plugin;
				extPlugin.setSchemeContextConfig(schemeContextConfig);
			}
		}
	}

	@Override
	public Set<Long> getWriteOffTypeIds() {
		return null;
	}
	
	protected final List<T> getStandardPlugins() {
		return standardPlugins;
	}

	public List<T> getExtPlugins() {
		return extPlugins;
	}
	
	/**
	 * 获取所有插件（全局核销扩展点 + 单据类型核销扩展点）
	 */
	public final List<T> getAllPlugins(){
		return getAllPlugins(null);
	}
	
	/**
	 * 获取所有插件（全局核销扩展点 + 单据类型核销扩展点）
	 * @param methodName --方法名，如果不为空，会对熔断插件进行处理
	 */
	public final List<T> getAllPlugins(String methodName){
		// HashMap accepts the null key used by getAllPlugins(). Later calls return this same list
		// instance, so a caller that changes it changes the cache.
		List<T> plugins = methodPlugins.get(methodName);
		if (plugins == null) {
			plugins = new ArrayList<>(16);
			plugins.addAll(getStandardPlugins());
			plugins.addAll(getExtPlugins());
			for (T t : plugins) {
				// Context injection happens only on a cache miss, once per method name.
				initPlugin(t);
			}
			Long wfTypeId = wfTypeId();
			// Circuit-breaking is skipped when the method name is null or empty, there is no
			// manager, the type id is null, or no break methods are configured.
			if (StringUtils.isNotEmpty(methodName) && paramManager != null
					&& wfTypeId != null && !MapUtils.isEmpty(paramManager.getBreakPluginMethods())) {
				// 如果当前插件有熔断插件，则移除
				Iterator<T> pluginIterator = plugins.iterator();
				while (pluginIterator.hasNext()) {
					T plugin = pluginIterator.next();
					// 能添加进来的插件，是根据插件的writeOffTypeIds属性获取的，这里只判断方法名即可
					String pluginName = plugin.getClass().getSimpleName();
					// Matching uses the simple class name, so classes with the same simple name in
					// different packages are treated alike.
					if (paramManager.isBreakPlugin(wfTypeId, pluginName, methodName)) {
						pluginIterator.remove();
						// With no type config, wfTypeId() is 0L, so the log shows type 0.
						String wfTypeName = null;
						WriteOffTypeConfig typeConfig = getWriteOffTypeConfig();
						if (typeConfig != null) {
							wfTypeName = typeConfig.getName();
						} else {
							wfTypeName = String.valueOf(wfTypeId);
						}
						log.info(String.format("核销类别【%s】插件【%s】方法【%s】进行熔断！", wfTypeName, pluginName, methodName));
					}
				}
			}
			// The list is cached after removal, so the break check runs once per method name for
			// this proxy's lifetime.
			methodPlugins.put(methodName, plugins);
		}
		return plugins;
	}
	
	/**
	 * 获取所有插件（全局核销扩展点 + 单据类型核销扩展点），并打印调用插件日志
	 */
	public final List<T> getAllPluginsWithLog(final String methodName){
		List<T> allPlugins = getAllPlugins(methodName);
		printLog(allPlugins, methodName);
		return allPlugins;
	}
	
	/**
	 * 添加插件，用于处理单据类型核销扩展点和标准核销扩展点
	 * @param standardPlugins
	 * @param pluginProxy
	 */
	public final void addPlugins(List<T> standardPlugins, PluginProxy<T> pluginProxy) {
		// The parameter shadows the field, which is why the add goes through this.standardPlugins.
		for (T t : standardPlugins) {
			if (isPluginAct(t)) {
				this.standardPlugins.add(t);
			}
		}
		List<T> plugins = pluginProxy.getPlugins();
		for (T t : plugins) {
			if (isPluginAct(t)) {
				extPlugins.add(t);
			}
		}
	}

	/**
	 * 获取核销类型
	 */
	protected final WriteOffTypeConfig getWriteOffTypeConfig() {
		return wftConfig;
	}
	
	/**
	 * 获取核销方案
	 */
	protected SchemeContextConfig getSchemeContextConfig() {
		return schemeContextConfig;
	}

	/**
	 * 判断插件是否适用于当前核销类型
	 */
	protected boolean isPluginAct(T p) {
		if (p == null) {
			return false;
		}
		// A plugin is kept only when CommonUtils.isContain reports its declared type ids include
		// the current id; with no type config that id is 0L.
		return CommonUtils.isContain(p.getWriteOffTypeIds(), wfTypeId());
	}
	
	/**
	 * 获取核销类型id，如果没有类型，则返回0
	 */
	protected Long wfTypeId() {
		WriteOffTypeConfig writeOffTypeConfig = getWriteOffTypeConfig();
		if(writeOffTypeConfig != null) {
			return writeOffTypeConfig.getId();
		}
		return 0L;
	}
	
	/**
	 * 对扩展类实例对象进行赋值，该处进行赋值会对所有扩展点实现类生效，其他地方可专注于使用业务逻辑即可。
	 * @param plugin
	 */
	protected void initPlugin(IWriteOffBasePlugin plugin) {
		// Implementations of T that do not extend AbstractWriteOffExtPlugin receive no context at
		// all.
		if (plugin instanceof AbstractWriteOffExtPlugin) {
			AbstractWriteOffExtPlugin extPlugin = (AbstractWriteOffExtPlugin) plugin;
			extPlugin.setCustMap(custMap);		
			extPlugin.setExecuteContext(execContext);
			extPlugin.setWftConfig(wftConfig);
			extPlugin.setSchemeContextConfig(schemeContextConfig);
		}
	}

	/**
	 * 打印被执行的插件日志
	 */
	protected final void printLog(List<? extends IWriteOffBasePlugin> pluginResults, String methodName) {
		// Non-empty lists are logged at info with fully qualified class names, adding the type
		// name and scheme id when they are set; an empty list is logged only at debug.
		if (pluginResults != null && !pluginResults.isEmpty()) {
			List<String> clazzNames = new ArrayList<>(16);
			for (IWriteOffBasePlugin plugin : pluginResults) {
				clazzNames.add(plugin.getClass().getName());
			}
			if (this.wftConfig != null) {
				String wftName = wftConfig.getName();
				if (schemeContextConfig != null) {
					log.info("当前核销类别【" + wftName + "】核销方案【" + schemeContextConfig.getSchemeId() + "】 执行扩展点【" + methodName + "】需要执行以下插件：" + String.valueOf(clazzNames));
				} else {
					log.info("当前核销类别【" + wftName + "】 执行扩展点【" + methodName + "】需要执行以下插件：" + String.valueOf(clazzNames));
				}
			} else {
				log.info("执行扩展点【" + methodName + "】需要执行以下插件：" + String.valueOf(clazzNames));
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("执行扩展点【" + methodName + "】需要无可执行的插件。");
			}
		}
	}

}
