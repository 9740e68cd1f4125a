// Stand-in of the Cosmic host: kd.bos.entity.datamodel.IRefrencedataProvider, only what the write-off module calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {

	void fillReferenceData(Object[] dataEntities, IDataEntityType dataEntityType);
}
