// Stand-in of the Cosmic host: kd.bos.entity.EntityMetadataCache, the metadata of entities read from metadata/<number>.json.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String entity) {
		return kd.bos.stub.MetadataLoader.getType(entity);
	}

	/** The operations of a form and of the templates it inherits: key, type and name of each. */
	public static List<Map<String, Object>> getDataEntityOperate(String entity) {
		List<Map<String, Object>> operations = new java.util.ArrayList<>();
		com.alibaba.fastjson.JSONArray declared = new com.alibaba.fastjson.JSONArray();
		for (String number = entity; number != null && kd.bos.stub.MetadataLoader.exists(number);
				number = kd.bos.stub.MetadataLoader.getJson(number).getString("inherit")) {
			com.alibaba.fastjson.JSONArray own = kd.bos.stub.MetadataLoader.getJson(number).getJSONArray("operations");
			if (own != null) {
				declared.addAll(0, own);
			}
		}
		for (int i = 0; i < declared.size(); i++) {
			com.alibaba.fastjson.JSONObject op = declared.getJSONObject(i);
			Map<String, Object> operation = new java.util.HashMap<>();
			operation.put("key", op.getString("key"));
			operation.put("type", op.getString("type"));
			String name = op.containsKey("name") ? op.getString("name") : op.getString("key");
			operation.put("name", java.util.Collections.singletonMap(kd.bos.context.RequestContext.get().getLang().name(), name));
			operations.add(operation);
		}
		return operations;
	}

	/** The metadata of an entity by the id of its form (an inherit path names the template by id); a form's id is its number here. */
	public static MainEntityType getDataEntityTypeById(String id) {
		return getDataEntityType(id);
	}

	public static TableDefine loadTableDefine(String entity, String tableKey) {
		return kd.bos.stub.Botp.tableDefine(entity, tableKey);
	}

	/** The main table of an entity as the BOTP tracker knows it. */
	public static TableDefine loadMainTableDefine(String entity) {
		return kd.bos.stub.Botp.tableDefine(entity, entity);
	}

	/** The type holding the given fields of an entity; the stand-in loads whole rows, so it is the entity's type. */
	public static DynamicObjectType getSubDataEntityType(String entity, java.util.Collection<String> fields) {
		return getDataEntityType(entity);
	}
}
