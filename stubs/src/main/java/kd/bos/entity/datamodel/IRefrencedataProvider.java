// Stand-in of the Cosmic host: kd.bos.entity.datamodel.IRefrencedataProvider, fills the base data that rows reference.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

	void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
