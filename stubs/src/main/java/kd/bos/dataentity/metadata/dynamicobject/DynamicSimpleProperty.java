// Stand-in of the Cosmic host: kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty, a field stored in one column.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

	public DynamicSimpleProperty() {
	}

	public DynamicSimpleProperty(String name, Class<?> propertyType) {
		super(name, propertyType);
	}
}
