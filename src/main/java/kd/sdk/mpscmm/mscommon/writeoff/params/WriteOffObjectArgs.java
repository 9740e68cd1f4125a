/*
 * Wraps a single write-off object and exposes it along with its type config and bill config, both
 * read from the object on every call.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销对象属性、获取类
 */
public class WriteOffObjectArgs{
	private WriteOffObjectBase writeOffObjectBase;

	public WriteOffObjectArgs(WriteOffObjectBase writeOffObjectBase) {
		this.writeOffObjectBase = writeOffObjectBase;
	}

	public WriteOffObjectBase getWriteOffObjectBase() {
		return writeOffObjectBase;
	}

	public DynamicObject getTypeConfig() {
		return this.writeOffObjectBase.getWfTypeEntity();
	}

	public DynamicObject getWriteOffBillConfig() {
		return this.writeOffObjectBase.getWfBillEntity();
	}
}
