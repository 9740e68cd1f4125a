// Stand-in of the Cosmic host: kd.bos.entity.filter.FilterField, a field a filter grid offers: its key (with the entry prefix) and its field.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {

	private final String fieldName;
	private final IDataEntityProperty fieldProp;

	public FilterField(String fieldName, IDataEntityProperty fieldProp) {
		this.fieldName = fieldName;
		this.fieldProp = fieldProp;
	}

	public String getFieldName() {
		return fieldName;
	}

	public IDataEntityProperty getFieldProp() {
		return fieldProp;
	}

	/** The filter grid's column for this field. */
	public Map<String, Object> createFilterColumn() {
		Map<String, Object> column = new HashMap<>();
		column.put("fieldName", fieldName);
		column.put("fieldCaption", fieldProp.getDisplayName() == null ? fieldName : fieldProp.getDisplayName().getLocaleValue());
		return column;
	}
}
