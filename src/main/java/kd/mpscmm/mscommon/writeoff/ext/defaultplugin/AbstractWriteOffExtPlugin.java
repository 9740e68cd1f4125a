/*
 * Base class that holds the context a write-off extension plugin works in: the execution context,
 * the current category config, the current scheme config and a free-form custom map. Callers
 * inject these through the setters before invoking the plugin, and subclasses read them through
 * the getters. Nothing here sets defaults, so each value stays null until it is injected. The
 * custom map reference is kept as passed, not copied, so entries a plugin adds are visible to
 * whoever supplied the map.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 核销扩展插件基类：插件代理（AbstractWFPluginProxy）与分布式事务核销服务（KdtxWriteOffService）在调用插件前，
 * 将核销执行上下文、当前核销类别、核销方案及自定义上下文数据交给继承本类的插件，插件中可直接取用。
 */
public abstract class AbstractWriteOffExtPlugin {

	/**
	 * 核销执行上下文
	 */
	private WriteOffExecuteContext executeContext;

	/**
	 * 当前核销类别
	 */
	private WriteOffTypeConfig wftConfig;

	/**
	 * 当前核销方案
	 */
	private SchemeContextConfig schemeContextConfig;

	/**
	 * 自定义上下文数据
	 */
	private Map<String, Object> custMap;

	public WriteOffExecuteContext getExecuteContext() {
		return executeContext;
	}

	public void setExecuteContext(WriteOffExecuteContext executeContext) {
		this.executeContext = executeContext;
	}

	public WriteOffTypeConfig getWftConfig() {
		return wftConfig;
	}

	public void setWftConfig(WriteOffTypeConfig wftConfig) {
		this.wftConfig = wftConfig;
	}

	public SchemeContextConfig getSchemeContextConfig() {
		return schemeContextConfig;
	}

	public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig) {
		this.schemeContextConfig = schemeContextConfig;
	}

	public Map<String, Object> getCustMap() {
		return custMap;
	}

	public void setCustMap(Map<String, Object> custMap) {
		this.custMap = custMap;
	}
}
