// Stand-in of the Cosmic host: kd.bos.entity.property.BooleanProp, a check box field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

	public BooleanProp() {
		setPropertyType(Boolean.class);
	}

	@Override
	public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
		return Boolean.FALSE;
	}
}
