/*
 * Builds the record grouping config from a comma-separated field list, resolving each field's
 * display name from the write-off record entity of the referenced write-off type. A second step,
 * bindRecordSrcFiedConfigs, must be called with the config manager to fill each column's source
 * field from the record field mapping. Until then every column's source field is null.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;

/**
 * 核销记录分组配置（核销分录分组字段 msmod_recordfieldgroup）：按核单单据的指定字段拆分核销记录
 */
public class RecordGroupConfig extends AbstractObjToWFTypeConfig {

	/**
	 * 分组字段
	 */
	private List<RecordGroupColumnConfig> recordGroupColumnConfigs = new ArrayList<>(4);

	public static RecordGroupConfig build(DynamicObject recordGroupObj) {
		RecordGroupConfig config = new RecordGroupConfig(recordGroupObj);
		config.initRecordGroupColumnConfigs();
		return config;
	}

	private RecordGroupConfig(DynamicObject obj) {
		super(obj);
	}

	private void initRecordGroupColumnConfigs() {
		// Without grouping fields the column list stays empty and later binding has nothing to do.
		String groupFields = getObj().getString("groupfield");
		if (StringUtils.isEmpty(groupFields)) {
			return;
		}
		// The record entity is reached through the write-off type, which must therefore be set
		// whenever grouping fields exist.
		DynamicObject recordBill = getObj().getDynamicObject("wftype").getDynamicObject("writeoffrecordbill");
		MainEntityType recordType = EntityMetadataCache.getDataEntityType(recordBill.getString("number"));
		// Empty pieces, e.g. from "a,,b" or a trailing comma, are skipped; names are not trimmed.
		for (String groupField : groupFields.split(",")) {
			if (StringUtils.isEmpty(groupField)) {
				continue;
			}
			IDataEntityProperty property = recordType.findProperty(groupField);
			// Falls back to the field key when the record entity has no such property or the
			// property has no display name.
			String name = property == null || property.getDisplayName() == null ? groupField
					: property.getDisplayName().getLocaleValue();
			recordGroupColumnConfigs.add(new RecordGroupColumnConfig(groupField, name));
		}
	}

	/**
	 * 核单单据的核销单据标识（单据别名主键）
	 */
	public String getGroupBillType() {
		DynamicObject billAlias = getObj().getDynamicObject("billtype");
		return billAlias == null ? null : String.valueOf(billAlias.getPkValue());
	}

	public List<RecordGroupColumnConfig> getRecordGroupColumnConfigs() {
		return recordGroupColumnConfigs;
	}

	/**
	 * 按核单单据的核销记录字段映射，绑定分组字段对应的源单字段
	 * @param configManager 配置管理器
	 * @param typeId 核销类别id
	 */
	public void bindRecordSrcFiedConfigs(WriteOffConfigManager configManager, Long typeId) {
		// The grouped bill's config is looked up inside the given write-off type, so typeId and
		// the grouped bill must match.
		WriteOffBillConfig billConfig = configManager.getWfTypeConfigById(typeId).getBillConf(getGroupBillType());
		// Without a bill config or mapping id, all source fields stay null.
		if (billConfig == null || billConfig.getWfMappingId() == null) {
			return;
		}
		RecordMappingConfig mappingConfig = configManager.getMappingConfigById(billConfig.getWfMappingId());
		for (RecordGroupColumnConfig groupColumn : recordGroupColumnConfigs) {
			// Only entry-level mappings are searched, and the first mapping whose simple target
			// column equals the grouping field wins.
			for (RecordColumnConfig columnConfig : mappingConfig.getRecordEntryColumnConfigs()) {
				if (groupColumn.getRecordFieldName().equals(columnConfig.getSimpleTargetColumn())) {
					groupColumn.setSrcField(columnConfig.getSourceColumn());
					break;
				}
			}
		}
	}

	@Override
	protected String writeOffTypeKey() {
		return "wftype";
	}
}
