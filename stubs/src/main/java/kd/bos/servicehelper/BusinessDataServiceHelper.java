// Stand-in of the Cosmic host: kd.bos.servicehelper.BusinessDataServiceHelper, loading entities through the ORM.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	/** A new row of the entity, its header fields at their default values. */
	public static DynamicObject newDynamicObject(String entity) {
		DynamicObject row = new DynamicObject(kd.bos.stub.Orm.type(entity));
		for (kd.bos.dataentity.metadata.IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
			if (prop instanceof kd.bos.entity.property.FieldProp && ((kd.bos.entity.property.FieldProp) prop).getDefValue() != null) {
				row.set(prop.getName(), ((kd.bos.entity.property.FieldProp) prop).getDefValue());
			}
		}
		return row;
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return kd.bos.stub.Orm.load(type.getName(), pks).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
		return load(entity, selectProperties, filters, null);
	}

	/**
	 * selectProperties is ignored here and every property of the entity is loaded, whereas the
	 * platform's load fills only the listed properties.
	 */
	public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
		return kd.bos.stub.Orm.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
		Map<Object, DynamicObject> rows = new java.util.LinkedHashMap<>();
		for (DynamicObject row : kd.bos.stub.Orm.load(entity, pks)) {
			rows.put(row.getPkValue(), row);
		}
		return rows;
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
		return loadFromCache(pks, type.getName());
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return loadFromCache(entity, null, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
		Map<Object, DynamicObject> rows = new java.util.LinkedHashMap<>();
		for (DynamicObject row : load(entity, selectProperties, filters)) {
			rows.put(row.getPkValue(), row);
		}
		return rows;
	}

	public static DynamicObject loadSingle(Object pk, String entity) {
		return loadSingle(pk, entity, null);
	}

	/**
	 * selectProperties is unused here too, so the row carries all its properties rather than only
	 * the selected ones as on the platform.
	 */
	public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
		java.util.List<DynamicObject> rows = kd.bos.stub.Orm.load(entity, new Object[] {pk});
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return loadSingle(pk, type.getName(), null);
	}

	public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
		DynamicObject[] rows = load(entity, selectProperties, filters);
		return rows.length == 0 ? null : rows[0];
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
		kd.bos.stub.Orm.loadReferences(dataEntities);
	}

	public static DynamicObject loadSingle(String entity, QFilter[] filters) {
		return loadSingle(entity, null, filters);
	}
}
