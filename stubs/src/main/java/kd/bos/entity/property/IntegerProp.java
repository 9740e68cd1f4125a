// Stand-in of the Cosmic host: kd.bos.entity.property.IntegerProp, an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {

	public IntegerProp() {
		setPropertyType(Integer.class);
	}

	@Override
	public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
		return 0;
	}
}
