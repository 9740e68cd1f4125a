// Stand-in of the Cosmic host: kd.bos.db.DB, the code's own SQL and id generation.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;

public class DB {

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, new Object[0]);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		kd.bos.stub.Database.update(sql, params);
		return true;
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
		return kd.bos.stub.Database.batch(sql, params);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, new Object[0]);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return kd.bos.stub.Database.queryDataSet(sql, params);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sqlBuilder) {
		return queryDataSet(algoKey, route, sqlBuilder.getSql(), sqlBuilder.getParams());
	}

	public static long genLongId(String table) {
		return kd.bos.stub.Database.nextId();
	}

	public static long[] genLongIds(String table, int count) {
		long[] ids = new long[count];
		for (int i = 0; i < count; i++) {
			ids[i] = kd.bos.stub.Database.nextId();
		}
		return ids;
	}

	public static long genGlobalLongId() {
		return kd.bos.stub.Database.nextId();
	}

	public static String genStringId(String table) {
		return String.valueOf(kd.bos.stub.Database.nextId());
	}
}
