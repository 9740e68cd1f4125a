// Stand-in of the Cosmic host: kd.bos.form.control.FilterGrid, a control where the user writes filter conditions over an entity's fields.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

	private String entityNumber;
	private List<Map<String, Object>> filterColumns = new ArrayList<>();
	private FilterCondition filterCondition;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public List<Map<String, Object>> getFilterColumns() {
		return filterColumns;
	}

	public void setFilterColumns(List<Map<String, Object>> filterColumns) {
		this.filterColumns = filterColumns;
	}

	public void SetValue(FilterCondition filterCondition) {
		this.filterCondition = filterCondition;
	}

	public FilterGridState getFilterGridState() {
		return new FilterGridState(filterCondition);
	}

	/** The conditions the user has written. */
	public static class FilterGridState {

		private final FilterCondition filterCondition;

		public FilterGridState(FilterCondition filterCondition) {
			this.filterCondition = filterCondition;
		}

		public FilterCondition getFilterCondition() {
			return filterCondition;
		}
	}
}
