// Stand-in of the Cosmic host: kd.bos.entity.property.ComboProp, a drop-down list field.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {

	public ComboProp() {
		setPropertyType(String.class);
	}

	@Override
	public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
		return "";
	}

	/** The kind of filter control a filter grid shows for the field. */
	public String getFilterControlType() {
		return "enum";
	}
}
