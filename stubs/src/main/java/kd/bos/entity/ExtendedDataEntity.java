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

	/** Values the runtime adds to the row, such as a conversion's "ConvertSource" (the source rows of a target row). */
	private final java.util.Map<String, Object> values = new java.util.HashMap<>();

	public void putValue(String key, Object value) {
		values.put(key, value);
	}

	public Object getValue(String key) {
		return values.containsKey(key) ? values.get(key) : dataEntity.get(key);
	}

	public void setValue(String key, Object value) {
		dataEntity.set(key, value);
	}
}
