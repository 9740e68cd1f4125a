// Stand-in of the Cosmic host: kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType, the type of a DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

	private String name;
	private String alias;
	private LocaleString displayName;
	private IDataEntityType parent;
	private String primaryKeyName = "id";
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType() {
	}

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The table of the type. */
	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public LocaleString getDisplayName() {
		return displayName == null ? new LocaleString(name) : displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public String getPrimaryKeyName() {
		return primaryKeyName;
	}

	public void setPrimaryKeyName(String primaryKeyName) {
		this.primaryKeyName = primaryKeyName;
	}

	@Override
	public ISimpleProperty getPrimaryKey() {
		IDataEntityProperty prop = properties.get(primaryKeyName);
		return prop instanceof ISimpleProperty ? (ISimpleProperty) prop : null;
	}

	public void addProperty(DynamicProperty prop) {
		prop.setParent(this);
		properties.add(prop);
	}

	/** A property that a row receives without metadata (query results, hand-built rows). */
	public DynamicProperty registerSimpleProperty(String name, Class<?> propertyType) {
		DynamicSimpleProperty prop = new DynamicSimpleProperty(name, propertyType);
		addProperty(prop);
		return prop;
	}

	@Override
	public String toString() {
		return name;
	}

	/** The route of the entity's database: that of the entity the type belongs to. */
	@Override
	public String getDBRouteKey() {
		return parent != null ? parent.getDBRouteKey() : "scm";
	}

	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) properties.get(name);
	}

	/** The number of the form the data belongs to: an extended form's own number; there are no extensions here, so the type's name. */
	public String getExtendName() {
		return name;
	}
}
