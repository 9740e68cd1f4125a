// Stand-in of the Cosmic host: kd.bos.entity.plugin.args.BeginOperationTransactionArgs, the bills of an operation at one of its steps.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {

	private final String operationKey;
	private final DynamicObject[] dataEntities;

	public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
		this.operationKey = operationKey;
		this.dataEntities = dataEntities;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}
