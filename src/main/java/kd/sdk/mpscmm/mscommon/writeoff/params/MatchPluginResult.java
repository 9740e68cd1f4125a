/*
 * Mutable holder for one match condition returned by a match plugin; its three text fields stay
 * null until set, and nothing checks their values.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

/**
 * 匹配插件返回的匹配条件：条件名称、匹配值、比较符
 */
public class MatchPluginResult {

	/**
	 * 匹配条件名称
	 */
	private String matchName;

	/**
	 * 匹配值
	 */
	private String matchValue;

	/**
	 * 比较符
	 */
	private String comparison;

	public String getMatchName() {
		return matchName;
	}

	public void setMatchName(String matchName) {
		this.matchName = matchName;
	}

	public String getMatchValue() {
		return matchValue;
	}

	public void setMatchValue(String matchValue) {
		this.matchValue = matchValue;
	}

	public String getComparison() {
		return comparison;
	}

	public void setComparison(String comparison) {
		this.comparison = comparison;
	}
}
