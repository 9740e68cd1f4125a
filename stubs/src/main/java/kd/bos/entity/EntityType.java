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

	/** The field of this type by its key (a plain key: "entry.field" is not a key and finds nothing). */
	public IDataEntityProperty findProperty(String key) {
		if (key == null) {
			return null;
		}
		return getProperties().get(key);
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
