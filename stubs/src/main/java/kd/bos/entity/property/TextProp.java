// Stand-in of the Cosmic host: kd.bos.entity.property.TextProp, a text field.
package kd.bos.entity.property;

public class TextProp extends FieldProp {

	public TextProp() {
		setPropertyType(String.class);
	}

	@Override
	public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
		return "";
	}

	/** A text field holds no null: clearing it leaves an empty text. */
	@Override
	public Object convert(kd.bos.dataentity.entity.DynamicObject owner, Object value) {
		return value == null ? "" : value;
	}
}
