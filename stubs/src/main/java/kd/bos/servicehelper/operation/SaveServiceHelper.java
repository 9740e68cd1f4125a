// Stand-in of the Cosmic host: kd.bos.servicehelper.operation.SaveServiceHelper, storing rows through the ORM.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		return kd.bos.stub.Orm.save(dataEntities);
	}

	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}

	public static void update(DynamicObject dataEntity) {
		save(new DynamicObject[] {dataEntity});
	}
}
