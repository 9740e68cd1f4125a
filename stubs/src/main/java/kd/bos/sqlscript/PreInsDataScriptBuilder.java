// Stand-in of the Cosmic host: kd.bos.sqlscript.PreInsDataScriptBuilder, writes the INSERT script of a table's rows read from the database.
package kd.bos.sqlscript;

import java.util.Map;

import kd.bos.db.DBRoute;

public class PreInsDataScriptBuilder {

	/** "sql": the script; "xml": large text values as files (name to StringWriter), if any. */
	public Map<String, Object> genInsertSQLScript(DBRoute route, String tableName, String selectFields, String where,
			String orderBy, String extendInfo) {
		throw new UnsupportedOperationException("PreInsDataScriptBuilder.genInsertSQLScript");
	}
}
