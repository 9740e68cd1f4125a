// Stand-in of the Cosmic host: kd.bos.servicehelper.operation.OperationServiceHelper, runs an operation of an entity.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

	public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
			OperateOption option) {
		return kd.bos.stub.Operations.execute(operationKey, entityNumber, dataEntities, option);
	}

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
			OperateOption option) {
		return executeOperate(operationKey, entityNumber,
				kd.bos.stub.Orm.load(entityNumber, pkIds).toArray(new DynamicObject[0]), option);
	}
}
