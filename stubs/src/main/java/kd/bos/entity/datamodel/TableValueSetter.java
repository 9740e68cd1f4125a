// Stand-in of the Cosmic host: kd.bos.entity.datamodel.TableValueSetter, entry rows given field by field, for a batch of new rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

	private final Map<String, List<Object>> values = new LinkedHashMap<>();

	public TableValueSetter(String... fields) {
		for (String field : fields) {
			addField(field);
		}
	}

	/** Adds the values of the field to the next rows. */
	public void addField(String field, Object... fieldValues) {
		values.computeIfAbsent(field, k -> new ArrayList<>()).addAll(Arrays.asList(fieldValues));
	}

	public List<String> getFields() {
		return new ArrayList<>(values.keySet());
	}

	public Object getValue(String field, int row) {
		List<Object> column = values.get(field);
		return column == null || row >= column.size() ? null : column.get(row);
	}

	public int getCount() {
		int count = 0;
		for (List<Object> column : values.values()) {
			count = Math.max(count, column.size());
		}
		return count;
	}

	/** Adds one row: the values of the fields in the order they were added. */
	public void addRow(Object... rowValues) {
		int row = getCount();
		int i = 0;
		for (List<Object> column : values.values()) {
			while (column.size() < row) {
				column.add(null);
			}
			column.add(i < rowValues.length ? rowValues[i] : null);
			i++;
		}
	}
}
