// Stand-in of the Cosmic host: kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection, the value of a multi-select base data field: one row per chosen item, the item under "fbasedataid".
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

	private static final long serialVersionUID = 1L;

	public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
		super(type, parent);
	}
}
