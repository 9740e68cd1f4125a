// Stand-in of the Cosmic host: kd.bos.dataentity.utils.OrmUtils, copies of rows.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class OrmUtils {

	/** A copy of the row; with onlyDbProperty false every field is copied, with clearPrimaryKey the ids are left out. */
	public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKey) {
		DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
		for (IDataEntityProperty prop : source.getDynamicObjectType().getProperties()) {
			String key = prop.getName();
			Object value = source.get(key);
			if (clearPrimaryKey && key.equals(source.getDynamicObjectType().getPrimaryKeyName())) {
				continue;
			}
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = copy.getDynamicObjectCollection(key);
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKey));
				}
			} else {
				copy.set(key, value);
			}
		}
		return copy;
	}
}
