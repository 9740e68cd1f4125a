// Stand-in of the Cosmic host: kd.bos.entity.property.ItemClassTypeProp, the field that names the entity of an item-class field.
package kd.bos.entity.property;

public class ItemClassTypeProp extends FieldProp {

	public ItemClassTypeProp() {
		setPropertyType(String.class);
	}

	private java.util.List<String> baseEntityIds = new java.util.ArrayList<>();

	/** The entities the item-class field may reference. */
	public java.util.List<String> getBaseEntityIds() {
		return baseEntityIds;
	}

	public void setBaseEntityIds(java.util.List<String> baseEntityIds) {
		this.baseEntityIds = baseEntityIds;
	}
}
