// Stand-in of the Cosmic host: kd.bos.dataentity.entity.DynamicObject, a data row typed by its entity's metadata.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDException;

public class DynamicObject extends DataEntityBase {

	private DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private Object parent;
	private final DataEntityState dataEntityState = new DataEntityState();

	public DynamicObject() {
		this(new DynamicObjectType("dynamicobject"));
	}

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	@Override
	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	@Override
	public Object getPkValue() {
		return get(type.getPrimaryKeyName());
	}

	public boolean containsProperty(String key) {
		return values.containsKey(key) || type.getProperties().containsKey(key);
	}

	public Object get(String key) {
		if (values.containsKey(key)) {
			return values.get(key);
		}
		IDataEntityProperty prop = type.getProperties().get(key);
		int dot = key.indexOf('.');
		if (prop == null && dot > 0) {
			Object head = get(key.substring(0, dot));
			return head instanceof DynamicObject ? ((DynamicObject) head).get(key.substring(dot + 1)) : null;
		}
		if (prop instanceof DynamicProperty) {
			Object value = ((DynamicProperty) prop).createDefaultValue(this);
			if (value instanceof DynamicObjectCollection) {
				values.put(key, value);
			}
			return value;
		}
		throw notDeclared(key);
	}

	/** The host refuses a property that the entity's metadata does not declare. */
	private KDException notDeclared(String key) {
		return new KDException("实体类型" + type.getName() + "中不存在名为" + key + "的属性");
	}

	public Object get(int index) {
		return get(type.getProperties().get(index).getName());
	}

	public Object get(IDataEntityProperty prop) {
		return get(prop.getName());
	}

	public void set(String key, Object value) {
		if (!type.getProperties().containsKey(key)) {
			throw notDeclared(key);
		}
		IDataEntityProperty prop = type.getProperties().get(key);
		values.put(key, prop instanceof DynamicProperty ? ((DynamicProperty) prop).convert(this, value) : value);
	}

	public void set(int index, Object value) {
		set(type.getProperties().get(index).getName(), value);
	}

	public void set(IDataEntityProperty prop, Object value) {
		set(prop.getName(), value);
	}

	public String getString(String key) {
		Object value = get(key);
		if (value instanceof ILocaleString) {
			return ((ILocaleString) value).getLocaleValue();
		}
		return value == null ? null : value.toString();
	}

	public long getLong(String key) {
		Object value = get(key);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value == null || "".equals(value)) {
			return 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}

	public int getInt(String key) {
		Object value = get(key);
		if (value == null || "".equals(value)) {
			return 0;
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		}
		return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(value.toString().trim()).intValue();
	}

	public BigDecimal getBigDecimal(String key) {
		Object value = get(key);
		if (value == null || "".equals(value)) {
			return BigDecimal.ZERO;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
	}

	public Date getDate(String key) {
		return (Date) get(key);
	}

	public DynamicObject getDynamicObject(String key) {
		return (DynamicObject) get(key);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		return (DynamicObjectCollection) get(key);
	}

	public ILocaleString getLocaleString(String key) {
		Object value = get(key);
		return value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value == null ? null : value.toString());
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}

	public DataEntityState getDataEntityState() {
		return dataEntityState;
	}
}
