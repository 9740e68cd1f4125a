/*
 * One write-back rule: a wrapper over a formula row whose source column, record column,
 * expression, assign type and write-back type are read straight from the row. Bill type, alias,
 * plugin name and the resolved property are package-private setters that WriteBackConfig fills
 * after build. The constants are the codes stored in the row's assign-type and write-back-method
 * fields.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

/**
 * 反写条件 - 源列对反写规则核销单据的字段映射
 */
public class WriteBackRuleConfig extends AbstractObjMappingConfig {
	
	/**
	 * Compared with getAssignType; it is the only assign type code defined here.
	 */
	public final static String ASSIGN_TYPE_COLUMN = "0";
	
	// 累加
	public final static String WRITE_BACK_TYPE_ADD = "0";
	// 累减
	public final static String WRITE_BACK_TYPE_SUB = "1";
	// 覆盖
	public final static String WRITE_BACK_TYPE_COVER = "2";
	
	/**
	 * 反写规则标识
	 */
	private String sourceBillAlias;
	
	/**
	 * 反写规则核销单据编码
	 */
	private String sourceBillType;
	
	private String pluginName;

	private IDataEntityProperty wbBillProperty;

	private String wbBillTableName;

	/**
	 * Stays false until setWbBillProperty finds a header-level property.
	 */
	private boolean isHeadProp = false;

	public WriteBackRuleConfig(DynamicObject obj) {
		super(obj);
	}

	public static WriteBackRuleConfig build(DynamicObject reWtFormul) {
		WriteBackRuleConfig config = new WriteBackRuleConfig(reWtFormul);

		return config;
	}
	
	

	/**
	 * Derives the table alias and header flag from the property's owning type. A MainEntityType
	 * parent marks a header field; any other parent leaves the flag false. Until this runs,
	 * getWbBillTableName and getWbBillProperty return null.
	 */
	void setWbBillProperty(IDataEntityProperty wbBillProperty) {
		IDataEntityType parent = wbBillProperty.getParent();

		if (parent instanceof MainEntityType) {
			isHeadProp = true;
		}

		this.wbBillTableName = parent.getAlias();
		this.wbBillProperty = wbBillProperty;
	}

	/**
	 * Returns the alias key, the same value WriteBackConfig uses to group rules.
	 */
	@Deprecated
	public String getSourceBillTypeKey() {
		return sourceBillAlias;
	}

	void setSourceBillAlias(String sourceBillTypeKey) {
		this.sourceBillAlias = sourceBillTypeKey;
	}

	/**
	 * 获取源列
	 */
	public String getSourceColumn() {

		// May be a dotted path such as "billentry.qty"; WriteBackConfig resolves only its last
		// segment.
		return getObj().getString("rewtfieldnum");
	}
	
	/**
	 * 获取赋值方式，目前只有列 
	 * 0列
	 */
	public String getAssignType() {
		return getObj().getString("selectval");
	}
	
	/**
	 * 记录列
	 */
	public String getRecordColumn() {
		return getObj().getString("wffieldnum");
	}
	
	/**
	 * 公式表达式 
	 */
	public String getExpression() {
		return getObj().getString("calformudesc_tag");
	}
	
	/**
	 * 反写方式
	 */
	public String getWriteBackType() {
		// Holds one of the WRITE_BACK_TYPE codes: "0" adds, "1" subtracts, "2" overwrites.
		return getObj().getString("rewtmethod");
	}

	public String getPluginName() {
		return pluginName;
	}

	void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public String getSourceBillType() {
		return sourceBillType;
	}

	void setSourceBillType(String sourceBillType) {
		this.sourceBillType = sourceBillType;
	}

	public IDataEntityProperty getWbBillProperty() {
		return wbBillProperty;
	}

	public String getWbBillTableName() {
		return wbBillTableName;
	}

	public boolean isWbBillHeadProp() {
		return isHeadProp;
	}
	
	
}
