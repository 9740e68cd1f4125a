// Stand-in of the Cosmic host: kd.bos.entity.property.ItemClassTypeProp, the field that names the entity of an item-class field.
package kd.bos.entity.property;

public class ItemClassTypeProp extends FieldProp {

	public ItemClassTypeProp() {
		setPropertyType(String.class);
	}
}
