// Stand-in of the Cosmic host: kd.bos.entity.formula.RowDataModel, the values of one row of an entity (its own fields, and those of the rows above it) for formulas.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

	private final String entityName;
	private final MainEntityType mainType;
	private DynamicObject rowContext;

	public RowDataModel(String entityName, MainEntityType mainType) {
		this.entityName = entityName;
		this.mainType = mainType;
	}

	/** The field of the entity by key: "field", or "entry.field". */
	public static DynamicProperty findProperty(MainEntityType mainType, String key) {
		int dot = key.indexOf('.');
		if (dot > 0 && mainType.getAllEntities().containsKey(key.substring(0, dot))) {
			return (DynamicProperty) mainType.getAllEntities().get(key.substring(0, dot)).findProperty(key.substring(dot + 1));
		}
		return (DynamicProperty) mainType.findProperty(key);
	}

	public String getEntityName() {
		return entityName;
	}

	public void setRowContext(DynamicObject row) {
		this.rowContext = row;
	}

	public void setRowContext(DynamicObject row, int rowIndex) {
		this.rowContext = row;
	}

	/** The value of the field in the current row, or in the row of its entity above it (the header for a header field). */
	public Object getValue(String key) {
		IDataEntityProperty prop = findProperty(mainType, key);
		String field = key.substring(key.lastIndexOf('.') + 1);
		Object row = rowContext;
		while (row instanceof DynamicObject) {
			DynamicObject current = (DynamicObject) row;
			if (prop == null || prop.getParent() == null || prop.getParent().getName().equals(current.getDataEntityType().getName())) {
				return current.get(field);
			}
			row = current.getParent();
		}
		return null;
	}
}
