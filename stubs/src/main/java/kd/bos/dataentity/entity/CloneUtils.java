// Stand-in of the Cosmic host: kd.bos.dataentity.entity.CloneUtils, a copy of a data row with its entries (every field counts as stored here).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class CloneUtils {

	private final boolean clearPrimaryKeyValue;

	/** onlyDbProperty: every field of the stand-in's rows is stored, so all are copied either way. */
	public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		this.clearPrimaryKeyValue = clearPrimaryKeyValue;
	}

	/** Copies the row's fields; entry rows are copied too, referenced base data is shared. */
	public Object clone(Object dataEntity) {
		if (!(dataEntity instanceof DynamicObject)) {
			throw new IllegalArgumentException("CloneUtils.clone: not a data row: " + dataEntity);
		}
		return cloneRow((DynamicObject) dataEntity);
	}

	private DynamicObject cloneRow(DynamicObject source) {
		DynamicObject target = new DynamicObject(source.getDynamicObjectType());
		String pkName = source.getDynamicObjectType().getPrimaryKeyName();
		for (IDataEntityProperty prop : source.getDynamicObjectType().getProperties()) {
			String name = prop.getName();
			Object value = source.get(name);
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
				for (DynamicObject row : (DynamicObjectCollection) value) {
					targetRows.add(cloneRow(row));
				}
			} else if (clearPrimaryKeyValue && name.equals(pkName)) {
				continue;
			} else if (value != null) {
				target.set(name, value);
			}
		}
		return target;
	}
}
