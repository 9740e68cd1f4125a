/*
 * Mutable result holder pairing a group key with the names of plugin match conditions added one at
 * a time.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 按匹配条件分组的结果：分组key及参与分组的插件匹配条件
 */
public class GroupKeyResponse {

	/**
	 * 分组key
	 */
	private String groupKey;

	/**
	 * 插件匹配条件名称
	 */
	private List<String> pluginConditionNames = new ArrayList<>(4);

	public String getGroupKey() {
		return groupKey;
	}

	public void setGroupKey(String groupKey) {
		this.groupKey = groupKey;
	}

	/**
	 * Names are appended in call order with duplicates kept.
	 */
	public void addPluginConditionName(String conditionName) {
		this.pluginConditionNames.add(conditionName);
	}
}
