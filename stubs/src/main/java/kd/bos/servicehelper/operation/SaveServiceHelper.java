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
		if (!(dataEntity.getDataEntityType() instanceof kd.bos.entity.MainEntityType)) {
			// 分录行：只更新这一行
			kd.bos.stub.Orm.updateRow(dataEntity);
			return;
		}
		save(new DynamicObject[] {dataEntity});
	}
}
