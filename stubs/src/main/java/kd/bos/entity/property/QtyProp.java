// Stand-in of the Cosmic host: kd.bos.entity.property.QtyProp, a quantity field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class QtyProp extends DecimalProp {

	public QtyProp() {
		setPropertyType(BigDecimal.class);
	}

	@Override
	public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
		return BigDecimal.ZERO;
	}
}
