// Stand-in of the Cosmic host: kd.bos.dataentity.serialization.DataEntitySerializer, a row to JSON text and back, by its type's fields.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * Writes a row as JSON by its type's fields and reads it back into a new row. Null values are
 * skipped, and referenced rows are written as their primary key only. Entries become nested
 * arrays. The option's data-entity-state and type flags are not read here.
 */
public class DataEntitySerializer {

	public static String serializerToString(DynamicObject dataEntity, DataEntitySerializerOption option) {
		return toJson(dataEntity, option).toJSONString();
	}

	public static Object deSerializerFromString(String text, IDataEntityType type) {
		return fromJson(JSONObject.parseObject(text), (DynamicObjectType) type);
	}

	private static JSONObject toJson(DynamicObject row, DataEntitySerializerOption option) {
		JSONObject json = new JSONObject(true);
		for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
			Object value = row.get(prop.getName());
			if (value instanceof DynamicObjectCollection) {
				if (option.isIncludeCollectionProperty()) {
					JSONArray rows = new JSONArray();
					for (DynamicObject entry : (DynamicObjectCollection) value) {
						rows.add(toJson(entry, option));
					}
					json.put(prop.getName(), rows);
				}
			} else if (value instanceof DynamicObject) {
				if (option.isIncludeComplexProperty()) {
					json.put(prop.getName(), ((DynamicObject) value).getPkValue());
				}
			} else if (value != null) {
				json.put(prop.getName(), value);
			}
		}
		return json;
	}

	private static DynamicObject fromJson(JSONObject json, DynamicObjectType type) {
		DynamicObject row = new DynamicObject(type);
		for (String key : json.keySet()) {
			IDataEntityProperty prop = type.getProperties().get(key);
			Object value = json.get(key);
			if (prop instanceof EntryProp && value instanceof JSONArray) {
				DynamicObjectCollection rows = row.getDynamicObjectCollection(key);
				for (Object entry : (JSONArray) value) {
					rows.add(fromJson((JSONObject) entry, ((EntryProp) prop).getItemType()));
				}
			} else if (prop instanceof kd.bos.entity.property.BasedataProp) {
				row.set(key + "_id", value);
			} else if (prop != null && prop.getPropertyType() == java.math.BigDecimal.class && value != null) {
				row.set(key, new java.math.BigDecimal(value.toString()));
			} else if (prop != null && prop.getPropertyType() == Long.class && value instanceof Number) {
				row.set(key, ((Number) value).longValue());
			} else {
				row.set(key, value);
			}
		}
		return row;
	}
}
