/*
 * Scheme context for manual write-off, reading the scheme id and boolean options from a map of
 * page values. The write-off date and mode are supplied by the caller.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.Date;
import java.util.Map;

import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 人工核销的方案上下文配置：人工核销页面所选的核销方案及核销方式
 */
public class SchemeContextManualConfig extends SchemeContextConfig {

	/**
	 * 页面方案参数：sub_wf_scheme、seq、sub_unilateral、sub_rbpriority、sub_equalsfirst、sub_onlyequals、sub_whole、sub_lastwhole
	 */
	private Map<String, Object> schemaMap;

	/**
	 * 核销日期
	 */
	private Date writeOffDate;

	/**
	 * 核销模式：2 人工核销，3 人工自动核销
	 */
	private String wfMode;

	/**
	 * @param schemaMap 页面方案参数
	 * @param writeOffDate 核销日期
	 * @param wfMode 核销模式：2 人工核销，3 人工自动核销
	 */
	public static SchemeContextManualConfig build(Map<String, Object> schemaMap, Date writeOffDate, String wfMode) {
		return new SchemeContextManualConfig(schemaMap, writeOffDate, wfMode);
	}

	private SchemeContextManualConfig(Map<String, Object> schemaMap, Date writeOffDate, String wfMode) {
		this.schemaMap = schemaMap;
		this.writeOffDate = writeOffDate;
		this.wfMode = wfMode;
	}

	@Override
	public Long getSchemeId() {
		Object schemeId = schemaMap.get("sub_wf_scheme");
		// The id is parsed through its string form, so Long and numeric String values both work.
		return schemeId == null ? null : Long.valueOf(String.valueOf(schemeId));
	}

	@Override
	public String getWfMode() {
		return wfMode;
	}

	@Override
	public Date getWriteOffDate() {
		return writeOffDate;
	}

	@Override
	public boolean isSingle() {
		return getFlag("sub_unilateral");
	}

	@Override
	public boolean isWhole() {
		return getFlag("sub_whole");
	}

	@Override
	public boolean isLastWhole() {
		return getFlag("sub_lastwhole");
	}

	@Override
	public boolean isOnlyEquals() {
		return getFlag("sub_onlyequals");
	}

	@Override
	public boolean isEqualsFirst() {
		return getFlag("sub_equalsfirst");
	}

	private boolean getFlag(String key) {
		Object value = schemaMap.get(key);
		// Boolean values are used as is; anything else is parsed from its string, e.g. "true"
		// gives true, while null becomes "null" and gives false.
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
	}
}
