// Stand-in of the Cosmic host: kd.bos.entity.property.BasedataProp, a base data field: it holds the referenced row, its id under <key>_id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends FieldProp {

	private String baseEntityId;

	public BasedataProp() {
		setPropertyType(DynamicObject.class);
	}

	/** The number of the referenced entity. */
	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/** A row keeps its id under <key>_id; an id given for the field brings the row it refers to. */
	@Override
	public Object convert(DynamicObject owner, Object value) {
		if (value instanceof DynamicObject) {
			owner.set(getName() + "_id", ((DynamicObject) value).getPkValue());
			return value;
		}
		owner.set(getName() + "_id", value);
		return value == null || baseEntityId == null ? null : kd.bos.stub.Orm.loadReference(baseEntityId, value);
	}

	/** The type of the referenced entity. */
	public kd.bos.entity.MainEntityType getComplexType() {
		return baseEntityId == null ? null : kd.bos.stub.MetadataLoader.getType(baseEntityId);
	}
}
