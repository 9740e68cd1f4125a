// Stand-in of the Cosmic host: kd.bos.entity.property.EntryProp, an entry field: a collection of rows of the entry's type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

	private EntryType itemType;

	public EntryProp() {
	}

	public EntryProp(String name, EntryType itemType) {
		super(name, DynamicObjectCollection.class);
		this.itemType = itemType;
	}

	@Override
	public void setParent(kd.bos.dataentity.metadata.IDataEntityType parent) {
		super.setParent(parent);
		itemType.setParent(parent);
	}

	public EntryType getItemType() {
		return itemType;
	}

	public EntryType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	@Override
	public Object createDefaultValue(DynamicObject owner) {
		return new DynamicObjectCollection(itemType, owner);
	}

	@Override
	public Object convert(DynamicObject owner, Object value) {
		if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() != owner) {
			DynamicObjectCollection rows = new DynamicObjectCollection(itemType, owner);
			rows.addAll((DynamicObjectCollection) value);
			return rows;
		}
		return value;
	}
}
