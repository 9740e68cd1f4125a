/*
 * Runs the write-off matching hooks of every registered IMatchPlugin that is active for the
 * current match rule, and turns their results into the engine's own types. The match rule config
 * must be set before any hook runs, because the activity check reads its id. botpTrackRelation
 * takes only the last plugin's answer, while matchCondition and getMatchFilters collect results
 * from all plugins in order. batchSetGroupMatchFilter gives every plugin the same list of
 * per-group argument objects, then attaches the match info that plugins wrote into them to the
 * groups they came from.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.QWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.ExtMatchInfo;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class MatchPluginProxy extends AbstractWFPluginProxy<IMatchPlugin> {


	public static final Log log = LogFactory.getLog(MatchPluginProxy.class);

	public MatchPluginProxy(WriteOffParamManager paramManager) {
		super(paramManager);
	}

	/**
	 * 匹配规则
	 */
	private MatchRuleConfig matchRuleConfig = null;

	/**
	 * Must be called before any hook, since isPluginAct dereferences this config to read the rule
	 * id.
	 */
	public void setMatchRuleConfig(MatchRuleConfig matchRuleConfig) {
		this.matchRuleConfig = matchRuleConfig;
	}
	
	@Override
	protected boolean isPluginAct(IMatchPlugin p) {
		// A plugin is active only if the base check passes and its rule id list contains this
		// rule's object id, which is cast to Long.
		return super.isPluginAct(p) && CommonUtils.isContain(p.getMachRuleIds(), (Long) matchRuleConfig.getObjId()); 
	}

	public String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj) {
		// With several plugins, only the last one in the returned list decides; with none the
		// result is "trackNone".
		List<IMatchPlugin> allPlugins = getAllPlugins("botpTrackRelation");
		if(allPlugins.isEmpty()) {
			return "trackNone";
		}
		// 获取最后一个注册的插件
		IMatchPlugin lastPlugin = allPlugins.get(allPlugins.size()-1);
		String botpTrackRelation = lastPlugin.botpTrackRelation(srcConfigObj, tgtConfigObj);
		return botpTrackRelation;
	}

	public List<MatchPluginResult> matchCondition(final  WriteOffObject writeOffObject) {
		// Converts the engine object into SDK arguments so that plugins only see the SDK type.
		return matchCondition(WfPluginExtFactory.writeObjectChangeArgs(writeOffObject));
	}
	
	private List<MatchPluginResult> matchCondition(final WriteOffObjectArgs writeOffObject) {
		List<IMatchPlugin> allPlugins = getAllPlugins("matchCondition");
		if(allPlugins.isEmpty()) {
			return Collections.emptyList();
		}
		List<MatchPluginResult> list = new ArrayList<>(4);
		// Results are joined in plugin order, and a plugin returning null adds nothing.
		for (IMatchPlugin plugin : allPlugins) {
			List<MatchPluginResult> matchCondition = plugin.matchCondition(writeOffObject);
			if (matchCondition != null) {
				list.addAll(matchCondition);
			}
		}
		return list;
	}

	/**
	 * 获取插件所有过滤条件
	 * @param perValue 上个匹配entity条件值
	 * @param curEntity 当前匹配entity
	 * @param findEntity 查询匹配的entity
	 * @return 插件返回的过滤条件
	 */
	public List<IWFFilter> getMatchFilters(Object perValue, String curEntity, String findEntity) {
		List<IMatchPlugin> plugins = getAllPlugins("getMatchFilter");
		if (plugins.isEmpty()) {
			return Collections.emptyList();
		}
		List<IWFFilter> filters = new ArrayList<>();
		for (IMatchPlugin p : plugins) {
			QFilter qf = p.getMatchFilter(perValue,curEntity, findEntity);
			if (qf != null) {
				// Each non-null QFilter is wrapped and labelled with the plugin class and the
				// filter text, so a match condition can be traced back to the plugin that added
				// it.
				QWFFilter createQFilter = FilterFactory.createQFilter(qf);
				createQFilter.setInfo(new WriteOffMatchConditionInfo(NounLang.extFilter(p.getClass()),
						null, String.valueOf(qf)));
				filters.add(createQFilter);
			}
		}
		return filters;
	}
	
	/**
	 * 批量设置组间匹配条件
	 * @param srcAlias 查询生成条件对应的实体编码
	 * @param groups 可匹配组
	 */
	public void batchSetGroupMatchFilter(final String srcAlias, final List<WriteOffMatchGroup> groups) {
		List<IMatchPlugin> plugins = getAllPluginsWithLog("batchSetMatchFilter");
		if(plugins.isEmpty()) {
			return;
		}
		Map<Integer, WriteOffMatchGroup> keyToGroup = new HashMap<>(groups.size());
		List<WriteOffGroupArgs> groupArgs = new ArrayList<>(groups.size());
		// The loop index becomes each group's unique key, so groups [A, B] get keys 0 and 1, and
		// args with key 1 map back to B.
		int i = 0;
		for (WriteOffMatchGroup writeOffMatchGroup : groups) {
			List<WriteOffObject> writeOffObjects = writeOffMatchGroup.getWriteOffObjects();
			List<WriteOffObjectBase> bases = new ArrayList<>(writeOffObjects.size());
			for (WriteOffObject writeOffObject : writeOffObjects) {
				bases.add(writeOffObject.getWriteOffObjectBase());
			}
			WriteOffGroupArgs args = new WriteOffGroupArgs(i, bases, writeOffMatchGroup.getMatchKeys());
			groupArgs.add(args);
			keyToGroup.put(i, writeOffMatchGroup);
			++i;
		}
		// Compares by identity, not equals. groupArgs is shared by all plugins, so a later
		// plugin's pass still sees infos that an earlier plugin left there. This set keeps each
		// instance from being initialised or added twice, and ties it to the first plugin that
		// produced it.
		Set<ExtMatchInfo> handledInfos = Collections.newSetFromMap(new IdentityHashMap<>());
		try(TraceSpan trace = Tracer.create("WriteOffPlugin-IMatchPlugin-batchSetGroupMatchFilter", "batchSetGroupMatchFilter")){
			for (IMatchPlugin plugin : plugins) {
				// The plugin fills each args object's ext match infos in place, and the loop below
				// reads them straight after.
				plugin.batchSetMatchFilter(srcAlias, groupArgs);
				for (WriteOffGroupArgs args : groupArgs) {
					Map<String, ExtMatchInfo> filters = args.getExtMatchInfos();
					if (filters != null && !filters.isEmpty()) {
						WriteOffMatchGroup writeOffMatchGroup = keyToGroup.get(args.getUniquekey());
						for (Map.Entry<String, ExtMatchInfo> entrySet : filters.entrySet()) {
							ExtMatchInfo extMatchInfo = entrySet.getValue();
							if (!handledInfos.add(extMatchInfo)) {
								continue;
							}
							// The info is initialised with the plugin that produced it before it
							// is added to the group under its map key.
							extMatchInfo.initMatchFilter(plugin);
							writeOffMatchGroup.addExtMatchInfo(entrySet.getKey(), extMatchInfo);
						}
					}
				}
			}
		}
	}

}
