// Stand-in of the Cosmic host: kd.bos.entity.property.FieldProp, a field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

	public FieldProp() {
	}

	public FieldProp(String name, Class<?> propertyType) {
		super(name, propertyType);
	}
}
