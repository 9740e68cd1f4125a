/*
 * Immutable request for a write-off triggered by a bill operation. It carries the bill entity, the
 * ids of the bills and the operation key.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;

/**
 * description: 流程核销请求参数，单据执行操作（如提交、审核）时触发核销
 */
public class FlowWriteOffReqParam implements IWriteOffReqParam {

	/**
	 * 请求核销的单据标识
	 */
	private final String reqbillEntity;

	/**
	 * 请求核销的单据id
	 */
	private final List<Object> reqbillIds;

	/**
	 * 触发核销的操作标识
	 */
	private final String operationKey;

	/**
	 * Unlike the manual request types, no argument is replaced when null; the id list is stored as
	 * given.
	 */
	public FlowWriteOffReqParam(String reqbillEntity, List<Object> reqbillIds, String operationKey) {
		this.reqbillEntity = reqbillEntity;
		this.reqbillIds = reqbillIds;
		this.operationKey = operationKey;
	}

	public String getReqbillEntity() {
		return reqbillEntity;
	}

	public List<Object> getReqbillIds() {
		return reqbillIds;
	}

	public String getOperationKey() {
		return operationKey;
	}
}
