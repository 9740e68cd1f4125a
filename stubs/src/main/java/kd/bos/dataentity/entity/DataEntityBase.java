// Stand-in of the Cosmic host: kd.bos.dataentity.entity.DataEntityBase, the base of a data row.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {

	public abstract IDataEntityType getDataEntityType();

	public abstract Object getPkValue();
}
