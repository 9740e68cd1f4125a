// Stand-in of the Cosmic host: kd.bos.dataentity.serialization.DcJsonSerializer, a row to JSON text and back by its bound type; base data as their ids.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.entity.DynamicObject;

public class DcJsonSerializer {

	private final DynamicObjectSerializationBinder binder;
	private boolean isLocaleValueFull;
	private boolean serializeComplexProperty = true;

	public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
		this.binder = binder;
	}

	/** Multi-language texts with every language; the stand-in has one. */
	public void setIsLocaleValueFull(boolean isLocaleValueFull) {
		this.isLocaleValueFull = isLocaleValueFull;
	}

	/** Whole referenced rows; without, only their ids, which is how the stand-in always writes them. */
	public void setSerializeComplexProperty(boolean serializeComplexProperty) {
		this.serializeComplexProperty = serializeComplexProperty;
	}

	public String serializeToString(Object dataEntity, Object option) {
		return DataEntitySerializer.serializerToString((DynamicObject) dataEntity, new DataEntitySerializerOption());
	}

	/** The row read from the text; its base data hold only their ids until the references are loaded. */
	public Object deserializeFromString(String text, Object option) {
		return DataEntitySerializer.deSerializerFromString(text, binder.getType());
	}
}
