// Stand-in of the Cosmic host: kd.bos.servicehelper.QueryServiceHelper, flat queries over entities (property paths, "a.b as c").
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
		return query(entity, selectFields, filters, null);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
		return query(entity, selectFields, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		return kd.bos.stub.Orm.queryObjects(entity, selectFields, filters, orderBy, top);
	}

	public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * algoKey is ignored in this stub, as in the algoKey overloads below; the host passes it on to
	 * the ORM as the query's name.
	 */
	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
		return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
	}

	public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		return kd.bos.stub.Orm.query(entity, selectFields, filters, orderBy, top);
	}

	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
		return kd.bos.stub.Orm.queryPrimaryKeys(entity, filters, orderBy, top);
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !queryPrimaryKeys(entity, filters, null, 1).isEmpty();
	}

	public static boolean exists(String entity, Object pk) {
		return exists(entity, new QFilter("id", "=", pk).toArray());
	}

	public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
		return query(entity, selectFields, filters, orderBy, -1);
	}

	public static List<Object> queryPrimaryKeys(String algoKey, String entity, QFilter[] filters, String orderBy, int top) {
		return queryPrimaryKeys(entity, filters, orderBy, top);
	}
}
