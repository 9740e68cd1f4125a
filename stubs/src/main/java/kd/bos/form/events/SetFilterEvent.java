// Stand-in of the Cosmic host: kd.bos.form.events.SetFilterEvent, a list about to query: its filters and order.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final List<QFilter> qFilters = new ArrayList<>();
	private String orderBy;

	public SetFilterEvent(Object source) {
		super(source);
	}

	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
}
