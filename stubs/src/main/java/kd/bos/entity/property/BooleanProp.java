// Stand-in of the Cosmic host: kd.bos.entity.property.BooleanProp, a check box field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

	public BooleanProp() {
		setPropertyType(Boolean.class);
	}

	/** A check box is unchecked unless its metadata gives another default. */
	@Override
	public Object getDefValue() {
		Object defValue = super.getDefValue();
		return defValue == null ? Boolean.FALSE : defValue;
	}

	/** A check box holds a Boolean; a text such as "true" or "1" (as a query's row gives it by getString) is read as one. */
	@Override
	public Object convert(kd.bos.dataentity.entity.DynamicObject owner, Object value) {
		if (value instanceof String) {
			String text = ((String) value).trim();
			return "true".equalsIgnoreCase(text) || "1".equals(text);
		}
		return value;
	}

	@Override
	public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
		return Boolean.FALSE;
	}
}
