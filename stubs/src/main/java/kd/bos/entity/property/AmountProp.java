// Stand-in of the Cosmic host: kd.bos.entity.property.AmountProp, an amount field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class AmountProp extends DecimalProp {

	public AmountProp() {
		setPropertyType(BigDecimal.class);
	}

	@Override
	public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
		return BigDecimal.ZERO;
	}
}
