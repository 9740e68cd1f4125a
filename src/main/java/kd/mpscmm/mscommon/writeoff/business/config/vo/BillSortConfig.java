/*
 * Wraps one sort entry of a write-off scheme, giving the bill it applies to, the field to sort by
 * and the direction.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销方案单据排序配置：核销对象在队列中按单据字段排序
 */
public class BillSortConfig extends AbstractObjMappingConfig {

	/**
	 * 降序
	 */
	private static final String SORT_DESC = "desc";

	public static BillSortConfig build(DynamicObject sortEntry) {
		return new BillSortConfig(sortEntry);
	}

	private BillSortConfig(DynamicObject obj) {
		super(obj);
	}

	/**
	 * 排序单据的核销单据标识（单据别名主键）
	 */
	public String getSortBillTypeKey() {
		DynamicObject billAlias = getObj().getDynamicObject("sortbilltype");
		// The alias primary key is turned into a string so it can be compared with bill type keys,
		// as SchemeConfig does.
		return billAlias == null ? null : String.valueOf(billAlias.getPkValue());
	}

	/**
	 * 排序单据的实体标识
	 */
	public String getSortBillEntity() {
		DynamicObject billAlias = getObj().getDynamicObject("sortbilltype");
		// When an alias is set, its wfbill reference is dereferenced directly to get the entity
		// number.
		return billAlias == null ? null : billAlias.getDynamicObject("wfbill").getString("number");
	}

	/**
	 * 排序字段标识
	 */
	public String getFieldNo() {
		return getObj().getString("sortfieldkey");
	}

	/**
	 * 是否升序
	 */
	public boolean isAsc() {
		// Any value other than "desc", including null or empty, means ascending.
		return !SORT_DESC.equals(getObj().getString("sorttype"));
	}
}
