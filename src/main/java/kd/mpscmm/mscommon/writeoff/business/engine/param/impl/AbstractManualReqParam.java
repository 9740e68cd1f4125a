/*
 * Common request data for page-driven write-off: the type id, the chosen scheme map, the date and
 * extra params. A manual scheme context is built once in the constructor. Each subclass passes a
 * mode code, which decides what kind of manual run that context describes.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextManualConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.param.IWriteOffReqParam;

/**
 * description: 手工核销请求参数抽象类，核销页面选择核销类别、核销方案及核销方式后发起核销
 */
public abstract class AbstractManualReqParam implements IWriteOffReqParam {

	/**
	 * 核销类别id
	 */
	private final Long wfTypeId;

	/**
	 * 页面所选方案及核销方式：sub_wf_scheme、seq、sub_unilateral、sub_rbpriority、sub_equalsfirst、sub_onlyequals、sub_whole、sub_lastwhole
	 */
	private final Map<String, Object> schemaMap;

	/**
	 * 核销日期
	 */
	private final Date wfDate;

	/**
	 * 页面扩展参数，核销时放入核销类别的扩展参数
	 */
	private final Map<String, Object> params;

	/**
	 * 方案上下文
	 */
	private final SchemeContextManualConfig schemeContextConfig;

	/**
	 * @param wfMode 核销模式：2 人工核销，3 人工自动核销
	 */
	protected AbstractManualReqParam(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate, Map<String, Object> params,
			String wfMode) {
		this.wfTypeId = wfTypeId;
		// Null maps are replaced by empty ones, so the getters never return null for schemaMap or
		// params.
		this.schemaMap = schemaMap == null ? new HashMap<>(8) : schemaMap;
		this.wfDate = wfDate;
		this.params = params == null ? new HashMap<>(8) : params;
		// Built from the normalized map, so a null schemaMap still reaches build as an empty map;
		// wfDate is passed through as given.
		this.schemeContextConfig = SchemeContextManualConfig.build(this.schemaMap, wfDate, wfMode);
	}

	public Long getWfTypeId() {
		return wfTypeId;
	}

	public Map<String, Object> getSchemaMap() {
		return schemaMap;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public SchemeContextManualConfig getSchemeContextConfig() {
		return schemeContextConfig;
	}
}
