// Stand-in of the Cosmic host: kd.bos.entity.EntityType, the type of an entity or of one of its entries.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import java.util.LinkedHashMap;
import java.util.Map;

public class EntityType extends DynamicObjectType {

	public EntityType() {
	}

	public EntityType(String name) {
		super(name);
	}

	/** The field of this type by key, or, with "entry.field", of one of its entries. */
	public IDataEntityProperty findProperty(String key) {
		if (key == null) {
			return null;
		}
		IDataEntityProperty prop = getProperties().get(key);
		if (prop != null) {
			return prop;
		}
		int dot = key.indexOf('.');
		if (dot > 0) {
			IDataEntityProperty entry = getProperties().get(key.substring(0, dot));
			if (entry instanceof kd.bos.entity.property.EntryProp) {
				return ((kd.bos.entity.property.EntryProp) entry).getItemType().findProperty(key.substring(dot + 1));
			}
		}
		return null;
	}


	/** The fields of this type (its entries excluded), by key. */
	public Map<String, IDataEntityProperty> getFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty prop : getProperties()) {
			if (!(prop instanceof kd.bos.entity.property.EntryProp)) {
				fields.put(prop.getName(), prop);
			}
		}
		return fields;
	}
}
