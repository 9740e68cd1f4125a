// Stand-in of the Cosmic host: kd.bos.servicehelper.operation.DeleteServiceHelper, deleting rows through the ORM.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	public static int delete(String entity, QFilter[] filters) {
		return kd.bos.stub.Orm.delete(entity, kd.bos.stub.Orm.queryPrimaryKeys(entity, filters, null, -1));
	}

	public static void delete(IDataEntityType type, Object[] pks) {
		kd.bos.stub.Orm.delete(type.getName(), java.util.Arrays.asList(pks));
	}
}
