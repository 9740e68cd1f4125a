// Stand-in of the Cosmic host: kd.bos.entity.EntityTypeUtil, the columns a filter grid offers for an entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Both methods list the FieldProp fields of the header, and of each entry unless limited to the
 * header. Entry fields are keyed as entry.field.
 */
public class EntityTypeUtil {

	public List<Map<String, Object>> getFilterColumns(MainEntityType entityType, boolean onlyHeader) {
		List<Map<String, Object>> columns = new ArrayList<>();
		for (EntityType entity : entityType.getAllEntities().values()) {
			if (onlyHeader && entity != entityType) {
				continue;
			}
			for (IDataEntityProperty prop : entity.getProperties()) {
				if (prop instanceof kd.bos.entity.property.FieldProp) {
					Map<String, Object> column = new HashMap<>();
					column.put("fieldName", entity == entityType ? prop.getName() : entity.getName() + "." + prop.getName());
					column.put("fieldCaption", prop.getDisplayName().getLocaleValue());
					columns.add(column);
				}
			}
		}
		return columns;
	}

	/** The fields a filter grid offers for an entity: the header's, and the entries' with their entry prefix. */
	public static List<kd.bos.entity.filter.FilterField> getFilterFields(GetFilterFieldsParameter parameter) {
		MainEntityType entityType = parameter.getEntityType();
		List<kd.bos.entity.filter.FilterField> fields = new ArrayList<>();
		for (EntityType entity : entityType.getAllEntities().values()) {
			if (parameter.isOnlyMainEntityField() && entity != entityType) {
				continue;
			}
			for (IDataEntityProperty prop : entity.getProperties()) {
				if (prop instanceof kd.bos.entity.property.FieldProp) {
					String fieldName = entity == entityType ? prop.getName() : entity.getName() + "." + prop.getName();
					fields.add(new kd.bos.entity.filter.FilterField(fieldName, prop));
				}
			}
		}
		return fields;
	}
}
