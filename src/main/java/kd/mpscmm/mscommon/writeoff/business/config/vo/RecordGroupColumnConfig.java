/*
 * Holds one grouping column: the record entry field, its display name, and the source bill field
 * that maps to it.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

/**
 * 核销记录分组字段：核销记录分录字段及其在核销单据上对应的源单字段
 */
public class RecordGroupColumnConfig {

	/**
	 * 核销记录分录字段标识
	 */
	private String recordFieldName;

	/**
	 * 核销记录分录字段名称
	 */
	private String name;

	/**
	 * 字段映射中对应的源单字段
	 */
	private String srcField;

	/**
	 * Created only within this package, with the source field left null until setSrcField is
	 * called.
	 */
	RecordGroupColumnConfig(String recordFieldName, String name) {
		this.recordFieldName = recordFieldName;
		this.name = name;
	}

	public String getRecordFieldName() {
		return recordFieldName;
	}

	public String getName() {
		return name;
	}

	public String getSrcField() {
		return srcField;
	}

	/**
	 * Package-private so only the grouping config can bind the source field.
	 */
	void setSrcField(String srcField) {
		this.srcField = srcField;
	}
}
