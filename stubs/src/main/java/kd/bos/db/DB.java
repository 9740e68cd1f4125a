// Stand-in of the Cosmic host: kd.bos.db.DB, the code's own SQL and id generation.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;

public class DB {

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, new Object[0]);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		throw new UnsupportedOperationException("DB.execute");
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		throw new UnsupportedOperationException("DB.executeBatch");
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, new Object[0]);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		throw new UnsupportedOperationException("DB.queryDataSet");
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sqlBuilder) {
		return queryDataSet(algoKey, route, sqlBuilder.getSql(), sqlBuilder.getParams());
	}

	public static long genLongId(String table) {
		throw new UnsupportedOperationException("DB.genLongId");
	}

	public static long[] genLongIds(String table, int count) {
		throw new UnsupportedOperationException("DB.genLongIds");
	}

	public static long genGlobalLongId() {
		throw new UnsupportedOperationException("DB.genGlobalLongId");
	}

	public static String genStringId(String table) {
		throw new UnsupportedOperationException("DB.genStringId");
	}
}
