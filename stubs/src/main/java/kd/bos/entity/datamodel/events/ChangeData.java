// Stand-in of the Cosmic host: kd.bos.entity.datamodel.events.ChangeData, one changed value: its row, old and new value.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {

	private final int rowIndex;
	private final int parentRowIndex;
	private final DynamicObject dataEntity;
	private final Object oldValue;
	private final Object newValue;

	public ChangeData(int rowIndex, int parentRowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
		this.rowIndex = rowIndex;
		this.parentRowIndex = parentRowIndex;
		this.dataEntity = dataEntity;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getParentRowIndex() {
		return parentRowIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
