/*
 * Base of the config value objects: it holds one configuration data package and exposes it and its
 * primary key for subclasses to read fields from.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 配置对象基类：包装配置实体（或分录行）的数据包，按字段标识读取配置
 */
public abstract class AbstractObjMappingConfig {

	/**
	 * 配置数据包
	 */
	private DynamicObject obj;

	protected AbstractObjMappingConfig(DynamicObject obj) {
		this.obj = obj;
	}

	public DynamicObject getObj() {
		return obj;
	}

	/**
	 * 配置数据包主键
	 */
	public Object getObjId() {
		// Returned as Object; subclasses such as SchemeConfig cast it to Long.
		return obj.getPkValue();
	}
}
