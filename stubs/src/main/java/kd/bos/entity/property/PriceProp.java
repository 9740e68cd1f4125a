// Stand-in of the Cosmic host: kd.bos.entity.property.PriceProp, a price field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class PriceProp extends DecimalProp {

	public PriceProp() {
		setPropertyType(BigDecimal.class);
	}

	@Override
	public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
		return BigDecimal.ZERO;
	}
}
