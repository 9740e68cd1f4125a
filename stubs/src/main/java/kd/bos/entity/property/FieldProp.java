// Stand-in of the Cosmic host: kd.bos.entity.property.FieldProp, a field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

	private Object defValue;

	public FieldProp() {
	}

	public FieldProp(String name, Class<?> propertyType) {
		super(name, propertyType);
	}

	/** The value a new row gets for the field. */
	public Object getDefValue() {
		return defValue;
	}

	public void setDefValue(Object defValue) {
		this.defValue = defValue;
	}
}
