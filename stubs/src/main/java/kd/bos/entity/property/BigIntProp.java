// Stand-in of the Cosmic host: kd.bos.entity.property.BigIntProp, a big integer field.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {

	public BigIntProp() {
		setPropertyType(Long.class);
	}

	@Override
	public Object createDefaultValue(kd.bos.dataentity.entity.DynamicObject owner) {
		return 0L;
	}
}
