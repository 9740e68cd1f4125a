// Stand-in of the Cosmic host: kd.bos.dataentity.serialization.DynamicObjectSerializationBinder, binds a row's JSON to its type.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {

	private final DynamicObjectType type;
	private boolean onlyDbProperty = true;

	public DynamicObjectSerializationBinder(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getType() {
		return type;
	}

	/** Only the stored fields; every field of the stand-in's types is stored, so both ways write the same. */
	public void setOnlyDbProperty(boolean onlyDbProperty) {
		this.onlyDbProperty = onlyDbProperty;
	}
}
