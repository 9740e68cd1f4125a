/*
 * Wraps a write-off scheme: name, match rule, unconditional-match flag, its write-off type, and
 * the bill sort entries built as BillSortConfig objects when the scheme is built.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 核销方案配置
 */
public class SchemeConfig extends AbstractObjToWFTypeConfig {

	/**
	 * 单据排序配置
	 */
	private List<BillSortConfig> billSortConfigs = new ArrayList<>(16);

	public static SchemeConfig build(DynamicObject schemeObj) {
		SchemeConfig schemeConfig = new SchemeConfig(schemeObj);
		schemeConfig.initBillSortConfigs();
		return schemeConfig;
	}

	private SchemeConfig(DynamicObject obj) {
		super(obj);
	}

	private void initBillSortConfigs() {
		// Sort entries are wrapped in their stored order, which is the order kept by
		// getBillSortConfigs.
		DynamicObjectCollection sortEntries = getObj().getDynamicObjectCollection("billsortentry");
		for (DynamicObject sortEntry : sortEntries) {
			this.billSortConfigs.add(BillSortConfig.build(sortEntry));
		}
	}

	public Long getId() {
		// Assumes the scheme's primary key is a Long.
		return (Long) getObjId();
	}

	public String getName() {
		return getObj().getString("name");
	}

	/**
	 * 匹配规则id
	 */
	public Long getMatchRuleId() {
		DynamicObject matchRule = getObj().getDynamicObject("matchrule");
		// No match rule gives null.
		return matchRule == null ? null : (Long) matchRule.getPkValue();
	}

	/**
	 * 无条件匹配
	 */
	public boolean isNoCondition() {
		return getObj().getBoolean("isunconditionmatch");
	}

	public List<BillSortConfig> getBillSortConfigs() {
		return billSortConfigs;
	}

	/**
	 * 指定核销单据的排序配置
	 * @param billTypeKey 核销单据标识
	 */
	public List<BillSortConfig> getBillSortConfigsByBillTypeKey(String billTypeKey) {
		// Compares alias keys as strings; entries without a sort bill type never match.
		// billTypeKey must not be null.
		return billSortConfigs.stream().filter(n -> billTypeKey.equals(n.getSortBillTypeKey()))
				.collect(Collectors.toList());
	}

	@Override
	protected String writeOffTypeKey() {
		return "writeofftype";
	}
}
