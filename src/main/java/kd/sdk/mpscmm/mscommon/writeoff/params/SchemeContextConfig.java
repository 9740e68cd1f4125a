/*
 * Subclasses supply the scheme id, the mode, the date and the single, whole, last-whole and
 * equality flags. This base class derives isManualWhole from two of them. It also keeps the only
 * mutable state, a flag for whether the last whole write-off has run.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.Date;

/**
 * 核销方案上下文配置：本次核销使用的方案及其核销方式
 * （流程核销取流程核销配置的方案分录，人工核销取页面所选方案及核销方式）
 */
public abstract class SchemeContextConfig {

	/**
	 * 流程核销
	 */
	public static final String WF_MODE_FLOW = "1";

	/**
	 * 人工核销
	 */
	public static final String WF_MODE_MANUAL = "2";

	/**
	 * 人工自动核销
	 */
	public static final String WF_MODE_AUTO = "3";

	/**
	 * 是否已执行最终整单核销
	 */
	private boolean hasExcuteLastWhole = false;

	/**
	 * 核销方案id
	 */
	public abstract Long getSchemeId();

	/**
	 * 核销模式：1 流程核销，2 人工核销，3 人工自动核销
	 */
	public abstract String getWfMode();

	/**
	 * 核销日期
	 */
	public abstract Date getWriteOffDate();

	/**
	 * 单边核销
	 */
	public abstract boolean isSingle();

	/**
	 * 整单核销
	 */
	public abstract boolean isWhole();

	/**
	 * 最终整单核销
	 */
	public abstract boolean isLastWhole();

	/**
	 * 仅完全一致核销
	 */
	public abstract boolean isOnlyEquals();

	/**
	 * 完全一致优先核销
	 */
	public abstract boolean isEqualsFirst();

	/**
	 * 人工核销时选择整单核销
	 */
	public boolean isManualWhole() {
		// Calling equals on the constant keeps a null mode from throwing. For example, mode "2"
		// with isWhole true gives true, while mode "1" or "3" gives false whatever isWhole
		// returns.
		return WF_MODE_MANUAL.equals(getWfMode()) && isWhole();
	}

	public boolean hasExcuteLastWhole() {
		return hasExcuteLastWhole;
	}

	/**
	 * The flag starts false and changes only through this setter.
	 */
	public void setHasExcuteLastWhole(boolean hasExcuteLastWhole) {
		this.hasExcuteLastWhole = hasExcuteLastWhole;
	}
}
