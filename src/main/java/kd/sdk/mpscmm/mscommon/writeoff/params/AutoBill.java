/*
 * Holds one group of generated bills together with the flags and settings for producing or
 * deleting them. The constructor fixes the bills and the delete flag, and the remaining values are
 * filled in later through setters. GeneratorBillWf reads groups of this type and replaces their
 * bill lists.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生单配置
 * 禁用：尽量使用平台提供的接口来生单，过程可能参考wfbase的WFUtils
 */
@Deprecated
public class AutoBill {
	/**
	 * Must be non-null before getAutoBillPk is called, since that method iterates over it
	 * directly.
	 */
	private List<DynamicObject> autoBill;
	/**
	 * These boxed flags stay null until they are set, and needGenerate has no constructor
	 * argument.
	 */
	private Boolean isDelete;
	private Boolean needGenerate;
	private String billTypeKey;
	// 生单规则
	private String filterString;
	// 对应的BOTP RULE
	private String botpRule;
	private String billType;
	private String entryKey;

	public AutoBill(List<DynamicObject> autoBill, Boolean isDelete) {
		this.autoBill = autoBill;
		this.isDelete = isDelete;
	}


	public Boolean getNeedGenerate() {
		return needGenerate;
	}

	public String getBillTypeKey() {
		return billTypeKey;
	}

	public List<DynamicObject> getAutoBill() {
		return autoBill;
	}

	/**
	 * Collects the primary key of each bill in list order. Every key must be a Long, because the
	 * cast fails for any other key type. Two bills give a two-element list.
	 */
	public List<Long> getAutoBillPk() {
		List<Long> list = new ArrayList<>(4);
		for (DynamicObject obj : this.autoBill) {
			list.add((Long)obj.getPkValue());
		}
		return list;
	}


	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public void setBillTypeKey(String billTypeKey) {
		this.billTypeKey = billTypeKey;
	}

	public Boolean getDelete() {
		return isDelete;
	}

	public String getBotpRule() {
		return botpRule;
	}


	public void setBotpRule(String botpRule) {
		this.botpRule = botpRule;
	}

	public String getFilterString() {
		return filterString;
	}

	public void setAutoBill(List<DynamicObject> autoBill) {
		this.autoBill = autoBill;
	}

	public void setFilterString(String filterString) {
		this.filterString = filterString;
	}

	public void setDelete(Boolean delete) {
		isDelete = delete;
	}

	public void setNeedGenerate(Boolean needGenerate) {
		this.needGenerate = needGenerate;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}
}
