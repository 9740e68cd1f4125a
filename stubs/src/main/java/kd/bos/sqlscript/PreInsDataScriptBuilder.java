// Stand-in of the Cosmic host: kd.bos.sqlscript.PreInsDataScriptBuilder, writes the INSERT script of a table's rows read from the database.
package kd.bos.sqlscript;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.stub.Database;

import org.apache.commons.lang3.StringUtils;

public class PreInsDataScriptBuilder {

	/** "sql": one INSERT of the selected fields for each row that the where clause selects (one database here: the route is not used). */
	public Map<String, Object> genInsertSQLScript(DBRoute route, String tableName, String selectFields, String where,
			String orderBy, String extendInfo) {
		String[] fields = selectFields.split(",");
		String query = "select " + selectFields + " from " + tableName
				+ (StringUtils.isBlank(where) ? "" : " where " + where)
				+ (StringUtils.isBlank(orderBy) ? "" : " order by " + orderBy);
		List<Map<String, Object>> rows = Database.select(query);
		StringBuilder sql = new StringBuilder();
		for (Map<String, Object> row : rows) {
			StringBuilder values = new StringBuilder();
			for (String field : fields) {
				values.append(values.length() == 0 ? "" : ",").append(literal(row.get(field.trim().toLowerCase())));
			}
			sql.append("INSERT INTO ").append(tableName).append(" (").append(selectFields).append(") VALUES (")
					.append(values).append(");").append(System.lineSeparator());
		}
		Map<String, Object> result = new HashMap<>();
		result.put("sql", sql.toString());
		return result;
	}

	private static String literal(Object value) {
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Number) {
			return value.toString();
		}
		if (value instanceof Date) {
			return "{ts'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'}";
		}
		return "'" + value.toString().replace("'", "''") + "'";
	}
}
