// Stand-in of the Cosmic host: kd.bos.entity.property.DecimalProp, a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

	public DecimalProp() {
		setPropertyType(BigDecimal.class);
	}

	@Override
	public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
		return BigDecimal.ZERO;
	}

	private String controlPropName;

	/** The field that governs the value: the unit of a quantity, the currency of an amount. */
	public String getControlPropName() {
		return controlPropName;
	}

	public void setControlPropName(String controlPropName) {
		this.controlPropName = controlPropName;
	}
}
