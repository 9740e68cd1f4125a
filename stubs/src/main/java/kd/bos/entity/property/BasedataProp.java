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
}
