/*
 * Base for configs that point at a write-off type through a reference field whose key each
 * subclass supplies.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 关联核销类别的配置基类
 */
public abstract class AbstractObjToWFTypeConfig extends AbstractObjMappingConfig {

	protected AbstractObjToWFTypeConfig(DynamicObject obj) {
		super(obj);
	}

	/**
	 * 配置中核销类别字段的标识
	 */
	protected abstract String writeOffTypeKey();

	/**
	 * 关联的核销类别id
	 */
	public Long getWriteOffTypeId() {
		// An empty reference gives null rather than failing; the cast assumes the type's primary
		// key is a Long.
		DynamicObject writeOffType = getObj().getDynamicObject(writeOffTypeKey());
		return writeOffType == null ? null : (Long) writeOffType.getPkValue();
	}
}
