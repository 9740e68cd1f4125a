/*
 * Manual-auto request that adds per-participant filter conditions to the shared manual request
 * data.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * description: 人工自动核销请求参数，按页面各参与方的过滤条件取数后自动核销
 */
public class ManualAutoWfReqParam extends AbstractManualReqParam {

	/**
	 * 各参与方过滤条件，key：核销类别单据分录id，value：pageFilter、wfTypeFilter、wfTypeCFilter
	 */
	private final Map<String, Map<String, String>> conditionsMap;

	public ManualAutoWfReqParam(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate, Map<String, Object> params,
			Map<String, Map<String, String>> conditionsMap) {
		// 核销模式：人工自动核销
		super(wfTypeId, schemaMap, wfDate, params, "3");
		// A null map becomes an empty one, so callers can read the conditions without a null
		// check.
		this.conditionsMap = conditionsMap == null ? new HashMap<>(8) : conditionsMap;
	}

	public Map<String, Map<String, String>> getConditionsMap() {
		return conditionsMap;
	}
}
