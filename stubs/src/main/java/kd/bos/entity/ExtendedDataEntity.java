// Stand-in of the Cosmic host: kd.bos.entity.ExtendedDataEntity, a bill an operation works on, as its validators see it.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

	private final DynamicObject dataEntity;
	private final int dataEntityIndex;

	public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
		this.dataEntity = dataEntity;
		this.dataEntityIndex = dataEntityIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public Object getBillPkId() {
		return dataEntity.getPkValue();
	}

	public Object getValue(String key) {
		return dataEntity.get(key);
	}

	public void setValue(String key, Object value) {
		dataEntity.set(key, value);
	}
}
