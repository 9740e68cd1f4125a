// Stand-in of the Cosmic host: kd.bos.entity.property.LongProp, a long integer field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {

	public LongProp() {
		setPropertyType(Long.class);
	}

	@Override
	public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
		return 0L;
	}

	private boolean refId;
	private boolean primaryKey;

	/** Whether the field holds the id of a referenced row. */
	public boolean isRefId() {
		return refId;
	}

	public void setRefId(boolean refId) {
		this.refId = refId;
	}

	/** Whether the field is the primary key of its entity. */
	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}
}
