// Stand-in of the Cosmic host: kd.bos.orm.datamanager.DataEntityCacheManager, the ORM's row cache of a table; the stand-in's ORM reads the database each time, so there is nothing to drop.
package kd.bos.orm.datamanager;

public class DataEntityCacheManager {

	private final String table;

	public DataEntityCacheManager(String table) {
		this.table = table;
	}

	public String getTable() {
		return table;
	}

	/** Drops the cached rows of these ids (none are cached here). */
	public void removeByPrimaryKey(Object[] pks) {
		// the stand-in's ORM keeps no row cache
	}

	/** Drops the cached query results of the table (none are cached here). */
	public void removeByFilterDt() {
		// the stand-in's ORM keeps no query cache
	}
}
