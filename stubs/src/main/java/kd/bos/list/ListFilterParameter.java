// Stand-in of the Cosmic host: kd.bos.list.ListFilterParameter, the filters a list opens with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

	private final List<QFilter> qFilters = new ArrayList<>();
	private String orderBy;

	public ListFilterParameter() {
	}

	public ListFilterParameter(QFilter filter) {
		setFilter(filter);
	}

	public void setFilter(QFilter filter) {
		qFilters.clear();
		if (filter != null) {
			qFilters.add(filter);
		}
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> filters) {
		qFilters.clear();
		qFilters.addAll(filters);
	}

	/** The order of the list's rows, e.g. "number asc". */
	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
}
