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
}
