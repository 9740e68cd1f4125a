// Stand-in of the Cosmic host: kd.bos.servicehelper.operation.DeleteServiceHelper, deleting rows through the ORM.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	public static int delete(String entity, QFilter[] filters) {
		throw new UnsupportedOperationException("DeleteServiceHelper.delete");
	}

	public static void delete(IDataEntityType type, Object[] pks) {
		throw new UnsupportedOperationException("DeleteServiceHelper.delete");
	}
}
