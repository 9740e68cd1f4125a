/*
 * Manual request that adds, for each participant, the current write-off amount of each selected
 * object key.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * description: 手工核销请求参数，页面选中各参与方数据及本次核销数后发起核销
 */
public class ManualWriteOffReqParam extends AbstractManualReqParam {

	/**
	 * 各参与方（按核销类别单据顺序）本次核销数，key：核销对象主键，value：本次核销数
	 */
	private final List<Map<Object, BigDecimal>> curMainFieldValueMaps;

	public ManualWriteOffReqParam(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate,
			List<Map<Object, BigDecimal>> curMainFieldValueMaps, Map<String, Object> params) {
		// 核销模式：人工核销
		super(wfTypeId, schemaMap, wfDate, params, "2");
		// A null list becomes an empty one, so callers never need a null check before reading it.
		this.curMainFieldValueMaps = curMainFieldValueMaps == null ? new ArrayList<>(0) : curMainFieldValueMaps;
	}

	public List<Map<Object, BigDecimal>> getCurMainFieldValueMaps() {
		return curMainFieldValueMaps;
	}
}
