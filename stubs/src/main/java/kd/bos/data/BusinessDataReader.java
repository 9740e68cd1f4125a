// Stand-in of the Cosmic host: kd.bos.data.BusinessDataReader, the low-level reader of entity rows, on the stand-in's ORM.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {

	/** The rows of the type with these primary keys; the stand-in always brings the referenced base data. */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
		return kd.bos.stub.Orm.load(type.getName(), pks).toArray(new DynamicObject[0]);
	}

	/** Sets the referenced rows of the base data fields of the rows from their ids. */
	public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
		kd.bos.stub.Orm.loadReferences(dataEntities);
	}
}
