// Stand-in of the Cosmic host: kd.bos.servicehelper.BusinessDataServiceHelper, loading entities through the ORM.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject newDynamicObject(String entity) {
		throw new UnsupportedOperationException("BusinessDataServiceHelper.newDynamicObject");
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		throw new UnsupportedOperationException("BusinessDataServiceHelper.load");
	}

	public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
		return load(entity, selectProperties, filters, null);
	}

	public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
		throw new UnsupportedOperationException("BusinessDataServiceHelper.load");
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
		throw new UnsupportedOperationException("BusinessDataServiceHelper.loadFromCache");
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
		throw new UnsupportedOperationException("BusinessDataServiceHelper.loadFromCache");
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return loadFromCache(entity, null, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
		throw new UnsupportedOperationException("BusinessDataServiceHelper.loadFromCache");
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return loadSingle(pk, entity, null);
	}

	public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
		throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
	}

	public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
		throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return loadSingle(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
		return loadSingle(pk, entity, selectProperties);
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
		return loadSingle(entity, selectProperties, filters);
	}

	/** Fills the base data fields of the rows with the rows they reference. */
	public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
		throw new UnsupportedOperationException("BusinessDataServiceHelper.loadRefence");
	}

	public static DynamicObject loadSingle(String entity, QFilter[] filters) {
		throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle");
	}
}
