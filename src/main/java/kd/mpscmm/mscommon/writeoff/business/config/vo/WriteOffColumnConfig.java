/*
 * Wraps one write-off field row of a write-off type's bill entry and builds, when created, the
 * WFFieldInfo that says how the field's value is obtained: by formula, by plugin or by field key.
 * Later calls such as getWriteOffFieldKey and mainFieldCalClass delegate to that info.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;

/**
 * 核销字段配置（核销类别单据分录下的被核销字段 wffieldsubentry）
 */
public class WriteOffColumnConfig extends AbstractObjMappingConfig {

	/**
	 * 取值方式：单据字段
	 */
	private static final String VALUE_METHOD_FIELD = "A";

	/**
	 * 取值方式：单据行公式
	 */
	private static final String VALUE_METHOD_FORMULA = "B";

	/**
	 * 取值方式：插件
	 */
	private static final String VALUE_METHOD_PLUGIN = "C";

	/**
	 * 核销字段取值信息
	 */
	private WFFieldInfo wfFieldInfo;

	public static WriteOffColumnConfig build(DynamicObject writeOffColumnObj) {
		WriteOffColumnConfig config = new WriteOffColumnConfig(writeOffColumnObj);
		config.initWfFieldInfo();
		return config;
	}

	private WriteOffColumnConfig(DynamicObject obj) {
		super(obj);
	}

	private void initWfFieldInfo() {
		// 核销类别单据分录
		DynamicObject wfBillEntry = (DynamicObject) getObj().getParent();
		String billEntityType = wfBillEntry.getDynamicObject("writeoffbilltype").getString("number");
		String valueMethod = getValueMethod();
		// Any value method other than formula or plugin, including null, falls back to reading a
		// bill field key.
		if (VALUE_METHOD_FORMULA.equals(valueMethod)) {
			this.wfFieldInfo = WFFieldInfo.buildFormula(billEntityType, getObj(), getObj().getString("calformuladesc_tag"));
		} else if (VALUE_METHOD_PLUGIN.equals(valueMethod)) {
			this.wfFieldInfo = WFFieldInfo.buildPlugin(billEntityType, getObj().getString("wffieldplugin"),
					(Long) wfBillEntry.getPkValue());
		} else {
			this.wfFieldInfo = WFFieldInfo.buildFieldKey(billEntityType, getObj().getString("writeofffieldkey"));
		}
		// The info's id is set to this field row's primary key after it is built.
		this.wfFieldInfo.setId((Long) getObjId());
	}

	public WFFieldInfo getWfFieldInfo() {
		return wfFieldInfo;
	}

	/**
	 * 核销字段的取值类
	 */
	public IWriteOffMainFieldCalPlugin mainFieldCalClass() {
		return wfFieldInfo.getMainFieldCalClass();
	}

	/**
	 * 核销字段标识（公式取数为公式表达式，插件取数为插件类名）
	 */
	public String getWriteOffFieldKey() {
		return wfFieldInfo.getWriteOffFieldKey();
	}

	/**
	 * 取值方式：A 单据字段，B 单据行公式，C 插件
	 */
	public String getValueMethod() {
		return getObj().getString("valuemethod");
	}

	/**
	 * 计算规则：是否反向核销
	 */
	public Boolean getCalculationRule() {
		return getObj().getBoolean("calculationrule");
	}

	/**
	 * 是否为单据字段取值
	 */
	public boolean isWfBillField() {
		return wfFieldInfo.isWfBillField();
	}

	/**
	 * 是否为核销主字段
	 */
	public boolean isWriteOffCalcField() {
		return getObj().getBoolean("writeoffcalcfield");
	}
}
