// Stand-in of the Cosmic host: kd.bos.entity.MainEntityType, the type of an entity's header, with all its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

	private String dbRouteKey = "scm";
	private String inheritPath;
	private String appId;

	public MainEntityType() {
	}

	public MainEntityType(String name) {
		super(name);
	}

	@Override
	public String getDBRouteKey() {
		return dbRouteKey;
	}

	public void setDBRouteKey(String dbRouteKey) {
		this.dbRouteKey = dbRouteKey;
	}

	/** The id of the template this entity inherits from. */
	public String getInheritPath() {
		return inheritPath;
	}

	public void setInheritPath(String inheritPath) {
		this.inheritPath = inheritPath;
	}

	/** The header and every entry and sub-entry, by key. */
	public Map<String, EntityType> getAllEntities() {
		Map<String, EntityType> entities = new LinkedHashMap<>();
		collectEntities(this, entities);
		return entities;
	}

	/** Every field of the header and of its entries, by key. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (EntityType entity : getAllEntities().values()) {
			for (IDataEntityProperty prop : entity.getProperties()) {
				if (!(prop instanceof EntryProp) && !fields.containsKey(prop.getName())) {
					fields.put(prop.getName(), prop);
				}
			}
		}
		return fields;
	}

	@Override
	public IDataEntityProperty findProperty(String key) {
		IDataEntityProperty prop = super.findProperty(key);
		if (prop == null && key != null && key.indexOf('.') < 0) {
			for (EntityType entity : getAllEntities().values()) {
				if (entity != this && entity.getProperties().containsKey(key)) {
					return entity.getProperties().get(key);
				}
			}
		}
		return prop;
	}

	private static void collectEntities(EntityType entity, Map<String, EntityType> entities) {
		entities.put(entity.getName(), entity);
		for (IDataEntityProperty prop : entity.getProperties()) {
			if (prop instanceof EntryProp) {
				collectEntities(((EntryProp) prop).getItemType(), entities);
			}
		}
	}

	/** The application the entity belongs to. */
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
