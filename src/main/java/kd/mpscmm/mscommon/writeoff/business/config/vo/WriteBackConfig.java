/*
 * Builds the write-back configuration from a configuration DynamicObject. Each row of
 * "rewritebillentity" names a write-off bill alias; its formula rows become WriteBackRuleConfig
 * objects. Each rule then receives the header's plugin name, the bill number, the alias key and
 * the metadata property behind its source column. Rules are grouped by alias key, and callers read
 * them either per alias or as one flattened list.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

/**
 * 反写配置
 */
public class WriteBackConfig extends AbstractObjToWFTypeConfig {
	
	private Map<String, List<WriteBackRuleConfig>> backRuleConfigs = new HashMap<>(16);
	
	private WriteBackConfig(DynamicObject obj) {
		super(obj);
	}
	
	/**
	 * The constructor is private, so build is the only way to get a config, and the rule map is
	 * always filled before it is returned.
	 */
	public static WriteBackConfig build(DynamicObject writeBackEntity) {
		WriteBackConfig config = new WriteBackConfig(writeBackEntity);
		
		config.initWriteBackRuleConfigs();
		return config;
	}

	private void initWriteBackRuleConfigs() {
		DynamicObjectCollection entries = getObj().getDynamicObjectCollection("rewritebillentity");
		
		for (DynamicObject entry : entries) {
			// The plugin name comes from the header object, so every rule in every entry gets the
			// same value.
			String pluginName = getObj().getString("rewriteplugin");
			//核销单据标识
			DynamicObject billAlias = entry.getDynamicObject("alias");
			
			// A missing alias aborts the whole build with a KDBizException, so no partly filled
			// config is returned.
			if (billAlias == null) {
				throw new KDBizException(ResManager.loadKDString("反写规则核销单据标识不能为空。", "WriteBackConfigManager_0", "mpscmm-mscommon-writeoff", new Object[0]));
			}
			
			// The alias's primary key, as a string, is the map key and is also stored on each
			// rule.
			String srcBillAlias = String.valueOf(billAlias.getPkValue());
			//核销单据编码
			String billType = billAlias.getDynamicObject("wfbill").getString("number");
			
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
			
			DynamicObjectCollection reWtFormuls = entry.getDynamicObjectCollection("rewtformulentity");
			
			List<WriteBackRuleConfig> WBRConfigs = new ArrayList<>(16);
			
			for (DynamicObject reWtFormul : reWtFormuls) {
				WriteBackRuleConfig writeBackRuleConfig = WriteBackRuleConfig.build(reWtFormul);
				
				writeBackRuleConfig.setPluginName(pluginName);
				writeBackRuleConfig.setSourceBillType(billType);
				writeBackRuleConfig.setSourceBillAlias(srcBillAlias);
				
				// Only the last segment of the source column is resolved on the bill metadata:
				// "billentry.qty" looks up "qty". An unknown field throws instead of leaving the
				// rule without a property.
				String[] columnSegments = writeBackRuleConfig.getSourceColumn().split("\\.");
				String field = columnSegments[columnSegments.length - 1];
				
				IDataEntityProperty property = dataEntityType.findProperty(field);
				
				if (property == null) {
					throw new KDBizException(ResManager.loadKDString("实体:{0}字段:{1}不存在。", "WfManualUtil_0", "mpscmm-mscommon-writeoff",
							new Object[] { dataEntityType.getDisplayName() + " ", field }));
				}
				
				writeBackRuleConfig.setWbBillProperty(property);
				
				WBRConfigs.add(writeBackRuleConfig);
			}
			
			// If two entries share an alias, the later entry's list replaces the earlier one.
			backRuleConfigs.put(srcBillAlias, WBRConfigs);
		}
		
	}

	/**
	 * A new list is built on each call. Rules from different aliases come in HashMap iteration
	 * order, not configuration order.
	 */
	public List<WriteBackRuleConfig> getBackRuleConfigs() {
		List<WriteBackRuleConfig> backRules = new ArrayList<>(16);
		
		for (List<WriteBackRuleConfig> writeBackRuleConfig : backRuleConfigs.values()) {
			backRules.addAll(writeBackRuleConfig);
		}
		
		return backRules;
	}
	
	/**
	 * Returns null for an alias that has no entry.
	 */
	public List<WriteBackRuleConfig> getBackRuleConfigsByAlias(String billAlias) {
		return backRuleConfigs.get(billAlias);
	}

	@Override
	protected String writeOffTypeKey() {
		return "writeofftype";
	}

}
