/*
 * Holds, for one write-off execution, the configuration objects loaded for it: write-off types,
 * schemes, match rules, workflow links, group settings, write-back settings and entry mappings,
 * each in its own map. Loaders call the add methods and engine code then reads by id. Types,
 * schemes, match rules and mappings are keyed by their own ids, while workflow, group and
 * write-back configs are keyed by write-off type id, so a second config for the same type replaces
 * the first. Missing types and mappings throw at once; missing schemes and match rules also mark
 * the type's log in the execution context with error type "E".
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordGroupConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteBackConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 *         核销相关配置 manager
 */
public class WriteOffConfigManager {

	/**
	 * 存放核销类型配置信息
	 */
	private Map<Long, WriteOffTypeConfig> writeOffTypeConfigMap = new HashMap<>(16);

	/**
	 * 存放方案信息
	 */
	private Map<Long, SchemeConfig> schemeConfigMap = new HashMap<>(16);

	/**
	 * 存放匹配规则信息
	 */
	private Map<Long, MatchRuleConfig> matchRuleConfigMap = new HashMap<>(16);

	/**
	 * 存放工作流及核销类型关系信息
	 */
	private Map<Long, WorkflowSchemeConfig> wflowSchemeConfigMap = new HashMap<>(16);

	/**
	 * 存放核销类型及分组字段对应关系信息
	 */
	private Map<Long, RecordGroupConfig> recordGroupConfigMap = new HashMap<>(16);

	/**
	 * 存放回写配置信息
	 */
	private Map<Long, WriteBackConfig> writeBackConfigMap = new HashMap<>(16);

	/**
	 * 存放分录映射信息
	 */
	private Map<Long, RecordMappingConfig> recordMappingConfigMap = new HashMap<>(16);

	/**
	 * Supplies the per-type log entries that scheme and match-rule lookups flag before they throw.
	 */
	private WriteOffExecuteContext wfExecuteContext;

	public WriteOffConfigManager(WriteOffExecuteContext wfExecuteContext) {
		this.wfExecuteContext = wfExecuteContext;
	}

	/**
	 * 根据id获取类型
	 * 
	 *
	 * @param wfTypeId
	 * @return
	 */
	public WriteOffTypeConfig getWfTypeConfigById(Long wfTypeId) {
		// A null id also finds nothing here and throws the same validation error.
		WriteOffTypeConfig writeOffTypeConfig = writeOffTypeConfigMap.get(wfTypeId);
		if (writeOffTypeConfig == null) {
			throw new KDBizException(EngineLang.wfTypeValidateFail());
		}
		return writeOffTypeConfig;
	}

	/**
	 * 添加配置类型
	 * 
	 *
	 * @param wftypeConfig
	 */
	public void addWriteOffTypeConfig(WriteOffTypeConfig wftypeConfig) {
		writeOffTypeConfigMap.put(wftypeConfig.getId(), wftypeConfig);
	}

	public List<WriteOffTypeConfig> getAllWriteOffTypeConfigs() {
		return new ArrayList<>(writeOffTypeConfigMap.values());
	}

	/**
	 * 添加匹配规则
	 * 
	 *
	 * @param config
	 */
	public void addMatchRuleConfig(MatchRuleConfig config) {
		if (config != null) {
			// The object id must be a Long, since it is cast before use as the key; any other type
			// throws ClassCastException.
			matchRuleConfigMap.put((Long) config.getObjId(), config);
		}
	}

	/**
	 * 读取匹配规则
	 * 
	 *
	 * @param matchRuleId MatchRuleId
	 * @param typeId
	 * @return
	 */
	public MatchRuleConfig getMatchRuleConfigById(Long matchRuleId, Long typeId) {
		MatchRuleConfig config = matchRuleConfigMap.get(matchRuleId);
		if (config == null) {
			// 校验匹配规则相关信息，设置报错类型，进行提示（有可能已经被禁用，或者被删除）
			WriteOffNLogInfo logInfo = wfExecuteContext.getWriteOffLogByTypeId(typeId);
			logInfo.setErrorType("E");
			DynamicObject matchRuleObj = BusinessDataServiceHelper.loadSingle(matchRuleId,
					"msmod_matchrule");
			if (matchRuleObj != null) {
				throw new KDBizException(EngineLang.matchValidateFailBan(matchRuleObj.getString("number")));
			} else {
				throw new KDBizException(EngineLang.matchValidateFailDelete(matchRuleId));
			}
		}
		return config;
	}

	/**
	 * 根据方案id获取匹配规则
	 * 
	 *
	 * @param schemeId 方案id
	 * @param typeId
	 * @return
	 */
	public MatchRuleConfig getMatchRuleConfigBySchemeId(Long schemeId, Long typeId) {
		SchemeConfig schemeConfig = this.getSchemeConfigById(schemeId, typeId);
		// 启用了不限制条件，则不用获取匹配规则信息
		if (schemeConfig.isNoCondition()) {
			return null;
		}

		MatchRuleConfig config = this.getMatchRuleConfigById(schemeConfig.getMatchRuleId(), typeId);
		return config;
	}

	/**
	 * 添加方案信息
	 * 
	 * 
	 * @param config 方案配置信息
	 */
	public void addSchemeContextConfig(SchemeConfig config) {
		if (config != null) {
			schemeConfigMap.put(config.getId(), config);
		}
	}

	/**
	 * 根据id获取方案
	 * 
	 * 
	 * @param schemeId 方案id
	 * @param typeId
	 * @return
	 */
	public SchemeConfig getSchemeConfigById(Long schemeId, Long typeId) {
		SchemeConfig schemeConfig = schemeConfigMap.get(schemeId);
		if (schemeConfig == null) {
			// 校验方案相关信息，设置报错类型，进行提示（有可能方案已经被禁用，或者被删除）
			WriteOffNLogInfo logInfo = wfExecuteContext.getWriteOffLogByTypeId(typeId);
			logInfo.setErrorType("E");
			DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId,
					"msmod_scheme");
			if (schemeObj != null) {
				throw new KDBizException(EngineLang.schemeValidateFailBan(schemeObj.getString("number")));
			} else {
				throw new KDBizException(EngineLang.schemeValidateFailDelete(schemeId));
			}
		}
		return schemeConfig;
	}

	/**
	 * 根据id读取分录映射
	 * 
	 * 
	 * @param mappingId
	 * @return
	 */
	public RecordMappingConfig getMappingConfigById(long mappingId) {
		// The primitive mappingId is boxed to Long for the lookup, matching the keys added from
		// getObjId.
		RecordMappingConfig recordMappingConfig = recordMappingConfigMap.get(mappingId);
		if (recordMappingConfig == null) {
			throw new KDBizException(EngineLang.recordMappingValidateFail());
		}
		return recordMappingConfig;
	}

	/**
	 * Returns the map's live values view, unlike the list copies returned by the other getAll
	 * methods.
	 */
	public Collection<RecordMappingConfig> getAllConfig() {
		return recordMappingConfigMap.values();
	}

	public List<SchemeConfig> getAllSchemeConfigs() {
		return new ArrayList<>(schemeConfigMap.values());
	}

	/**
	 * Returns the internal map itself, so changes made by the caller affect this manager.
	 */
	public Map<Long, RecordGroupConfig> getRecordGroupConfigMap() {
		return recordGroupConfigMap;
	}

	/**
	 * Keys of this map are write-off type ids, as set in addRecordGroupConfig.
	 */
	public RecordGroupConfig getRecordGroupConfigById(Long matchGroupId) {
		return recordGroupConfigMap.get(matchGroupId);
	}

	/**
	 * Returns null when absent instead of throwing; keys are write-off type ids.
	 */
	public WriteBackConfig getWriteBackConfigById(Long backConfId) {
		WriteBackConfig writeBackConfig = writeBackConfigMap.get(backConfId);
		return writeBackConfig;
	}

	/**
	 * 添加分录映射配置
	 * 
	 * 
	 * @param rmConfig
	 */
	public void addRecordMappingConfig(RecordMappingConfig rmConfig) {
		if (rmConfig != null) {
			recordMappingConfigMap.put((Long) rmConfig.getObjId(), rmConfig);
		}
	}

	/**
	 * 添加工作流与核销类型关系信息
	 * 
	 * @param schemeConfig
	 */
	public void addWorkflowSchemeConfig(WorkflowSchemeConfig schemeConfig) {
		if (schemeConfig != null) {
			// One workflow config per write-off type; a later add for the same type replaces the
			// earlier one.
			wflowSchemeConfigMap.put(schemeConfig.getWriteOffTypeId(), schemeConfig);
		}
	}

	/**
	 * 根据核销类型获取工作流
	 * 
	 * @param wrtieOffTypeId
	 * @return
	 */
	public WorkflowSchemeConfig getWorkflowSchemeByWriteOffTypeId(Long wrtieOffTypeId) {
		return wflowSchemeConfigMap.get(wrtieOffTypeId);
	}

	public List<WorkflowSchemeConfig> getAllWorkflowScheme() {
		return new ArrayList<>(wflowSchemeConfigMap.values());
	}

	/**
	 * 添加核销类型与业务分组的关系
	 * 
	 * @param groupConfig
	 */
	public void addRecordGroupConfig(RecordGroupConfig groupConfig) {
		if (groupConfig != null) {
			recordGroupConfigMap.put(groupConfig.getWriteOffTypeId(), groupConfig);
		}
	}

	/**
	 * 添加回写配置信息
	 * 
	 * @param writeBackConfig
	 */
	public void addWriteBackConfg(WriteBackConfig writeBackConfig) {
		if (writeBackConfig != null) {
			writeBackConfigMap.put(writeBackConfig.getWriteOffTypeId(), writeBackConfig);
		}
	}
}
