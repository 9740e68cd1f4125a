// Stand-in of the Cosmic host: kd.bos.entity.filter.FilterBuilder, turns a filter grid's conditions into a QFilter (all joined with and).
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {

	private final MainEntityType entityType;
	private final FilterCondition condition;
	private UserService userService;
	private QFilter qFilter;
	private final java.util.List<QFilter> qFilters = new java.util.ArrayList<>();

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.entityType = entityType;
		this.condition = condition;
	}

	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	public void buildFilter() {
		buildFilter(false);
	}

	public void buildFilter(boolean ignoreError) {
		qFilter = null;
		qFilters.clear();
		if (condition == null) {
			return;
		}
		for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
			if (kd.bos.entity.formula.RowDataModel.findProperty(entityType, row.getFieldName()) == null && !ignoreError) {
				throw new IllegalArgumentException(entityType.getName() + "." + row.getFieldName());
			}
			Object value = row.getValue().size() == 1 ? row.getValue().get(0) : row.getValue();
			qFilters.add(new QFilter(row.getFieldName(), row.getCompareType(), value));
			QFilter filter = new QFilter(row.getFieldName(), row.getCompareType(), value);
			qFilter = qFilter == null ? filter : qFilter.and(filter);
		}
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	/** The conditions one by one. */
	public java.util.List<QFilter> getQFilters() {
		return qFilters;
	}

	/** The conditions as text over field names. */
	public String getFilterString() {
		return buildFilterScript()[1];
	}

	/** The conditions as expression text, all joined with and: [0] the expression over field keys, [1] its description over field names. */
	public String[] buildFilterScript() {
		StringBuilder script = new StringBuilder();
		StringBuilder desc = new StringBuilder();
		if (condition != null) {
			for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
				if (script.length() > 0) {
					script.append(" and ");
					desc.append(" and ");
				}
				String cp = row.getCompareType().trim().toLowerCase();
				kd.bos.dataentity.metadata.IDataEntityProperty prop = kd.bos.entity.formula.RowDataModel.findProperty(entityType, row.getFieldName());
				String caption = prop == null || prop.getDisplayName() == null ? row.getFieldName()
						: prop.getDisplayName().getLocaleValue();
				script.append(row.getFieldName()).append(' ').append(cp);
				desc.append(caption).append(' ').append(cp);
				if (cp.endsWith("null")) {
					continue;
				}
				StringBuilder values = new StringBuilder();
				for (Object value : row.getValue()) {
					if (values.length() > 0) {
						values.append(", ");
					}
					values.append(value instanceof Number || value instanceof Boolean ? String.valueOf(value)
							: "'" + String.valueOf(value).replace("'", "''") + "'");
				}
				String valuesText = cp.endsWith("in") ? "(" + values + ")" : values.toString();
				script.append(' ').append(valuesText);
				desc.append(' ').append(valuesText);
			}
		}
		return new String[] {script.toString(), desc.toString()};
	}
}
