/*
 * Collects the match restrictions requested through a match plugin: a not-match flag, a set of
 * target ids and any number of QFilters. initMatchFilter turns the current state into the wfFilter
 * list, so it must run after all restrictions are added. merge combines two instances into one.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.AbstractWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.FalseFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.QWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.WFMatchFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;

/**
 * 插件自定义匹配
 * 定向的id、和满足QFilter的过滤条件的集合
 */
public class ExtMatchInfo {

	private boolean isNotMatch = false;
	private List<QFilter> filterLists = new ArrayList<>(16);
	private Set<Object> ids = new HashSet<>(16);
	private List<AbstractWFFilter> wfFilter = new ArrayList<>(16);

	public boolean isNotMatch() {
		return isNotMatch;
	}

	public Set<Object> getIds() {
		return ids;
	}

	public void setNotMatch() {
		this.isNotMatch = true;
	}

	public void setFilter(QFilter qFilter) {
		if (qFilter != null) {
			if (this.filterLists == null) {
				this.filterLists = new ArrayList<>(16);
			}
			this.filterLists.add(qFilter);
		}
	}

	public void addIds(Object[] ids) {
		this.ids.addAll(Arrays.asList(ids));
	}

	public List<AbstractWFFilter> getWfFilter() {
		return wfFilter;
	}

	/**
	 * A not-match flag wins outright: only a FalseFilter is added, and the ids and QFilters are
	 * ignored. Otherwise the ids become one id-in filter and each QFilter becomes its own wrapped
	 * filter, so two ids plus two QFilters add three filters. Each call appends again, so repeated
	 * calls duplicate entries.
	 */
	public void initMatchFilter(IMatchPlugin match) {
		if (this.isNotMatch) {
			FalseFilter qFilter = new FalseFilter();
			WriteOffMatchConditionInfo info = new WriteOffMatchConditionInfo(NounLang.extFilter(match.getClass()),
				null, String.valueOf(CommonHelper.getEmptyFilter()));
			qFilter.setInfo(info);
			this.wfFilter.add(qFilter);
			return;
		}

		if (!this.ids.isEmpty()) {
			WFMatchFilter qFilter = new WFMatchFilter("id", "in", this.ids);

			WriteOffMatchConditionInfo info = new WriteOffMatchConditionInfo(NounLang.extFilter(match.getClass()),
				"in", String.format("%s:%s", "id", this.ids));
			qFilter.setInfo(info);
			this.wfFilter.add(qFilter);
		}

		for (QFilter filterList : this.filterLists) {
			QWFFilter qwfFilter = new QWFFilter(filterList);

			WriteOffMatchConditionInfo info = new WriteOffMatchConditionInfo(NounLang.extFilter(match.getClass()),
				null, String.valueOf(filterList));
			qwfFilter.setInfo(info);
			this.wfFilter.add(qwfFilter);
		}
	}

	/**
	 * If either side is null, the other instance itself is returned, not a copy. For two non-null
	 * inputs, the flags are ORed and the filters and ids are combined into a new object. That
	 * object's wfFilter list starts empty, so initMatchFilter has to be called on the merged
	 * result.
	 */
	public static ExtMatchInfo merge(ExtMatchInfo each, ExtMatchInfo extMatchInfo) {
		if (each == null) {
			return extMatchInfo;
		}
		if (extMatchInfo == null) {
			return each;
		}
		ExtMatchInfo newInfo = new ExtMatchInfo();
		newInfo.isNotMatch = each.isNotMatch || extMatchInfo.isNotMatch;
		newInfo.filterLists.addAll(each.filterLists);
		newInfo.filterLists.addAll(extMatchInfo.filterLists);
		newInfo.ids.addAll(each.ids);
		newInfo.ids.addAll(extMatchInfo.ids);
		return newInfo;
	}
}
