// Stand-in of the Cosmic host: kd.bos.entity.property.MulBasedataProp, a multi-select base data field: rows that each hold a chosen item under "fbasedataid".
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MulBasedataProp extends DynamicProperty {

	private final DynamicObjectType itemType;

	/** The field of the given key choosing items of the given entity. */
	public MulBasedataProp(String name, String baseEntityId) {
		super(name, MulBasedataDynamicObjectCollection.class);
		itemType = new DynamicObjectType(name);
		itemType.addProperty(new DynamicSimpleProperty("pkid", Long.class));
		BasedataProp item = new BasedataProp();
		item.setName("fbasedataid");
		item.setAlias("fbasedataid");
		item.setBaseEntityId(baseEntityId);
		itemType.addProperty(item);
		itemType.addProperty(new DynamicSimpleProperty("fbasedataid_id", Object.class));
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	@Override
	public Object createDefaultValue(DynamicObject owner) {
		return new MulBasedataDynamicObjectCollection(itemType, owner);
	}

	/** The chosen items, given as rows, items or their ids, become one row each. */
	@Override
	public Object convert(DynamicObject owner, Object value) {
		if (value instanceof MulBasedataDynamicObjectCollection
				&& ((MulBasedataDynamicObjectCollection) value).getParent() == owner) {
			return value;
		}
		MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(itemType, owner);
		Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value)
				: value instanceof Collection ? (Collection<?>) value : null;
		if (items == null && value != null) {
			throw new IllegalArgumentException("Value of the multi-select base data field " + getName() + ": " + value);
		}
		for (Object item : items == null ? Arrays.asList() : items) {
			if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == itemType) {
				item = ((DynamicObject) item).get("fbasedataid");
			}
			rows.addNew().set("fbasedataid", item);
		}
		return rows;
	}
}
