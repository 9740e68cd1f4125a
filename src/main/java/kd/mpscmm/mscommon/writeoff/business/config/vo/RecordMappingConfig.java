/*
 * Turns a bill field mapping into column configs, binding each column's source property from the
 * source bill entity and, when a target entity is set, its target property. The columns can then
 * be split by whether their target field is on the record header or entry.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 核销记录字段映射配置（单据字段映射 sbs_billfieldmapping：核销单据 -> 核销记录）
 */
public class RecordMappingConfig extends AbstractObjMappingConfig {

	/**
	 * 字段映射
	 */
	private List<RecordColumnConfig> recordColumnConfigs = new ArrayList<>(16);

	public static RecordMappingConfig build(DynamicObject mappingObj) {
		RecordMappingConfig config = new RecordMappingConfig(mappingObj);
		config.initRecordColumnConfigs();
		return config;
	}

	private RecordMappingConfig(DynamicObject obj) {
		super(obj);
	}

	private void initRecordColumnConfigs() {
		String srcEntity = getSrcEntity();
		// Source metadata is loaded once and shared by all columns.
		MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(srcEntity);
		DynamicObject targetObj = getObj().getDynamicObject("targetobj");
		// Without a target entity no target properties are bound, and each column's target
		// property stays unset.
		MainEntityType tgtEntityType = targetObj == null ? null
				: EntityMetadataCache.getDataEntityType(targetObj.getString("number"));

		DynamicObjectCollection colsMap = getObj().getDynamicObjectCollection("colsmap");
		for (DynamicObject colMap : colsMap) {
			RecordColumnConfig columnConfig = RecordColumnConfig.build(colMap);
			columnConfig.setSrcBillType(srcEntity);
			// findProperty runs only for columns with a simple source column.
			if (columnConfig.getSimpleSourceColumn() != null) {
				columnConfig.setSrcProp(srcEntityType.findProperty(columnConfig.getSimpleSourceColumn()));
			}
			if (tgtEntityType != null && columnConfig.getSimpleTargetColumn() != null) {
				columnConfig.setTgtProp(tgtEntityType.findProperty(columnConfig.getSimpleTargetColumn()));
			}
			this.recordColumnConfigs.add(columnConfig);
		}
	}

	/**
	 * 源单（核销单据）标识
	 */
	public String getSrcEntity() {
		return getObj().getDynamicObject("sourcebill").getString("number");
	}

	public List<RecordColumnConfig> getRecordColumnConfigs() {
		return recordColumnConfigs;
	}

	/**
	 * 映射到核销记录表头的字段
	 */
	public List<RecordColumnConfig> getRecordHeadColumnConfigs() {
		// A new filtered list is built on each call; the order of the mapping rows is kept.
		return recordColumnConfigs.stream().filter(RecordColumnConfig::tgtFieldIsHead).collect(Collectors.toList());
	}

	/**
	 * 映射到核销记录分录的字段
	 */
	public List<RecordColumnConfig> getRecordEntryColumnConfigs() {
		// Also rebuilt per call; the grouping config iterates this list once per grouping column.
		return recordColumnConfigs.stream().filter(RecordColumnConfig::tgtFieldIsEntry).collect(Collectors.toList());
	}
}
